/*
 * Drives WizardBaseActivity against the test server as a registered administrator. Each wizard is
 * launched with its mode in the ExtraWizardMode extra, and its current step is read from the
 * container. NorriZoApp.app.switchForAction is the unit the steps work on, so tests prepare it
 * before launching and inspect it afterwards. The tests cover each mode's first step, back through
 * the scenario wizard, and a DimmerDialog choice that one step only records while another sends it
 * to the unit.
 */
package com.norrizo.client.wizards;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.protocol.camera.CameraDevice;
import com.norrizo.client.somfy.wizard.SomfyDetailsFragment;
import com.norrizo.client.wizards.WizardBaseActivity.ExtraWizardMode;
import com.norrizo.client.wizards.addcamera.CameraNameSetupFragment;
import com.norrizo.client.wizards.addird.IRDeviceNameFragment;
import com.norrizo.client.wizards.addird.LearnNewIRCommandFragment;
import com.norrizo.client.wizards.addscenario.ScenarioNameSetupFragment;
import com.norrizo.client.wizards.addscenario.ScenarioSelectSwitchesFragment;
import com.norrizo.client.wizards.adduser.UserNameSetupFragment;

import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each wizard mode's first step, and how back walks a wizard's steps. */
public class WizardBaseActivityTest extends AppTest {

    private static WizardBaseActivity wizard(ExtraWizardMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardBaseActivity.class);
        intent.putExtra("ExtraWizardMode", mode.value);
        return launch(WizardBaseActivity.class, intent);
    }

    private static Fragment step(WizardBaseActivity wizard) {
        // The current step is whatever fragment fills R.id.container.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void back(WizardBaseActivity wizard) {
        // The key goes straight to onKeyDown, then the looper idles so the step change lands
        // before the next check.
        wizard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    @Test
    public void eachModeStartsOnItsFirstStep() throws Exception {
        registeredAdministrator();
        NorriZoApp.app.prepareSwitchForAction(true);
        assertTrue(step(wizard(ExtraWizardMode.NEW_SCENARIO)) instanceof ScenarioNameSetupFragment);
        NorriZoApp.app.prepareSwitchForAction(false);
        assertTrue(step(wizard(ExtraWizardMode.NEW_IR_DEVICE)) instanceof IRDeviceNameFragment);
        assertTrue(NorriZoApp.app.switchForAction.isIRDevice());
        assertTrue(step(wizard(ExtraWizardMode.NEW_USER)) instanceof UserNameSetupFragment);
        // The IR wizard left an IR device in switchForAction, so it is prepared afresh before the
        // Somfy wizard.
        NorriZoApp.app.prepareSwitchForAction(false);
        assertTrue(step(wizard(ExtraWizardMode.NEW_SOMFY)) instanceof SomfyDetailsFragment);
        assertTrue(step(wizard(ExtraWizardMode.NEW_CAMERA)) instanceof CameraNameSetupFragment);
        assertTrue("no camera picked: one added by hand", ((CameraDevice) NorriZoApp.app.switchForAction).isCustom);
        // The command wizard is given an existing unit, looked up by id 101 and type 303.
        NorriZoApp.app.switchForAction = Globals.getUnitItem(101, 303);
        assertTrue(step(wizard(ExtraWizardMode.NEW_IR_COMMAND)) instanceof LearnNewIRCommandFragment);
    }

    @Test
    public void backWalksTheScenarioWizardBackToItsFirstStepAndThenLeaves() throws Exception {
        registeredAdministrator();
        NorriZoApp.app.prepareSwitchForAction(true);
        WizardBaseActivity wizard = wizard(ExtraWizardMode.NEW_SCENARIO);
        ((EditText) wizard.findViewById(R.id.scenarioNameEditText)).setText("Evening");
        ((com.norrizo.client.widgets.ComboBox) wizard.findViewById(R.id.scenarioLocation)).setText("Kitchen");
        wizard.findViewById(R.id.nextButton).performClick();
        idle(300);
        assertTrue(step(wizard) instanceof SelectIconFragment);
        ((SelectIconFragment) step(wizard)).onItemClick(null, ((android.widget.GridView) wizard.findViewById(R.id.iconsGridView)).getAdapter()
                .getView(0, null, null), 0, 0);
        idle(300);
        assertTrue(step(wizard) instanceof ScenarioSelectSwitchesFragment);
        back(wizard);
        assertTrue(step(wizard) instanceof SelectIconFragment);
        back(wizard);
        assertTrue(step(wizard) instanceof ScenarioNameSetupFragment);
        // Going back restores the first step with the name typed earlier still in place.
        assertEquals("Evening", ((EditText) wizard.findViewById(R.id.scenarioNameEditText)).getText().toString());
        back(wizard);
        assertTrue(wizard.isFinishing());
    }

    /** A dialog's choice as DimmerDialog broadcasts it. */
    private static void dimmerChose(int unitId, int type, int value) {
        com.norrizo.data.UnitItem chosen = new com.norrizo.data.UnitItem(Globals.getUnitItem(unitId, type));
        chosen.value = value;
        Intent intent = new Intent("norrizo-local-broadcast-messages");
        intent.putExtra("sb-source", "DimmerDialog");
        intent.putExtra("sb-param", chosen);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
        // The long idle gives the broadcast, and any request it starts, time to finish before the
        // caller checks.
        idle(1000);
    }

    private static void showStep(WizardBaseActivity wizard, Fragment step) {
        // commitNow swaps the step in at once, bypassing the wizard's own navigation.
        wizard.getSupportFragmentManager().beginTransaction().replace(R.id.container, step).commitNow();
        idle(300);
    }

    @Test
    public void aDialogsChoiceIsRecordedOnTheActionStepAndSentOnTheLastStep() throws Exception {
        // Screens of earlier tests stay registered in the process-wide broadcast manager.
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a fresh manager with no
        // receivers.
        instance.set(null, null);
        registeredAdministrator();
        NorriZoApp.app.prepareSwitchForAction(true);
        // The scenario gets an icon and one controlled item, the dimmer with id 1 and type 11, for
        // the action step to set.
        NorriZoApp.app.switchForAction.iconIndex = 1;
        NorriZoApp.app.switchForAction.controlledItems.add(new com.norrizo.data.ControlledItemOperation(Globals.getUnitItem(1, 11)));
        WizardBaseActivity wizard = wizard(ExtraWizardMode.NEW_SCENARIO);
        showStep(wizard, new com.norrizo.client.wizards.addscenario.ScenarioSwitchActionFragment());
        dimmerChose(1, 11, 40);
        // On the action step the choice only becomes that item's operation, and the unit still
        // reports 60.
        assertEquals(40, NorriZoApp.app.switchForAction.controlledItems.get(0).operation);
        assertEquals("not sent to the lamp", 60, unitInStandIn(1, 11).get("value").getAsInt());

        // On the complete step the unit being set up is the dimmer itself, and there the choice is
        // sent to the unit.
        NorriZoApp.app.switchForAction = Globals.getUnitItem(1, 11);
        showStep(wizard, new com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment());
        dimmerChose(1, 11, 30);
        idleUntil("sent to the lamp", () -> unitInStandIn(1, 11).get("value").getAsInt() == 30);
    }
}
