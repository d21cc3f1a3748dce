package com.norrizo.client.cuInterface.protocol.ir;

import com.google.gson.annotations.Expose;

/**
 * Asks the CU to learn the next IR code seen by the physical unit of IR device unitId.
 */
public class LearnIRCommandParams {
    @Expose
    public int unitId;

    public LearnIRCommandParams(int unitId) {
        this.unitId = unitId;
    }
}
