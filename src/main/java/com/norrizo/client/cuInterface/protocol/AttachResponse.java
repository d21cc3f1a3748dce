package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * The unit that answered an attach request. type is its EndUnitType code, and 0 means no unit was
 * attached; pv is its firmware version.
 */
public class AttachResponse extends CuStatusResponse {
    @Expose
    public int type;
    @Expose
    public int unitId;
    @Expose
    public int rssiEu;
    @Expose
    public int rssiAp;
    @Expose
    public int pv;
}
