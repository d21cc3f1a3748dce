package jobs.wizards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.widgets.KeyboardView;
import com.norrizo.client.wizards.model.SwitchIcon;

import cu.CentralUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WIZ-01..08: pairing a new module from the home's "add" menu, to its last step. */
public class PairDeviceTest extends WizardTest {

    private int queued() {
        synchronized (server.cu) {
            return CentralUnit.array(server.cu.state.getAsJsonObject("place"), "newModules").size();
        }
    }

    /** Types the name and zone, then picks the icon at that position; returns its index. */
    static int nameAndIcon(View w, String name, String zone, int icon) {
        // Called after the type step, or straight away for modules that skip it; it first waits
        // until the name step is shown.
        idleUntil("the name step", () -> shown(w, "switchNameEditText"));
        type(w, "switchNameEditText", name);
        type(w, "switchLocation", zone);
        tap(byId(w, "nextNewSwitchNameRelativeLayout"));
        idleUntil("the icon step", () -> shown(w, "iconsGridView"));
        GridView icons = (GridView) byId(w, "iconsGridView");
        // The GridView is measured and laid out by hand, so its adapter creates child views. The
        // test then waits until a child exists at the icon position.
        icons.measure(0, 0);
        icons.layout(0, 0, 1000, 2000);
        idleUntil("icons", () -> icons.getChildCount() > icon);
        tap(icons.getChildAt(icon));
        return ((SwitchIcon) icons.getAdapter().getItem(icon)).iconIndex;
    }

