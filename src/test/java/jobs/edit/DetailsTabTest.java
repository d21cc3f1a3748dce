/*
 * Covers the editor's Details tab: each test opens the editor for a named unit with openEditor,
 * works one of its controls, then waits until the unit's JSON read by unitInStandIn holds the
 * expected field. Units are picked by id and type, for example 1, 1 for Ceiling Light and 103, 300
 * for Good Night. Lists are answered with pick, PIN prompts with typePin, and dialog() and toast()
 * read what the editor shows on top.
 */
package jobs.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.norrizo.client.R;
import com.norrizo.client.editItem.EditItemActivity;

import org.junit.Test;

/** The jobs of the editor's Details tab, each from a long press on the home grid. */
public class DetailsTabTest extends EditorTest {

    @Test
    public void viewDetailsOfAScenario() throws Exception { // EDIT-01
        EditItemActivity editor = openEditor("Good Night");
        View screen = root(editor);
        assertNotNull(text(screen, "Details"));
        assertNotNull(text(screen, "Switches"));
        assertNotNull(text(screen, "Timers"));
        assertNotNull(text(screen, "Bedroom"));
        assertNotNull(text(screen, "Logic"));
        assertNotNull(text(screen, "Lights off, shutter down, bedside lamp low"));
        // Only viewing: the scenario's stored name is still Good Night.
        assertEquals("Good Night", unitInStandIn(103, 300).get("name").getAsString());
    }

    @Test
    public void readFirmwareVersion() throws Exception { // EDIT-02
        EditItemActivity editor = openEditor("Ceiling Light");
        // The version arrives as a toast, so the wait polls toast() until one appears, then checks
        // its text.
        tapId(root(editor), R.id.getVersionButton);
        idleUntil("the version toast", () -> toast() != null);
        assertEquals("1.7", toast());
    }

    @Test
    public void lockAndUnlockButtons() throws Exception { // EDIT-03
        EditItemActivity editor = openEditor("Ceiling Light");
        // The lock control is found by its label, which flips between Unlocked and Locked, so each
        // tap searches for the current label.
        tap(root(editor), "Unlocked");
        idleUntil("locked", () -> text(root(editor), "Locked") != null);
        assertTrue(unitInStandIn(1, 1).get("locked").getAsBoolean());
        tap(root(editor), "Locked");
        idleUntil("unlocked", () -> text(root(editor), "Unlocked") != null);
        assertFalse(unitInStandIn(1, 1).get("locked").getAsBoolean());
    }

    @Test
    public void setBacklightLevel() throws Exception { // EDIT-04
        EditItemActivity editor = openEditor("Ceiling Light");
        assertNotNull(text(root(editor), "High"));
        // The levels open in a popup window, not a dialog, so the popup is taken from the
        // application shadow's latest popup window.
        tapId(root(editor), R.id.showPopupButton);
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        tap(popup.getContentView(), "Low");
        idleUntil("the backlight shows Low", () -> text(root(editor), "Low") != null);
        // Picking Low stores backlight 1.
        assertEquals(1, unitInStandIn(1, 1).get("backlight").getAsInt());
    }

    @Test
    public void turnProximityOff() throws Exception { // EDIT-05
        EditItemActivity editor = openEditor("Ceiling Light");
        tapId(root(editor), R.id.proximityText);
        pick("Disabled");
        // The wait checks that the proximity field is present; its value must then be false.
        idleUntil("the CU holds the proximity off", () -> unitInStandIn(1, 1).has("proximity"));
        assertFalse(unitInStandIn(1, 1).get("proximity").getAsBoolean());
    }

    @Test
    public void chooseLedColours() throws Exception { // EDIT-06
        EditItemActivity editor = openEditor("Kitchen Light");
        tapId(root(editor), R.id.colorButton);
        tapId(dialog(), R.id.foreground_red);
        tapId(dialog(), R.id.background_blue);
        tapId(dialog(), R.id.btn_yes);
        // Foreground and background are stored together in one colour value, 0x24 for red on blue.
        idleUntil("the CU holds the colours", () -> unitInStandIn(6, 13).get("color").getAsInt() == 0x24);
    }

    @Test
    public void calibrateAShutter() throws Exception { // EDIT-07
        EditItemActivity editor = openEditor("Window Shutter");
        tapId(root(editor), R.id.calibrate_shutter_textview);
        assertNotNull(text(dialog(), "Shutter Calibration"));
        // Calibration asks for the PIN 1234; the test ends once calibrations appears on unit 2,
        // type 16.
        typePin("1234");
        idleUntil("the CU calibrated the shutter", () -> unitInStandIn(2, 16).has("calibrations"));
    }

    @Test
    public void setLongPressOfALogicUnit() throws Exception { // EDIT-08
        EditItemActivity editor = openEditor("Good Night");
        tapRow(root(editor), R.id.longPressLength);
        pick("1.5 Sec");
        idleUntil("the CU holds the long press", () -> unitInStandIn(103, 300).has("longPress"));
        // The label 1.5 Sec is stored as 6.
        assertEquals(6, unitInStandIn(103, 300).get("longPress").getAsInt());
    }

