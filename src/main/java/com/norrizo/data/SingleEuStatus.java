package com.norrizo.data;

import com.google.gson.annotations.Expose;

/**
 * Status of one channel of an end unit, as the CU reports it (GETU gives one, STAT a list).
 * rssiEu and rssiAp are the signal at the unit and at the access point; sensor2 carries extra
 * sensor readings, such as a thermostat's room temperature; current is the load in mA.
 */
public class SingleEuStatus {
    @Expose
    public int unitId;
    @Expose
    public int type;
    @Expose
    public String name;
    @Expose
    public String zoneName;
    @Expose
    public int iconIndex;
    @Expose
    public int value;
    @Expose
    public int rssiEu;
    @Expose
    public int rssiAp;
    @Expose
    public int sensor2;
    @Expose
    public int current;

    /**
     * Values from MIN_ERROR_VALUE (250) up to 255 are error codes the CU reports instead of a
     * state.
     */
    public boolean isFaulty() {
        return value >= EndUnitValue.MIN_ERROR_VALUE.getValue() && value <= EndUnitValue.NO_ANSWER_FROM_MODULE.getValue();
    }
}
