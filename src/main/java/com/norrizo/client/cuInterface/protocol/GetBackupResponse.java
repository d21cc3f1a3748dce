/*
 * Status response that also carries a backup's content as an exposed string.
 */
package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

public class GetBackupResponse extends CuStatusResponse {
    @Expose
    public String data = null;
}
