package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;

/**
 * Removes the command with this code from IR device unitId.
 */
public class DeleteIRCommandParams {
    @Expose
    public int unitId;

    @Expose
    public int code;

    public DeleteIRCommandParams(int unitId, int code) {
        this.unitId = unitId;
        this.code = code;
    }
}
