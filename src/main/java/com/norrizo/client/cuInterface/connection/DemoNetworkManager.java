/*
 * Every request runs through send, which looks up the command from the text, takes what follows
 * the first four characters as the JSON payload, and answers from the demo home held in this
 * object. send is synchronized, so the CuAsyncSend threads that call it concurrently read and
 * change the demo home one at a time, and sendCancel takes the same path. Replies are JSON built
 * with Globals.gson, except the plain "OK" for STOP_ATTACHMENT.
 */
package com.norrizo.client.cuInterface.connection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.protocol.NetworkCommands;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.network.NetworkManager;
import com.norrizo.data.CuData;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;
import com.norrizo.utils.Tools;

import java.util.Date;
import java.util.TimeZone;

/**
 * The demo connection: answers commands from a small demo home built here, with the identity the
 * demo place has in CUNotFoundFragment, and from the demo user that CUNotFoundFragment puts in
 * Globals.currentUser. Unit operations change the demo home, so the next GETA shows them; every
 * other command is accepted without effect.
 */
class DemoNetworkManager extends NetworkManager {

    /**
     * The reply to every command without a specific answer, to an unrecognized command and to any
     * text shorter than four characters.
     */
    private static final String STATUS_OK = "{\"status\":\"OK\"}";

    private final CuData demoHome = new CuData();

    DemoNetworkManager() {
        super();
        demoHome.name = "Demo Home";
        // CuVersion.parseVersion reads this as 0x0100, below its lowest threshold 0x0102, so CU
        // data with this version supports none of the features CuVersion checks.
        demoHome.CUVersion = "v1.0";
        demoHome.mac = "Demo.mac.address";
        demoHome.ip = null;
        demoHome.port = -1;
        demoHome.rct = RemoteConnectionType.Disabled;
        demoHome.pin = "1234";
        demoHome.role = Role.Administrator;

        // Unit ids 1 to 4 are unique across the demo home, and findUnit matches both id and type,
        // so an operation must name the unit's type to reach it.
        NorriZoZone livingRoom = new NorriZoZone(1, "Living Room");
        livingRoom.addUnitItem(demoUnit(livingRoom, 1, EndUnitType.SWITCH_TRIAC1, "Ceiling Light", 100, 1));
        livingRoom.addUnitItem(demoUnit(livingRoom, 2, EndUnitType.DIMMER_TRIAC1, "Reading Lamp", 60, 2));
        livingRoom.addUnitItem(demoUnit(livingRoom, 3, EndUnitType.SHUTTER, "Shutter", 100, 3));
        NorriZoZone kitchen = new NorriZoZone(2, "Kitchen");
        kitchen.addUnitItem(demoUnit(kitchen, 4, EndUnitType.SWITCH_TRIAC1, "Kitchen Light", 0, 1));
        demoHome.place.zones.add(livingRoom);
        demoHome.place.zones.add(kitchen);
    }

    private static UnitItem demoUnit(NorriZoZone zone, int unitId, EndUnitType type, String name, int value, int iconIndex) {
        UnitItem unit = new UnitItem();
        unit.zoneName = zone.name;
        unit.unitId = unitId;
        unit.type = type.getValue();
        unit.oldType = unit.type;
        unit.name = name;
        unit.value = value;
        unit.iconIndex = iconIndex;
        unit.backlight = Globals.BACKLIGHT_LEVEL[0];
        unit.properties = 1; // online
        unit.rssiEu = Globals.RSSI_GOOD_SIGNAL_LEVEL;
        unit.rssiAp = Globals.RSSI_GOOD_SIGNAL_LEVEL;
        return unit;
    }

