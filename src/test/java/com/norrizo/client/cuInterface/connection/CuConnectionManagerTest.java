/*
 * Tests CuConnectionManager against the CU server inherited from AppTest. It checks which
 * transport the manager picks, how it switches between transports, and how it reports losing and
 * regaining the unit. The manager is the shared instance held in Globals, so the state one step
 * leaves is what the next call sees. Calls go through the call helper, whose error flag tells
 * whether the unit answered.
 */
package com.norrizo.client.cuInterface.connection;

import static org.junit.Assert.*;

import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.HttpsDefaultNetworkManager;
import com.norrizo.client.network.OKServerNetworkManager;
import com.norrizo.client.network.Tcps2WayNetworkManager;
import com.norrizo.data.RemoteConnectionType;

import cu.CuServer;
import jobs.AppTest;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** CuConnectionManager: which transport it chooses, the switch between transports, and the reconnect. */
public class CuConnectionManagerTest extends AppTest {
    /**
     * Read when the test object is built, before any set-up method runs, so it is whatever
     * Globals.connectionManager holds at that moment.
     */
    final CuConnectionManager manager = Globals.connectionManager;

    @Test
    public void localNetworkFirstThenTheRelayElseUnreachable() throws Exception {
        CentralUnitLocal place = registeredAdministrator();
        assertTrue(manager.getDefaultNetworkManager() instanceof Tcps2WayNetworkManager);
        assertEquals("127.0.0.1", manager.getCuAddress());

        // The unit does not answer on the LAN address: the relay, when the unit allows it.
        synchronized (server.cu) {
            // Changed under the lock on server.cu; setting rct to Server lets the unit be reached
            // through the relay.
            server.cu.cu().addProperty("rct", "Server");
        }
        place.CUIP = "127.0.0.5";
        place.rct = RemoteConnectionType.Server;
        assertEquals(CuConnectionManager.ConnectionMode.External, await(connect(place)));
        assertEquals(CuConnectionManager.ConnectionType.TCPSwitch, manager.getConnectionType());
        assertTrue(manager.getDefaultNetworkManager() instanceof OKServerNetworkManager);
        assertFalse(call(CuInterface::getAll).error);

        // With the relay disabled and the LAN address silent, no way to the unit is left; connect
        // fails and its cause carries the Unreachable reason.
        place.rct = RemoteConnectionType.Disabled;
        try {
            await(connect(place));
            fail("connected without a way to the unit");
        } catch (Exception e) {
            assertEquals("connection failed: Unreachable", e.getCause().getMessage());
        }
    }

    @Test
    public void switchReplacesTheTransportAndDemoAnswersWithoutOne() throws Exception {
        registeredAdministrator();
        manager.setConnectionType(CuConnectionManager.ConnectionType.HTTPS, CuConnectionManager.ConnectionMode.Internal);
        assertTrue(manager.getDefaultNetworkManager() instanceof HttpsDefaultNetworkManager);
        // Without the phone's certificate the unit only tells who it is.
        assertFalse(call(h -> CuInterface.find(h)).error);
        manager.setConnectionType(CuConnectionManager.ConnectionType.TCP2Way, CuConnectionManager.ConnectionMode.Internal);
        assertTrue(manager.getDefaultNetworkManager() instanceof Tcps2WayNetworkManager);
        assertFalse(call(CuInterface::getAll).error);

        // Demo mode drops the transport, yet getAll still succeeds and fills Globals.cuData with
        // the demo place.
        manager.switchToDemoMode();
        assertTrue(manager.isNetworkManagerNull());
        assertFalse(call(CuInterface::getAll).error);
        assertEquals("Demo Home", Globals.cuData.name);
        manager.stop();
        assertFalse(CuConnectionManager.isDemoMode());
    }

    @Test
    public void lostAfterThreeFailedRepliesAndBackOnReconnect() throws Exception {
        registeredAdministrator();
        List<Object> told = new CopyOnWriteArrayList<>();
        manager.getNetworkChangedObserver().addObserver((o, connected) -> told.add(connected));
        server.stop();
        // With the server stopped each call fails. For a count of three, the first two failures
        // leave the connection marked up and the third marks it lost, so observers hear false only
        // once.
        for (int i = 0; i < Globals.NETWORK_ERRORS_COUNT_FOR_CONNECTION_ERROR; i++) {
            assertTrue(call(CuInterface::getAll).error);
            assertEquals(i < Globals.NETWORK_ERRORS_COUNT_FOR_CONNECTION_ERROR - 1, manager.isConnectedToCU());
        }
        assertEquals(List.of(false), told);

        // The server restarts on the same unit state, and reconnectIfNeeded is called on each poll
        // until the observer has heard a second change, which must be true.
        server = CuServer.start(server.cu);
        // The app asks again when it comes back to the front (a search still running lets it pass).
        idleUntil("the connection is back", () -> {
            manager.reconnectIfNeeded();
            return told.size() == 2;
        });
        assertEquals(List.of(false, true), told);
        assertTrue(manager.isConnectedToCU());
        assertFalse(call(CuInterface::getAll).error);
    }
}
