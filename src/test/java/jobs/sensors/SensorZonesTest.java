/*
 * Robolectric tests that drive the home screen's Sensors tab against a test server whose unit
 * state is a JSON tree at server.cu.state. Each test edits that tree under a lock on server.cu,
 * then opens the tab through openSensors or showSensors. It then works the screen through edit
 * mode, popups or launched activities. Finally it polls the same tree, or the latest toast, for
 * the expected change. The main field is set by showSensors and is needed afterwards by launchNext
 * and refreshHome.
 */
package jobs.sensors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.widgets.ComboBox;

import cu.CentralUnit;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** ALM-08 to ALM-11: adding a sensor, the sensor zones in edit mode, a sensor's details, no sensors. */
public class SensorZonesTest extends AppTest {
    /**
     * Set only by showSensors, so launchNext(main) and refreshHome work only after a tab has been
     * opened.
     */
    Activity main;

    /**
     * Registers as the administrator first; the plain-user test instead registers itself and calls
     * showSensors directly.
     */
    View openSensors(String shows) throws Exception {
        registeredAdministrator();
        return showSensors(shows);
    }

    /**
     * shows is a text the loaded tab must display, such as "Front Door" when the sensors zone has
     * items or "Learn more" when it has none.
     */
    View showSensors(String shows) throws Exception {
        main = launch(MainActivity.class, null);
        View root = main.getWindow().getDecorView();
        // The tab label has to exist before the tap by text can find it.
        idleUntil("the Sensors tab", () -> text(root, "Sensors") != null);
        tap(root, "Sensors");
        idleUntil("the sensors tab shows " + shows, () -> text(root, shows) != null);
        return root;
    }

    /**
     * The tests treat index 4 as the zone holding the sensors, such as Front Door, and the one
     * whose name edit mode changes.
     */
    JsonArray zones() {
        return server.cu.state.getAsJsonObject("place").getAsJsonArray("zones");
    }

    /** The zone row (SensorZoneView) that shows the given zone name. */
    static View zoneRow(View root, String zone) {
        // Climbs from the name's view to the ancestor whose parent is the ListView, which is the
        // whole row; a name with no ListView above it ends in an exception.
        View v = text(root, zone);
        while (!(v.getParent() instanceof android.widget.ListView))
            v = (View) v.getParent();
        return v;
    }

    @Test
    public void addASensorFromTheEditMode() throws Exception {
        View root = openSensors("Front Door");
        tap(root, "Edit");
        tap(SensorsTabTest.shown(root, R.id.homeEditAdd));
        // The add menu opens as a popup window, so its button is looked up in the application's
        // latest popup rather than under root.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.addSensorButton));
        Activity wizard = launchNext(main);
        View screen = wizard.getWindow().getDecorView();
        idleUntil("the name step", () -> SensorsTabTest.shown(screen, R.id.switchNameEditText) != null);
        ((EditText) screen.findViewById(R.id.switchNameEditText)).setText("Back Door");
        ((ComboBox) screen.findViewById(R.id.switchLocation)).setText("Security");
        tap(screen.findViewById(R.id.nextNewSwitchNameRelativeLayout));
        idleUntil("the unit holds the new sensor", () -> {
            // The server thread may change the state while this lambda reads it, so reads take the
            // same lock as writes.
            synchronized (server.cu) {
                // The wizard sets the location to "Security", and the new sensor is expected among
                // zone 4's JSON.
                return zones().get(4).toString().contains("\"name\":\"Back Door\"");
            }
        });
    }

    /**
     * The tall screen lets the ListView lay out all zone rows, so zoneRow can find the Security
     * row.
     */
    @Test
    @Config(qualifiers = "w360dp-h1400dp") // every sensor zone row on screen at once
    public void renameASensorZone() throws Exception {
        // The extra unit goes into zone 3 before the screen opens, and openSensors then waits
        // until "Shed Door" shows.
        synchronized (server.cu) {
            JsonObject shed = new JsonObject();
            shed.addProperty("unitId", 16);
            shed.addProperty("type", 60);
            shed.addProperty("name", "Shed Door");
            shed.addProperty("value", 0);
            zones().get(3).getAsJsonObject().getAsJsonArray("items").add(shed);
        }
        View root = openSensors("Shed Door");
        tap(root, "Edit");
        idleUntil("the zones in edit mode", () -> text(root, "Security") != null && SensorsTabTest.shown(root, R.id.editZoneIcon) != null);
        // Tapping this row's own edit icon reveals the name field and its OK icon, which shown
        // finds as the first visible view with each id.
        tap(zoneRow(root, "Security").findViewById(R.id.editZoneIcon));
        EditText name = (EditText) SensorsTabTest.shown(root, R.id.zoneNameEditText);
        name.setText("Alarm Zone");
        tap(SensorsTabTest.shown(root, R.id.okEditZoneIcon));
        idleUntil("the unit renames the zone", () -> {
            synchronized (server.cu) {
                // Success is zone 4's name turning into "Alarm Zone", read through
                // CentralUnit.string.
                return "Alarm Zone".equals(CentralUnit.string(zones().get(4).getAsJsonObject(), "name"));
            }
        });
    }

