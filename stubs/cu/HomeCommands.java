package cu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.EndUnitType.HardwareType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cu.CentralUnit.OK;
import static cu.CentralUnit.isAdministrator;
import static cu.CentralUnit.status;
import static cu.CentralUnit.string;

/**
 * Stand-in for the home side of the central unit: discovery (FIND), the home's data (GETA), unit
 * operations and status, pairing, units, zones, timers, IR commands and cameras. Every command
 * reads and changes "place" in the state held by CentralUnit:
 * - place.zones[]: {id, name, items[]}; an item is a unit, stored with only the fields that are not
 *   at their defaults (zoneName always comes from its zone). Unit extras kept here and not sent
 *   in GETA: irCmds and pdid (IR devices, type 303), timedDefault (seconds), offAt (ms, when a timed
 *   unit goes off), color, touchSensitivity, proximity, longPress, louverTurns, camera addresses.
 *   Timers sit in their unit's "timers" and scenario members in "controlledItems" as
 *   {unitId, type, operation}.
 * - place.alarm: as AlarmSystem reads it (mode, state, away/home/silent/audible, timers), plus
 *   armAt (ms) while a DELAY_* mode waits for the alarm settings' activationTimeout.
 * - place.newModules: physical modules in radio range not yet paired; ATTC takes the first one of
 *   the kind asked for (a built-in switch or door sensor when none is left).
 * - place.discoveredCameras: what CDSC finds on the network.
 * Counters at the top of the state: nextUnitId, nextZoneId, nextTimerId, nextIrCode; gatherStats.
 *
 * Access follows the app's UserAccessManager: a caller without a registered certificate gets
 * nothing but FIND; a User sees zones whose permission is not None, operates units with Operate,
 * edits timers with Timers and units and zones with Full (a null permissions map means Operate
 * everywhere); deleting and moving zones, pairing switches, alarm timers and the technician
 * commands need an Administrator. Refusals are a PermissionError status object, or
 * "error:PermissionError" where the app does not parse a status.
 */
public class HomeCommands {
    static final String PERMISSION = "PermissionError";
    static final String TWO_WAY_ZONE = "Two Way Zone";
    static final String[] LEVELS = {"None", "Operate", "Timers", "Full"};
    static final int NONE = 0, OPERATE = 1, TIMERS = 2, FULL = 3;
    static final String[] ALARM_MODES = {"DISARMED", "ARMED_HOME", "DELAY_HOME", "ARMED_AWAY", "DELAY_AWAY"};
    static final int ALARM_TYPE = EndUnitType.ALARM_SYSTEM.getValue();
    /** The "cu" settings GETA reports beside the place (the CuData names). */
    static final String[] CU_FIELDS = {"pnpe", "holiday", "autoHolidayMode", "lat", "lon", "apVer", "pin",
            "name", "CUIP", "CUVersion", "ip", "port", "mac", "rct"};
    static final int MODE_REPLACE = 0x50, MODE_SENSOR = 0x51;
    static final int ONLINE = 1, LOCKED = 2;
    static final int DEFAULT_PV = 0x0107;
    static final int GOOD_SIGNAL = 150;
    static final int DEFAULT_BACKLIGHT = 8;
    /** A boiler's value counts run time in steps of three minutes (TimerDelayDialog). */
    static final long BOILER_STEP_MS = 3 * 60_000L;
    static final int LOUVER_STEP = 10;
    static final long DEFAULT_ACTIVATION_MS = 30_000;
    /** A thermostat fresh from pairing: 22.0 C set-point, off, heat mode, all modes, room 23.0 C. */
    static final int NEW_THERMOSTAT = 44 | 0x1000 | 0xE000 | (46 << 24);

    private final CentralUnit cu;
    /** The module ATTC answered with, until NEWU adds it or STOP sends it back to newModules. */
    private JsonObject pending;

    private HomeCommands(CentralUnit cu) {
        this.cu = cu;
    }

    static void register(CentralUnit cu) {
        HomeCommands h = new HomeCommands(cu);
        cu.add("FIND", (p, u) -> h.find());
        h.add("GETA", true, (p, u) -> h.getAll(u));
        h.add("GETU", true, (p, u) -> h.getUnitStatus(json(p), u));
        h.add("STAT", true, (p, u) -> h.statistics(u));
        h.add("UNOP", false, (p, u) -> h.operate(json(p), u));
        h.add("NEWU", false, (p, u) -> h.newUnit(json(p), u));
        h.add("UPDU", false, (p, u) -> h.updateUnit(json(p), u));
        h.add("DELU", false, (p, u) -> h.deleteUnit(json(p), u));
        h.add("ATTC", false, (p, u) -> h.attach(json(p), u));
        h.add("STOP", true, (p, u) -> h.stop());
        h.add("UPDZ", false, (p, u) -> h.updateZone(json(p), u));
        h.add("MOVZ", false, (p, u) -> h.moveZone(json(p), u));
        h.add("DELZ", false, (p, u) -> h.deleteZone(json(p), u));
        h.add("ADTM", false, (p, u) -> h.addTimer(json(p), u));
        h.add("UPTM", false, (p, u) -> h.updateTimer(json(p), u));
        h.add("DLTM", false, (p, u) -> h.deleteTimer(json(p), u));
        h.add("GEUV", false, (p, u) -> h.unitVersion(json(p), u));
        h.add("GAPV", false, (p, u) -> version(cu, num(cu.cu(), "apVer", 0)));
        h.add("STDF", false, (p, u) -> h.setTimedDefault(json(p), u));
        h.add("GTDF", false, (p, u) -> h.getTimedDefault(json(p), u));
        h.add("GFUL", false, (p, u) -> h.fullUnits(JsonParser.parseString(p).getAsJsonArray(), u));
        h.add("GPII", false, (p, u) -> h.physicalIrUnits(u));
        h.add("LNIR", false, (p, u) -> h.learnIr(json(p), u));
        h.add("NIRC", false, (p, u) -> h.addIr(json(p), u));
        h.add("UIRC", false, (p, u) -> h.updateIr(json(p), u));
        h.add("MVIR", false, (p, u) -> h.moveIr(json(p), u));
        h.add("DLIR", false, (p, u) -> h.deleteIr(json(p), u));
        // Learning is answered at once (LNIR), so there is nothing left to cancel.
        h.add("CLIR", false, (p, u) -> OK);
        h.add("CDSC", true, (p, u) -> h.discoverCameras());
        h.add("GSTE", true, (p, u) -> {
            if (!isAdministrator(u))
                return "error:" + PERMISSION;
            cu.state.addProperty("gatherStats", p.trim().equals("1"));
            return "OK";
        });
        h.add("GGST", true, (p, u) -> cu.state.has("gatherStats") && cu.state.get("gatherStats").getAsBoolean() ? "1" : "0");
        // The dispatcher hands TERM the text after "TERM ".
        h.add("TERM", true, (p, u) -> isAdministrator(u) ? h.terminal(p.trim()) : "error:" + PERMISSION);
    }

