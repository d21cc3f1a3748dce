package cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.connection.ConnectionErrorType;
import com.norrizo.client.cuInterface.connection.FindCentralUnitsTask;
import com.norrizo.client.cuInterface.protocol.CommunicationParams;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceParams;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceResponse;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.OKServerNetworkManager;
import com.norrizo.client.network.Tcps2WayNetworkManager;
import com.norrizo.client.splash.FindCuListener;
import com.norrizo.client.utils.HttpUtils;
import com.norrizo.data.CuData;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;
import com.norrizo.ssl.CertificateGeneratorHelper;
import com.norrizo.utils.StringTools;
import com.vallerix.orutils.OrBase64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The central unit's stand-in (CuServer on a fresh copy of stubs/cu/home.json) driven through the
 * app's own classes, each step over the transport the app uses for it: discovery by UDP broadcast,
 * registration over HTTPS, connection, GETA and UNOP over mutual TLS; then the relay server's path
 * and the cloud account service, reached by their host names through the run's hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class CentralUnitStandInTest {
    private CuServer server;
    private Path home;

    /** A CuResponseHandler's two arguments. */
    private static class Reply {
        final Object response;
        final boolean error;

        Reply(Object response, boolean error) {
            this.response = response;
            this.error = error;
        }
    }

    @Before
    public void startStandIn() throws Exception {
        home = Files.createTempFile("home", ".json");
        Files.copy(Paths.get("stubs/cu/home.json"), home, StandardCopyOption.REPLACE_EXISTING);
        server = CuServer.start(home);
    }

    @After
    public void stopStandIn() throws Exception {
        Globals.connectionManager.stop();
        server.stop();
        Files.deleteIfExists(home);
    }

    @Test
    public void findsRegistersFetchesAndSwitchesAUnit() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NorriZoApp);

        CuData found = find();
        assertEquals("127.0.0.1", found.CUIP);
        assertEquals(CentralUnit.string(server.cu.cu(), "mac"), found.mac);

        CentralUnitLocal place = register(found);

        // Connects as the splash screen does: the LAN address first, over TCPS with the new certificate.
        CompletableFuture<CuConnectionManager.ConnectionMode> connected = connect(place);
        assertEquals(CuConnectionManager.ConnectionMode.Internal, await(connected));
        assertEquals(CuConnectionManager.ConnectionType.TCP2Way, Globals.connectionManager.getConnectionType());
        assertTrue(Globals.connectionManager.getDefaultNetworkManager() instanceof Tcps2WayNetworkManager);

        Reply all = call(CuInterface::getAll);
        assertFalse(String.valueOf(all.response), all.error);
        UnitItem unit = firstSwitch();
        assertNotNull("the home has a switch", unit);

        // As a tap on the zone grid does: on becomes off, off becomes on.
        int newValue = unit.value > 0 ? 0 : 100;
        Reply operation = call(h -> CuInterface.performUnitOperation(new UnitItemOperation(unit.unitId, unit.type, newValue), h));
        assertFalse(String.valueOf(operation.response), operation.error);
        assertEquals(newValue, stateValue(unit.unitId, unit.type));

        all = call(CuInterface::getAll);
        assertFalse(all.error);
        assertEquals(newValue, unitById(unit.unitId, unit.type).value);
    }

    @Test
    public void reachesTheUnitThroughTheRelayAndUsesTheCloudService() throws Exception {
        CentralUnitLocal place = register(find());
        assertEquals(CuConnectionManager.ConnectionMode.Internal, await(connect(place)));

        // Remote access by the relay server, as the settings screen sets it (SCOM).
        CommunicationParams remote = new CommunicationParams();
        remote.ip = "";
        remote.port = -1;
        remote.rct = RemoteConnectionType.Server;
        Reply set = call(h -> CuInterface.setCommunicationParams(remote, h));
        assertFalse(String.valueOf(set.response), set.error);

        // Away from home (no LAN address): the connection goes through the locator and the switch
        // at remote.example, and TLS runs end to end with the unit.
        place.CUIP = "";
        place.rct = RemoteConnectionType.Server;
        assertEquals(CuConnectionManager.ConnectionMode.External, await(connect(place)));
        assertEquals(CuConnectionManager.ConnectionType.TCPSwitch, Globals.connectionManager.getConnectionType());
        assertTrue(Globals.connectionManager.getDefaultNetworkManager() instanceof OKServerNetworkManager);
        Reply all = call(CuInterface::getAll);
        assertFalse(String.valueOf(all.response), all.error);
        assertEquals(RemoteConnectionType.Server, Globals.cuData.rct);
        // The cancel path opens a relayed connection of its own.
        Reply directed = call(h -> CuInterface.find(h));
        assertFalse(String.valueOf(directed.response), directed.error);
        assertEquals(place.mac, ((CuData) directed.response).mac);

        // The account calls of UserLoginActivity, through the app's HttpUtils.
        Map<String, String> account = new HashMap<>();
        account.put("username", "admin@home.example");
        account.put("password", "secret123");
        Object[] signUp = post("https://cloud.service.example/api/user/signUp", account);
        assertEquals(null, signUp[0]);
        Object[] again = post("https://cloud.service.example/api/user/signUp", account);
        assertEquals(444, ((HttpUtils.HttpError) again[0]).getErrorCode());
        Object[] signIn = post("https://cloud.service.example/api/user/signIn", account);
        assertEquals(null, signIn[0]);
        assertEquals(signUp[1], signIn[1]);
    }

    /** A UDP broadcast on the loopback "Wi-Fi" (127.0.0.1/8), as the splash screen's scan does. */
    private CuData find() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        List<CuData> units = new CopyOnWriteArrayList<>();
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        new FindCentralUnitsTask(new FindCuListener() {
            @Override
            public void onCuFound(CuData unit) {
                units.add(unit);
            }

            @Override
            public void onFindEnded() {
                ended.complete(true);
            }
        }).execute();
        await(ended);
        assertEquals(1, units.size());
        return units.get(0);
    }

    /** The calls RegisterDeviceFragment makes for the first user (the administrator). */
    private CentralUnitLocal register(CuData found) throws Exception {
        CentralUnitLocal place = new CentralUnitLocal(found);
        place.isFirstUser = found.NoUsers;
        assertTrue("a new unit has no users", place.isFirstUser);
        Globals.currentCentralUnit = place;

        RegisterDeviceParams params = new RegisterDeviceParams();
        params.email = "admin@home.example";
        params.device = StringTools.getDeviceModel();
        params.key = "";
        params.name = "Admin";
        CertificateGeneratorHelper.getInstance().createClientCertificate(params.email, params.device);
        place.deviceCertificate = new String(OrBase64.encode(CertificateGeneratorHelper.getInstance().getX509AsByteArray()));
        place.devicePrivateKey = new String(OrBase64.encode(CertificateGeneratorHelper.getInstance().getPrivateKeyAsByteArray()));
        params.deviceCertificate = place.deviceCertificate;
        Globals.currentUser = new NorriZoUser();
        Globals.currentUser.email = params.email;
        Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.HTTPS, CuConnectionManager.ConnectionMode.Internal);

        Reply reply = call(h -> CuInterface.registerDevice(params, h));
        assertFalse(String.valueOf(reply.response), reply.error);
        RegisterDeviceResponse registered = (RegisterDeviceResponse) reply.response;
        assertEquals(Role.Administrator, registered.role);
        assertEquals(server.cu.certificate, registered.cuCertificate);
        Globals.currentUser.role = registered.role;
        place.cuCertificate = registered.cuCertificate;
        assertTrue(place.saveUserInfoSecured(RuntimeEnvironment.getApplication()));
        return place;
    }

    private static CompletableFuture<CuConnectionManager.ConnectionMode> connect(CentralUnitLocal place) {
        CompletableFuture<CuConnectionManager.ConnectionMode> connected = new CompletableFuture<>();
        Globals.connectionManager.initiateConnectionProcess(place, new CuConnectionManager.CuConnectionListener() {
            @Override
            public void onConnect(CuConnectionManager.ConnectionMode mode) {
                connected.complete(mode);
            }

            @Override
            public void onFailed(ConnectionErrorType errorType) {
                connected.completeExceptionally(new AssertionError("connection failed: " + errorType));
            }
        });
        return connected;
    }

    private static UnitItem firstSwitch() {
        for (NorriZoZone zone : Globals.cuData.place.zones)
            for (UnitItem item : zone.items)
                if (item.type >= 1 && item.type <= 3)
                    return item;
        return null;
    }

    /** A unit's channels share its id; the type tells them apart. */
    private static UnitItem unitById(int unitId, int type) {
        for (NorriZoZone zone : Globals.cuData.place.zones)
            for (UnitItem item : zone.items)
                if (item.unitId == unitId && item.type == type)
                    return item;
        fail("no unit " + unitId + " in the app's data");
        return null;
    }

    /** The unit's value in the stand-in's state. */
    private int stateValue(int unitId, int type) {
        synchronized (server.cu) {
            for (JsonElement zone : CentralUnit.array(server.cu.state.getAsJsonObject("place"), "zones"))
                for (JsonElement item : CentralUnit.array(zone.getAsJsonObject(), "items")) {
                    JsonObject unit = item.getAsJsonObject();
                    if (unit.get("unitId").getAsInt() == unitId && unit.get("type").getAsInt() == type)
                        return unit.get("value").getAsInt();
                }
        }
        fail("no unit " + unitId + " in the stand-in's state");
        return -1;
    }

    private static Reply call(Consumer<CuResponseHandler> request) throws Exception {
        CompletableFuture<Reply> reply = new CompletableFuture<>();
        request.accept((response, error) -> reply.complete(new Reply(response, error)));
        return await(reply);
    }

    private static Object[] post(String url, Map<String, String> params) throws Exception {
        CompletableFuture<Object[]> reply = new CompletableFuture<>();
        HttpUtils.post(url, params, (error, response) -> reply.complete(new Object[]{error, response}));
        return await(reply);
    }

    /** Waits for a reply from a background thread, running the main looper's posted work meanwhile. */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!future.isDone()) {
            if (System.currentTimeMillis() > end)
                fail("no reply within 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : new Exception(e.getCause()));
        }
    }
}
