/*
 * Robolectric tests of the side menu's Places, built on MenuTest's open and openRegistered. Known
 * places live in NorriZoApp.app, and several tests call loadPlacesArray to check what was saved
 * rather than what is in memory. A switch or an added place is seen as a restart, which restarted
 * detects by finding a started SplashWelcomeActivity. Tests that need a second place add it
 * through registeredAdministratorThen, between registering and opening Places.
 */
package jobs.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.menu.places.PlaceDetailsActivity;
import com.norrizo.client.splash.SplashWelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** PLC-01 to PLC-06: the side menu's Places (PLC-07, a restore of places, nothing in the app offers). */
public class PlacesJobsTest extends MenuTest {
    /**
     * The MAC of the served unit, whose row the places list shows.
     */
    static final String MAC = "02:00:00:00:00:01";

    /** A second place the phone knows, with its certificates kept; the current place stays the last one. */
    private static CentralUnitLocal cottage() {
        CentralUnitLocal cottage = new CentralUnitLocal();
        cottage.name = "Cottage";
        cottage.mac = "02:00:00:00:00:02";
        cottage.CUIP = "192.168.7.2";
        cottage.cuCertificate = "cu";
        cottage.deviceCertificate = "device";
        cottage.devicePrivateKey = "key";
        // The certificates are saved to secured storage, which the removal test later checks is
        // gone.
        cottage.saveUserInfoSecured(RuntimeEnvironment.getApplication());
        // isCUKnown gives the place's index, or -1 when the place is not known.
        int current = NorriZoApp.app.isCUKnown(NorriZoApp.app.getLastKnownCU());
        NorriZoApp.app.addOrUpdatePlace(cottage);
        // The index is read before the add and set back after it, so the served unit stays the
        // current place.
        NorriZoApp.app.setLastPlaceIndex(current);
        return cottage;
    }

    private View places() {
        View list = main.findViewById(R.id.cuListView);
        // The list counts as loaded once the served unit's MAC shows.
        idleUntil("the places listed", () -> text(list, MAC) != null);
        return list;
    }

    private void edit() {
        tap(main.findViewById(R.id.buttonEdit));
    }

    private boolean restarted() {
        // Takes started intents until none is left, so each call uses up the intents it has
        // checked.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashWelcomeActivity.class.getName()))
                return true;
        return false;
    }

    /** PLC-01 */
    @Test
    public void seeTheKnownPlaces() throws Exception {
        open("Places");
        View list = places();
        TextView mac = text(list, MAC);
        // The MAC's parent is the row, which also holds the name and the internal IP.
        View row = (View) mac.getParent();
        assertEquals("Home", ((TextView) row.findViewById(R.id.cuListItemName)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.cuListItemIPInternal)).getText().toString());
    }

    /** PLC-02 */
    @Test
    public void switchToAnotherPlace() throws Exception {
        // Cottage is added after registering but before Places opens, so the list shows it.
        registeredAdministratorThen(PlacesJobsTest::cottage);
        tap(places(), "Cottage");
        idleUntil("the app restarted", this::restarted);
        // Reloading from storage checks that the switch to Cottage was saved.
        NorriZoApp.app.loadPlacesArray();
        assertEquals("02:00:00:00:00:02", NorriZoApp.app.getLastKnownCU().mac);
    }

    /** PLC-03 */
    @Test
    public void findAUnitAndAddIt() throws Exception {
        registeredAdministratorAfter(() -> {
            // With no saved places, the unit can only be added again from the search dialog.
            NorriZoApp.app.getKnownPlaces().clear();
            NorriZoApp.app.savePlacesArray();
        });
        edit();
        tap(main.findViewById(R.id.addPlaceButton));
        // The search dialog lists the units it finds by MAC.
        idleUntil("the units found", () -> text(dialog(), MAC) != null);
        tap(text(dialog(), MAC));
        idleUntil("the app restarted", this::restarted);
        NorriZoApp.app.loadPlacesArray();
        assertEquals(MAC, NorriZoApp.app.getLastKnownCU().mac);
        assertEquals("127.0.0.1", NorriZoApp.app.getLastKnownCU().CUIP);
    }

    /** PLC-04 */
    @Test
    public void backUpThePlaces() throws Exception {
        open("Places");
        places();
        edit();
        tap(main.findViewById(R.id.backupPlacesButton));
        assertEquals("Backup saved to the phone", toast());
        // The backup is written to SBBK/places.json in external storage, and it holds both the MAC
        // and the secured-storage id.
        File kept = new File(Environment.getExternalStorageDirectory(), "SBBK/places.json");
        String json = new String(Files.readAllBytes(kept.toPath()));
        assertTrue(json.contains(MAC));
        assertTrue(json.contains(CentralUnitLocal.SECURED_STORAGE_ID));
    }

    /** PLC-05 */
    @Test
    public void openAPlaceAndSetItsExternalAddress() throws Exception {
        open("Places");
        View list = places();
        edit();
        tap(list, MAC);
        Activity details = launchNext(main);
        assertTrue(details instanceof PlaceDetailsActivity);
        View d = details.getWindow().getDecorView();
        assertEquals("Home", ((TextView) d.findViewById(R.id.placeNameTextView)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) d.findViewById(R.id.placeInternalIpTextView)).getText().toString());
        type(d.findViewById(R.id.placeExternalIpEditText), "203.0.113.5");
        type(d.findViewById(R.id.placeExternalPortEditText), "23567");
        tap(d.findViewById(R.id.saveAddressButton));
        idleUntil("the address saved", () -> "Done".equals(toast()));
        // The new external address reaches the unit, as ip and port, and is also stored on the
        // phone's place.
        assertEquals("203.0.113.5", server.cu.cu().get("ip").getAsString());
        assertEquals(23567, server.cu.cu().get("port").getAsInt());
        assertEquals("203.0.113.5", NorriZoApp.app.getKnownPlace(NorriZoApp.app.getCUindexByMac(MAC)).ip);
    }

    /** PLC-06 */
    @Test
    public void removeAPlace() throws Exception {
        CentralUnitLocal cottage = registeredAdministratorThen(PlacesJobsTest::cottage);
        edit();
        tap(places(), "Cottage");
        Activity details = launchNext(main);
        tap(details.findViewById(R.id.deletePlaceButton));
        tap(dialog(), "OK");
        // Confirming the delete closes the details screen.
        assertTrue(details.isFinishing());
        assertEquals(-1, NorriZoApp.app.isCUKnown(cottage));
        NorriZoApp.app.loadPlacesArray();
        // Cottage must be gone from the saved places as well as from memory, leaving only the
        // served unit.
        assertEquals(-1, NorriZoApp.app.isCUKnown(cottage));
        assertEquals(1, NorriZoApp.app.getKnownPlaces().size());
        assertFalse(cottage.testSecuredStorage(RuntimeEnvironment.getApplication()));
    }

    /** Registered as the administrator; then the phone's places changed; then Places opened. */
    private <T> T registeredAdministratorThen(java.util.function.Supplier<T> before) throws Exception {
        // The order is register, change the phone's places, then open Places, so the list reflects
        // the change.
        registeredAdministrator();
        T made = before.get();
        openRegistered("Places");
        return made;
    }

    /**
     * Runs a Runnable through registeredAdministratorThen by returning null from it.
     */
    private void registeredAdministratorAfter(Runnable before) throws Exception {
        registeredAdministratorThen(() -> {
            before.run();
            return null;
        });
    }
}
