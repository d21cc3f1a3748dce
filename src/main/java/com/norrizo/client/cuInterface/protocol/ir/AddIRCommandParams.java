package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;
import com.norrizo.data.IRCommand;

/**
 * A command of IR device unitId, to add after learning or to update; the command's code
 * identifies it.
 */
public class AddIRCommandParams {
    @Expose
    public int unitId;

    @Expose
    public IRCommand irCommand;

    public AddIRCommandParams(int unitId, IRCommand irCommand) {
        this.unitId = unitId;
        this.irCommand = irCommand;
    }
}