    @Test
    public void tapInEditModeOpensTheSensorsDetails() throws Exception {
        View root = openSensors("Front Door");
        tap(root, "Edit");
        tap(root, "Front Door");
        Activity details = launchNext(main);
        // A fixed wait lets the details activity render before its text is checked.
        idle(500);
        assertNotNull(text(details.getWindow().getDecorView(), "Front Door"));
    }

    @Test
    public void withoutSensorsAPageTellsAboutThem() throws Exception {
        synchronized (server.cu) {
            // Replacing zone 4's items with an empty array leaves no sensors, so the tab shows its
            // "Learn more" page.
            zones().get(4).getAsJsonObject().add("items", new JsonArray());
        }
        View root = openSensors("Learn more");
        // With no sensors, the visible Home button is absent.
        assertNull(SensorsTabTest.shown(root, R.id.button));
        tap(root, "Learn more");
        WebView page = (WebView) SensorsTabTest.shown(root, R.id.webView);
        assertEquals("https://www.homeautomation.example/", shadowOf(page).getLastLoadedUrl());
        // Going back from the web page must bring "Learn more" back.
        tap(SensorsTabTest.shown(root, R.id.backButton));
        assertNotNull(text(root, "Learn more"));
    }

    // A plain user's edit mode offers neither deleting nor moving a zone, also after a tap on its name.
    @Test
    public void plainUserNeitherDeletesNorMovesSensorZones() throws Exception {
        // Registers as a plain user, with argument 5, instead of the administrator.
        registeredPlainUser(5);
        View root = showSensors("Front Door");
        tap(root, "Edit");
        idleUntil("the zone in edit mode", () -> SensorsTabTest.shown(root, R.id.editZoneIcon) != null);
        assertFalse(zoneRow(root, "Security").findViewById(R.id.delZoneIcon).isShown());
        tap(root, "Security");
        // The delete icon must stay hidden even after a tap on the zone name.
        assertFalse(zoneRow(root, "Security").findViewById(R.id.delZoneIcon).isShown());
        assertFalse(zoneRow(root, "Security").findViewById(R.id.move_zone_down_button).isShown());
    }

    // A move that the unit refuses is told.
    @Test
    public void refusedSensorZoneMoveIsTold() throws Exception {
        View root = openSensors("Front Door");
        // The MOVZ handler is installed after the tab has loaded, so only the move is refused and
        // the initial loading is not.
        server.cu.add("MOVZ", (p, u) -> {
            throw new IllegalStateException("busy");
        });
        tap(root, "Edit");
        idleUntil("the zones in edit mode", () -> SensorsTabTest.shown(root, R.id.editZoneIcon) != null);
        tap(zoneRow(root, "Security").findViewById(R.id.move_zone_up_button));
        // String.valueOf turns an absent toast into "null", so the condition stays false until the
        // message arrives.
        idleUntil("the message", () -> "Could not move the zone".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    // The refresh that brings the first sensors shows them.
    @Test
    public void firstSensorsShowOnTheirRefresh() throws Exception {
        JsonArray sensors;
        synchronized (server.cu) {
            // Zone 4's sensors are kept aside and emptied, so the tab first opens on its "Learn
            // more" page.
            sensors = zones().get(4).getAsJsonObject().getAsJsonArray("items");
            zones().get(4).getAsJsonObject().add("items", new JsonArray());
        }
        View root = openSensors("Learn more");
        synchronized (server.cu) {
            // The sensors are put back only after the empty page has shown.
            zones().get(4).getAsJsonObject().add("items", sensors);
        }
        // getAll runs through call before refreshHome, and the test relies on that order for the
        // refresh to bring back Front Door.
        call(CuInterface::getAll);
        ((MainActivity) main).refreshHome();
        idle(300);
        assertNull(text(root, "Learn more"));
        assertNotNull(text(root, "Front Door"));
    }
}
