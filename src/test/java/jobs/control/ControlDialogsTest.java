/*
 * Drives each kind of unit's control dialog the way a user does: the test registers as
 * administrator, launches the home, taps the unit's cell and then taps or drags the dialog's
 * widgets. Every check waits through idleUntil until the unit's JSON, read by unit id and type
 * through unitInStandIn, holds the value the dialog should send. open sets the home field that
 * screen and cell read, so open, or a direct launch of MainActivity, must come first in each test.
 * The dialog helper is hidden after each test.
 */
package jobs.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.editItem.EditItemActivity;

import jobs.AppTest;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;

/** DEV-01..03, THR-01, THR-03, SOM-03, LOU-01, IR-03: a unit's dialog opened from the home grid. */
public class ControlDialogsTest extends AppTest {
    private Activity home;

    /**
     * Runs after every test, failed ones too, so a dialog left showing cannot pass for the latest
     * dialog in the next test.
     */
    @After
    public void closeTheDialog() {
        DialogHelper.getInstance().hideDialog();    // the helper outlives the test's app
    }

    private View screen() {
        // The decor view is the root that text and tap search; it reads home, so it fails until
        // open or a test assigns that field.
        return home.getWindow().getDecorView();
    }

    /** Registers, opens the home and taps the unit's cell; returns the dialog it opens. */
    private Dialog open(String unit) throws Exception {
        registeredAdministrator();
        home = launch(MainActivity.class, null);
        // The condition runs on each idle pass, so each pass scrolls one screenful further down;
        // once the unit's name is laid out the loop stops scrolling and the wait ends.
        idleUntil("the home shows " + unit, () -> {
            // the zones' list lays out only the rows on screen: scroll down until the unit shows
            for (View v : views(screen()))
                if (v instanceof ListView && text(screen(), unit) == null)
                    ((ListView) v).setSelection(((ListView) v).getLastVisiblePosition());
            return text(screen(), unit) != null;
        });
        // Captured before the tap so a dialog still on record from earlier does not count: the
        // wait needs a different dialog that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(screen(), unit);
        idleUntil("a dialog opens", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The grid cell that shows the unit's name. */
    private View cell(String unit) {
        View cell = text(screen(), unit);
        // Climbs from the name's text view until the parent is the adapter view, so the result is
        // the grid's item view itself, usable with getPositionForView; the name must be on screen
        // for text to find it.
        while (!(cell.getParent() instanceof AdapterView))
            cell = (View) cell.getParent();
        return cell;
    }

    private int value(int unitId, int type) {
        // Reads the value held for the unit, picked by id and type, so the checks see what the
        // dialog sent rather than what the screen shows.
        JsonObject unit = unitInStandIn(unitId, type);
        return unit.get("value").getAsInt();
    }

    private void waitForValue(int unitId, int type, int expected) {
        idleUntil("unit " + unitId + " holds " + expected, () -> value(unitId, type) == expected);
    }

    /** Drags a seek bar as a finger does: touch, move to the progress, release. */
    private static void drag(SeekBar bar, int progress) {
        // The listener comes from the Robolectric shadow; calling start and stop around
        // setProgress repeats the callback order of a real touch, and idle(300) lets the posted
        // work run before the caller checks.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle(300);
    }

    private static String shown(Dialog dialog, int id) {
        // Only for ids whose view is a TextView; the cast fails for any other view.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dimALight() throws Exception {
        Dialog dialog = open("Reading Lamp");
        assertEquals("60%", shown(dialog, R.id.dimmerValue));
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        // Dragging the lamp from 60 to 30 makes unit 1, type 11 hold 30, and the dialog closes on
        // its own.
        drag(bar, 30);
        waitForValue(1, 11, 30);
        assertFalse(dialog.isShowing());
        // Reopening reads the new level back, so the dialog now shows 30%.
        tap(screen(), "Reading Lamp");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("30%", shown(dialog, R.id.dimmerValue));
        // The max button sends 99, not 100.
        tap(dialog.findViewById(R.id.maxButton));
        waitForValue(1, 11, 99);
    }

    @Test
    public void setAShutterPosition() throws Exception {
        Dialog dialog = open("Window Shutter");
        // value 100 (open) is the bar's start: the bar runs inverted
        assertEquals(0, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
        // On the inverted bar, progress 75 sends 100 - 75 = 25 to unit 2, type 16; the reopened
        // dialog shows the progress, 75%.
        drag(dialog.findViewById(R.id.seekBar), 75);
        waitForValue(2, 16, 25);
        assertFalse(dialog.isShowing());
        tap(screen(), "Window Shutter");
        assertEquals("75%", shown(ShadowDialog.getLatestDialog(), R.id.dimmerValue));
    }

    @Test
    public void runTheBoilerForAChosenTime() throws Exception {
        Dialog dialog = open("Water Heater");
        // The four taps 3, 0, 0, 0 enter 3000, which shows as 00:30:00.
        for (String digit : new String[]{"3", "0", "0", "0"})
            tap(text(dialog.getWindow().getDecorView(), digit));
        assertEquals("00:30:00", shown(dialog, R.id.timer_string_field));
        tap(dialog.findViewById(R.id.timerDelaySetButton));
        waitForValue(7, 35, 10);    // 30 minutes in 3-minute steps
        assertFalse(dialog.isShowing());
        // Polls until the cell's image is the boiler-on drawable; getCreatedFromResId names the
        // resource the drawable was loaded from.
        idleUntil("the cell shows the boiler running", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));    // the home's refresh runs every 3 s
            ImageView base = cell("Water Heater").findViewById(R.id.unitItemValueImage);
            return shadowOf(base.getDrawable()).getCreatedFromResId() == R.drawable.boiler_on_1;
        });
    }