    /**
     * Registered callers only (textReply: commands whose reply the app does not read as a status);
     * the home's clocks (timed units, alarm delay) are brought up to date first.
     */
    private void add(String code, boolean textReply, CentralUnit.Command command) {
        cu.add(code, (p, u) -> {
            if (u == null)
                return textReply ? "error:" + PERMISSION : status(PERMISSION);
            tick();
            return command.run(p, u);
        });
    }

    // ---------------------------------------------------------------- discovery and home data

    /** The identity the app reads from a discovery reply; compact JSON ("name":" with no blank). */
    String find() {
        JsonObject c = cu.cu();
        JsonObject o = new JsonObject();
        o.addProperty("NoUsers", cu.users().size() == 0);
        for (String key : new String[]{"name", "CUVersion", "mac", "ip", "port", "rct"})
            if (c.has(key))
                o.add(key, c.get(key));
        return cu.gson.toJson(o);
    }

    String getAll(JsonObject user) {
        JsonObject c = cu.cu();
        JsonObject o = new JsonObject();
        o.addProperty("NoUsers", cu.users().size() == 0);
        o.addProperty("role", isAdministrator(user) ? "Administrator" : "User");
        long now = System.currentTimeMillis() + (c.has("timeOffset") ? c.get("timeOffset").getAsLong() : 0);
        int timeZone = num(c, "timeZone", 0);
        o.addProperty("time", now);
        // Local time of the unit, as the app parses it (Globals.DATE_FORMAT) and compares with its own.
        o.addProperty("timeStr", LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.ofTotalSeconds(timeZone * 60))
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")));
        o.addProperty("timeZone", timeZone);
        o.addProperty("timeZoneName", string(c, "timeZoneName"));

        JsonArray zones = new JsonArray();
        for (JsonObject zone : zones())
            if (level(user, zone) > NONE) {
                JsonObject z = new JsonObject();
                z.addProperty("id", num(zone, "id", 0));
                z.addProperty("name", string(zone, "name"));
                z.addProperty("isClosed", false);
                JsonArray items = new JsonArray();
                for (JsonObject unit : items(zone))
                    items.add(unitOut(zone, unit, false));
                z.add("items", items);
                zones.add(z);
            }
        JsonObject place = new JsonObject();
        place.add("alarm", alarmOut());
        place.add("zones", zones);
        o.add("place", place);
        for (String key : CU_FIELDS)
            if (c.has(key))
                o.add(key, c.get(key));
        o.add("features", new JsonObject());
        return cu.gson.toJson(o);
    }

    /** A unit as the app's UnitItem reads it (full: with an IR device's commands, as FullUnitItem). */
    JsonObject unitOut(JsonObject zone, JsonObject u, boolean full) {
        int type = num(u, "type", 0);
        boolean virtual = isVirtual(type);
        JsonObject o = new JsonObject();
        o.addProperty("zoneName", string(zone, "name"));
        o.addProperty("name", string(u, "name"));
        o.addProperty("unitId", num(u, "unitId", 0));
        o.addProperty("type", type);
        o.addProperty("value", valueOut(u));
        o.addProperty("iconIndex", num(u, "iconIndex", 1));
        o.addProperty("backlight", num(u, "backlight", virtual ? 0 : DEFAULT_BACKLIGHT));
        o.addProperty("configurationType", num(u, "configurationType", 0));
        boolean locked = flag(u, "locked");
        o.addProperty("locked", locked);
        o.addProperty("isGroup", flag(u, "isGroup"));
        o.addProperty("isTwoWaySelected", flag(u, "isTwoWaySelected"));
        o.addProperty("description", u.has("description") ? string(u, "description") : "");
        JsonArray timers = new JsonArray();
        for (JsonObject t : list(u, "timers"))
            timers.add(timerOut(t, num(u, "unitId", 0), type));
        o.add("timers", timers);
        JsonArray members = new JsonArray();
        for (JsonObject m : list(u, "controlledItems"))
            members.add(memberOut(m));
        o.add("controlledItems", members);
        int properties = num(u, "properties", virtual ? 0 : ONLINE);
        o.addProperty("properties", locked ? properties | LOCKED : properties & ~LOCKED);
        int pv = num(u, "pv", virtual ? 0 : DEFAULT_PV);
        o.addProperty("firmwereVersion", num(u, "firmwereVersion", pv));
        o.addProperty("pv", pv);
        o.addProperty("rssiEu", num(u, "rssiEu", virtual ? 0 : GOOD_SIGNAL));
        o.addProperty("rssiAp", num(u, "rssiAp", virtual ? 0 : GOOD_SIGNAL));
        o.addProperty("oldType", num(u, "oldType", type));
        if (full && configured(u) == ConfiguredType.IR_DEVICE) {
            o.add("irCmds", list(u, "irCmds").isEmpty() ? new JsonArray() : u.get("irCmds").deepCopy());
            o.addProperty("pdid", num(u, "pdid", 0));
        }
        return o;
    }

    JsonObject timerOut(JsonObject t, int unitId, int type) {
        JsonObject o = new JsonObject();
        o.addProperty("timerId", num(t, "timerId", 0));
        o.addProperty("active", flag(t, "active"));
        o.add("operations", t.has("operations") ? t.get("operations").deepCopy() : new JsonArray());
        o.addProperty("unitId", unitId);
        o.addProperty("type", type);
        o.addProperty("mode", num(t, "mode", 0));
        return o;
    }

    /** A scenario member with the zone, name and icon of the unit it drives. */
    JsonObject memberOut(JsonObject m) {
        Ref r = find(num(m, "unitId", 0), num(m, "type", 0));
        JsonObject o = new JsonObject();
        o.addProperty("zoneName", r != null ? string(r.zone, "name") : string(m, "zoneName"));
        o.addProperty("name", r != null ? string(r.unit, "name") : string(m, "name"));
        o.addProperty("unitId", num(m, "unitId", 0));
        o.addProperty("type", num(m, "type", 0));
        o.addProperty("iconIndex", r != null ? num(r.unit, "iconIndex", 1) : num(m, "iconIndex", 1));
        o.addProperty("operation", num(m, "operation", 0));
        return o;
    }

    JsonObject alarmOut() {
        JsonObject a = alarm();
        JsonObject o = new JsonObject();
        o.addProperty("show", !a.has("show") || a.get("show").getAsBoolean());
        o.addProperty("mode", a.has("mode") ? string(a, "mode") : "DISARMED");
        o.addProperty("state", a.has("state") ? string(a, "state") : "OFF");
        for (String name : new String[]{"away", "home", "silent", "audible"})
            o.add(name, a.has(name) ? a.get(name).deepCopy() : new JsonArray());
        JsonArray timers = new JsonArray();
        for (JsonObject t : list(a, "timers"))
            timers.add(timerOut(t, 0, ALARM_TYPE));
        o.add("timers", timers);
        return o;
    }

