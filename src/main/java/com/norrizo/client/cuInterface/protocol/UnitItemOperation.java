/*
 * Gson payload naming a unit, an operation type and the requested new state. The no-argument
 * constructor leaves all three fields at 0.
 */
package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

public class UnitItemOperation {
    @Expose
    public int unitId = 0;

    @Expose
    public int type = 0;

    @Expose
    public int newState = 0;

    public UnitItemOperation(int unitId, int type, int newState) {
        this.unitId = unitId;
        this.type = type;
        this.newState = newState;
    }

    public UnitItemOperation() {

    }
}
