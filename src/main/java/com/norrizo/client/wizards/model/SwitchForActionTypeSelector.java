/*
 * Maps the switch held in NorriZoApp.app.switchForAction to a type string, using its hardware
 * type, its configured type and its shutter and thermostat flags. Both static methods read that
 * field on every check, so it must be set before either is called. They differ in which categories
 * they recognise and in their fallbacks.
 */
package com.norrizo.client.wizards.model;

import com.norrizo.client.NorriZoApp;
import com.norrizo.data.EndUnitType;

public class SwitchForActionTypeSelector {

    public static String getHelpType() {
        // The empty first branch keeps this default for virtual hardware and for LOGIC or TWO_WAY
        // configurations. The checks are ordered, so a shutter on socket hardware yields
        // "SHUTTER", and anything unmatched ends as "TRIAC".
        String helpType = "VIRTUAL";
        if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.VIRTUAL || NorriZoApp.app.switchForAction.getConfiguredType() == EndUnitType.ConfiguredType.LOGIC
                || NorriZoApp.app.switchForAction.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY) {

        } else if (NorriZoApp.app.switchForAction.isShutter()) {
            helpType = "SHUTTER";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.SOCKET) {
            helpType = "SOCKET";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.STAMP) {
            helpType = "STAMP";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.RELAY) {
            helpType = "RELAY";
        } else if (NorriZoApp.app.switchForAction.isThermostat()) {
            helpType = "THERMOSTAT";
        } else {
            helpType = "TRIAC";
        }

        return helpType;
    }

    public static String getType() {
        // Every branch below assigns, so this default is always overwritten. SOCKET_IR hardware
        // also maps to "SOCKET", and unlike getHelpType the thermostat case is decided by hardware
        // type, not by isThermostat().
        String type = "SOCKET";
        if (NorriZoApp.app.switchForAction.isShutter()) {
            type = "SHUTTER";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.SOCKET
                || NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.SOCKET_IR) {
            type = "SOCKET";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.STAMP) {
            type = "STAMP";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.RELAY) {
            type = "RELAY";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.BOILER) {
            type = "BOILER";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.TWO_WAY_PHYSICAL) {
            type = "TWO_WAY_PHYSICAL";
        } else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.THERMOSTAT) {
            type = "THERMOSTAT";
        } else {
            type = "TRIAC";
        }
        return type;
    }
}
