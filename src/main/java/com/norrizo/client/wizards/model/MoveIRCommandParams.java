package com.norrizo.client.wizards.model;

import com.google.gson.annotations.Expose;

/**
 * Moves the command with this code of IR device unitId to a new position in its command list.
 */
public class MoveIRCommandParams {
    @Expose
    public int unitId;

    @Expose
    public int code;

    @Expose
    public int position;

    public MoveIRCommandParams(int unitId, int code, int position) {
        this.unitId = unitId;
        this.code = code;
        this.position = position;
    }
}
