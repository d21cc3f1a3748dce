package com.norrizo.data;

import com.google.gson.annotations.Expose;

/**
 * One member of a scenario or group: the unit it drives and the state it sets, in operation.
 * UnitItem(ControlledItemOperation) turns it back into a unit with operation as its value.
 */
public class ControlledItemOperation {
    @Expose
    public String zoneName;
    @Expose
    public String name;
    @Expose
    public int unitId;
    @Expose
    public int type;
    @Expose
    public int iconIndex;
    @Expose
    public int operation;

    public ControlledItemOperation() {
    }

    public ControlledItemOperation(ControlledItemOperation controlledItemOperation) {
        this.zoneName = controlledItemOperation.zoneName;
        this.name = controlledItemOperation.name;
        this.unitId = controlledItemOperation.unitId;
        this.type = controlledItemOperation.type;
        this.iconIndex = controlledItemOperation.iconIndex;
        this.operation = controlledItemOperation.operation;
    }

    /**
     * The unit's current value becomes the operation.
     */
    public ControlledItemOperation(UnitItem unitItem) {
        this.zoneName = unitItem.zoneName;
        this.name = unitItem.name;
        this.unitId = unitItem.unitId;
        this.type = unitItem.type;
        this.iconIndex = unitItem.iconIndex;
        this.operation = unitItem.value;
    }
}
