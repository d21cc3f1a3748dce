package cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.protocol.CommunicationParams;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceResponse;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.OKServerNetworkManager;
import com.norrizo.client.network.Tcps2WayNetworkManager;
import com.norrizo.client.utils.HttpUtils;
import com.norrizo.data.CuData;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.Role;

import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The central unit's stand-in (CuServer on a fresh copy of stubs/cu/home.json) driven through the
 * app's own classes, each step over the transport the app uses for it: discovery by UDP broadcast,
 * registration over HTTPS, connection, GETA and UNOP over mutual TLS; then the relay server's path
 * and the cloud account service, reached by their host names through the run's hosts file.
 */
public class CentralUnitStandInTest extends AppTest {

    @Test
    public void findsRegistersFetchesAndSwitchesAUnit() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NorriZoApp);

        List<CuData> units = find();
        assertEquals(1, units.size());
        CuData found = units.get(0);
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
        CentralUnitLocal place = register(find().get(0));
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

    /** Registers as the first user (the administrator), as RegisterDeviceFragment does. */
    private CentralUnitLocal register(CuData found) throws Exception {
        CentralUnitLocal place = new CentralUnitLocal(found);
        place.isFirstUser = found.NoUsers;
        assertTrue("a new unit has no users", place.isFirstUser);
        RegisterDeviceResponse registered = register(place, "admin@home.example", "");
        assertEquals(Role.Administrator, registered.role);
        assertEquals(server.cu.certificate, registered.cuCertificate);
        return place;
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
        JsonObject unit = unitInStandIn(unitId, type);
        assertNotNull("no unit " + unitId + " in the stand-in's state", unit);
        return unit.get("value").getAsInt();
    }

    private static Object[] post(String url, Map<String, String> params) throws Exception {
        CompletableFuture<Object[]> reply = new CompletableFuture<>();
        HttpUtils.post(url, params, (error, response) -> reply.complete(new Object[]{error, response}));
        return await(reply);
    }
}
