/*
 * Exercises NorriZoApp's list of known places and CentralUnitLocal's stored forms. Places are
 * matched by MAC regardless of letter case, so adding a place with a known MAC replaces the
 * earlier entry in its slot. loadPlacesArray brings back the list and the last-place choice from
 * storage. An older '#'-separated string is parsed into fields, and secured credentials stored per
 * MAC can be copied to another MAC or deleted on their own.
 */
package com.norrizo.client.menu.places;

import static org.junit.Assert.*;

import android.content.Context;

import com.norrizo.client.NorriZoApp;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.utils.NESBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Places saved, loaded and switched (PLC-01, PLC-02, PLC-06), with their certificates kept apart. */
@RunWith(RobolectricTestRunner.class)
public class CentralUnitLocalTest {
    private static CentralUnitLocal place(String name, String mac) {
        CentralUnitLocal p = new CentralUnitLocal();
        p.name = name;
        p.mac = mac;
        p.CUIP = "10.0.0.2";
        return p;
    }

    @Test
    public void placesAreSavedLoadedAndSwitched() {
        NorriZoApp app = NorriZoApp.app;
        CentralUnitLocal home = place("Maison d'été #1", "02:00:00:00:00:01");
        home.ip = "203.0.113.5";
        home.port = 23567;
        home.rct = RemoteConnectionType.StaticIp;
        app.addOrUpdatePlace(home);
        app.addOrUpdatePlace(place("Cottage", "02:00:00:00:00:02"));
        // the same unit again, its MAC in other case: replaced, and the last place
        app.addOrUpdatePlace(place("Home", "02:00:00:00:00:01".toUpperCase()));
        // Index 1 is "Cottage", since the replaced entry kept position 0.
        assertTrue(app.setLastPlaceIndex(1));

        // Reloading brings the saved list back, so the checks below see stored data and not only
        // the list in memory.
        app.loadPlacesArray();
        assertEquals(2, app.getKnownPlaces().size());
        assertEquals("Home", app.getKnownPlace(0).name);
        assertEquals("Cottage", app.getLastKnownCU().name);
        assertEquals("10.0.0.2", app.getLastKnownCU().CUIP);

        // The in-memory list is emptied and home is added alone, so the next load holds just that
        // place with its ip, port and connection type.
        app.getKnownPlaces().clear();
        app.addOrUpdatePlace(home);
        app.loadPlacesArray();
        CentralUnitLocal loaded = app.getLastKnownCU();
        assertEquals("Maison d'été #1", loaded.name);
        assertEquals("203.0.113.5", loaded.ip);
        assertEquals(23567, loaded.port);
        assertEquals(RemoteConnectionType.StaticIp, loaded.rct);

        // Deletion matches on MAC alone; the empty name plays no part.
        assertTrue(app.deleteFromKnownList(place("", "02:00:00:00:00:01")));
        app.loadPlacesArray();
        assertTrue(app.getKnownPlaces().isEmpty());
        // With no places left, getLastKnownCU returns null.
        assertNull(app.getLastKnownCU());
    }

    @Test
    public void anOlderStoredPlaceIsReadFromItsFields() {
        // The fields split on '#' are CUIP, the NESBase64-encoded name, CUVersion, ip, port and
        // mac, and "nan" reads as an empty string.
        CentralUnitLocal old = new CentralUnitLocal("#nan#" + NESBase64.Encode("Home") + "#v1.3#nan#-1#02:00:00:00:00:09");
        assertEquals("", old.CUIP);
        assertEquals("Home", old.name);
        assertEquals("v1.3", old.CUVersion);
        assertEquals("", old.ip);
        assertEquals(-1, old.port);
        assertEquals("02:00:00:00:00:09", old.mac);
    }

    @Test
    public void certificatesAreKeptUnderTheMacAndCopiedOrRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        CentralUnitLocal home = place("Home", "02:00:00:00:00:01");
        home.cuCertificate = "cuCert";
        home.deviceCertificate = "deviceCert";
        // A null private key is saved and comes back as "nan" on load.
        home.devicePrivateKey = null;
        assertTrue(home.saveUserInfoSecured(context));

        assertTrue(CentralUnitLocal.copyCredentialsToMac(context, home.mac, "02:00:00:00:00:05"));
        CentralUnitLocal copy = place("Home", "02:00:00:00:00:05");
        assertTrue(copy.loadUserInfo(context));
        assertEquals("cuCert", copy.cuCertificate);
        assertEquals("deviceCert", copy.deviceCertificate);
        assertEquals("nan", copy.devicePrivateKey);

        // Deleting the first MAC's entry leaves the copy's entry in storage.
        assertTrue(home.deleteUserInfoSecured(context));
        assertFalse(home.testSecuredStorage(context));
        assertFalse(home.loadUserInfo(context));
        assertTrue(copy.testSecuredStorage(context));
    }
}
