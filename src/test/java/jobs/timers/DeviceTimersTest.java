/*
 * Tests a device's Timers tab. timersTab registers the administrator, long-presses the device on
 * the home, launches the editor that the press started and opens its Timers tab. timerEditor then
 * launches the timer editor the tab asked for and keeps the request intent, and closed answers
 * that request once the editor finishes, because Robolectric does not deliver activity results
 * itself. Helpers set the days through a bitmask and the times through the picker dialog. Most
 * tests check both the rows the tab shows and the timers held in the server's unit state, where
 * operations are compared as JSON strings.
 */
package jobs.timers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;

import jobs.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * TMR-01..07: a device's Timers tab, reached by a long press on the device in the home, and the
 * timer editors it opens.
 */
public class DeviceTimersTest extends AppTest {
    /**
     * Set by timersTab (or by the rotation test) and used by timerEditor and closed; editorIntent
     * is the request that closed answers.
     */
    private Activity editor;
    private Intent editorIntent;

    /** Home → long press on the device → its editor → the Timers tab. */
    private View timersTab(String device) throws Exception {
        registeredAdministrator();
        Activity home = launch(MainActivity.class, null);
        idleUntil("the home shows its units", () -> text(root(home), device) != null);
        // The long press goes to the device's label; the editor it requests is then launched by
        // hand.
        text(root(home), device).performLongClick();
        idle(300);
        editor = launchNext(home);
        idleUntil("the editor shows its tabs", () -> text(root(editor), "Timers") != null);
        tap(root(editor), "Timers");
        return root(editor);
    }

    /** Opens the timer editor the Timers tab asked for (by a tap on "Add timer" or on a row). */
    private Activity timerEditor() throws Exception {
        // peek leaves the request for launchNext, and its intent is kept because receiveResult
        // needs that same intent to match the request.
        editorIntent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        return launchNext(editor);
    }

