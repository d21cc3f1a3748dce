package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Firmware version text of an end unit or of the access point.
 */
public class GetVersionResponse extends CuStatusResponse {
    @Expose
    public String version = null;
}
