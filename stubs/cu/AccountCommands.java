package cu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import static cu.CentralUnit.OK;
import static cu.CentralUnit.array;
import static cu.CentralUnit.isAdministrator;
import static cu.CentralUnit.status;
import static cu.CentralUnit.string;

/**
 * Stand-in for the central unit's accounts and settings: device registration (REGD), users and
 * their devices and registration keys, the unit's own settings (name, time, PIN, location,
 * holiday, remote access, push tokens), the alarm settings and scenarios, backups, restore and
 * factory reset. Each command reads and changes the state held by CentralUnit.
 *
 * Access: a caller without a registered device certificate (user null) may only register (and
 * restore a backup file onto a unit that has no users yet); a User may read their own record,
 * register a push token, turn holiday mode off or on, remove their own devices and ask for a new
 * key for themselves; everything else needs an Administrator.
 */
public class AccountCommands {
    /** How long a registration key from CUSR/ADDD stays valid. */
    static final long KEY_LIFETIME_MS = 7L * 24 * 3600 * 1000;
    /** How many automatic backups (made before a restore or a factory reset) are kept. */
    static final int AUTO_BACKUPS = 3;
    /** "cu" keys that describe the device itself; a restore keeps the unit's own values. */
    static final String[] IDENTITY = {"mac", "CUVersion", "apVer"};
    static final String[] REMOTE_TYPES = {"Disabled", "DynamicIp", "StaticIp", "Server"};
    static final Random RANDOM = new Random();

    static final String PERMISSION = "PermissionError";

