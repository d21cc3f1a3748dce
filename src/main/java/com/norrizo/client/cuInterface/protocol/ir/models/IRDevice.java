package com.norrizo.client.cuInterface.protocol.ir.models;

import com.norrizo.client.cuInterface.protocol.FullUnitItem;
import com.norrizo.data.IRCommand;

/**
 * A virtual IR device with its learned commands. Built from the full unit data so that it can
 * replace the plain UnitItem of the same unit in the CU data.
 */
public class IRDevice extends FullUnitItem {

    public IRDevice(FullUnitItem fullUnitItem) {
        copy(fullUnitItem);
        this.irCmds = fullUnitItem.irCmds;
        this.pdid = fullUnitItem.pdid;
    }

    /**
     * The command whose code is the given value, or null when there is none.
     */
    public IRCommand getIRCommand(int code) {
        for (IRCommand irCommand : irCmds) {
            if (irCommand.code == code) {
                return irCommand;
            }
        }
        return null;
    }
}