    @Test
    public void controlAThermostat() throws Exception {
        Dialog dialog = open("Air Conditioner");
        assertEquals("22", shown(dialog, R.id.setTemp));
        // One tap on plus raises the set-point from 22 to 22.5: the whole number stays 22 and the
        // half-degree mark becomes visible.
        tap(dialog.findViewById(R.id.incrTemp));
        assertEquals("22", shown(dialog, R.id.setTemp));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.halfDegree).getVisibility());
        // The low 7 bits of unit 5, type 39 hold the set-point in half degrees: 22.5 × 2 = 45, and
        // 30 × 2 = 60 below.
        idleUntil("set-point 22.5 sent", () -> (value(5, 39) & 0x7F) == 45);
        ArcSeekBar arc = dialog.findViewById(R.id.tempArc);
        arc.setProgress(100);    // the arc's end: 30 degrees, sent after the 500 ms pause
        assertEquals("30", shown(dialog, R.id.setTemp));
        idleUntil("set-point 30 sent", () -> (value(5, 39) & 0x7F) == 60);
        tap(dialog.findViewById(R.id.modeBarButton));
        tap(dialog.findViewById(R.id.heat_button));
        // Bits 8 and 9 hold the mode, 0 for heat; bits 10 and 11 hold the fan speed, 3 for high.
        idleUntil("heat mode sent", () -> ((value(5, 39) >> 8) & 3) == 0);
        tap(dialog.findViewById(R.id.fanBarButton));
        tap(dialog.findViewById(R.id.highFanButton));
        idleUntil("high fan sent", () -> ((value(5, 39) >> 10) & 3) == 3);
        tap(dialog.findViewById(R.id.turnOffButton));
        // Bit 0x80 is the on flag; turning off also closes the dialog.
        idleUntil("turned off", () -> (value(5, 39) & 0x80) == 0);
        assertFalse(dialog.isShowing());
        // The top byte, 0x31 = 49 half degrees, is the room's 24.5 degrees; nothing the dialog
        // sends changes it.
        assertEquals(0x31, value(5, 39) >>> 24);    // the room temperature stays the unit's own
        idleUntil("the cell shows Off", () -> text(screen(), "Off") != null);
    }

    @Test
    public void switchAThermostatToFahrenheit() throws Exception {
        registeredAdministrator();
        home = launch(MainActivity.class, null);
        idleUntil("the home shows the thermostat", () -> text(screen(), "Air Conditioner") != null);
        View cell = cell("Air Conditioner");
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        // A long press opens the unit's details rather than its dialog; the test calls the grid's
        // long-click listener directly, passing the cell's position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, grid.getPositionForView(cell), 0);
        Activity details = launchNext(home);
        assertTrue(details instanceof EditItemActivity);
        // the details tab's scale (the settings tab has a switch of that name too)
        View scale = details.getWindow().getDecorView().findViewById(R.id.select_celsius);
        idleUntil("the scale is shown", () -> text(scale, "Celsius") != null);
        tap(scale, "Celsius");
        idleUntil("the scale shows Fahrenheit", () -> text(scale, "Fahrenheit") != null);
        // 22.0 degrees Celsius is 71.6, kept as 72 whole degrees Fahrenheit
        idleUntil("Fahrenheit sent", () -> (value(5, 39) & 0x1000) == 0);
        assertEquals(72, value(5, 39) & 0x7F);
        // the room's 24.5 degrees Celsius shows in Fahrenheit once the home reloads
        idleUntil("the home shows 72°", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));    // the home's refresh runs every 3 s
            return text(screen(), "72°") != null;
        });
        tap(screen(), "Air Conditioner");
        // 24.5 degrees Celsius is 76.1 degrees Fahrenheit, shown as Room 76.
        assertEquals("Room 76˚", shown(ShadowDialog.getLatestDialog(), R.id.roomTemp));
    }

    @Test
    public void operateASomfyMotor() throws Exception {
        Dialog dialog = open("Blinds");
        tap(dialog.findViewById(R.id.somfyUpButton));
        // Up stores 2 and My stores 1 on unit 10, type 51; unlike the dimmer and shutter dialogs,
        // this dialog stays open after each tap.
        waitForValue(10, 51, 2);
        tap(dialog.findViewById(R.id.somfyMyButton));
        waitForValue(10, 51, 1);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void controlALouveredShutter() throws Exception {
        Dialog dialog = open("Patio Louvers");
        assertEquals("20%", shown(dialog, R.id.shutterValue));    // 80 % open, the bar inverted
        drag(dialog.findViewById(R.id.seekBar), 60);
        // 0x2828 packs the tilt, 40, in the high byte and the position, 40, in the low byte; bar
        // 60 on the inverted bar is 100 - 60 = 40.
        waitForValue(3, 52, 0x2828);                 // position 40 %, tilt kept at 40
        assertEquals("60%", shown(dialog, R.id.shutterValue));
        tap(dialog.findViewById(R.id.louveredUp));
        // A tilt tap changes only the high byte; the low byte keeps the position at 0x28, that is
        // 40.
        idleUntil("the slats tilted", () -> value(3, 52) >> 8 != 0x28);
        assertEquals(0x28, value(3, 52) & 0xFF);
        tap(dialog.findViewById(R.id.shutterMaxValueButton));
        // Max sets the position byte to 100 and closes the dialog.
        idleUntil("fully open", () -> (value(3, 52) & 0xFF) == 100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendAnIRCommand() throws Exception {
        Dialog dialog = open("TV");
        View keys = dialog.findViewById(R.id.ir_commands_grid_view);
        // The remote's keys fill in after the dialog opens, so the test waits for Volume Up before
        // tapping it.
        idleUntil("the remote's keys are shown", () -> text(keys, "Volume Up") != null);
        tap(text(keys, "Volume Up"));
        // The key's command is recorded on unit 101, type 303 as lastSent, here 1002; the dialog
        // stays open for further keys.
        idleUntil("the command went out", () -> unitInStandIn(101, 303).has("lastSent"));
        assertEquals(1002, unitInStandIn(101, 303).get("lastSent").getAsInt());
        assertTrue(dialog.isShowing());
    }
}
