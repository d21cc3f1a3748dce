package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Reply to a new unit; unitId is the id the CU gave it, which matters for virtual units.
 */
public class UnitItemResponse extends CuStatusResponse {
    @Expose
    public int unitId;
}