    // ---------------------------------------------------------------- unit status

    String getUnitStatus(JsonObject p, JsonObject user) {
        int unitId = num(p, "unitId", 0), type = num(p, "type", 0);
        // A module just paired (ATTC) is asked for its signal before it is added.
        if (pending != null && num(pending, "unitId", -1) == unitId && sameModule(num(pending, "type", 0), type))
            return cu.gson.toJson(euStatus("", pending));
        Ref r = find(unitId, type);
        if (r == null)
            return "error:no unit " + unitId + "/" + type;
        if (level(user, r.zone) < OPERATE)
            return "error:" + PERMISSION;
        return cu.gson.toJson(euStatus(string(r.zone, "name"), r.unit));
    }

    /** One entry per physical channel in the zones the caller sees. */
    String statistics(JsonObject user) {
        JsonArray list = new JsonArray();
        for (Ref r : units())
            if (!isVirtual(num(r.unit, "type", 0)) && level(user, r.zone) > NONE)
                list.add(euStatus(string(r.zone, "name"), r.unit));
        return cu.gson.toJson(list);
    }

    /**
     * A unit's value as reported: a thermostat keeps its room temperature (bits 24-31) in Celsius
     * half degrees and reports it in whole degrees Fahrenheit while set to Fahrenheit.
     */
    static int valueOut(JsonObject u) {
        int value = num(u, "value", 0);
        if (configured(u) != ConfiguredType.THERMOSTAT || (value & 0x1000) != 0)
            return value;
        return (value & 0xFFFFFF) | ((int) Math.round((value >>> 24) * 0.9 + 32) << 24);
    }

