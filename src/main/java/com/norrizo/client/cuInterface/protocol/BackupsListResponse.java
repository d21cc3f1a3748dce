package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Backup names kept on the CU, automatic ones and those the user made. Either list may be null.
 */
public class BackupsListResponse extends CuStatusResponse {
    @Expose
    public String[] auto;
    @Expose
    public String[] user;
}