    public static void register(CentralUnit cu) {
        // --- registration ---
        cu.add("REGD", (p, u) -> registerDevice(cu, p));

        // --- users ---
        cu.add("CUSR", admin((p, u) -> createUser(cu, p)));
        cu.add("UUSR", adminText((p, u) -> updateUser(cu, p)));
        cu.add("SUPS", adminText((p, u) -> setPassword(cu, p)));
        cu.add("DUSR", admin((p, u) -> deleteUser(cu, p.trim())));
        cu.add("GUSL", admin((p, u) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : cu.users())
                list.add(publicUser(e.getAsJsonObject()));
            return cu.gson.toJson(list);
        }));
        cu.add("GUSR", registeredText((p, u) -> cu.gson.toJson(publicUser(u))));
        cu.add("DDEV", registered((p, u) -> deleteDevice(cu, p, u)));
        cu.add("ADDD", registered((p, u) -> addDevices(cu, p, u)));

        // --- unit settings ---
        cu.add("SETN", admin((p, u) -> {
            if (p.trim().isEmpty())
                throw new IllegalArgumentException("empty name");
            cu.cu().addProperty("name", p);
            return OK;
        }));
        cu.add("SETT", admin((p, u) -> {
            JsonObject o = json(p);
            // The unit's clock is kept as an offset from this machine's clock.
            cu.cu().addProperty("timeOffset", o.get("time").getAsLong() - System.currentTimeMillis());
            cu.cu().addProperty("timeZone", o.get("timeZone").getAsInt());
            cu.cu().addProperty("timeZoneName", string(o, "timeZoneName"));
            return OK;
        }));
        cu.add("SETP", admin((p, u) -> {
            if (!p.matches("[0-9]{4}"))
                throw new IllegalArgumentException("the PIN must be 4 digits");
            cu.cu().addProperty("pin", p);
            return OK;
        }));
        cu.add("STLC", admin((p, u) -> {
            JsonObject o = json(p);
            cu.cu().addProperty("lat", o.get("lat").getAsDouble());
            cu.cu().addProperty("lon", o.get("lon").getAsDouble());
            return OK;
        }));
        // Any registered user may switch holiday mode: the home screen's banner turns it off.
        cu.add("SHDS", registered((p, u) -> {
            cu.cu().addProperty("holiday", json(p).get("holiday").getAsBoolean());
            return OK;
        }));
        cu.add("STAH", admin((p, u) -> {
            cu.cu().addProperty("autoHolidayMode", json(p).get("autoHoliday").getAsBoolean());
            return OK;
        }));
        cu.add("SCOM", admin((p, u) -> {
            JsonObject o = json(p);
            String rct = string(o, "rct");
            if (!java.util.Arrays.asList(REMOTE_TYPES).contains(rct))
                throw new IllegalArgumentException("unknown rct " + rct);
            String ip = string(o, "ip");
            cu.cu().addProperty("ip", ip == null ? "" : ip);
            cu.cu().addProperty("port", o.has("port") ? o.get("port").getAsInt() : -1);
            cu.cu().addProperty("pnpe", o.has("pnpe") && o.get("pnpe").getAsBoolean());
            cu.cu().addProperty("rct", rct);
            return OK;
        }));
        cu.add("SETA", admin((p, u) -> {
            JsonObject o = json(p);
            if (o.has("ip"))
                cu.cu().addProperty("ip", string(o, "ip"));
            cu.cu().addProperty("port", o.get("port").getAsInt());
            return OK;
        }));
        cu.add("SSAL", admin((p, u) -> {
            String v = p.trim();
            if (!v.equals("true") && !v.equals("false"))
                throw new IllegalArgumentException("expected true or false");
            alarm(cu).addProperty("show", Boolean.parseBoolean(v));
            return OK;
        }));
        cu.add("RGNT", registered((p, u) -> registerToken(p.trim(), u)));

        // --- alarm ---
        // Alarms are configured by administrators only. The refusal is "error:" text: a status
        // object would parse as (empty) AlarmSettings and count as success in the app.
        cu.add("GALS", adminText((p, u) -> {
            JsonObject reply = alarmSettings(cu).deepCopy();
            reply.addProperty("status", "OK");
            return cu.gson.toJson(reply);
        }));
        cu.add("UALM", admin((p, u) -> {
            JsonObject o = json(p);
            JsonObject s = alarmSettings(cu);
            s.add("subscribers", o.has("subscribers") && o.get("subscribers").isJsonArray()
                    ? o.get("subscribers").deepCopy() : new JsonArray());
            for (String key : new String[]{"alarmTriggerDelay", "activationTimeout", "sensorTimeout"})
                s.addProperty(key, o.has(key) ? o.get(key).getAsInt() : 0);
            s.addProperty("alarmMessage", o.has("alarmMessage") ? string(o, "alarmMessage") : "");
            return OK;
        }));
        cu.add("UALS", admin((p, u) -> updateAlarmScenario(cu, p)));

        // --- backups ---
        cu.add("BKPC", admin((p, u) -> {
            if (p.isEmpty())
                backups(cu).add("usb", snapshot(cu));
            else
                group(cu, "user").add(p, snapshot(cu));
            return OK;
        }));
        cu.add("BKLS", admin((p, u) -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "OK");
            reply.add("auto", names(group(cu, "auto")));
            reply.add("user", names(group(cu, "user")));
            return cu.gson.toJson(reply);
        }));
        // "To the phone": the current state, labelled with the name the user gave; not kept here.
        cu.add("GBKU", admin((p, u) -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "OK");
            reply.addProperty("data", cu.gson.toJson(snapshot(cu)));
            return cu.gson.toJson(reply);
        }));
        cu.add("RSTC", admin((p, u) -> {
            JsonObject backup = findBackup(cu, p);
            if (backup == null)
                return "error:no backup \"" + p + "\"";
            restore(cu, backup, u);
            return OK;
        }));
        // Restoring a backup file kept on the phone onto a new unit: allowed without a registered
        // certificate while the unit has no users (the first-user screen offers it).
        cu.add("RSFB", (p, u) -> {
            if (!isAdministrator(u) && !(u == null && cu.users().size() == 0))
                return status(PERMISSION);
            JsonObject o = json(p);
            JsonObject backup = JsonParser.parseString(string(o, "data")).getAsJsonObject();
            if (!backup.has("place") || !backup.has("users") || !backup.get("users").isJsonArray())
                return "error:not a backup of this kind of unit";
            restore(cu, backup, u);
            return OK;
        });
        cu.add("FRMT", admin((p, u) -> {
            factoryReset(cu);
            return OK;
        }));
    }

    // ---------------------------------------------------------------- registration and users

    /** REGD: always answers with a status object (the app cannot cope with bare error text). */
    static String registerDevice(CentralUnit cu, String payload) {
        JsonObject params;
        String certificate;
        try {
            params = json(payload);
            // Re-encoded the way CentralUnit.userForCertificate compares certificates.
            certificate = Base64.getUrlEncoder().encodeToString(
                    Base64.getUrlDecoder().decode(string(params, "deviceCertificate")));
        } catch (Exception e) {
            return status("KeyError");
        }
        String email = string(params, "email");
        if (email == null || email.trim().isEmpty())
            return status("EmailError");
        email = email.trim();

        JsonObject user;
        if (cu.users().size() == 0) {
            // The first registration makes the administrator.
            String name = string(params, "name");
            user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("name", name == null || name.trim().isEmpty() ? email : name.trim());
            user.addProperty("role", "Administrator");
            user.add("devices", new JsonArray());
            user.add("accounts", new JsonArray());
            cu.users().add(user);
        } else {
            user = cu.userByEmail(email);
            if (user == null)
                return status("EmailError");
            String key = string(user, "key");
            long expires = user.has("expirationTime") ? user.get("expirationTime").getAsLong() : 0;
            int allowed = user.has("devicesPerKey") ? user.get("devicesPerKey").getAsInt() : 0;
            int used = user.has("keyUses") ? user.get("keyUses").getAsInt() : 0;
            if (key == null || !key.equals(trimmed(string(params, "key")))
                    || expires < System.currentTimeMillis() || used >= allowed)
                return status("KeyError");
            user.addProperty("keyUses", used + 1);
        }

        boolean known = false;
        for (JsonElement d : array(user, "devices"))
            known |= certificate.equals(string(d.getAsJsonObject(), "certificate"));
        if (!known) {
            JsonObject device = new JsonObject();
            device.addProperty("id", cu.nextId("nextDeviceId", 1));
            device.addProperty("name", string(params, "device"));
            device.addProperty("userEmail", string(user, "email"));
            device.addProperty("certificate", certificate);
            array(user, "devices").add(device);
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.addProperty("role", string(user, "role"));
        reply.addProperty("cuCertificate", cu.certificate);
        return cu.gson.toJson(reply);
    }

    static String createUser(CentralUnit cu, String payload) {
        JsonObject params = json(payload);
        String email = trimmed(string(params, "email"));
        if (email.isEmpty() || cu.userByEmail(email) != null)
            return status("EmailError");
        String role = "Administrator".equals(string(params, "role")) ? "Administrator" : "User";

        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        String name = string(params, "name");
        user.addProperty("name", name == null ? email : name);
        user.addProperty("role", role);
        if (!role.equals("Administrator") && params.has("permissions") && params.get("permissions").isJsonObject())
            user.add("permissions", params.get("permissions").deepCopy());
        user.add("devices", new JsonArray());
        user.add("accounts", new JsonArray());
        cu.users().add(user);
        return newKey(cu, user, params.has("devicesPerKey") ? params.get("devicesPerKey").getAsInt() : 1);
    }

    /** A new registration key for devicesPerKey more devices; replies CreateUserResponse. */
    static String newKey(CentralUnit cu, JsonObject user, int devicesPerKey) {
        String key = String.format("%06d", RANDOM.nextInt(1_000_000));
        long expirationTime = System.currentTimeMillis() + KEY_LIFETIME_MS;
        user.addProperty("key", key);
        user.addProperty("expirationTime", expirationTime);
        user.addProperty("devicesPerKey", Math.max(1, devicesPerKey));
        user.addProperty("keyUses", 0);

        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.addProperty("key", key);
        reply.addProperty("expirationTime", expirationTime);
        return cu.gson.toJson(reply);
    }

    /** ADDD: an administrator for anyone, a User for themselves. */
    static String addDevices(CentralUnit cu, String payload, JsonObject caller) {
        JsonObject params = json(payload);
        String email = trimmed(string(params, "email"));
        if (!isAdministrator(caller) && !email.equalsIgnoreCase(string(caller, "email")))
            return status(PERMISSION);
        JsonObject user = cu.userByEmail(email);
        if (user == null)
            return status("EmailError");
        return newKey(cu, user, params.has("devicesPerKey") ? params.get("devicesPerKey").getAsInt() : 1);
    }

    /** UUSR: the reply is not parsed by the app, so failures are "error:" text. */
    static String updateUser(CentralUnit cu, String payload) {
        JsonObject params = json(payload);
        JsonObject user = cu.userByEmail(trimmed(string(params, "email")));
        if (user == null)
            return "error:EmailError";
        String role = string(params, "role");
        if (role != null && !role.equals("Administrator") && !role.equals("User"))
            throw new IllegalArgumentException("unknown role " + role);
        if ("User".equals(role) && isAdministrator(user) && !otherAdminRemains(cu, user, -1))
            return "error:LastAdminError";

        if (params.has("name") && !params.get("name").isJsonNull())
            user.addProperty("name", string(params, "name"));
        if (role != null)
            user.addProperty("role", role);
        if (params.has("accounts") && params.get("accounts").isJsonArray())
            user.add("accounts", params.get("accounts").deepCopy());
        // A missing permissions map leaves the old one (UserService sends none).
        if (params.has("permissions") && params.get("permissions").isJsonObject())
            user.add("permissions", params.get("permissions").deepCopy());
        if (isAdministrator(user))
            user.remove("permissions");
        return OK;
    }

    /** SUPS: like UUSR, failures are "error:" text. */
    static String setPassword(CentralUnit cu, String payload) {
        JsonObject params = json(payload);
        JsonObject user = cu.userByEmail(trimmed(string(params, "username")));
        if (user == null)
            return "error:EmailError";
        user.addProperty("password", string(params, "password"));
        return OK;
    }

    static String deleteUser(CentralUnit cu, String email) {
        JsonObject user = cu.userByEmail(email);
        if (user == null)
            return status("EmailError");
        if (isAdministrator(user) && !otherAdminRemains(cu, user, -1))
            return status("LastAdminError");
        cu.users().remove(user);
        JsonArray subscribers = array(alarmSettings(cu), "subscribers");
        for (int i = subscribers.size() - 1; i >= 0; i--)
            if (subscribers.get(i).getAsString().equalsIgnoreCase(email))
                subscribers.remove(i);
        return OK;
    }

    /** DDEV {"userEmail":"..", "deviceId":"2"} (the app quotes the id). */
    static String deleteDevice(CentralUnit cu, String payload, JsonObject caller) {
        JsonObject params = json(payload);
        String email = trimmed(string(params, "userEmail"));
        if (!isAdministrator(caller) && !email.equalsIgnoreCase(string(caller, "email")))
            return status(PERMISSION);
        JsonObject user = cu.userByEmail(email);
        if (user == null)
            return status("EmailError");
        int id = params.get("deviceId").getAsInt();
        JsonArray devices = array(user, "devices");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAsJsonObject().get("id").getAsInt() != id)
                continue;
            if (isAdministrator(user) && !otherAdminRemains(cu, null, id))
                return status("LastAdminError");
            devices.remove(i);
            return OK;
        }
        return "error:no device " + id + " of " + email;
    }

    /**
     * Whether, leaving out the user skipUser and the device skipDevice, an administrator with at
     * least one device is left (the app counts administrators the same way).
     */
    static boolean otherAdminRemains(CentralUnit cu, JsonObject skipUser, int skipDevice) {
        for (JsonElement e : cu.users()) {
            JsonObject u = e.getAsJsonObject();
            if (u == skipUser || !isAdministrator(u))
                continue;
            for (JsonElement d : array(u, "devices"))
                if (d.getAsJsonObject().get("id").getAsInt() != skipDevice)
                    return true;
        }
        return false;
    }

    /** A user as the app's NorriZoUser reads it: no password, key or certificates. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("key");
        copy.remove("keyUses");
        for (JsonElement d : array(copy, "devices")) {
            d.getAsJsonObject().remove("certificate");
            d.getAsJsonObject().remove("token");
        }
        return copy;
    }

    /**
     * RGNT: the request tells only the user, not which of their devices sent it; the token goes
     * to the user's newest device without one (the app sends RGNT right after registering), or
     * replaces the newest device's token when all have one. A token already known stays put.
     */
    static String registerToken(String token, JsonObject user) {
        if (token.isEmpty())
            throw new IllegalArgumentException("empty token");
        JsonArray devices = array(user, "devices");
        JsonObject target = null;
        for (JsonElement e : devices) {
            JsonObject d = e.getAsJsonObject();
            if (token.equals(string(d, "token")))
                return OK;
            if (string(d, "token") == null)
                target = d;
        }
        if (target == null && devices.size() > 0)
            target = devices.get(devices.size() - 1).getAsJsonObject();
        if (target == null)
            throw new IllegalStateException("no device");
        target.addProperty("token", token);
        return OK;
    }

    // ---------------------------------------------------------------- alarm

    static JsonObject alarm(CentralUnit cu) {
        JsonObject place = object(cu.state, "place");
        return object(place, "alarm");
    }

    static JsonObject alarmSettings(CentralUnit cu) {
        return object(cu.state, "alarmSettings");
    }

    /** UALS: the scenario's sensors replace the list the app reads in place.alarm. */
    static String updateAlarmScenario(CentralUnit cu, String payload) {
        JsonObject params = json(payload);
        String type = string(params, "type");
        String list;
        if ("AT_HOME".equals(type)) list = "home";
        else if ("AWAY".equals(type)) list = "away";
        else if ("SILENT".equals(type)) list = "silent";
        else if ("AUDIBLE".equals(type)) list = "audible";
        else throw new IllegalArgumentException("unknown scenario " + type);

        JsonArray scenario = new JsonArray();
        for (JsonElement e : array(params, "scenario")) {
            int unitId = e.getAsJsonObject().get("unitId").getAsInt();
            int unitType = e.getAsJsonObject().get("type").getAsInt();
            if (!unitExists(cu, unitId, unitType))
                return "error:no unit " + unitId + "/" + unitType;
            JsonObject item = new JsonObject();
            item.addProperty("unitId", unitId);
            item.addProperty("type", unitType);
            if (!scenario.contains(item))
                scenario.add(item);
        }
        alarm(cu).add(list, scenario);
        return OK;
    }

    static boolean unitExists(CentralUnit cu, int unitId, int type) {
        for (JsonElement z : array(object(cu.state, "place"), "zones"))
            for (JsonElement i : array(z.getAsJsonObject(), "items")) {
                JsonObject item = i.getAsJsonObject();
                if (item.has("unitId") && item.get("unitId").getAsInt() == unitId
                        && item.has("type") && item.get("type").getAsInt() == type)
                    return true;
            }
        return false;
    }

    // ---------------------------------------------------------------- backups

    static JsonObject backups(CentralUnit cu) {
        return object(cu.state, "backups");
    }

    static JsonObject group(CentralUnit cu, String name) {
        return object(backups(cu), name);
    }

    static JsonArray names(JsonObject group) {
        JsonArray a = new JsonArray();
        for (String name : group.keySet())
            a.add(name);
        return a;
    }

    /** Everything but the backups themselves: settings, place, users, alarm settings, counters. */
    static JsonObject snapshot(CentralUnit cu) {
        JsonObject s = new JsonObject();
        for (Map.Entry<String, JsonElement> e : cu.state.entrySet())
            if (!e.getKey().equals("backups"))
                s.add(e.getKey(), e.getValue().deepCopy());
        return s;
    }

    /** "" the USB backup, "auto/<name>" or "user/<name>" (as the restore dialog builds them). */
    static JsonObject findBackup(CentralUnit cu, String path) {
        if (path.isEmpty())
            return backups(cu).has("usb") ? backups(cu).getAsJsonObject("usb") : null;
        int slash = path.indexOf('/');
        if (slash < 0)
            return null;
        String groupName = path.substring(0, slash);
        if (!groupName.equals("auto") && !groupName.equals("user"))
            return null;
        JsonObject group = group(cu, groupName);
        String name = path.substring(slash + 1);
        return group.has(name) ? group.getAsJsonObject(name) : null;
    }

    /** Before a restore or a reset the unit keeps the state it had as an automatic backup. */
    static void autoBackup(CentralUnit cu) {
        JsonObject auto = group(cu, "auto");
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (int n = 2; auto.has(name); n++)
            name = name.replaceFirst(" #\\d+$", "") + " #" + n;
        auto.add(name, snapshot(cu));
        while (auto.size() > AUTO_BACKUPS)
            auto.remove(auto.keySet().iterator().next());
    }

    /**
     * Replaces the state with the backup's, keeping the unit's identity and its backups. The
     * calling administrator keeps their devices and the Administrator role, so a device registered
     * after the backup was made is not locked out by restoring it.
     */
    static void restore(CentralUnit cu, JsonObject backup, JsonObject caller) {
        autoBackup(cu);
        JsonObject identity = cu.cu().deepCopy();
        JsonObject callerCopy = caller == null ? null : caller.deepCopy();
        for (String key : new ArrayList<>(cu.state.keySet()))
            if (!key.equals("backups"))
                cu.state.remove(key);
        for (Map.Entry<String, JsonElement> e : backup.entrySet())
            if (!e.getKey().equals("backups"))
                cu.state.add(e.getKey(), e.getValue().deepCopy());
        JsonObject unit = object(cu.state, "cu");
        for (String key : IDENTITY)
            if (identity.has(key))
                unit.add(key, identity.get(key));
        if (callerCopy == null)
            return;

        JsonObject user = cu.userByEmail(string(callerCopy, "email"));
        if (user == null) {
            user = callerCopy;
            user.add("devices", new JsonArray());
            cu.users().add(user);
        }
        user.addProperty("role", "Administrator");
        user.remove("permissions");
        for (JsonElement e : array(callerCopy, "devices")) {
            JsonObject device = e.getAsJsonObject();
            boolean known = false;
            for (JsonElement d : array(user, "devices"))
                known |= java.util.Objects.equals(string(device, "certificate"), string(d.getAsJsonObject(), "certificate"));
            if (!known) {
                device.addProperty("id", cu.nextId("nextDeviceId", 1));
                array(user, "devices").add(device);
            }
        }
    }

    /** FRMT: an empty home with no users and default settings; the backups stay. */
    static void factoryReset(CentralUnit cu) {
        autoBackup(cu);
        JsonObject old = cu.cu();
        for (String key : new ArrayList<>(cu.state.keySet()))
            if (!key.equals("backups"))
                cu.state.remove(key);

        JsonObject unit = new JsonObject();
        unit.addProperty("name", "Home");
        for (String key : IDENTITY)
            if (old.has(key))
                unit.add(key, old.get(key));
        unit.addProperty("pin", "1234");
        unit.addProperty("ip", "");
        unit.addProperty("port", -1);
        unit.addProperty("rct", "Disabled");
        unit.addProperty("pnpe", false);
        unit.addProperty("holiday", false);
        unit.addProperty("autoHolidayMode", false);
        unit.addProperty("lat", 0.0);
        unit.addProperty("lon", 0.0);
        // The clock and its zone survive a reset.
        for (String key : new String[]{"timeZone", "timeZoneName", "timeOffset"})
            if (old.has(key))
                unit.add(key, old.get(key));
        cu.state.add("cu", unit);

        JsonObject alarm = new JsonObject();
        alarm.addProperty("show", true);
        alarm.addProperty("mode", "DISARMED");
        alarm.addProperty("state", "OFF");
        for (String list : new String[]{"away", "home", "silent", "audible", "timers"})
            alarm.add(list, new JsonArray());
        JsonObject place = new JsonObject();
        place.add("zones", new JsonArray());
        place.add("alarm", alarm);
        cu.state.add("place", place);

        cu.state.add("users", new JsonArray());

        JsonObject settings = new JsonObject();
        settings.add("subscribers", new JsonArray());
        settings.addProperty("alarmTriggerDelay", 30000);
        settings.addProperty("activationTimeout", 30000);
        settings.addProperty("sensorTimeout", 10000);
        settings.addProperty("alarmMessage", "Alarm at home");
        cu.state.add("alarmSettings", settings);
    }

    // ---------------------------------------------------------------- access and helpers

    /** Administrators only; others get a PermissionError status object. */
    static CentralUnit.Command admin(CentralUnit.Command c) {
        return (p, u) -> isAdministrator(u) ? c.run(p, u) : status(PERMISSION);
    }

    /** Administrators only, refused with "error:" text (for replies the app does not parse). */
    static CentralUnit.Command adminText(CentralUnit.Command c) {
        return (p, u) -> isAdministrator(u) ? c.run(p, u) : "error:" + PERMISSION;
    }

    /** Any registered user; a caller without a registered certificate gets PermissionError. */
    static CentralUnit.Command registered(CentralUnit.Command c) {
        return (p, u) -> u != null ? c.run(p, u) : status(PERMISSION);
    }

    /** Any registered user, refused with "error:" text (for replies parsed as plain objects). */
    static CentralUnit.Command registeredText(CentralUnit.Command c) {
        return (p, u) -> u != null ? c.run(p, u) : "error:" + PERMISSION;
    }

    static JsonObject json(String payload) {
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    /** The object member name of o, created empty when missing. */
    static JsonObject object(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject())
            o.add(name, new JsonObject());
        return o.getAsJsonObject(name);
    }

    static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }
}