    @Test
    public void pairASwitchAsADimmerNameItPickAnIconAndSetItsBacklight() throws Exception {
        home();
        Activity wizard = fromAddMenu("addSwitchButton");
        View w = root(wizard);
        // WIZ-01/04: ATTC pairs the first waiting module (a triac switch); its type step offers the choices
        idleUntil("the type step", () -> text(w, "What is the device used as?") != null);
        // Timed switch must be among the choices before Dimmer is picked.
        assertNotNull(text(w, "Timed switch"));
        tap(w, "Dimmer");
        tap(byId(w, "nextButton"));
        // WIZ-05: the type and the module's signal on the name step
        idleUntil("the name step", () -> shown(w, "switchNameEditText"));
        assertEquals("Dimmer", ((TextView) byId(w, "typeTextView")).getText().toString());
        assertEquals("150 - Good signal", ((TextView) byId(w, "textViewSignal")).getText().toString());
        // WIZ-06: the icon, then NEWU
        int icon = nameAndIcon(w, "Pantry Light", "Kitchen", 1);
        idleUntil("the last step", () -> shown(w, "doneButton"));
        JsonObject unit = unitInStandIn(105, 10);
        assertNotNull("the dimmer in the stand-in", unit);
        assertEquals("Pantry Light", unit.get("name").getAsString());
        // The icon picked at position 1 must be saved as the iconIndex that nameAndIcon returned.
        assertEquals(icon, unit.get("iconIndex").getAsInt());
        // WIZ-08: the backlight, set to low from its popup
        tap(byId(w, "showPopupButton"));
        // The backlight popup is not part of the activity's window, so it is taken from the
        // application shadow's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(byId(popup.getContentView(), "backlightLevelLow"));
        idleUntil("the backlight in the stand-in", () -> unitInStandIn(105, 10).get("backlight").getAsInt() == 1);
        tap(byId(w, "doneButton"));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aTimedSwitchGetsItsDefaultPeriodAndIsTestedOnTheLastStep() throws Exception {
        home();
        Activity wizard = fromAddMenu("addSwitchButton");
        View w = root(wizard);
        idleUntil("the type step", () -> text(w, "Timed switch") != null);
        tap(w, "Timed switch");
        tap(byId(w, "nextButton"));
        nameAndIcon(w, "Fan Timer", "Kitchen", 0);
        // WIZ-07: the on-period, typed on the keypad, goes to the unit with STDF
        idleUntil("the period step", () -> shown(w, "setDefaultButton"));
        for (String key : new String[]{"t9_key_1", "t9_key_3", "t9_key_0", "t9_key_0"})
            tap(byId(w, key));
        int seconds = ((KeyboardView) byId(w, "timedSwitchKeyboard")).getTimerInSeconds();
        assertTrue(seconds > 0);
        tap(byId(w, "setDefaultButton"));
        idleUntil("the last step", () -> shown(w, "doneButton"));
        JsonObject unit = unitInStandIn(105, 25);
        assertNotNull("the timed switch in the stand-in", unit);
        assertEquals(seconds, unit.get("timedDefault").getAsInt());
        // WIZ-08: a tap on its icon switches it on
        tap(byId(w, "unitItemIcon"));
        idleUntil("the unit switched on", () -> unitInStandIn(105, 25).get("value").getAsInt() == 100);
    }

    @Test
    public void aWeakSignalAsksAndCancelSendsTheModuleBack() throws Exception {
        home();
        JsonObject module = moduleInRange(1, 90);
        // The number of waiting modules before pairing starts; it must match again after cancel.
        int waiting = queued();
        Activity wizard = fromAddMenu("addSwitchButton");
        // WIZ-03: the bad-signal dialog
        idleUntil("the bad-signal dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog must first show the signal this module was given, 90.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View d = dialog.getWindow().getDecorView();
        assertEquals("RSSI Value: 90", ((TextView) byId(d, "rssiTextView")).getText().toString());
        // Retry and refresh ask the unit again: the module's signal changed in between
        synchronized (server.cu) { module.addProperty("rssiEu", 100); }
        tap(byId(d, "retryButton"));
        idleUntil("RSSI 100 shown", () -> "RSSI Value: 100".contentEquals(((TextView) byId(d, "rssiTextView")).getText()));
        synchronized (server.cu) { module.addProperty("rssiEu", 130); }
        // Refresh must do the same, here for 130.
        tap(byId(d, "imageButtonRefreshSignal"));
        idleUntil("RSSI 130 shown", () -> "RSSI Value: 130".contentEquals(((TextView) byId(d, "rssiTextView")).getText()));
        // WIZ-02: cancel sends STOP, the module waits again, the wizard closes
        tap(byId(d, "cancelButton"));
        // Cancel must close the wizard and put the module back, so the waiting count equals the
        // one taken before the wizard opened.
        idleUntil("the wizard closed", wizard::isFinishing);
        assertEquals(waiting, queued());
    }

    @Test
    public void aWeakSignalCanBeAcceptedAndThePairingGoesOn() throws Exception {
        home();
        // This module's signal also brings up the bad-signal dialog, and Continue goes on to the
        // type step.
        moduleInRange(13, 95);
        Activity wizard = fromAddMenu("addSwitchButton");
        idleUntil("the bad-signal dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(byId(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "continueButton"));
        View w = root(wizard);
        idleUntil("the type step", () -> text(w, "What is the device used as?") != null);
        assertNotNull(text(w, "Relay"));
        // WIZ-04: the relay as a group of a chosen member, which the unit keeps
        tap(w, "Group");
        // Group is chosen on the type step, so a select step for the group's member follows the
        // name and icon.
        tap(byId(w, "nextButton"));
        nameAndIcon(w, "Hall Group", "Kitchen", 0);
        idleUntil("the select step", () -> shown(w, "switchesGridView"));
        ScenarioTest.layOut(byId(w, "switchesGridView"));
        // The member is picked by its text, Kitchen Light, after the grid is laid out.
        tap(ScenarioTest.anyText(byId(w, "switchesGridView"), "Kitchen Light"));
        tap(w, "Save");
        idleUntil("the last step", () -> shown(w, "doneButton"));
        JsonArray members = unitInStandIn(105, 31).getAsJsonArray("controlledItems");
        assertNotNull("the group's members", members);
        assertEquals(6, members.get(0).getAsJsonObject().get("unitId").getAsInt());
    }

    /** A new sensor, which skips the type step, named Hall Motion 2 in Security on the name step. */
    private View sensorNamed() throws Exception {
        // Returns the wizard's root after Next, leaving the caller to check the outcome.
        Activity wizard = fromAddMenu("addSensorButton");
        View w = root(wizard);
        idleUntil("the name step", () -> shown(w, "switchNameEditText"));
        type(w, "switchNameEditText", "Hall Motion 2");
        type(w, "switchLocation", "Security");
        tap(byId(w, "nextNewSwitchNameRelativeLayout"));
        return w;
    }

    @Test
    public void aSensorSkipsTheTypeStepAndIsAddedFromTheNameStep() throws Exception {
        home();
        View w = sensorNamed();
        idleUntil("the last step", () -> shown(w, "doneButton"));
        assertEquals("Hall Motion 2", unitInStandIn(105, 61).get("name").getAsString());
    }

    @Test
    public void aSensorTheUnitRefusesShowsTheFailure() throws Exception {
        home();
        server.cu.add("NEWU", (p, u) -> "error:busy");
        sensorNamed();
        idleUntil("the failure shown", () -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
