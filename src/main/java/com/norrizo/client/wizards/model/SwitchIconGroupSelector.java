/*
 * Chooses which SwitchIcon group key a unit item offers for icon selection, based on its device
 * kind, its configured type and its hardware type.
 */
package com.norrizo.client.wizards.model;

import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

public class SwitchIconGroupSelector {
    private UnitItem mUnitItem;

    public SwitchIconGroupSelector(UnitItem unitItem) {
        mUnitItem = unitItem;
    }

    /**
     * The first matching check wins, in this order: IR device, scenario, shutter or SOMFY, socket
     * hardware, dimmer, boiler; otherwise Standard. So an IR device on SOCKET_IR hardware gets
     * ALL_KEY, not SOCKET_KEY.
     */
    public String getIconGroup() {
        String groupName = SwitchIcon.STANDARD_KEY;
            if (mUnitItem.isIRDevice()) {
                groupName = SwitchIcon.ALL_KEY;
            } else if (mUnitItem.isScenario()) {
                groupName = SwitchIcon.SCENARIO_KEY;
            } else if (mUnitItem.isShutter()
                    || (mUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.SOMFY)) {
                groupName = SwitchIcon.SHUTTER_KEY;
            } else if ((mUnitItem.getHardwareType() == EndUnitType.HardwareType.SOCKET) ||
                    (mUnitItem.getHardwareType() == EndUnitType.HardwareType.SOCKET_IR)) {
                groupName = SwitchIcon.SOCKET_KEY;
            } else if (mUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.DIMMER) {
                groupName = SwitchIcon.DIMMER_KEY;
            } else if (mUnitItem.getHardwareType() == EndUnitType.HardwareType.BOILER) {
                groupName = SwitchIcon.BOILER_KEY;
            }
        return groupName;
    }
}
