package cu;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the central unit's network side (the device itself is not rebuilt): the transports
 * the app uses, on loopback, each handing the request text to CentralUnit.handle with the user whose
 * registered device certificate the TLS client presented.
 * - UDP 0.0.0.0:8872 (FIND broadcast, datagram commands) and 8873 (cancel datagrams);
 * - TCPS 127.0.0.1:23789 and 23567 (external): mutual TLS 1.2, 4-byte LE length frames holding
 *   u8 type (0 Request, 1 Response), u8 flags, int32 LE id, payload; each request on its own thread;
 * - HTTPS 127.0.0.1:8443, POST /commands: body = request, response body = reply;
 * - the remote services the app reaches by host name (RemoteServices): the locator and switch of the
 *   relay server and the cloud account service.
 * Run on its own: java -cp ... cu.CuServer [home.json] (see README.md).
 */
public class CuServer implements Closeable {
    public static final String CU_ADDRESS = "127.0.0.1";
    public static final int UDP_PORT = 8872;
    public static final int UDP_CANCEL_PORT = 8873;
    public static final int TCPS_PORT = 23789;
    public static final int TCPS_EXTERNAL_PORT = 23567;
    public static final int HTTPS_PORT = 8443;
    static final char[] PASSWORD = "CHANGE_ME".toCharArray();

