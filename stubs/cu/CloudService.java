/*
 * Answers account requests over HTTPS on a fixed loopback address, started from CuServer with the
 * services.p12 key store and no trust manager of its own. Each exchange runs under the object's
 * lock. The form body is URL-decoded into a map, and the trimmed, lower-cased user name picks the
 * in-memory account. The path then chooses sign-up, sign-in or password reset. close stops the
 * server at once.
 */
package cu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud account service the app's UserLoginActivity posts to, at the host name
 * cloud.service.example (the run's hosts file points it at 127.0.0.3), HTTPS port 443. Accounts are
 * kept in memory. Form-encoded POSTs:
 * - /api/user/signUp (username, password): 200 with the new account's id as the body; 444 when the
 *   user already exists; 400 without both fields;
 * - /api/user/signIn (username, password): 200 with the account's id; 401 on a wrong pair;
 * - /api/user/resetPassword (email): 200 when the account exists ("a mail would be sent"); 404 if not.
 */
public class CloudService implements Closeable {
    public static final String HOST = "cloud.service.example";
    public static final String ADDRESS = "127.0.0.3";
    public static final int PORT = 443;

    private static class Account {
        final String id;
        final String password;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    /** By user name (the e-mail), lower case. */
    private final Map<String, Account> accounts = new HashMap<>();
    private HttpsServer https;

    static CloudService start(CuServer server) throws Exception {
        CloudService cloud = new CloudService();
        cloud.https = CuServer.bind(ADDRESS + ":" + PORT, () -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), PORT), 50));
        cloud.https.setHttpsConfigurator(new HttpsConfigurator(CuServer.context(CuServer.load(server.keys.resolve("services.p12")), null)));
        cloud.https.createContext("/api/user/", cloud::handle);
        cloud.https.start();
        return cloud;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(CuServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String user = form.containsKey("username") ? form.get("username").trim().toLowerCase() : null;
        String password = form.get("password");
        Account account = user != null ? accounts.get(user) : null;

        if (!"POST".equals(exchange.getRequestMethod())) {
            CuServer.respond(exchange, 405, "POST only");
        } else if (path.equals("/api/user/signUp")) {
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                CuServer.respond(exchange, 400, "username and password are needed");
            } else if (account != null) {
                CuServer.respond(exchange, 444, "User already exists");
            } else {
                account = new Account(UUID.randomUUID().toString(), password);
                accounts.put(user, account);
                CuServer.respond(exchange, 200, account.id);
            }
        } else if (path.equals("/api/user/signIn")) {
            if (account != null && account.password.equals(password))
                CuServer.respond(exchange, 200, account.id);
            else
                CuServer.respond(exchange, 401, "Wrong user name or password");
        } else if (path.equals("/api/user/resetPassword")) {
            String email = form.containsKey("email") ? form.get("email").trim().toLowerCase() : "";
            if (accounts.containsKey(email))
                CuServer.respond(exchange, 200, "A link to change the password was sent to " + email);
            else
                CuServer.respond(exchange, 404, "Unknown user");
        } else {
            CuServer.respond(exchange, 404, "Not found");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    @Override
    public void close() {
        if (https != null)
            https.stop(0);
    }

    @Override
    public String toString() {
        return "cloud " + HOST + " (" + ADDRESS + ":" + PORT + ")";
    }
}
