package cu;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the relay server the app reaches the central unit through when remote access goes by
 * the server (the unit's "rct" is "Server"), at the host name remote.example (Globals.SERVER_DOMAIN),
 * which the run's hosts file points at 127.0.0.2:
 * - the locator, HTTPS 127.0.0.2:8443, POST /Services/CuFinder, body "GetAddress\n<mac>\n": 200 and
 *   the line "remote.example:8444" for this unit's MAC, 404 otherwise;
 * - the switch, plain TCP 127.0.0.2:8444: the app sends "CreateConnection\n<mac>\n"; the switch joins
 *   the unit's side (here its external TLS port), answers "OK\n" and from then on only passes bytes both ways
 *   (the TLS and framing run end to end between app and unit). Any other request: "NotFound\n".
 */
public class RemoteServices implements Closeable {
    public static final String HOST = "remote.example";
    public static final String ADDRESS = "127.0.0.2";
    public static final int LOCATOR_PORT = 8443;
    public static final int SWITCH_PORT = 8444;

    private final CuServer server;
    private HttpsServer locator;
    private ServerSocket relay;

    private RemoteServices(CuServer server) {
        this.server = server;
    }

    static RemoteServices start(CuServer server) throws Exception {
        RemoteServices services = new RemoteServices(server);
        try {
            services.startLocator();
            services.startSwitch();
        } catch (Exception e) {
            services.close();
            throw e;
        }
        return services;
    }

    /** The unit is served by the relay only while its remote access goes by the server. */
    private boolean serves(String mac) {
        synchronized (server.cu) {
            return mac != null && mac.trim().equalsIgnoreCase(CentralUnit.string(server.cu.cu(), "mac"))
                    && "Server".equals(CentralUnit.string(server.cu.cu(), "rct"));
        }
    }

    private void startLocator() throws Exception {
        locator = CuServer.bind(ADDRESS + ":" + LOCATOR_PORT, () -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), LOCATOR_PORT), 50));
        locator.setHttpsConfigurator(new HttpsConfigurator(CuServer.context(CuServer.load(server.keys.resolve("services.p12")), null)));
        locator.createContext("/Services/CuFinder", exchange -> {
            String[] lines = new String(CuServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("\n");
            if (lines.length >= 2 && "GetAddress".equals(lines[0].trim()) && serves(lines[1]))
                CuServer.respond(exchange, 200, HOST + ":" + SWITCH_PORT + "\n");
            else
                CuServer.respond(exchange, 404, "NotFound\n");
        });
        locator.start();
    }

    private void startSwitch() throws IOException {
        relay = CuServer.bind(ADDRESS + ":" + SWITCH_PORT, () -> new ServerSocket(SWITCH_PORT, 50, InetAddress.getByName(ADDRESS)));
        server.run("Switch", () -> {
            while (!server.stopped()) {
                try {
                    Socket app = relay.accept();
                    server.run("Switch connection", () -> join(app));
                } catch (IOException e) {
                    if (!server.stopped())
                        CuServer.log("switch: " + e);
                }
            }
        });
    }

    private void join(Socket app) {
        Socket unit = null;
        try {
            InputStream in = app.getInputStream();
            OutputStream out = app.getOutputStream();
            String command = readLine(in);
            String mac = readLine(in);
            if (!"CreateConnection".equals(command) || !serves(mac)) {
                out.write("NotFound\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                app.close();
                return;
            }
            // Closed with the unit's side when the stand-in stops.
            unit = new Socket(CuServer.CU_ADDRESS, CuServer.TCPS_EXTERNAL_PORT);
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Socket unitSide = unit;
            server.run("Switch pipe", () -> pipe(unitSide, app));
            pipe(app, unit);
        } catch (IOException e) {
            close(app);
            close(unit);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n' && line.size() < 1000)
            if (b != '\r')
                line.write(b);
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private static void close(Socket socket) {
        if (socket != null)
            try {
                socket.close();
            } catch (IOException ignored) {
            }
    }

    @Override
    public void close() {
        if (locator != null)
            locator.stop(0);
        if (relay != null)
            try {
                relay.close();
            } catch (IOException ignored) {
            }
    }

    @Override
    public String toString() {
        return "relay " + HOST + " (locator " + ADDRESS + ":" + LOCATOR_PORT + ", switch " + ADDRESS + ":" + SWITCH_PORT + ")";
    }
}
