package com.norrizo.client.editItem.switches;

import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

/**
 * Gives each IR device a scenario controls a command to send. An IR device member whose operation
 * is not one of its command codes gets its first command. The devices must already be loaded as
 * IRDevice in Globals.cuData (ItemDataGlobalUpdater does that); others are left as they are.
 */
public class SetDefaultIRCommandScenario {

    private UnitItem mScenario;

    private SetDefaultIRCommandScenario(UnitItem scenario) {
        this.mScenario = scenario;
    }

    public static SetDefaultIRCommandScenario setUnitItem(UnitItem scenario) {
        return new SetDefaultIRCommandScenario(scenario);
    }

    public void set() {
        for (ControlledItemOperation controlledItem : mScenario.controlledItems) {
            if (controlledItem.type != EndUnitType.VIRTUAL_IR_DEVICE.getValue()) {
                continue;
            }
            UnitItem unitItem = Globals.getUnitItem(controlledItem.unitId, controlledItem.type);
            if (!(unitItem instanceof IRDevice)) {
                continue;
            }
            IRDevice irDevice = (IRDevice) unitItem;
            if (irDevice.getIRCommand(controlledItem.operation) == null && !irDevice.irCmds.isEmpty()) {
                controlledItem.operation = irDevice.irCmds.get(0).code;
            }
        }
    }
}
