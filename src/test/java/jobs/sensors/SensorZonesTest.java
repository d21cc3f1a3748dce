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
import com.norrizo.client.widgets.ComboBox;

import cu.CentralUnit;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ALM-08 to ALM-11: adding a sensor, the sensor zones in edit mode, a sensor's details, no sensors. */
public class SensorZonesTest extends AppTest {
    Activity main;

    View openSensors(String shows) throws Exception {
        registeredAdministrator();
        main = launch(MainActivity.class, null);
        View root = main.getWindow().getDecorView();
        idleUntil("the Sensors tab", () -> text(root, "Sensors") != null);
        tap(root, "Sensors");
        idleUntil("the sensors tab shows " + shows, () -> text(root, shows) != null);
        return root;
    }

    JsonArray zones() {
        return server.cu.state.getAsJsonObject("place").getAsJsonArray("zones");
    }

    /** The zone row (SensorZoneView) that shows the given zone name. */
    static View zoneRow(View root, String zone) {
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
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.addSensorButton));
        Activity wizard = launchNext(main);
        View screen = wizard.getWindow().getDecorView();
        idleUntil("the name step", () -> SensorsTabTest.shown(screen, R.id.switchNameEditText) != null);
        ((EditText) screen.findViewById(R.id.switchNameEditText)).setText("Back Door");
        ((ComboBox) screen.findViewById(R.id.switchLocation)).setText("Security");
        tap(screen.findViewById(R.id.nextNewSwitchNameRelativeLayout));
        idleUntil("the unit holds the new sensor", () -> {
            synchronized (server.cu) {
                return zones().get(4).toString().contains("\"name\":\"Back Door\"");
            }
        });
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp") // every sensor zone row on screen at once
    public void renameASensorZone() throws Exception {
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
        tap(zoneRow(root, "Security").findViewById(R.id.editZoneIcon));
        EditText name = (EditText) SensorsTabTest.shown(root, R.id.zoneNameEditText);
        name.setText("Alarm Zone");
        tap(SensorsTabTest.shown(root, R.id.okEditZoneIcon));
        idleUntil("the unit renames the zone", () -> {
            synchronized (server.cu) {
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
        idle(500);
        assertNotNull(text(details.getWindow().getDecorView(), "Front Door"));
    }

    @Test
    public void withoutSensorsAPageTellsAboutThem() throws Exception {
        synchronized (server.cu) {
            zones().get(4).getAsJsonObject().add("items", new JsonArray());
        }
        View root = openSensors("Learn more");
        assertNull(SensorsTabTest.shown(root, R.id.button));
        tap(root, "Learn more");
        WebView page = (WebView) SensorsTabTest.shown(root, R.id.webView);
        assertEquals("https://www.homeautomation.example/", shadowOf(page).getLastLoadedUrl());
        tap(SensorsTabTest.shown(root, R.id.backButton));
        assertNotNull(text(root, "Learn more"));
    }
}
