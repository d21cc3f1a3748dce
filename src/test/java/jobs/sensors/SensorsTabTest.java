/*
 * Tests of the Sensors tab's Home and Away buttons, the sensor cells' alarm counts and the home
 * alarm count. They run against the unit state's place.alarm object and its units. A white text
 * colour (0xFFFFFFFF) marks the active mode button and black (0xFF000000) an inactive one. The
 * static helpers shown and countOf are also used by SensorZonesTest.
 */
package jobs.sensors;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;

import cu.CentralUnit;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** ALM-01 to ALM-04: the sensors tab, its Home and Away buttons and its sensor cells. */
public class SensorsTabTest extends AppTest {

    /** Registers, opens the home screen and taps its Sensors tab; returns the screen's root. */
    View openSensors() throws Exception {
        registeredAdministrator();
        Activity main = launch(MainActivity.class, null);
        View root = main.getWindow().getDecorView();
        idleUntil("the Sensors tab", () -> text(root, "Sensors") != null);
        tap(root, "Sensors");
        // The tab counts as loaded once the Front Door sensor is shown.
        idleUntil("the sensors show", () -> text(root, "Front Door") != null);
        return root;
    }

    /**
     * The alarm object, whose "mode" holds values such as ARMED_HOME, DELAY_HOME, DELAY_AWAY or
     * DISARMED.
     */
    JsonObject alarm() {
        return server.cu.state.getAsJsonObject("place").getAsJsonObject("alarm");
    }

    /** The shown view with that id (the sensors tab's own, where the home tab has one too). */
    static View shown(View root, int id) {
        // Returns the first matching view that is shown, skipping a hidden twin with the same id,
        // and returns null when none is shown, which callers use to assert absence.
        for (View v : views(root))
            if (v.getId() == id && v.isShown())
                return v;
        return null;
    }

    /** The alarm count shown in the cell of the sensor with that name. */
    static String countOf(View root, String sensor) {
        // The count view is looked up in the name's direct parent, which is the cell.
        View cell = (View) text(root, sensor).getParent();
        return ((TextView) cell.findViewById(R.id.unitItemAlarmCount)).getText().toString();
    }

    @Test
    public void triggeredSensorsAndArmedModeShow() throws Exception {
        synchronized (server.cu) {
            // Mode and sensor value are set before the tab opens, so the first load shows them.
            alarm().addProperty("mode", "ARMED_HOME");
            unitInStandIn(13, 60).addProperty("value", 1);
        }
        View root = openSensors();
        assertEquals("1", countOf(root, "Front Door"));
        // A sensor with no alarms shows an empty count, not "0".
        assertEquals("", countOf(root, "Hall Motion"));
        TextView home = (TextView) shown(root, R.id.button);
        // In ARMED_HOME the Home button's text is white and Away's is black.
        assertEquals(0xFFFFFFFF, home.getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) shown(root, R.id.button2)).getCurrentTextColor());
        // With Front Door at 1 and Hall Motion empty, the home count is 1.
        assertEquals("1", ((TextView) shown(root, R.id.homeAlarmsCount)).getText().toString());
    }

    @Test
    public void homeButtonArmsAndDisarms() throws Exception {
        View root = openSensors();
        tap(shown(root, R.id.button));
        // The toast appears at once on the tap, before the unit's mode reaches DELAY_HOME.
        assertEquals("Armed Home", ShadowToast.getTextOfLatestToast());
        idleUntil("the unit arms Home", () -> "DELAY_HOME".equals(CentralUnit.string(alarm(), "mode")));
        // A second tap on the same button disarms.
        tap(shown(root, R.id.button));
        assertEquals("Disarmed Home", ShadowToast.getTextOfLatestToast());
        idleUntil("the unit disarms", () -> "DISARMED".equals(CentralUnit.string(alarm(), "mode")));
        assertEquals(0xFF000000, ((TextView) shown(root, R.id.button)).getCurrentTextColor());
    }

    @Test
    public void awayButtonArmsAndTakesOverFromHome() throws Exception {
        View root = openSensors();
        tap(shown(root, R.id.button));
        idleUntil("the unit arms Home", () -> "DELAY_HOME".equals(CentralUnit.string(alarm(), "mode")));
        tap(shown(root, R.id.button2));
        idleUntil("the unit arms Away", () -> "DELAY_AWAY".equals(CentralUnit.string(alarm(), "mode")));
        // A one-second wait lets the buttons settle before their colours are compared.
        idle(1000);
        assertEquals(0xFFFFFFFF, ((TextView) shown(root, R.id.button2)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) shown(root, R.id.button)).getCurrentTextColor());
    }

    @Test
    public void tapOnATriggeredSensorResetsItsCount() throws Exception {
        synchronized (server.cu) {
            // Hall Motion's unit gets value 2, which shows as its count "2".
            unitInStandIn(14, 61).addProperty("value", 2);
        }
        View root = openSensors();
        assertEquals("2", countOf(root, "Hall Motion"));
        tap(root, "Hall Motion");
        // The count clears on the screen right after the tap, before the unit's value is seen as
        // 0.
        assertEquals("", countOf(root, "Hall Motion"));
        idleUntil("the unit resets the count", () -> unitInStandIn(14, 61).get("value").getAsInt() == 0);
    }
}