    @Override
    public synchronized String send(String data, int timeout) {
        NetworkCommands command = data.length() >= 4 ? NetworkCommands.getEnumFromValue(data) : null;
        // For "GETA" the payload is empty; for a unit operation it is the JSON after the code.
        String payload = data.length() >= 4 ? data.substring(4) : "";
        if (command == null) {
            return STATUS_OK;
        }

        switch (command) {
            case GET_ALL:
                // The demo unit keeps the phone's clock, so no time difference is reported.
                long now = System.currentTimeMillis();
                demoHome.time = now;
                synchronized (Globals.DATE_FORMAT) {
                    demoHome.timeStr = Globals.DATE_FORMAT.format(new Date(now));
                }
                demoHome.timeZone = Tools.getLocalTimeZoneOffset();
                demoHome.timeZoneName = TimeZone.getDefault().getID();
                return Globals.gson.toJson(demoHome);

            case UNIT_OPERATION:
                UnitItemOperation operation = Globals.gson.fromJson(payload, UnitItemOperation.class);
                if (operation.type == EndUnitType.ALARM_SYSTEM.getValue()) {
                    // newState indexes AlarmMode.values(), so 0 picks the first mode; a value
                    // outside the constants throws, and CuAsyncSend turns that into an "error:"
                    // reply.
                    demoHome.place.alarm.mode = AlarmMode.values()[operation.newState];
                } else {
                    UnitItem unit = findUnit(operation.unitId, operation.type);
                    // Values above 100 are settings (lock, backlight, ...), not a state.
                    if (unit != null && operation.newState <= 100) {
                        // For example, newState 60 on the Reading Lamp sets it to 60, which the
                        // next GETA shows; 101 leaves it as it was, yet the reply is still
                        // STATUS_OK.
                        unit.value = operation.newState;
                    }
                }
                return STATUS_OK;

            case GET_UNIT_STATUS:
                UnitItemOperation requested = Globals.gson.fromJson(payload, UnitItemOperation.class);
                UnitItem requestedUnit = findUnit(requested.unitId, requested.type);
                // An unknown id or type answers STATUS_OK rather than a status object.
                return requestedUnit != null ? Globals.gson.toJson(unitStatus(requestedUnit)) : STATUS_OK;

            case GET_STATISTICS:
                JsonArray statuses = new JsonArray();
                for (NorriZoZone zone : demoHome.place.zones) {
                    for (UnitItem item : zone.items) {
                        // One status per unit in zone order, so the demo home gives four: Ceiling
                        // Light, Reading Lamp, Shutter, Kitchen Light.
                        statuses.add(unitStatus(item));
                    }
                }
                return Globals.gson.toJson(statuses);

            case GET_USER:
                // The demo user comes from Globals, not from the demo home; a null user serializes
                // as the text "null".
                return Globals.gson.toJson(Globals.currentUser);

            case GET_USERS_LIST:
                return Globals.gson.toJson(new NorriZoUser[]{Globals.currentUser});

            case STOP_ATTACHMENT:
                return "OK";

            default:
                return STATUS_OK;
        }
    }

    @Override
    public String sendCancel(String data, int timeout) {
        // The timeout is ignored, and since send is synchronized, a cancel waits for any send in
        // progress.
        return send(data, timeout);
    }

    private UnitItem findUnit(int unitId, int type) {
        for (NorriZoZone zone : demoHome.place.zones) {
            for (UnitItem item : zone.items) {
                if (item.unitId == unitId && item.type == type) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Carries eight fields of the unit, the same set for GET_UNIT_STATUS and GET_STATISTICS.
     */
    private static JsonObject unitStatus(UnitItem unit) {
        JsonObject status = new JsonObject();
        status.addProperty("unitId", unit.unitId);
        status.addProperty("type", unit.type);
        status.addProperty("value", unit.value);
        status.addProperty("rssiEu", unit.rssiEu);
        status.addProperty("rssiAp", unit.rssiAp);
        status.addProperty("name", unit.name);
        status.addProperty("iconIndex", unit.iconIndex);
        status.addProperty("zoneName", unit.zoneName);
        return status;
    }
}
