/*
 * Builds a catalogue of on/off drawable pairs numbered 1 to 69 and groups them under string keys
 * for icon selection. init must run before createListFromIndexArray or the dictionary is used,
 * because each group list is built by indexing into allIcons with 1-based icon numbers. Static
 * helpers map repeater and sensor unit types to one fixed icon number.
 */
package com.norrizo.client.wizards.model;

import android.content.Context;
import android.content.res.Resources;

import com.norrizo.data.EndUnitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SwitchIcon {
    /**
     * Each array holds 1-based icon numbers; every value must lie between 1 and the size of
     * allIcons, because createListFromIndexArray reads position number minus one.
     */
    public static final int[] standardIcons = new int[]{1,2,3,4,5,6,7,8,9,10,11,12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 31, 32, 33, 41, 42, 43, 48, 52, 53, 54, 55, 56, 57};
    public static final int[] dimmerIcons = new int[]{1, 3, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 53};
    public static final int[] scenarioIcons = new int[]{1, 26, 27, 28, 30, 34, 35, 36, 37, 38, 39, 40, 46, 48, 49, 50, 57};
    public static final int[] boilerIcons = new int[]{25, 30, 33};
    public static final int[] socketIcons = new int[]{5, 6, 23, 24, 25, 30, 31, 32, 54, 56};
    public static final int[] shutterIcons = new int[]{28, 29, 44, 56, 57};
    public static final int[] thermostatIcons = new int[]{28, 29, 44, 56, 57};
    public static final int[] repeaterIcons = new int[]{46};
    public static final int[] floodIcons = new int[]{64, 65};
    /**
     * Socket icon numbers queried through isSinglePartSocketIcon.
     */
    public static final Set<Integer> singlePartSocketIcons = new HashSet<Integer>(
            Arrays.asList(25, 30, 54, 56));

    /**
     * Filled by init so that position i holds icon number i + 1.
     */
    public static ArrayList<SwitchIcon> allIcons = new ArrayList<SwitchIcon>();
    /**
     * ALL_KEY maps to the allIcons list object itself, not a copy, so later changes to allIcons
     * show through that entry.
     */
    public static HashMap<String, List<SwitchIcon>> SWITCH_ICONS_DICTIONARY = new HashMap<String, List<SwitchIcon>>();

    public static final String ALL_KEY      = "All";
    public static final String DIMMER_KEY   = "DIMMER";
    public static final String SCENARIO_KEY = "Scenario";
    public static final String BOILER_KEY   = "BOILER";
    public static final String SOCKET_KEY   = "SOCKET";
    public static final String SHUTTER_KEY  = "SHUTTER";
    public static final String STANDARD_KEY = "Standard";
    public static final String THERMOSTAT_KEY = "THERMOSTAT";
    public static final String REPEATER_KEY = "Repeater";
    public static final String FLOOD_KEY = "FLOOD";

    public int imageON;
    public int imageOFF;
    public int iconIndex;
    public String name;

    public SwitchIcon(int imageON, int imageOFF, int index) {
        this.imageON = imageON;
        this.imageOFF = imageOFF;
        this.iconIndex = index;
    }

    public static void init(Context context) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // Clearing first keeps a repeated init from appending a second set of 69 icons, which
        // would leave duplicates under ALL_KEY.
        allIcons.clear();
        for (int i = 1; i <= 69; i++) {
            int imageID;
            int imageIDoff;
            // getIdentifier returns 0 when no drawable has that name, so a missing image gives an
            // id of 0 rather than an error.
            imageID = res.getIdentifier("icons_on_" + i, "drawable", packageName);
            imageIDoff = res.getIdentifier("icons_off_" + i, "drawable", packageName);

            allIcons.add(new SwitchIcon(imageID, imageIDoff, i));
        }

        // put replaces the lists from any earlier init, so group lists always point at the current
        // icon objects.
        SWITCH_ICONS_DICTIONARY.put(ALL_KEY, allIcons);
        SWITCH_ICONS_DICTIONARY.put(STANDARD_KEY, createListFromIndexArray(standardIcons));
        SWITCH_ICONS_DICTIONARY.put(DIMMER_KEY, createListFromIndexArray(dimmerIcons));
        SWITCH_ICONS_DICTIONARY.put(SCENARIO_KEY, createListFromIndexArray(scenarioIcons));
        SWITCH_ICONS_DICTIONARY.put(BOILER_KEY, createListFromIndexArray(boilerIcons));
        SWITCH_ICONS_DICTIONARY.put(SOCKET_KEY, createListFromIndexArray(socketIcons));
        SWITCH_ICONS_DICTIONARY.put(SHUTTER_KEY, createListFromIndexArray(shutterIcons));
        SWITCH_ICONS_DICTIONARY.put(REPEATER_KEY, createListFromIndexArray(repeaterIcons));
        SWITCH_ICONS_DICTIONARY.put(THERMOSTAT_KEY, createListFromIndexArray(thermostatIcons));
        SWITCH_ICONS_DICTIONARY.put(FLOOD_KEY, createListFromIndexArray(floodIcons));
    }

    /**
     * For {25, 30, 33} it returns the entries at positions 24, 29 and 32; these are the same
     * objects held in allIcons. A value of 0 or above the list size throws
     * IndexOutOfBoundsException.
     */
    public static ArrayList<SwitchIcon> createListFromIndexArray(int[] indexes) {
        ArrayList<SwitchIcon> iconList = new ArrayList<SwitchIcon>();

        for (int i = 0; i < indexes.length; i++) {
            iconList.add(allIcons.get(indexes[i] - 1));
        }

        return iconList;
    }

    public static boolean isSinglePartSocketIcon(int iconIndex) {
        return singlePartSocketIcons.contains(iconIndex);
    }

    /**
     * True only for the repeater and sensor types that getUnitItemTypeIcon maps to a fixed icon.
     */
    public static boolean isSingleIconType(int type) {
        return (getUnitItemTypeIcon(type) != -1);
    }

    /**
     * Returns a 1-based icon number, or -1 when the type has no fixed icon; for example,
     * SENSOR_FLOOD gives 64, the first entry of floodIcons.
     */
    public static int getUnitItemTypeIcon(int type) {
        int iconIndex = -1;
        if (type == EndUnitType.REPEATER.getValue()){
            iconIndex = 46;
        } else if (type == EndUnitType.SENSOR_SMOKE.getValue()) {
            iconIndex = 59;
        } else if (type == EndUnitType.SENSOR_DOOR_BELL.getValue()) {
            iconIndex = 58;
        } else if (type == EndUnitType.SENSOR_DOOR_MAGNET.getValue()) {
            iconIndex = 62;
        } else if (type == EndUnitType.SENSOR_PIR.getValue()) {
            iconIndex = 63;
        } else if (type == EndUnitType.SENSOR_REMOTE.getValue()) {
            iconIndex = 60;
        } else if (type == EndUnitType.SENSOR_FLOOD.getValue()) {
            iconIndex = 64;
        }

        return iconIndex;
    }
}
