/*
 * Opens MainActivity's sensors tab and, from there, the alarm's editors. Each editor is taken from
 * the intent its opener started, through launchNext. After Save, a test checks either what the
 * save wrote into the alarm's parts of server.cu's state or that the screen stayed open.
 * openSensors must run before the others, since it registers the user, launches the activity and
 * sets main; state is read while holding the lock on server.cu.
 */
package jobs.sensors;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.sensors.EditSensorActivity;

import cu.CentralUnit;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** ALM-05 to ALM-07: the scenario, settings and timers editors opened from the sensors tab. */
public class AlarmEditorsTest extends AppTest {
    /**
     * Set by openSensors; launchNext reads the started intents from it.
     */
    Activity main;

    View openSensors() throws Exception {
        registeredAdministrator();
        main = launch(MainActivity.class, null);
        View root = main.getWindow().getDecorView();
        idleUntil("the Sensors tab", () -> text(root, "Sensors") != null);
        tap(root, "Sensors");
        idleUntil("the sensors show", () -> text(root, "Front Door") != null);
        return root;
    }

    JsonObject alarmPart(String name) {
        JsonObject state = server.cu.state;
        // Only the exact name "alarmSettings" reads the top-level object; any other name returns
        // the alarm object under place, so alarmPart("alarm") and any other string give the same
        // object.
        return name.equals("alarmSettings") ? state.getAsJsonObject(name) : state.getAsJsonObject("place").getAsJsonObject("alarm");
    }

    /** Opens the alarm's settings screen from the sensors tab. */
    Activity openSettings() throws Exception {
        View root = openSensors();
        tap(SensorsTabTest.shown(root, R.id.settingsButton));
        Activity settings = launchNext(main);
        View screen = settings.getWindow().getDecorView();
        // Seeing "30" in the delay field shows that the settings were read from the server and
        // filled in.
        idleUntil("the settings load", () -> "30".equals(((EditText) screen.findViewById(R.id.activationDelay)).getText().toString()));
        return settings;
    }

    @Test
    public void longPressOnHomeChoosesItsSensors() throws Exception {
        View root = openSensors();
        SensorsTabTest.shown(root, R.id.button).performLongClick();
        Activity editor = launchNext(main);
        View screen = editor.getWindow().getDecorView();
        idleUntil("the sensors to choose", () -> text(screen, "Hall Motion") != null);
        tap(screen, "Hall Motion");
        tap(screen, "Save");
        // The editor finishes itself after a successful save, so isFinishing marks the save as
        // done.
        idleUntil("the editor closes", editor::isFinishing);
        synchronized (server.cu) {
            String home = alarmPart("alarm").get("home").toString();
            // The saved Home list must hold both unit ids, the one already there and the one just
            // chosen.
            assertTrue(home, home.contains("\"unitId\":13") && home.contains("\"unitId\":14"));
        }
    }

    @Test
    public void settingsSaveDelaysMessageAndSubscribers() throws Exception {
        Activity settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.activationDelay)).setText("45");
        ((EditText) screen.findViewById(R.id.alarmTriggerDelay)).setText("20");
        ((EditText) screen.findViewById(R.id.notificationMessageText)).setText("Intruder!");
        // The checkbox is found in the row that holds the "admin" label, by going up to the
        // label's parent.
        CheckBox admin = (CheckBox) ((View) text(screen, "admin").getParent()).findViewById(R.id.checkbox);
        admin.performClick();
        tap(screen, "Save");
        idleUntil("the settings close", settings::isFinishing);
        synchronized (server.cu) {
            JsonObject saved = alarmPart("alarmSettings");
            // The seconds typed are saved as milliseconds: 45 becomes 45000 and 20 becomes 20000,
            // while the untouched sensor timeout is expected at 10000.
            assertEquals(45000, saved.get("activationTimeout").getAsInt());
            assertEquals(20000, saved.get("alarmTriggerDelay").getAsInt());
            assertEquals(10000, saved.get("sensorTimeout").getAsInt());
            assertEquals("Intruder!", CentralUnit.string(saved, "alarmMessage"));
            assertEquals("[\"admin@home.example\"]", saved.get("subscribers").toString());
        }
    }

    @Test
    public void timersTabAddsAnArmingTimer() throws Exception {
        Activity settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        tap(screen, "Timers");
        // The add button must both exist and be shown, because the Timers tab's views may be
        // present before the tab is visible.
        idleUntil("the timers list", () -> screen.findViewById(R.id.editItemTimerAdd) != null && screen.findViewById(R.id.editItemTimerAdd).isShown());
        tap(screen.findViewById(R.id.editItemTimerAdd));
        Activity timer = launchNext(settings);
        View form = timer.getWindow().getDecorView();
        tap(form.findViewById(R.id.valueTextView));
        idle(500);
        // The latest dialog is the value choice list opened by the tap above.
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "Armed away");
        ((android.widget.TextView) form.findViewById(R.id.onTimeText)).setText("22:15");
        tap(form, "Save");
        idleUntil("the timer screen closes", timer::isFinishing);
        synchronized (server.cu) {
            JsonElement timers = alarmPart("alarm").get("timers");
            // The new timer is appended after the existing one, so it sits at index 1; "Armed
            // away" is saved as 3 and "22:15" gives hour 22.
            assertEquals(2, timers.getAsJsonArray().size());
            JsonObject op = timers.getAsJsonArray().get(1).getAsJsonObject().getAsJsonArray("operations").get(0).getAsJsonObject();
            assertEquals(3, op.get("value").getAsInt());
            assertEquals(22, op.get("hour").getAsInt());
        }
    }

    // Save before the settings could be read leaves the screen as it is.
    @Test
    public void saveBeforeTheSettingsAreReadIsIgnored() throws Exception {
        // Every read of the alarm settings now throws, so the screen never gets its values and
        // shows the failure toast.
        server.cu.add("GALS", (p, u) -> {
            throw new IllegalStateException("busy");
        });
        View root = openSensors();
        tap(SensorsTabTest.shown(root, R.id.settingsButton));
        Activity settings = launchNext(main);
        idleUntil("the message", () -> "Failed to read alarm settings!".equals(ShadowToast.getTextOfLatestToast()));
        tap(settings.getWindow().getDecorView(), "Save");
        // With nothing read, Save must leave the screen open.
        assertFalse(settings.isFinishing());
    }

    // An empty delay is not saved.
    @Test
    public void emptyDelayIsNotSaved() throws Exception {
        Activity settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.activationDelay)).setText("");
        tap(screen, "Save");
        assertFalse(settings.isFinishing());
    }

    // Turned sideways, the choice of Home's sensors is built again.
    @Test
    public void sensorsChoiceIsBuiltAgainWhenTurned() throws Exception {
        View root = openSensors();
        SensorsTabTest.shown(root, R.id.button).performLongClick();
        // The editor is built from the started intent with its own controller so it can be
        // recreated right after setup.
        Activity editor = Robolectric.buildActivity(EditSensorActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().recreate().get();
        View screen = editor.getWindow().getDecorView();
        idleUntil("the sensors to choose", () -> text(screen, "Hall Motion") != null);
    }
}
