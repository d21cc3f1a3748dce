package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Base of the CU replies that carry a status. A missing or unknown status parses to null, which
 * every caller treats as a failure.
 */
public class CuStatusResponse {
    public enum OperationStatus {
        OK,
        PermissionError,
        LastAdminError,
        KeyError,
        EmailError
    }

    @Expose
    public OperationStatus status = null;
}
