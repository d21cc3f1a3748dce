package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;

/**
 * A unit and a value for it, such as the default on-period of a timed switch.
 */
public class UnitItemValue extends UnitItemBase {
    @Expose
    public int value = 0;

    public UnitItemValue(int unitId, int type, int value) {
        super(unitId, type);
        this.value = value;
    }
}