    @Test
    public void unlockTechnicianModeAndSetTouchSensitivity() throws Exception { // EDIT-10, EDIT-09
        EditItemActivity editor = openEditor("Ceiling Light");
        View touch = editor.findViewById(R.id.touchSensitivity);
        // Four taps on the zone name leave the technician rows hidden; the fifth shows touch
        // sensitivity and long press together.
        for (int i = 0; i < 4; i++)
            tapId(root(editor), R.id.zoneName);
        assertFalse(touch.isShown());
        tapId(root(editor), R.id.zoneName);
        assertTrue(touch.isShown());
        assertTrue(editor.findViewById(R.id.longPressLength).isShown());
        tapRow(root(editor), R.id.touchSensitivity);
        pick("3");
        idleUntil("the CU holds the sensitivity", () -> unitInStandIn(1, 1).has("touchSensitivity"));
        // The picked label 3 is stored as 2.
        assertEquals(2, unitInStandIn(1, 1).get("touchSensitivity").getAsInt());
    }

    @Test
    public void setLouverTurnCount() throws Exception { // LOU-02
        EditItemActivity editor = openEditor("Patio Louvers");
        // The same five taps reveal the louver-turn row.
        for (int i = 0; i < 5; i++)
            tapId(root(editor), R.id.zoneName);
        tapRow(root(editor), R.id.louverTurn);
        pick("2");
        idleUntil("the CU holds the louver turns", () -> unitInStandIn(3, 52).has("louverTurns"));
        assertEquals(2, unitInStandIn(3, 52).get("louverTurns").getAsInt());
    }

    @Test
    public void debugToggleAndRssi() throws Exception { // EDIT-11 (Globals.DEBUG_TECH set as a technician build sets it)
        // DEBUG_TECH is a static flag, so it is set before openEditor builds the editor.
        com.norrizo.client.Globals.DEBUG_TECH = true;
        EditItemActivity editor = openEditor("Ceiling Light");
        TextView value = editor.findViewById(R.id.unitValue);
        assertEquals("100", value.getText().toString());
        // Tapping the icon switches the value from 100 to 0; the wait reads the value field until
        // the editor shows the read-back value.
        tapId(root(editor), R.id.unitItemIcon);
        idleUntil("the value read back", () -> "0".contentEquals(value.getText()));
        assertEquals(0, unitInStandIn(1, 1).get("value").getAsInt());
        tapId(root(editor), R.id.rssiRefresh);
        idleUntil("the RSSI shown", () -> ((TextView) editor.findViewById(R.id.rssiEu)).getText().length() > 0);
    }

    @Test
    public void configureIndirectControl() throws Exception { // EDIT-12 (DEBUG_TECH)
        com.norrizo.client.Globals.DEBUG_TECH = true;
        EditItemActivity editor = openEditor("Window Shutter");
        tapId(root(editor), R.id.indirectControlText);
        // The indirect-control screen opens as a new activity, taken with launchNext.
        android.app.Activity indirect = launchNext(editor);
        tap(root(indirect), "All Lights");
        // Adding All Lights brings unit 102, type 301 to four controlled items, and its check box
        // shows ticked.
        idleUntil("the CU holds the new member", () -> unitInStandIn(102, 301).getAsJsonArray("controlledItems").size() == 4);
        assertTrue(((android.widget.CheckBox) indirect.findViewById(R.id.indirectControlItemCheck)).isChecked());
    }

    @Test
    public void deleteADevice() throws Exception { // EDIT-13
        EditItemActivity editor = openEditor("Reading Lamp");
        // Deleting asks for the PIN; once it is accepted the editor finishes and unitInStandIn
        // returns null for unit 1, type 11.
        tapId(root(editor), R.id.delUnitButton);
        assertNotNull(text(dialog(), "Delete switch"));
        typePin("1234");
        idleUntil("the editor closed", editor::isFinishing);
        assertNull(unitInStandIn(1, 11));
    }

    @Test
    public void aRefusedLockKeepsTheUnitUnlocked() throws Exception { // EDIT-03
        EditItemActivity editor = openEditor("Ceiling Light");
        cu.CentralUnit same = new cu.CentralUnit(server.cu.state);
        int[] sent = {0};
        // sent counts UNOP calls: the first is answered with error:busy, and later calls go to a
        // second CentralUnit built on the same state, so the retry succeeds.
        server.cu.add("UNOP", (p, u) -> sent[0]++ == 0 ? "error:busy" : same.handle("UNOP" + p, u));
        tap(root(editor), "Unlocked");
        // The refused lock shows Operation failed and keeps the label Unlocked, so the second tap
        // can find it.
        idleUntil("the failure toast", () -> "Operation failed".equals(toast()));
        tap(root(editor), "Unlocked");
        idleUntil("locked", () -> text(root(editor), "Locked") != null);
        assertTrue(unitInStandIn(1, 1).get("locked").getAsBoolean());
    }

    @Test
    public void theEditorClosesWhenRecreatedWithoutAUnit() throws Exception {
        registeredAdministrator();
        // switchForAction is set before setup, so the first editor opens on unit 1, type 1; it is
        // cleared before recreate, so the recreated editor starts with no unit and must finish.
        com.norrizo.client.NorriZoApp.app.switchForAction = com.norrizo.client.Globals.getUnitItem(1, 1);
        org.robolectric.android.controller.ActivityController<EditItemActivity> editor =
                org.robolectric.Robolectric.buildActivity(EditItemActivity.class).setup();
        idle(500);
        com.norrizo.client.NorriZoApp.app.switchForAction = null; // the process was restarted
        editor.recreate();
        assertTrue(editor.get().isFinishing());
    }
}