    public final CentralUnit cu;
    final Path keys;
    final SSLContext tlsContext;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CuServer");
        t.setDaemon(true);
        return t;
    });
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Closeable> lan = new CopyOnWriteArrayList<>();
    private final X509Certificate bundledClient;
    private volatile boolean stopped;
    private RemoteServices remote;
    private CloudService cloud;

    /** Starts every listener on the state in homeFile (read once; changes stay in memory). */
    public static CuServer start(Path homeFile) throws Exception {
        return start(new CentralUnit(homeFile));
    }

    public static CuServer start(CentralUnit cu) throws Exception {
        CuServer server = new CuServer(cu, Paths.get(System.getProperty("cu.keys", "stubs/cu/keys")));
        try {
            server.listen();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    CuServer(CentralUnit cu, Path keys) throws Exception {
        this.cu = cu;
        this.keys = keys;
        KeyStore serverKeys = load(keys.resolve("server.p12"));
        cu.certificate = Base64.getUrlEncoder().encodeToString(serverKeys.getCertificate("cu").getEncoded());
        bundledClient = (X509Certificate) load(keys.resolve("client-trust.p12")).getCertificate("client");
        tlsContext = context(serverKeys, new DeviceTrust());
    }

    static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static SSLContext context(KeyStore keyStore, TrustManager trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), trust == null ? null : new TrustManager[]{trust}, null);
        return context;
    }

    private void listen() throws Exception {
        udp(UDP_PORT);
        udp(UDP_CANCEL_PORT);
        tcps(TCPS_PORT);
        tcps(TCPS_EXTERNAL_PORT);
        https();
        remote = keep(RemoteServices.start(this));
        cloud = keep(CloudService.start(this));
    }

    void run(String name, Runnable task) {
        threads.execute(() -> {
            Thread.currentThread().setName(name);
            task.run();
        });
    }

    <T extends Closeable> T keep(T c) {
        open.add(c);
        return c;
    }

    /** Closes every socket and listener; the state stays in cu. */
    public void stop() {
        stopped = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        open.clear();
        threads.shutdownNow();
    }

    /**
     * The phone leaves the home's network (false) or comes back (true): the unit's discovery and its
     * local port close, with their connections, or open again; its external port, the relay and the
     * cloud stay.
     */
    public void lan(boolean reachable) throws IOException {
        if (reachable) {
            udp(UDP_PORT);
            udp(UDP_CANCEL_PORT);
            tcps(TCPS_PORT);
            return;
        }
        for (Closeable c : lan) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.removeAll(lan);
        lan.clear();
    }

    /** Counts c among the home network's side unless it is on the external port. */
    private <T extends Closeable> T local(int port, T c) {
        if (port != TCPS_EXTERNAL_PORT)
            lan.add(c);
        return c;
    }

    @Override
    public void close() {
        stop();
    }

    boolean stopped() {
        return stopped;
    }

    // ---- UDP: one datagram per request, the reply to the sender's address and port ----

    private void udp(int port) throws IOException {
        DatagramSocket socket = keep(local(port, new DatagramSocket(null)));
        bind("UDP 0.0.0.0:" + port, () -> {
            socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
            return socket;
        });
        run("CuServer UDP " + port, () -> {
            byte[] buffer = new byte[65536];
            while (!stopped && !socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    if (!in.getAddress().isLoopbackAddress())
                        continue; // bound to all addresses for the broadcast, but serves this machine only
                    String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
                    InetSocketAddress sender = (InetSocketAddress) in.getSocketAddress();
                    run("CuServer UDP request", () -> {
                        byte[] reply = cu.handle(request, null).getBytes(StandardCharsets.UTF_8);
                        try {
                            socket.send(new DatagramPacket(reply, Math.min(reply.length, 65507), sender));
                        } catch (IOException e) {
                            log("UDP reply failed: " + e);
                        }
                    });
                } catch (IOException e) {
                    if (!stopped)
                        log("UDP " + port + ": " + e);
                }
            }
        });
    }

    // ---- TCPS: mutual TLS, framed requests, one thread per request ----

    private void tcps(int port) throws IOException {
        SSLServerSocket server = keep(local(port, bind(CU_ADDRESS + ":" + port, () -> (SSLServerSocket) tlsContext.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName(CU_ADDRESS)))));
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        server.setNeedClientAuth(true);
        run("CuServer TCPS " + port, () -> {
            while (!stopped && !server.isClosed()) {
                try {
                    SSLSocket socket = keep(local(port, (SSLSocket) server.accept()));
                    run("CuServer TCPS connection", () -> serve(socket));
                } catch (IOException e) {
                    if (!stopped)
                        log("TCPS " + port + ": " + e);
                }
            }
        });
    }

    private void serve(SSLSocket socket) {
        try {
            socket.startHandshake();
            byte[] device = socket.getSession().getPeerCertificates()[0].getEncoded();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] prefix = new byte[4];
            while (!stopped) {
                in.readFully(prefix);
                int length = ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] message = new byte[length];
                in.readFully(message);
                if (length < 6 || message[0] != 0)
                    continue; // only requests are answered
                int id = ByteBuffer.wrap(message, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String request = new String(message, 6, length - 6, StandardCharsets.UTF_8);
                run("CuServer TCPS request", () -> {
                    // The user is looked up per request: a device deleted meanwhile has none.
                    JsonObject user = cu.userForCertificate(device);
                    byte[] reply = cu.handle(request, user).getBytes(StandardCharsets.UTF_8);
                    ByteBuffer frame = ByteBuffer.allocate(4 + 6 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
                    frame.putInt(6 + reply.length).put((byte) 1).put((byte) 0).putInt(id).put(reply);
                    synchronized (out) {
                        try {
                            out.write(frame.array());
                            out.flush();
                        } catch (IOException e) {
                            log("TCPS reply failed: " + e);
                        }
                    }
                });
            }
        } catch (IOException | CertificateException e) {
            // Closed by the app, or a certificate that no registered device holds.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            open.remove(socket);
        }
    }

    /**
     * Accepts the certificate of a registered device (and, where asked, the app's bundled client
     * certificate). No accepted issuers are named, so the app's key manager offers its self-signed
     * device certificate.
     */
    class DeviceTrust implements X509TrustManager {
        final boolean bundledToo;

        DeviceTrust() {
            this(false);
        }

        DeviceTrust(boolean bundledToo) {
            this.bundledToo = bundledToo;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0)
                throw new CertificateException("no client certificate");
            if (bundledToo && Arrays.equals(chain[0].getEncoded(), bundledClient.getEncoded()))
                return;
            if (cu.userForCertificate(chain[0].getEncoded()) == null)
                throw new CertificateException("not the certificate of a registered device");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    // ---- HTTPS: POST /commands ----

    private void https() throws Exception {
        SSLContext context = context(load(keys.resolve("server.p12")), new DeviceTrust(true));
        HttpsServer server = bind(CU_ADDRESS + ":" + HTTPS_PORT, () -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName(CU_ADDRESS), HTTPS_PORT), 50));
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                ssl.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/commands", exchange -> {
            try {
                String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JsonObject user = null;
                try {
                    Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                    user = cu.userForCertificate(peer[0].getEncoded());
                } catch (Exception noCertificate) {
                    // The path without a client certificate has no user.
                }
                respond(exchange, 200, cu.handle(request, user));
            } catch (Exception e) {
                respond(exchange, 500, "error:" + e);
            }
        });
        server.setExecutor(threads);
        server.start();
        keep(() -> server.stop(0));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    interface Binding<T> {
        T bind() throws IOException;
    }

    /** Binds, naming the address when it is taken (the app's ports are fixed: one stand-in a machine). */
    static <T> T bind(String address, Binding<T> binding) throws IOException {
        try {
            return binding.bind();
        } catch (BindException e) {
            throw new BindException(address + ": " + e.getMessage() + " (is another stand-in running?)");
        }
    }

    static void log(String text) {
        System.err.println("[CuServer] " + text);
    }

    /** Runs the stand-in until the process is ended: java -cp ... cu.CuServer [home.json]. */
    public static void main(String[] args) throws Exception {
        Path home = Paths.get(args.length > 0 ? args[0] : "stubs/cu/home.json");
        CuServer server = start(home);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("central unit " + home + " on UDP 0.0.0.0:" + UDP_PORT + "/" + UDP_CANCEL_PORT + ", TCPS " + CU_ADDRESS + ":" + TCPS_PORT
                + "/" + TCPS_EXTERNAL_PORT + ", HTTPS " + CU_ADDRESS + ":" + HTTPS_PORT + "; " + server.remote + "; " + server.cloud);
        Thread.currentThread().join();
    }
}