    /** The timer editor has closed: the Timers tab gets its result, as the system hands it on. */
    private void closed(Activity timerEditor) {
        idleUntil("the timer editor closes", timerEditor::isFinishing);
        // RESULT_CANCELED with no data is sent whatever the editor did, so the tests check each
        // change through the rows and the server's state, not through returned data.
        shadowOf(editor).receiveResult(editorIntent, Activity.RESULT_CANCELED, null);
        idle(500);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Taps the day buttons whose state differs from the wanted days mask (bits 0..6). */
    static void days(Activity a, int mask) {
        // Bit i of the mask stands for the button day{i}. A button is tapped only when its state
        // differs from that bit, so a day that is already right is left alone. For example,
        // 0b0001010 has bits 1 and 3 set, which selects day1 and day3 and clears the rest.
        int[] ids = {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6};
        for (int i = 0; i < ids.length; i++) {
            View day = a.findViewById(ids[i]);
            if (day.isSelected() != ((mask & (1 << i)) != 0))
                tap(day);
        }
    }

    /** Taps a time field, turns the picker to the time and taps OK. */
    static void pickTime(Activity a, int fieldId, int hour, int minute) {
        tap(a.findViewById(fieldId));
        idle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("the time picker shows", picker != null && picker.isShowing());
        // Every TimePicker in the dialog gets the hour and minute before OK is tapped.
        for (View v : views(picker.getWindow().getDecorView()))
            if (v instanceof TimePicker) {
                ((TimePicker) v).setHour(hour);
                ((TimePicker) v).setMinute(minute);
            }
        tap(((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    JsonArray timersInStandIn(int unitId, int type) {
        synchronized (server.cu) {
            JsonObject unit = unitInStandIn(unitId, type);
            // Returns a deep copy taken under the lock, so the assertions read a snapshot the
            // server cannot change; a unit without timers gives an empty array.
            return unit.has("timers") ? unit.getAsJsonArray("timers").deepCopy() : new JsonArray();
        }
    }

    /**
     * Index 0 is the on step and index 1 the off step in the on/off timers these tests build.
     */
    static JsonObject op(JsonObject timer, int index) {
        return timer.getAsJsonArray("operations").get(index).getAsJsonObject();
    }

    @Test
    public void seeTheTimersOfADevice() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        assertNotNull(text(tab, "Every day"));
        assertNotNull(text(tab, "23:00"));
    }

    @Test
    public void turnATimerOnAndOff() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        View status = tab.findViewById(R.id.timerStatus);
        // The first timer starts inactive; the tap is confirmed on the server first, and only then
        // on the view.
        assertFalse(status.isSelected());
        tap(tab.findViewById(R.id.timerStatusPanel));
        idleUntil("the stand-in's timer is on", () -> timersInStandIn(1, 1).get(0).getAsJsonObject().get("active").getAsBoolean());
        assertTrue(tab.findViewById(R.id.timerStatus).isSelected());
    }

    @Test
    public void addAnOnOffTimer() throws Exception {
        View tab = timersTab("Ceiling Light");
        tap(tab, "Add timer");
        Activity add = timerEditor();
        assertNotNull(text(root(add), "Add timer"));
        // Bits 1 and 3 give 2 + 8 = 10, the days value that both stored operations must carry.
        days(add, 0b0001010); // Mon, Wed
        pickTime(add, R.id.onTimeText, 7, 5);
        pickTime(add, R.id.offTimeText, 8, 40);
        assertNotNull(text(root(add), "07:05"));
        tap(root(add), "Save");
        closed(add);
        idleUntil("the new timer's row", () -> text(tab, "Mon, Wed") != null);
        assertNotNull(text(tab, "08:40"));
        JsonArray timers = timersInStandIn(1, 1);
        assertEquals(2, timers.size());
        JsonObject added = timers.get(1).getAsJsonObject();
        assertTrue(added.get("active").getAsBoolean());
        // The on step stores value 100 and the off step value 0, both with the same days mask of
        // 10.
        assertEquals("{\"value\":100,\"hour\":7,\"min\":5,\"days\":10}", op(added, 0).toString());
        assertEquals("{\"value\":0,\"hour\":8,\"min\":40,\"days\":10}", op(added, 1).toString());
    }

    @Test
    public void editAnOnOffTimer() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        tap(text(tab, "18:30"));
        Activity edit = timerEditor();
        assertNotNull(text(root(edit), "Edit timer"));
        // The existing timer runs every day, so day0 is already selected; moving to 0b1000001
        // (days 0 and 6, 1 + 64 = 65) taps days 1 to 5 off.
        assertTrue(edit.findViewById(R.id.day0).isSelected());
        days(edit, 0b1000001); // Sun, Sat
        pickTime(edit, R.id.offTimeText, 23, 45);
        tap(root(edit), "Save");
        closed(edit);
        idleUntil("the row shows the new days", () -> text(tab, "Sun, Sat") != null);
        assertNotNull(text(tab, "23:45"));
        JsonObject timer = timersInStandIn(1, 1).get(0).getAsJsonObject();
        // Only the off time changed: the on time stays 18:30, and both steps take the new mask of
        // 65.
        assertEquals("{\"value\":100,\"hour\":18,\"min\":30,\"days\":65}", op(timer, 0).toString());
        assertEquals("{\"value\":0,\"hour\":23,\"min\":45,\"days\":65}", op(timer, 1).toString());
    }

    @Test
    public void addADimmerTimer() throws Exception {
        View tab = timersTab("Reading Lamp");
        tap(tab, "Add timer");
        Activity add = timerEditor();
        assertNotNull(text(root(add), "Dimmer level"));
        days(add, 0b0111110); // Mon..Fri
        pickTime(add, R.id.onTimeText, 6, 15);
        tap(root(add), "100%");
        // The level dialog's max button sets 99%, and 99 is also the value stored.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.maxButton));
        assertNotNull(text(root(add), "99%"));
        tap(root(add), "Save");
        closed(add);
        idleUntil("the new timer's row", () -> text(tab, "06:15") != null);
        assertNotNull(text(tab, "99%"));
        JsonArray timers = timersInStandIn(1, 11);
        assertEquals(1, timers.size());
        // 0b0111110 sets bits 1 to 5, which gives 2 + 4 + 8 + 16 + 32 = 62.
        assertEquals("{\"value\":99,\"hour\":6,\"min\":15,\"days\":62}", op(timers.get(0).getAsJsonObject(), 0).toString());
    }

    @Test
    public void editAShutterTimer() throws Exception {
        View tab = timersTab("Window Shutter");
        idleUntil("the timer row", () -> text(tab, "07:00") != null);
        tap(text(tab, "07:00"));
        Activity edit = timerEditor();
        assertNotNull(text(root(edit), "OPENED"));
        // Switches the timer to the sunrise type, which the server stores as mode 1.
        tap(edit.findViewById(R.id.timerTypeButton)); // sunrise
        tap(root(edit), "OPENED");
        // The minimum position stores value 0, and the row shows it as 100% for the closed
        // shutter.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.minImageButton));
        tap(root(edit), "Save");
        closed(edit);
        idleUntil("the row shows the closed shutter", () -> text(tab, "100%") != null);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.isAstronomical).getVisibility());
        JsonObject timer = timersInStandIn(2, 16).get(0).getAsJsonObject();
        assertEquals(1, timer.get("mode").getAsInt());
        assertEquals("{\"value\":0,\"hour\":7,\"min\":0,\"days\":62}", op(timer, 0).toString());
    }

