package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * Identifies a unit by unitId and type, as in the alarm scenarios and full-data requests.
 */
public class UnitItemBase {
    @Expose
    public int unitId = 0;

    @Expose
    public int type = 0;

    public UnitItemBase() {
    }

    public UnitItemBase(int unitId, int type) {
        this.unitId = unitId;
        this.type = type;
    }
}
