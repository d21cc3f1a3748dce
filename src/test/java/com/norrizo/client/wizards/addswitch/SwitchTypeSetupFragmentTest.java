/*
 * Checks which configured types SwitchTypeSetupFragment offers for a newly attached module, and
 * what Next writes back. choices puts a unit of the given type and firmware into
 * NorriZoApp.app.switchForAction, shows the step in WizardHost and reads the list adapter's items
 * in order. The last test checks an item, taps Next and inspects the same unit.
 */
package com.norrizo.client.wizards.addswitch;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.wizards.WizardHost;
import com.norrizo.data.CuData;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The type choices a freshly attached module offers, per hardware type (WIZ-04). */
@RunWith(RobolectricTestRunner.class)
public class SwitchTypeSetupFragmentTest {

    /** The choices for a module that attached with that type and firmware, in their order. */
    private static List<String> choices(int type, int firmware) {
        UnitItem attached = new UnitItem();
        // The type goes into both type and oldType, and the firmware into both firmwereVersion and
        // pv, so the module looks freshly attached whichever field the step reads.
        attached.type = attached.oldType = type;
        attached.firmwereVersion = attached.pv = firmware;
        NorriZoApp.app.switchForAction = attached;
        SwitchTypeSetupFragment step = WizardHost.show(new SwitchTypeSetupFragment());
        ListView list = step.rootView.findViewById(R.id.switchTypesList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        return names;
    }

    @Test
    public void aTriacOffersDimmerScenarioTwoWayGroupAndTimedOnlyOnFirmwareThatTimes() {
        // Firmware 263 offers Timed switch last, while 0x0100, which is 256, lacks it.
        assertEquals(List.of("Switch", "Dimmer", "Logic", "Two-way", "Group", "Timed switch"), choices(EndUnitType.SWITCH_TRIAC1.getValue(), 263));
        assertFalse(choices(EndUnitType.SWITCH_TRIAC1.getValue(), 0x0100).contains("Timed switch"));
    }

    @Test
    public void aRelayIsNeverADimmer() {
        assertFalse(choices(EndUnitType.SWITCH_RELAY1.getValue(), 263).contains("Dimmer"));
    }

    @Test
    public void aShutterOffersOnlyShutterKinds() {
        List<String> shutter = choices(EndUnitType.SHUTTER.getValue(), 263);
        // The list itself is the failure message, so a miss shows what was offered.
        assertTrue(shutter.toString(), shutter.containsAll(List.of("Shutter", "Safe shutter")));
        assertFalse(shutter.contains("Switch"));
    }

    @Test
    public void aBoilerIsTimedOrASwitchAndAThermostatOnlyAThermostat() {
        assertEquals(List.of("Timed boiler", "Boiler switch"), choices(EndUnitType.BOILER_TIMED.getValue(), 263));
        assertEquals(List.of("Thermostat"), choices(EndUnitType.THERMOSTAT.getValue(), 263));
    }

    @Test
    public void nextAppliesTheCheckedChoiceTwoWayOrGroup() {
        // The next step, naming the unit, lists the zones an administrator may edit.
        Globals.cuData = new CuData();
        // An administrator becomes the current user, over empty unit data.
        Globals.currentUser = new NorriZoUser();
        Globals.currentUser.role = Role.Administrator;
        for (String choice : List.of("Two-way", "Group")) {
            // A fresh unit on each pass keeps one choice's flags from carrying into the next.
            UnitItem attached = new UnitItem();
            attached.type = attached.oldType = EndUnitType.SWITCH_TRIAC1.getValue();
            attached.firmwereVersion = 263;
            NorriZoApp.app.switchForAction = attached;
            SwitchTypeSetupFragment step = WizardHost.show(new SwitchTypeSetupFragment());
            ListView list = step.rootView.findViewById(R.id.switchTypesList);
            // Before any change, the attached type in row 0 is the checked one.
            assertEquals("the attached type is checked", 0, list.getCheckedItemPosition());
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (choice.equals(list.getAdapter().getItem(i)))
                    list.setItemChecked(i, true);
            step.rootView.findViewById(R.id.nextButton).performClick();
            // Both choices end as the TWO_WAY configured type. isTwoWaySelected tells them apart
            // and is true only for Two-way, while isGroup is set for both.
            assertEquals(EndUnitType.ConfiguredType.TWO_WAY, attached.getConfiguredType());
            assertEquals(choice, choice.equals("Two-way"), attached.isTwoWaySelected);
            assertTrue("saved from the select step, as a group", attached.isGroup);
        }
    }
}
