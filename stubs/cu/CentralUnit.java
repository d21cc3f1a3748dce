package cu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the central unit (CU), the home-automation device the app drives; the device itself is
 * not rebuilt. It holds a home in memory, loaded from a JSON file, and answers every command from that
 * state, acting on it. The transports (CuServer) hand each request here with the user that the
 * request's TLS client certificate belongs to (null where none was presented).
 *
 * The state file holds: "cu" (identity and settings, as the app's CuData names them), "place" (zones
 * with their units and timers, and the alarm), "users" (each with "devices", whose "certificate" is
 * the registered device certificate, URL-safe base64 DER), "alarmSettings", "backups" and counters.
 */
public class CentralUnit {
    /** One command: the payload after the four-letter code, the calling user (may be null). */
    public interface Command {
        String run(String payload, JsonObject user) throws Exception;
    }

    public static final String OK = "{\"status\":\"OK\"}";

    public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public final JsonObject state;
    /** The certificate this unit presents, URL-safe base64 DER (the REGD reply's cuCertificate). */
    public String certificate;
    private final Map<String, Command> commands = new HashMap<>();

    public CentralUnit(Path homeFile) throws IOException {
        this(JsonParser.parseString(new String(Files.readAllBytes(homeFile), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public CentralUnit(JsonObject state) {
        this.state = state;
        HomeCommands.register(this);
        AccountCommands.register(this);
    }

    public void add(String code, Command command) {
        commands.put(code, command);
    }

    /**
     * Runs one request ("CODE" + payload). An unknown code or a failing command answers with an
     * "error:" text, as the app's transports do for their own failures.
     */
    public synchronized String handle(String request, JsonObject user) {
        // "TERM " (with its blank) is the one request whose code is not four letters.
        int codeLength = request.startsWith("TERM ") ? 5 : Math.min(4, request.length());
        Command command = commands.get(request.substring(0, codeLength).trim());
        if (command == null)
            return "error:unknown command " + request.substring(0, codeLength);
        try {
            return command.run(request.substring(codeLength), user);
        } catch (Exception e) {
            return "error:" + e;
        }
    }

    public JsonObject cu() {
        return state.getAsJsonObject("cu");
    }

    public JsonArray users() {
        if (!state.has("users"))
            state.add("users", new JsonArray());
        return state.getAsJsonArray("users");
    }

    /** The user one of whose registered devices holds this certificate, or null. */
    public synchronized JsonObject userForCertificate(byte[] der) {
        String b64 = Base64.getUrlEncoder().encodeToString(der);
        for (JsonElement u : users())
            for (JsonElement d : array(u.getAsJsonObject(), "devices"))
                if (b64.equals(string(d.getAsJsonObject(), "certificate")))
                    return u.getAsJsonObject();
        return null;
    }

    public JsonObject userByEmail(String email) {
        for (JsonElement u : users())
            if (u.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email))
                return u.getAsJsonObject();
        return null;
    }

    public static boolean isAdministrator(JsonObject user) {
        return user != null && "Administrator".equals(string(user, "role"));
    }

    /** The next value of a counter kept in the state, for new ids. */
    public int nextId(String counter, int first) {
        int id = state.has(counter) ? state.get(counter).getAsInt() : first;
        state.addProperty(counter, id + 1);
        return id;
    }

    public static JsonArray array(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray())
            o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    public static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    public static String status(String status) {
        return "{\"status\":\"" + status + "\"}";
    }
}
