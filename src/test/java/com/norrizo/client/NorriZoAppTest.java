/*
 * Tests the list of places the app stores on the phone and the return to the splash screen when
 * the main screen starts with no unit address. The place tests write through NorriZoApp.app and
 * then call loadPlacesArray, so each check reads what was saved rather than the list held in
 * memory. The after-method stops the connection manager, which also leaves demo mode (as
 * CuConnectionManagerTest shows), so a test that switched to demo does not carry that state into
 * the next test.
 */
package com.norrizo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.data.RemoteConnectionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** NorriZoApp: the places kept on the phone, and the way back to the splash without a unit. */
@RunWith(RobolectricTestRunner.class)
public class NorriZoAppTest {

    @After
    public void leaveDemo() {
        Globals.connectionManager.stop();
    }

    /**
     * Builds an unsaved place with a fixed LAN address and the relay connection type, so that a
     * reload can show these fields survived storage.
     */
    static CentralUnitLocal place(String name, String mac) {
        CentralUnitLocal place = new CentralUnitLocal();
        place.name = name;
        place.mac = mac;
        place.CUIP = "192.168.1.20";
        place.rct = RemoteConnectionType.Server;
        return place;
    }

    @Test
    public void placesAreSavedByMacAndLoadedBack() {
        NorriZoApp app = NorriZoApp.app;
        app.addOrUpdatePlace(place("Home", "0a:00:00:00:00:01"));
        app.addOrUpdatePlace(place("Cottage", "02:00:00:00:00:02"));
        // The same unit under another name (and MAC case) replaces the first place and becomes the last one.
        app.addOrUpdatePlace(place("Our Home", "0A:00:00:00:00:01"));

        app.loadPlacesArray();
        assertEquals(2, app.getKnownPlaces().size());
        assertEquals("Our Home", app.getLastKnownCU().name);
        assertEquals("192.168.1.20", app.getLastKnownCU().CUIP);
        assertEquals(RemoteConnectionType.Server, app.getLastKnownCU().rct);
        assertEquals(1, app.getCUindexByMac("02:00:00:00:00:02"));

        // The place passed here is a new object with the same MAC, so removal matches on the
        // place's data, not on the object held in the list.
        app.deleteFromKnownList(place("Cottage", "02:00:00:00:00:02"));
        app.loadPlacesArray();
        assertEquals(1, app.getKnownPlaces().size());
        assertEquals(NorriZoApp.NOT_FOUND, app.getCUindexByMac("02:00:00:00:00:02"));

        // Demo mode keeps nothing.
        Globals.connectionManager.switchToDemoMode();
        // After the switch to demo the count stays at 1, so this add stored nothing.
        app.addOrUpdatePlace(place("Demo Home", "Demo.mac.address"));
        app.loadPlacesArray();
        assertEquals(1, app.getKnownPlaces().size());
    }

    @Test
    public void removingAnEarlierPlaceKeepsTheLastOne() {
        NorriZoApp app = NorriZoApp.app;
        app.addOrUpdatePlace(place("Home", "0a:00:00:00:00:01"));
        app.addOrUpdatePlace(place("Cottage", "02:00:00:00:00:02"));
        app.deleteFromKnownList(place("Home", "0a:00:00:00:00:01"));
        app.loadPlacesArray();
        assertEquals("Cottage", app.getLastKnownCU().name);
    }

    @Test
    public void screenWithoutAUnitAddressGoesBackToTheSplash() {
        // MainActivity is built with no unit set; it must finish at once and ask for the splash
        // screen as a new task.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(NorriZoApp.app).getNextStartedActivity();
        assertEquals(SplashWelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