    /**
     * SingleEuStatus. A thermostat's value carries its room-temperature bytes (bits 16-31) in
     * sensor2, swapped as the app puts them back. current: the load in mA, from the unit's state.
     */
    JsonObject euStatus(String zoneName, JsonObject u) {
        int value = valueOut(u);
        int sensor2 = 0;
        EndUnitType t = EndUnitType.getEnumFromValue(num(u, "type", 0));
        HardwareType hardware = t == null ? null : t.getHardwareType();
        int current = 0;
        if (hardware == HardwareType.THERMOSTAT) {
            sensor2 = ((value >>> 24) & 0xFF) | (((value >>> 16) & 0xFF) << 8);
            current = (value & 0x80) != 0 ? 500 : 0;
            value &= 0xFFFF;
        } else if (value > 0 && value <= 100 && hardware != null) {
            switch (hardware) {
                case TRIAC: case RELAY: case SOCKET: case SOCKET_IR: case IRRIGATION:
                    current = 250 * value / 100;
                    break;
                case BOILER:
                    current = 1800;
                    break;
                default:
                    break;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("unitId", num(u, "unitId", 0));
        o.addProperty("type", num(u, "type", 0));
        o.addProperty("name", string(u, "name"));
        o.addProperty("zoneName", zoneName);
        o.addProperty("iconIndex", num(u, "iconIndex", 1));
        o.addProperty("value", value);
        o.addProperty("rssiEu", num(u, "rssiEu", GOOD_SIGNAL));
        o.addProperty("rssiAp", num(u, "rssiAp", GOOD_SIGNAL));
        o.addProperty("sensor2", sensor2);
        o.addProperty("current", current);
        return o;
    }

    String unitVersion(JsonObject p, JsonObject user) {
        int unitId = num(p, "unitId", 0);
        for (Ref r : units())
            if (num(r.unit, "unitId", 0) == unitId && !isVirtual(num(r.unit, "type", 0))) {
                if (level(user, r.zone) == NONE)
                    return status(PERMISSION);
                return version(cu, num(r.unit, "firmwereVersion", num(r.unit, "pv", DEFAULT_PV)));
            }
        return "error:no physical unit " + unitId;
    }

    /** GetVersionResponse for a version kept as (major << 8) | minor, e.g. 0x0107 is "1.7". */
    static String version(CentralUnit cu, int version) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("version", (version >> 8) + "." + (version & 0xFF));
        return cu.gson.toJson(o);
    }

    // ---------------------------------------------------------------- unit operation

    String operate(JsonObject p, JsonObject user) {
        int unitId = num(p, "unitId", 0), type = num(p, "type", 0), newState = num(p, "newState", 0);
        if (type == ALARM_TYPE) {
            if (newState < 0 || newState >= ALARM_MODES.length)
                return "error:no alarm mode " + newState;
            setAlarmMode(newState);
            return OK;
        }
        Ref r = find(unitId, type);
        if (r == null)
            return "error:no unit " + unitId + "/" + type;
        if (level(user, r.zone) < OPERATE)
            return status(PERMISSION);
        apply(r.unit, newState, 0);
        return OK;
    }

    void setAlarmMode(int mode) {
        JsonObject alarm = alarm();
        String name = ALARM_MODES[mode];
        alarm.addProperty("mode", name);
        alarm.remove("armAt");
        if (name.equals("DISARMED"))
            alarm.addProperty("state", "OFF");
        if (name.startsWith("DELAY_")) {
            JsonObject settings = cu.state.has("alarmSettings") ? cu.state.getAsJsonObject("alarmSettings") : new JsonObject();
            long delay = settings.has("activationTimeout") ? settings.get("activationTimeout").getAsLong() : DEFAULT_ACTIVATION_MS;
            alarm.addProperty("armAt", System.currentTimeMillis() + delay);
        }
    }

    /**
     * What a unit does with a UNOP newState (the dialogs set these, see protocol notes): settings
     * codes above 100 (lock 181/182, backlight 160+level, status 180, calibration 201, touch
     * sensitivity 150+n, proximity 155/156, louver turns 140-149, long press 190+n, LED colours
     * (c << 8) | 0x9D), otherwise the new state for the unit's configured type. Scenarios, groups and
     * lock scenarios pass their operation on to their members.
     */
    void apply(JsonObject u, int v, int depth) {
        ConfiguredType type = configured(u);
        boolean virtual = isVirtual(num(u, "type", 0));
        if (type == ConfiguredType.IR_DEVICE) {
            if (irCommand(u, v) == null)
                throw new IllegalArgumentException("no IR command " + v);
            u.addProperty("lastSent", v);    // sent through the IR socket; only the last code sent is kept
            return;
        }
        if (type == ConfiguredType.THERMOSTAT && v > 0xFF) {
            // The packed set-point, mode, fan and scale; the room temperature is the unit's own.
            u.addProperty("value", (num(u, "value", 0) & 0xFFFF0000) | (v & 0xFFFF));
            return;
        }
        if (v == 181 || v == 182) {
            u.addProperty("locked", v == 181);
            return;
        }
        if (v >= 160 && v <= 168) {
            u.addProperty("backlight", v - 160);
            return;
        }
        if (v == 201)
            u.addProperty("calibrations", num(u, "calibrations", 0) + 1);    // counted, so a run can be seen
        if (v == 180 || v == 201)
            return;    // status request; shutter calibration (the shutter ends where it was)
        if (v >= 0x9D && (v & 0xFF) == 0x9D) {    // colours 0/0 (both default) are 0x9D itself
            u.addProperty("color", v >> 8);
            return;
        }
        if (type == ConfiguredType.LOUVERED_SHUTTER && (v <= 100 || v > 0xFF)) {
            louver(u, v);
            return;
        }
        if (type == ConfiguredType.SOMFY) {
            if (v == 1 || v == 2 || v == 4)
                u.addProperty("value", v);    // MY, UP, DOWN; the two-button and program codes change no state
            return;
        }
        if (v > 100) {
            if (v >= 150 && v <= 154) u.addProperty("touchSensitivity", v - 150);
            else if (v == 155 || v == 156) u.addProperty("proximity", v == 155);
            else if (v >= 140 && v <= 149) u.addProperty("louverTurns", v - 140);
            else if (v >= 190 && v <= 199) u.addProperty("longPress", v - 190);
            else throw new IllegalArgumentException("no operation " + v);
            return;
        }
        if (type == null)
            return;
        switch (type) {
            case DIMMER:
            case SHUTTER:
            case SHUTTER_SAFE:
                u.addProperty("value", v);
                return;
            case BOILER_TIMED:
                u.addProperty("value", v);
                if (v > 0) u.addProperty("offAt", System.currentTimeMillis() + v * BOILER_STEP_MS);
                else u.remove("offAt");
                return;
            case TIMED_SWITCH:
                u.addProperty("value", v > 0 ? 100 : 0);
                if (v > 0 && num(u, "timedDefault", 0) > 0)
                    u.addProperty("offAt", System.currentTimeMillis() + num(u, "timedDefault", 0) * 1000L);
                else
                    u.remove("offAt");
                return;
            case SWITCH:
                u.addProperty("value", v > 0 ? 100 : 0);
                return;
            case SENSOR:
                u.addProperty("value", 0);    // tapping a sensor acknowledges its alarms
                return;
            case LOGIC:
                // Momentary: a scenario runs its members, a logic output pulses; neither keeps a state.
                if (virtual && depth < 3)
                    for (JsonObject m : list(u, "controlledItems"))
                        applyTo(m, num(m, "operation", 0), depth);
                return;
            case TWO_WAY:
                u.addProperty("value", v > 0 ? 100 : 0);
                if (virtual && depth < 3)
                    for (JsonObject m : list(u, "controlledItems"))
                        applyTo(m, v > 0 ? 100 : 0, depth);
                return;
            case LOCK_SCENARIO:
                u.addProperty("value", v > 0 ? 100 : 0);
                for (JsonObject m : list(u, "controlledItems")) {
                    Ref r = find(num(m, "unitId", 0), num(m, "type", 0));
                    if (r != null)
                        r.unit.addProperty("locked", v > 0);
                }
                return;
            default:
                return;    // repeaters, physical two-ways, stamps and cameras take no state
        }
    }

    /** One member of a scenario or group; a member that cannot take the operation is skipped. */
    private void applyTo(JsonObject member, int v, int depth) {
        Ref r = find(num(member, "unitId", 0), num(member, "type", 0));
        try {
            if (r != null)
                apply(r.unit, v, depth + 1);
        } catch (IllegalArgumentException e) {
            // e.g. an IR command deleted after the scenario was made
        }
    }

    /**
     * A louvered shutter keeps (louver % << 8) | shutter %. The live dialog sends 0xFF00 | shutter %
     * (louver unchanged) or a tilt step (150 -/+ 3) << 8; scenarios and timers send both percentages.
     */
    void louver(JsonObject u, int v) {
        int old = num(u, "value", 0);
        int louver = (old >> 8) & 0xFF, shutter = old & 0xFF;
        int high = (v >> 8) & 0xFF, low = v & 0xFF;
        if (high == 0xFF) {
            shutter = Math.min(low, 100);
        } else if (high == 147 || high == 153) {
            louver = Math.max(0, Math.min(100, louver + (high == 147 ? LOUVER_STEP : -LOUVER_STEP)));
        } else if (high <= 100 && low <= 100) {
            louver = high;
            shutter = low;
        } else {
            throw new IllegalArgumentException("no louver operation " + v);
        }
        u.addProperty("value", (louver << 8) | shutter);
    }

    // ---------------------------------------------------------------- pairing

    /**
     * ATTC answers at once from the state (no waiting inside the command): a new module is the first
     * of place.newModules of the kind asked for (sensor or not), else a built-in one, under a new
     * unitId; replace mode (0x50) answers for the configured unit, which keeps its configuration.
     */
    String attach(JsonObject p, JsonObject user) {
        int mode = num(p, "mode", 0);
        if (mode == MODE_REPLACE) {
            int unitId = num(p, "value", 0);
            JsonObject first = null;
            for (Ref r : units())
                if (num(r.unit, "unitId", 0) == unitId && !isVirtual(num(r.unit, "type", 0))) {
                    if (level(user, r.zone) < FULL)
                        return status(PERMISSION);
                    // The new module answers: full signal, current firmware, no fault.
                    r.unit.addProperty("rssiEu", GOOD_SIGNAL);
                    r.unit.addProperty("rssiAp", GOOD_SIGNAL);
                    r.unit.addProperty("pv", DEFAULT_PV);
                    r.unit.remove("firmwereVersion");
                    if (num(r.unit, "value", 0) >= 250)
                        r.unit.addProperty("value", 0);
                    if (first == null)
                        first = r.unit;
                }
            if (first == null)
                return "error:no unit " + unitId + " to replace";
            return attachReply(first);
        }

        boolean sensor = mode == MODE_SENSOR;
        // Pairing a switch is an administrator's job; sensors may be added by anyone who edits a zone.
        if (!isAdministrator(user) && !(sensor && canEditSomeZone(user)))
            return status(PERMISSION);
        stop();
        JsonArray queue = CentralUnit.array(place(), "newModules");
        JsonObject module = null;
        for (int i = 0; i < queue.size(); i++) {
            JsonObject m = queue.get(i).getAsJsonObject();
            if (isSensorType(num(m, "type", 0)) == sensor) {
                module = queue.remove(i).getAsJsonObject();
                break;
            }
        }
        if (module == null) {
            module = new JsonObject();
            module.addProperty("type", sensor ? EndUnitType.SENSOR_DOOR_MAGNET.getValue() : EndUnitType.SWITCH_TRIAC1.getValue());
            module.addProperty("builtIn", true);
        }
        module.addProperty("unitId", cu.nextId("nextUnitId", 100));
        pending = module;
        return attachReply(module);
    }

    String attachReply(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("type", num(m, "type", 0));
        o.addProperty("unitId", num(m, "unitId", 0));
        o.addProperty("rssiEu", num(m, "rssiEu", GOOD_SIGNAL));
        o.addProperty("rssiAp", num(m, "rssiAp", GOOD_SIGNAL));
        o.addProperty("pv", num(m, "pv", DEFAULT_PV));
        return cu.gson.toJson(o);
    }

    /** STOP: a module answered but not added goes back to the modules waiting to be paired. */
    String stop() {
        if (pending != null && !pending.has("builtIn")) {
            JsonObject module = pending.deepCopy();
            module.remove("unitId");
            JsonArray queue = CentralUnit.array(place(), "newModules");
            JsonArray rest = queue.deepCopy();
            while (queue.size() > 0)
                queue.remove(0);
            queue.add(module);
            queue.addAll(rest);
        }
        pending = null;
        return "OK";
    }

    // ---------------------------------------------------------------- units

    /**
     * NEWU: a paired module (its ATTC unitId) or a virtual unit, a Somfy motor or anything sent
     * without an id, which gets a new unitId. An unknown zone name makes a new zone.
     */
    String newUnit(JsonObject p, JsonObject user) {
        int type = num(p, "type", 0);
        EndUnitType t = EndUnitType.getEnumFromValue(type);
        if (t == null || type == ALARM_TYPE)
            return "error:no unit type " + type;
        String zoneName = string(p, "zoneName") == null ? "" : string(p, "zoneName").trim();
        if (zoneName.isEmpty())
            return "error:no zone name";
        JsonObject zone = zoneByName(zoneName);
        if (zone == null ? !isAdministrator(user) : level(user, zone) < FULL)
            return status(PERMISSION);

        boolean virtual = t.getHardwareType() == HardwareType.VIRTUAL;
        int unitId = num(p, "unitId", 0);
        if (virtual || unitId == 0 || t == EndUnitType.SOMFY)
            unitId = cu.nextId("nextUnitId", 100);
        else if (find(unitId, type) != null)
            return "error:unit " + unitId + "/" + type + " exists";
        if (zone == null)
            zone = newZone(zoneName);

        JsonObject u = new JsonObject();
        u.addProperty("unitId", unitId);
        u.addProperty("type", type);
        u.addProperty("name", string(p, "name"));
        u.addProperty("iconIndex", num(p, "iconIndex", 1));
        u.addProperty("value", t == EndUnitType.THERMOSTAT ? NEW_THERMOSTAT : 0);
        copyEdits(p, u);
        int oldType = num(p, "oldType", 0);
        if (oldType != 0 && oldType != type)
            u.addProperty("oldType", oldType);
        if (pending != null && num(pending, "unitId", -1) == unitId) {
            for (String key : new String[]{"rssiEu", "rssiAp", "pv"})
                if (pending.has(key))
                    u.add(key, pending.get(key));
            pending = null;
        }
        if (t == EndUnitType.VIRTUAL_IR_DEVICE) {
            u.addProperty("pdid", num(p, "pdid", 0));
            u.add("irCmds", new JsonArray());
        }
        for (String key : new String[]{"localIp", "localPort", "isCustom", "externalIp", "externalPort", "username", "password"})
            if (t == EndUnitType.VIRTUAL_CAMERA && p.has(key))
                u.add(key, p.get(key));
        CentralUnit.array(zone, "items").add(u);

        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("unitId", unitId);
        return cu.gson.toJson(o);
    }

    /** The fields the app edits on a unit (details screen, wizards), as NEWU/UPDU send them. */
    void copyEdits(JsonObject p, JsonObject u) {
        if (p.has("description") && !string(p, "description").isEmpty())
            u.addProperty("description", string(p, "description"));
        else
            u.remove("description");
        for (String key : new String[]{"isGroup", "isTwoWaySelected"})
            if (flag(p, key)) u.addProperty(key, true);
            else u.remove(key);
        if (num(p, "configurationType", 0) != 0)
            u.addProperty("configurationType", num(p, "configurationType", 0));
        else
            u.remove("configurationType");
        JsonArray members = new JsonArray();
        for (JsonObject m : list(p, "controlledItems")) {
            JsonObject member = new JsonObject();
            member.addProperty("unitId", num(m, "unitId", 0));
            member.addProperty("type", num(m, "type", 0));
            member.addProperty("operation", num(m, "operation", 0));
            members.add(member);
        }
        if (members.size() > 0)
            u.add("controlledItems", members);
        else
            u.remove("controlledItems");
    }

    /**
     * UPDU: name, icon, description, members and configuration; a different zoneName moves the unit
     * there (a new name makes a new zone), newPosition places it inside its zone.
     */
    String updateUnit(JsonObject p, JsonObject user) {
        Ref r = find(num(p, "unitId", 0), num(p, "type", 0));
        if (r == null)
            return "error:no unit " + num(p, "unitId", 0) + "/" + num(p, "type", 0);
        String zoneName = string(p, "zoneName") == null ? string(r.zone, "name") : string(p, "zoneName").trim();
        JsonObject target = zoneName.isEmpty() ? r.zone : zoneByName(zoneName);
        if (level(user, r.zone) < FULL || (target == null ? !isAdministrator(user) : level(user, target) < FULL))
            return status(PERMISSION);

        JsonObject u = r.unit;
        if (string(p, "name") != null)
            u.addProperty("name", string(p, "name"));
        if (num(p, "iconIndex", 0) > 0)
            u.addProperty("iconIndex", num(p, "iconIndex", 0));
        int type = num(p, "type", 0);
        EndUnitType t = EndUnitType.getEnumFromValue(type);
        if (t != null && sameModule(type, num(u, "type", 0)) && isVirtual(type) == isVirtual(num(u, "type", 0)))
            u.addProperty("type", type);
        copyEdits(p, u);
        if (configured(u) == ConfiguredType.IR_DEVICE && num(p, "pdid", 0) > 0)
            u.addProperty("pdid", num(p, "pdid", 0));

        if (target == null)
            target = newZone(zoneName);
        int position = num(p, "newPosition", -1);
        if (target != r.zone || position >= 0) {
            JsonArray from = CentralUnit.array(r.zone, "items");
            from.remove(u);
            insert(CentralUnit.array(target, "items"), u, position);
        }
        return OK;
    }

    String deleteUnit(JsonObject p, JsonObject user) {
        Ref r = find(num(p, "unitId", 0), num(p, "type", 0));
        if (r == null)
            return "error:no unit " + num(p, "unitId", 0) + "/" + num(p, "type", 0);
        if (level(user, r.zone) < FULL)
            return status(PERMISSION);
        removeUnit(r);
        return OK;
    }

    /** Removes the unit, its timers with it, and every reference to it (scenario members, alarm lists). */
    void removeUnit(Ref r) {
        CentralUnit.array(r.zone, "items").remove(r.unit);
        int unitId = num(r.unit, "unitId", 0), type = num(r.unit, "type", 0);
        for (Ref other : units())
            if (other.unit.has("controlledItems"))
                removeRefs(other.unit.getAsJsonArray("controlledItems"), unitId, type);
        for (String name : new String[]{"away", "home", "silent", "audible"})
            if (alarm().has(name))
                removeRefs(alarm().getAsJsonArray(name), unitId, type);
    }

    private static void removeRefs(JsonArray refs, int unitId, int type) {
        for (int i = refs.size() - 1; i >= 0; i--) {
            JsonObject m = refs.get(i).getAsJsonObject();
            if (num(m, "unitId", 0) == unitId && sameModule(num(m, "type", 0), type))
                refs.remove(i);
        }
    }

    // ---------------------------------------------------------------- zones

    /** UPDZ sends the whole zone; only its name is the zone's own (units move with UPDU). */
    String updateZone(JsonObject p, JsonObject user) {
        JsonObject zone = zoneById(num(p, "id", 0));
        if (zone == null)
            return "error:no zone " + num(p, "id", 0);
        if (level(user, zone) < FULL)
            return status(PERMISSION);
        String name = string(p, "name") == null ? "" : string(p, "name").trim();
        if (name.isEmpty())
            return "error:no zone name";
        JsonObject other = zoneByName(name);
        if (other != null && other != zone)
            return "error:zone " + name + " exists";
        zone.addProperty("name", name);
        return OK;
    }

    /**
     * MOVZ {objectId: zone id, position}: position is an index in the list the app shows, which is
     * either every zone (home) or only the zones holding sensors (sensors tab); the app moves one
     * step at a time, so the list is the one in which the position is next to the zone.
     */
    String moveZone(JsonObject p, JsonObject user) {
        if (!isAdministrator(user))
            return status(PERMISSION);
        JsonObject zone = zoneById(num(p, "objectId", 0));
        if (zone == null)
            return "error:no zone " + num(p, "objectId", 0);
        int position = num(p, "position", 0);
        List<JsonObject> all = zones();
        int index = all.indexOf(zone);
        if (position == index)
            return OK;
        if (Math.abs(position - index) != 1 && hasSensors(zone)) {
            List<JsonObject> sensorZones = new ArrayList<>();
            for (JsonObject z : all)
                if (hasSensors(z))
                    sensorZones.add(z);
            int sensorIndex = sensorZones.indexOf(zone);
            if (position == sensorIndex)
                return OK;
            if (position >= 0 && position < sensorZones.size())
                position = all.indexOf(sensorZones.get(position));
        }
        JsonArray zones = CentralUnit.array(place(), "zones");
        zones.remove(zone);
        insert(zones, zone, Math.max(0, position));
        return OK;
    }

    /** DELZ: the zone goes with every unit in it (the app removes the whole row, unasked). */
    String deleteZone(JsonObject p, JsonObject user) {
        if (!isAdministrator(user))
            return status(PERMISSION);
        JsonObject zone = zoneById(num(p, "id", 0));
        if (zone == null)
            return "error:no zone " + num(p, "id", 0);
        for (JsonObject unit : items(zone))
            removeUnit(new Ref(zone, unit));
        CentralUnit.array(place(), "zones").remove(zone);
        return OK;
    }

    JsonObject newZone(String name) {
        JsonObject zone = new JsonObject();
        zone.addProperty("id", cu.nextId("nextZoneId", 1));
        zone.addProperty("name", name);
        zone.add("items", new JsonArray());
        CentralUnit.array(place(), "zones").add(zone);
        return zone;
    }

    // ---------------------------------------------------------------- timers

    String addTimer(JsonObject p, JsonObject user) {
        JsonArray timers = timersOf(num(p, "unitId", 0), num(p, "type", 0), user);
        if (timers == null)
            return status(PERMISSION);
        JsonObject t = new JsonObject();
        int timerId = cu.nextId("nextTimerId", 1);
        t.addProperty("timerId", timerId);
        copyTimer(p, t);
        timers.add(t);
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("timerId", timerId);
        return cu.gson.toJson(o);
    }

    String updateTimer(JsonObject p, JsonObject user) {
        JsonObject t = findTimer(num(p, "timerId", 0), user);
        if (t == null)
            return "error:no timer " + num(p, "timerId", 0);
        if (t.has("denied"))
            return status(PERMISSION);
        copyTimer(p, t);
        return OK;
    }

    String deleteTimer(JsonObject p, JsonObject user) {
        int timerId = num(p, "timerId", 0);
        JsonObject t = findTimer(timerId, user);
        if (t == null)
            return "error:no timer " + timerId;
        if (t.has("denied"))
            return status(PERMISSION);
        for (Ref r : units())
            if (r.unit.has("timers"))
                r.unit.getAsJsonArray("timers").remove(t);
        if (alarm().has("timers"))
            alarm().getAsJsonArray("timers").remove(t);
        return OK;
    }

    static void copyTimer(JsonObject p, JsonObject t) {
        t.addProperty("active", flag(p, "active"));
        t.addProperty("mode", num(p, "mode", 0));
        JsonArray operations = new JsonArray();
        for (JsonObject op : list(p, "operations")) {
            JsonObject o = new JsonObject();
            for (String key : new String[]{"value", "hour", "min", "days"})
                o.addProperty(key, num(op, key, 0));
            operations.add(o);
        }
        t.add("operations", operations);
    }

    /** The timer list of a unit (or of the alarm, type 400), null if the caller may not change it. */
    JsonArray timersOf(int unitId, int type, JsonObject user) {
        if (type == ALARM_TYPE)
            return isAdministrator(user) ? CentralUnit.array(alarm(), "timers") : null;
        Ref r = find(unitId, type);
        if (r == null)
            throw new IllegalArgumentException("no unit " + unitId + "/" + type);
        return level(user, r.zone) >= TIMERS ? CentralUnit.array(r.unit, "timers") : null;
    }

    /** The timer, or a marker object holding "denied" when the caller may not change it. */
    JsonObject findTimer(int timerId, JsonObject user) {
        for (JsonObject t : list(alarm(), "timers"))
            if (num(t, "timerId", 0) == timerId)
                return isAdministrator(user) ? t : denied();
        for (Ref r : units())
            for (JsonObject t : list(r.unit, "timers"))
                if (num(t, "timerId", 0) == timerId)
                    return level(user, r.zone) >= TIMERS ? t : denied();
        return null;
    }

    private static JsonObject denied() {
        JsonObject o = new JsonObject();
        o.addProperty("denied", true);
        return o;
    }

    // ---------------------------------------------------------------- timed switches

    /** STDF {unitId, type, value}: the on-period of a timed switch, in seconds. */
    String setTimedDefault(JsonObject p, JsonObject user) {
        Ref r = find(num(p, "unitId", 0), num(p, "type", 0));
        if (r == null || configured(r.unit) != ConfiguredType.TIMED_SWITCH)
            return "error:no timed switch " + num(p, "unitId", 0);
        if (level(user, r.zone) < TIMERS)
            return status(PERMISSION);
        r.unit.addProperty("timedDefault", Math.max(0, num(p, "value", 0)));
        return OK;
    }

    String getTimedDefault(JsonObject p, JsonObject user) {
        Ref r = find(num(p, "unitId", 0), num(p, "type", 0));
        if (r == null || configured(r.unit) != ConfiguredType.TIMED_SWITCH)
            return "error:no timed switch " + num(p, "unitId", 0);
        if (level(user, r.zone) == NONE)
            return status(PERMISSION);
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("value", num(r.unit, "timedDefault", 0));
        return cu.gson.toJson(o);
    }

    // ---------------------------------------------------------------- IR devices and cameras

    /** GFUL [{unitId, type}]: the full data of the units asked for that the caller sees. */
    String fullUnits(JsonArray asked, JsonObject user) {
        JsonArray units = new JsonArray();
        for (JsonElement e : asked) {
            JsonObject a = e.getAsJsonObject();
            Ref r = find(num(a, "unitId", 0), num(a, "type", 0));
            if (r != null && level(user, r.zone) > NONE)
                units.add(unitOut(r.zone, r.unit, true));
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.add("units", units);
        return cu.gson.toJson(o);
    }

    /** GPII: the physical units an IR device can send through (IR sockets). */
    String physicalIrUnits(JsonObject user) {
        JsonArray units = new JsonArray();
        for (Ref r : units()) {
            EndUnitType t = EndUnitType.getEnumFromValue(num(r.unit, "type", 0));
            if (t != null && t.getHardwareType() == HardwareType.SOCKET_IR && level(user, r.zone) > NONE) {
                JsonObject o = new JsonObject();
                o.addProperty("unitId", num(r.unit, "unitId", 0));
                o.addProperty("type", t.getValue());
                units.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.add("units", units);
        return cu.gson.toJson(o);
    }

    /** LNIR: the key pressed on the remote is "received" at once and stored under a new code. */
    String learnIr(JsonObject p, JsonObject user) {
        if (irDevice(p, user) == null)
            return status(PERMISSION);
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("code", cu.nextId("nextIrCode", 1001));
        return cu.gson.toJson(o);
    }

    String addIr(JsonObject p, JsonObject user) {
        JsonObject device = irDevice(p, user);
        if (device == null)
            return status(PERMISSION);
        JsonObject command = p.getAsJsonObject("irCommand");
        int code = num(command, "code", 0);
        if (code <= 0 || irCommand(device, code) != null)
            return "error:bad IR code " + code;
        CentralUnit.array(device, "irCmds").add(irCommandOf(command, new JsonObject()));
        return OK;
    }

    String updateIr(JsonObject p, JsonObject user) {
        JsonObject device = irDevice(p, user);
        if (device == null)
            return status(PERMISSION);
        JsonObject command = p.getAsJsonObject("irCommand");
        JsonObject stored = irCommand(device, num(command, "code", 0));
        if (stored == null)
            return "error:no IR command " + num(command, "code", 0);
        irCommandOf(command, stored);
        return OK;
    }

    String moveIr(JsonObject p, JsonObject user) {
        JsonObject device = irDevice(p, user);
        if (device == null)
            return status(PERMISSION);
        JsonObject stored = irCommand(device, num(p, "code", 0));
        if (stored == null)
            return "error:no IR command " + num(p, "code", 0);
        JsonArray commands = device.getAsJsonArray("irCmds");
        commands.remove(stored);
        insert(commands, stored, num(p, "position", 0));
        return OK;
    }

    String deleteIr(JsonObject p, JsonObject user) {
        JsonObject device = irDevice(p, user);
        if (device == null)
            return status(PERMISSION);
        JsonObject stored = irCommand(device, num(p, "code", 0));
        if (stored == null)
            return "error:no IR command " + num(p, "code", 0);
        device.getAsJsonArray("irCmds").remove(stored);
        return OK;
    }

    /** The IR device named by p.unitId, null if the caller may not edit it. */
    JsonObject irDevice(JsonObject p, JsonObject user) {
        Ref r = find(num(p, "unitId", 0), EndUnitType.VIRTUAL_IR_DEVICE.getValue());
        if (r == null)
            throw new IllegalArgumentException("no IR device " + num(p, "unitId", 0));
        return level(user, r.zone) >= FULL ? r.unit : null;
    }

    static JsonObject irCommand(JsonObject device, int code) {
        for (JsonObject c : list(device, "irCmds"))
            if (num(c, "code", 0) == code)
                return c;
        return null;
    }

    static JsonObject irCommandOf(JsonObject from, JsonObject to) {
        to.addProperty("code", num(from, "code", 0));
        to.addProperty("name", string(from, "name"));
        to.addProperty("n", from.has("n") && !from.get("n").isJsonNull() ? string(from, "n") : "");
        to.addProperty("iconIndex", num(from, "iconIndex", 1));
        return to;
    }

    /** CDSC: the cameras on the network that are not yet a camera unit. */
    String discoverCameras() {
        JsonArray found = new JsonArray();
        for (JsonObject c : list(place(), "discoveredCameras")) {
            boolean added = false;
            for (Ref r : units())
                added |= configured(r.unit) == ConfiguredType.CAMERA
                        && string(c, "host").equals(string(r.unit, "localIp")) && num(c, "port", 0) == num(r.unit, "localPort", 0);
            if (!added)
                found.add(c.deepCopy());
        }
        return cu.gson.toJson(found);
    }

    // ---------------------------------------------------------------- terminal

    String terminal(String line) {
        String[] words = line.split("\\s+");
        StringBuilder out = new StringBuilder();
        switch (words[0].toLowerCase()) {
            case "zones":
                for (JsonObject z : zones())
                    out.append(num(z, "id", 0)).append(' ').append(string(z, "name")).append(" (")
                            .append(items(z).size()).append(" units)\n");
                break;
            case "units":
                for (Ref r : units())
                    out.append(describe(r)).append('\n');
                break;
            case "unit":
                for (Ref r : units())
                    if (words.length > 1 && String.valueOf(num(r.unit, "unitId", 0)).equals(words[1]))
                        out.append(describe(r)).append('\n');
                if (out.length() == 0)
                    return "no unit " + (words.length > 1 ? words[1] : "");
                break;
            case "alarm":
                out.append("mode ").append(string(alarm(), "mode")).append(", state ").append(string(alarm(), "state"));
                break;
            case "trigger":
                return trigger(words.length > 1 ? words[1] : "");
            default:
                return "commands: zones, units, unit <id>, alarm, trigger <sensor id>";
        }
        return out.toString().trim();
    }

    private String describe(Ref r) {
        JsonObject u = r.unit;
        return num(u, "unitId", 0) + "/" + num(u, "type", 0) + " " + string(u, "name") + " in " + string(r.zone, "name")
                + ": value " + num(u, "value", 0) + (flag(u, "locked") ? ", locked" : "")
                + (list(u, "timers").isEmpty() ? "" : ", " + list(u, "timers").size() + " timers");
    }

    /** A sensor event: its alarm count goes up, and an active sensor sets off the alarm. */
    private String trigger(String id) {
        for (Ref r : units())
            if (configured(r.unit) == ConfiguredType.SENSOR && String.valueOf(num(r.unit, "unitId", 0)).equals(id)) {
                JsonObject u = r.unit;
                u.addProperty("value", num(u, "value", 0) + 1);
                int unitId = num(u, "unitId", 0), type = num(u, "type", 0);
                String mode = string(alarm(), "mode");
                boolean silent = listed("silent", unitId, type);
                if (silent || listed("audible", unitId, type)
                        || ("ARMED_AWAY".equals(mode) && listed("away", unitId, type))
                        || ("ARMED_HOME".equals(mode) && listed("home", unitId, type)))
                    alarm().addProperty("state", silent ? "SILENT_ALARM" : "AUDIBLE_ALARM");
                return string(u, "name") + " triggered (" + num(u, "value", 0) + "), alarm " + string(alarm(), "state");
            }
        return "no sensor " + id;
    }

    private boolean listed(String list, int unitId, int type) {
        for (JsonObject m : list(alarm(), list))
            if (num(m, "unitId", 0) == unitId && num(m, "type", 0) == type)
                return true;
        return false;
    }

    // ---------------------------------------------------------------- clocks

    /** Timed units and boilers run down, a DELAY_* alarm mode becomes ARMED_* when its delay is over. */
    void tick() {
        long now = System.currentTimeMillis();
        for (Ref r : units()) {
            JsonObject u = r.unit;
            if (!u.has("offAt"))
                continue;
            long offAt = u.get("offAt").getAsLong();
            if (now >= offAt) {
                u.addProperty("value", 0);
                u.remove("offAt");
            } else if (configured(u) == ConfiguredType.BOILER_TIMED) {
                u.addProperty("value", (int) Math.ceil((offAt - now) / (double) BOILER_STEP_MS));
            }
        }
        JsonObject alarm = alarm();
        if (alarm.has("armAt") && now >= alarm.get("armAt").getAsLong()) {
            String mode = string(alarm, "mode");
            if ("DELAY_HOME".equals(mode) || "DELAY_AWAY".equals(mode))
                alarm.addProperty("mode", mode.replace("DELAY_", "ARMED_"));
            alarm.remove("armAt");
        }
    }

    // ---------------------------------------------------------------- access

    /** The caller's permission in a zone, as NorriZoUser.getZonePermission reads it. */
    static int level(JsonObject user, JsonObject zone) {
        if (user == null)
            return NONE;
        if (isAdministrator(user))
            return FULL;
        JsonElement permissions = user.get("permissions");
        if (permissions == null || !permissions.isJsonObject())
            return OPERATE;
        JsonElement p = permissions.getAsJsonObject().get(String.valueOf(num(zone, "id", 0)));
        return p == null || p.isJsonNull() ? NONE : Math.max(NONE, Arrays.asList(LEVELS).indexOf(p.getAsString()));
    }

    boolean canEditSomeZone(JsonObject user) {
        for (JsonObject zone : zones())
            if (level(user, zone) >= FULL)
                return true;
        return false;
    }

    // ---------------------------------------------------------------- state access

    /** A unit and the zone holding it. */
    static final class Ref {
        final JsonObject zone, unit;

        Ref(JsonObject zone, JsonObject unit) {
            this.zone = zone;
            this.unit = unit;
        }
    }

    JsonObject place() {
        if (!cu.state.has("place") || !cu.state.get("place").isJsonObject())
            cu.state.add("place", new JsonObject());
        return cu.state.getAsJsonObject("place");
    }

    JsonObject alarm() {
        JsonObject place = place();
        if (!place.has("alarm") || !place.get("alarm").isJsonObject())
            place.add("alarm", new JsonObject());
        return place.getAsJsonObject("alarm");
    }

    List<JsonObject> zones() {
        return list(place(), "zones");
    }

    static List<JsonObject> items(JsonObject zone) {
        return list(zone, "items");
    }

    List<Ref> units() {
        List<Ref> all = new ArrayList<>();
        for (JsonObject zone : zones())
            for (JsonObject unit : items(zone))
                all.add(new Ref(zone, unit));
        return all;
    }

    /** The unit with this unitId on the module (channel) of this type, as the app identifies units. */
    Ref find(int unitId, int type) {
        for (Ref r : units())
            if (num(r.unit, "unitId", 0) == unitId && sameModule(num(r.unit, "type", 0), type))
                return r;
        return null;
    }

    JsonObject zoneById(int id) {
        for (JsonObject zone : zones())
            if (num(zone, "id", 0) == id)
                return zone;
        return null;
    }

    JsonObject zoneByName(String name) {
        for (JsonObject zone : zones())
            if (name.equals(string(zone, "name")))
                return zone;
        return null;
    }

    static boolean hasSensors(JsonObject zone) {
        for (JsonObject unit : items(zone))
            if (configured(unit) == ConfiguredType.SENSOR)
                return true;
        return false;
    }

    static boolean sameModule(int type1, int type2) {
        EndUnitType t1 = EndUnitType.getEnumFromValue(type1), t2 = EndUnitType.getEnumFromValue(type2);
        return t1 == null || t2 == null ? type1 == type2 : t1.getModule() == t2.getModule();
    }

    static boolean isVirtual(int type) {
        EndUnitType t = EndUnitType.getEnumFromValue(type);
        return t != null && t.getHardwareType() == HardwareType.VIRTUAL;
    }

    static boolean isSensorType(int type) {
        EndUnitType t = EndUnitType.getEnumFromValue(type);
        return t != null && t.getHardwareType() == HardwareType.SENSOR;
    }

    /** The configured type, a stamp taking the one of its configurationType (as UnitItem does). */
    static ConfiguredType configured(JsonObject u) {
        EndUnitType t = EndUnitType.getEnumFromValue(num(u, "type", 0));
        if (t == null)
            return null;
        if (t.getConfiguredType() != ConfiguredType.STAMP)
            return t.getConfiguredType();
        EndUnitType as = EndUnitType.getEnumFromValue(num(u, "configurationType", 0));
        return as == null ? ConfiguredType.UNDEFINED : as.getConfiguredType();
    }

    static void insert(JsonArray array, JsonElement element, int position) {
        List<JsonElement> all = new ArrayList<>();
        array.forEach(all::add);
        all.add(position < 0 || position > all.size() ? all.size() : position, element);
        while (array.size() > 0)
            array.remove(0);
        all.forEach(array::add);
    }

    /** The objects in o[name]; an empty list (and no change to o) when there is none. */
    static List<JsonObject> list(JsonObject o, String name) {
        List<JsonObject> l = new ArrayList<>();
        if (o != null && o.has(name) && o.get(name).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(name))
                if (e.isJsonObject())
                    l.add(e.getAsJsonObject());
        return l;
    }

    static int num(JsonObject o, String name, int def) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsInt() : def;
    }

    static boolean flag(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    static JsonObject json(String payload) {
        return JsonParser.parseString(payload).getAsJsonObject();
    }
}
