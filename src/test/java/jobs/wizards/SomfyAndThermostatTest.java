/*
 * Tests Somfy motors and thermostats in the pairing wizards from the home's add menu and on the
 * details screen, checking the unit values that result. A test that needs a module to pair calls
 * moduleInRange first. A test that hooks a command handler installs it before the taps that send
 * that command, so no request is missed. thermostatSettings carries a newly paired thermostat to
 * its settings step for both pairing tests.
 */
package jobs.wizards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static jobs.wizards.ScenarioTest.anyText;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.editItem.EditItemActivity;

import cu.CentralUnit;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** SOM-01, SOM-02, SOM-04, THR-02, THR-04: Somfy motors and thermostats, while pairing and later. */
public class SomfyAndThermostatTest extends WizardTest {

    @Test
    public void aSomfyMotorIsAddedAndProgrammed() throws Exception {
        home();
        Activity wizard = fromAddMenu("addSomfyDeviceButton");
        View w = root(wizard);
        // SOM-01: name and zone (no signal: the motor is not paired yet), icon, NEWU
        idleUntil("the name step", () -> text(w, "New Somfy setup") != null);
        assertFalse(shown(w, "signalLinearLayoutMain"));
        PairDeviceTest.nameAndIcon(w, "Study Blind", "Bedroom", 0);
        // SOM-02: the programming step sends each button's code to the new motor
        idleUntil("the programming step", () -> shown(w, "somfyProgramButton"));
        // Hooked before any tap, so the program button's request is the first one recorded.
        List<String> operations = sent("UNOP");
        tap(byId(w, "somfyProgramButton"));
        tap(byId(w, "somfyUpButton"));
        // The new motor is unit 105/51; its value reaching 2 marks the up command as applied.
        idleUntil("the motor went up", () -> unitInStandIn(105, 51).get("value").getAsInt() == 2);
        assertTrue(operations.toString(), operations.get(0).contains("\"newState\":4104"));
        assertEquals("Study Blind", unitInStandIn(105, 51).get("name").getAsString());
        tap(byId(w, "somfyConfigEditButton"));
        idleUntil("the last step", () -> shown(w, "doneButton"));
    }

    @Test
    public void aSomfyMotorIsReprogrammedFromItsDetails() throws Exception {
        home();
        // launch passes null, so the motor to show, unit 10/51, is set on the app before the
        // activity starts.
        NorriZoApp.app.switchForAction = Globals.getUnitItem(10, 51);
        Activity edit = launch(EditItemActivity.class, null);
        View e = root(edit);
        // SOM-04: the Somfy tab's buttons send only in edit mode
        idleUntil("the tabs", () -> anyText(e, "Somfy setup") != null);
        tap(anyText(e, "Somfy setup"));
        idleUntil("the Somfy tab", () -> shown(e, "somfyConfigEditButton"));
        // Edit mode must be on before the down button is tapped, or it sends nothing and the wait
        // for value 4 is never met.
        tap(byId(e, "somfyConfigEditButton"));
        tap(byId(e, "somfyDownButton"));
        idleUntil("the motor went down", () -> unitInStandIn(10, 51).get("value").getAsInt() == 4);
    }

    /** The waiting module paired as a thermostat, Study AC in the Bedroom, up to its settings step. */
    private View thermostatSettings() throws Exception {
        Activity wizard = fromAddMenu("addSwitchButton");
        View w = root(wizard);
        idleUntil("the type step", () -> text(w, "What is the device used as?") != null);
        // No type is chosen; Next takes what the step opens with.
        tap(byId(w, "nextButton"));
        PairDeviceTest.nameAndIcon(w, "Study AC", "Bedroom", 0);
        // THR-02: its modes (read from the unit with GETU), then its first setting
        idleUntil("the thermostat settings", () -> shown(w, "enable_fan_switch"));
        return w;
    }

    @Test
    public void aNewThermostatIsSetUpWhilePairing() throws Exception {
        home();
        // Type 39 with signal 150 is put first in the queue, so pairing takes this module.
        moduleInRange(39, 150);
        View w = thermostatSettings();
        Switch fan = (Switch) byId(w, "enable_fan_switch");
        assertTrue(fan.isChecked());
        // The fan switch starts on; this tap turns it off, which the final value's 0x8000 bit
        // shows.
        tap(fan);
        tap(byId(w, "nextButton"));
        idleUntil("the thermostat dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(byId(dialog.getWindow().getDecorView(), "incrTemp"));
        tap(byId(dialog.getWindow().getDecorView(), "close"));
        // Runs the main looper 300 ms after the dialog closes, so its pending work finishes before
        // the wait for the last step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil("the last step", () -> shown(w, "doneButton"));
        int value = unitInStandIn(105, 39).get("value").getAsInt();
        // Bit 15 is cleared by the fan tap, bit 14 is kept, and the low seven bits hold the
        // set-point, 45 after one incrTemp.
        assertEquals("fan disabled", 0, value & 0x8000);
        assertEquals("heat still enabled", 0x4000, value & 0x4000);
        assertEquals("set-point one step up", 45, value & 0x7F);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewThermostatKeepsBothBytesOfItsSensorWord() throws Exception {
        home();
        moduleInRange(39, 150);
        // The new unit reports a second sensor byte (5) beside its room temperature (46).
        java.lang.reflect.Field f = CentralUnit.class.getDeclaredField("commands");
        f.setAccessible(true);
        // The original NEWU handler is taken from the private map, so the wrapper can run it first
        // and change only the unit it made.
        CentralUnit.Command add = ((Map<String, CentralUnit.Command>) f.get(server.cu)).get("NEWU");
        server.cu.add("NEWU", (p, u) -> {
            String reply = add.run(p, u);
            JsonObject unit = unitInStandIn(105, 39);
            // The shift binds tighter than OR, so this ORs 5 << 16, which is 327680, into the
            // value after the original handler has made the unit, putting 5 in bits 16 to 23.
            unit.addProperty("value", unit.get("value").getAsInt() | 5 << 16);
            return reply;
        });
        thermostatSettings();
        // >>> 16 keeps the top half without sign extension; 46 << 8 | 5 is 11776 + 5 = 11781, the
        // room temperature byte above the second sensor byte.
        assertEquals(46 << 8 | 5, NorriZoApp.app.switchForAction.value >>> 16);
    }

    @Test
    public void aThermostatsModesAreChangedFromItsDetails() throws Exception {
        home();
        // Unit 5/39 is set on the app before launch, which passes null.
        NorriZoApp.app.switchForAction = Globals.getUnitItem(5, 39);
        Activity edit = launch(EditItemActivity.class, null);
        View e = root(edit);
        // THR-04: the thermostat's "Settings" tab sends each change at once
        idleUntil("the tabs", () -> anyText(e, "Settings") != null);
        tap(anyText(e, "Settings"));
        idleUntil("the settings tab", () -> shown(e, "enable_cool_switch"));
        Switch cool = (Switch) byId(e, "enable_cool_switch");
        assertTrue(cool.isChecked());
        tap(cool);
        // Bit 13 clearing shows the cool change was sent at once, with no save; the next line
        // checks that the 0x8000 bit is still set.
        idleUntil("cool disabled in the stand-in", () -> (unitInStandIn(5, 39).get("value").getAsInt() & 0x2000) == 0);
        assertEquals(0x8000, unitInStandIn(5, 39).get("value").getAsInt() & 0x8000);
    }
}