    @Test
    public void aSaveTheUnitRefusesKeepsTheEditorOpen() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        tap(text(tab, "18:30"));
        Activity edit = timerEditor();
        synchronized (server.cu) {
            // Removing the unit's timers array makes the server refuse the save, so the editor
            // must stay open and show the failure toast.
            unitInStandIn(1, 1).remove("timers"); // deleted meanwhile from another phone
        }
        tap(root(edit), "Save");
        idleUntil("the failure shows", () -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void deleteATimer() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        tap(text(tab, "18:30"));
        Activity edit = timerEditor();
        tap(root(edit), "Delete timer");
        closed(edit);
        idleUntil("the row is gone", () -> text(tab, "18:30") == null);
        assertEquals(0, timersInStandIn(1, 1).size());
    }

    @Test
    public void aRefusedStatusChangeKeepsTheOldState() throws Exception {
        View tab = timersTab("Ceiling Light");
        idleUntil("the timer row", () -> text(tab, "18:30") != null);
        // Registers a UPTM handler that answers with an error string, so the status toggle fails
        // and the switch must keep its unselected state.
        server.cu.add("UPTM", (p, u) -> "error:busy");
        tap(tab.findViewById(R.id.timerStatusPanel));
        idleUntil("the failure shows", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(tab.findViewById(R.id.timerStatus).isSelected());
    }

    @Test
    public void theTimersTabOutlivesARotation() throws Exception {
        registeredAdministrator();
        // The editor is built directly, with its item placed in switchForAction, and recreate()
        // then replays a configuration change.
        com.norrizo.client.NorriZoApp.app.switchForAction = com.norrizo.client.Globals.getUnitItem(1, 1);
        org.robolectric.android.controller.ActivityController<com.norrizo.client.editItem.EditItemActivity> c =
                org.robolectric.Robolectric.buildActivity(com.norrizo.client.editItem.EditItemActivity.class).setup();
        idle(500);
        c.recreate();
        // Taken from the controller after recreate(), because recreation yields a new activity
        // instance.
        editor = c.get();
        idle(500);
        tap(root(editor), "Timers");
        assertNotNull(text(root(editor), "18:30"));
        tap(root(editor), "Add timer");
        // The recorded request shows that the tab's Add timer still starts the editor after
        // recreation.
        assertNotNull(shadowOf(editor).peekNextStartedActivityForResult());
    }

    @Test
    public void aThermostatTimerShowsNoRoomTemperature() throws Exception {
        View tab = timersTab("Air Conditioner");
        tap(tab, "Add timer");
        Activity add = timerEditor();
        tap(add.findViewById(R.id.valueTextView));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // assertNotEquals accepts either INVISIBLE or GONE for the room temperature views in a
        // thermostat timer's value dialog.
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.roomTemp).getVisibility());
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.roomTempFanMode).getVisibility());
    }
}
