/*
 * Tests the permission checks in UserAccessManager against a CU that reports version v2.0 and has
 * two zones: id 1 "Living Room" and id 5 "Security". Users hold permissions keyed by zone id,
 * while units name their zone. A check can therefore only succeed when the zone name is matched to
 * its id through the zones in Globals.cuData, which are set up before each test.
 * Globals.currentUser and Globals.cuData are cleared after every test because the checks read them
 * from there.
 */
package com.norrizo.client;

import static org.junit.Assert.*;

import com.norrizo.data.CuData;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.ZonePermissionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Who may edit what: roles, zone permissions and the alarm's administrator rule. */
@RunWith(RobolectricTestRunner.class)
public class UserAccessManagerTest {

    @Before
    public void home() {
        Globals.cuData = new CuData();
        Globals.cuData.CUVersion = "v2.0";
        Globals.cuData.place.zones.add(new NorriZoZone(1, "Living Room"));
        Globals.cuData.place.zones.add(new NorriZoZone(5, "Security"));
    }

    @After
    public void noUser() {
        Globals.currentUser = null;
        Globals.cuData = null;
    }

    /**
     * Gives the user a permission for zone 1 only; with null the permission map is left unset,
     * which stands for a user with no zone rights at all.
     */
    private static NorriZoUser user(Role role, ZonePermissionType livingRoom) {
        NorriZoUser user = new NorriZoUser();
        user.role = role;
        if (livingRoom != null) {
            user.permissions = new HashMap<>();
            user.permissions.put(1, livingRoom);
        }
        return user;
    }

    private static UnitItem unit(int type, String zone) {
        UnitItem unit = new UnitItem();
        unit.type = type;
        unit.zoneName = zone;
        return unit;
    }

    @Test
    public void configuringAUnitNeedsFullPermissionInItsZoneAndTimersNeedTimers() {
        UnitItem light = unit(1, "Living Room");
        // The steps walk down the permission ladder: Full allows configuring the switch, Timers
        // allows only timers, Operate allows neither, and an administrator passes with no zone
        // permissions.
        Globals.currentUser = user(Role.User, ZonePermissionType.Full);
        assertTrue(UserAccessManager.isOperationAllowed(light, UserAccessManager.UserOperation.ConfigureSwitch));
        Globals.currentUser = user(Role.User, ZonePermissionType.Timers);
        assertFalse(UserAccessManager.isOperationAllowed(light, UserAccessManager.UserOperation.ConfigureSwitch));
        assertTrue(UserAccessManager.isOperationAllowed(light, UserAccessManager.UserOperation.ConfigureTimers));
        Globals.currentUser = user(Role.User, ZonePermissionType.Operate);
        assertFalse(UserAccessManager.isOperationAllowed(light, UserAccessManager.UserOperation.ConfigureTimers));
        Globals.currentUser = user(Role.Administrator, null);
        assertTrue(UserAccessManager.isOperationAllowed(light, UserAccessManager.UserOperation.ConfigureSwitch));
    }

    @Test
    public void onlyTheAdministratorConfiguresAnAlarmUnit() {
        UnitItem alarm = unit(com.norrizo.data.EndUnitType.ALARM_SYSTEM.getValue(), "Security");
        NorriZoUser full = user(Role.User, ZonePermissionType.Full);
        // Full rights even in the alarm's own zone 5 are not enough; the alarm's type alone keeps
        // configuring it for the administrator.
        full.permissions.put(5, ZonePermissionType.Full);
        Globals.currentUser = full;
        assertFalse(UserAccessManager.isOperationAllowed(alarm, UserAccessManager.UserOperation.ConfigureSwitch));
        Globals.currentUser = user(Role.Administrator, null);
        assertTrue(UserAccessManager.isOperationAllowed(alarm, UserAccessManager.UserOperation.ConfigureSwitch));
    }

    @Test
    public void editingSwitchesNeedsAnEditableZoneAndSettingsTheAdministrator() {
        // A null user is refused outright. A plain user with Full in a zone may edit switches, but
        // not one with no permissions. Settings stay with the administrator.
        assertFalse(UserAccessManager.isAccessEnable(null, UserAccessManager.NorriZoCriticalFeatures.EDIT_SWITCHES));
        assertTrue(UserAccessManager.isAccessEnable(user(Role.User, ZonePermissionType.Full), UserAccessManager.NorriZoCriticalFeatures.EDIT_SWITCHES));
        assertFalse(UserAccessManager.isAccessEnable(user(Role.User, null), UserAccessManager.NorriZoCriticalFeatures.EDIT_SWITCHES));
        assertFalse(UserAccessManager.isAccessEnable(user(Role.User, ZonePermissionType.Full), UserAccessManager.NorriZoCriticalFeatures.EDIT_SETTINGS));
        assertTrue(UserAccessManager.isAccessEnable(user(Role.Administrator, null), UserAccessManager.NorriZoCriticalFeatures.EDIT_SETTINGS));
    }

    @Test
    public void zonePermissionsCountOnlyOnAUnitThatKnowsThem() {
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup(); // the toast's screen
        // On the v2.0 unit, Operate falls short of Timers and is refused with a toast, while Full
        // meets it.
        assertFalse(UserAccessManager.verifyRequiredPermissions(ZonePermissionType.Operate, ZonePermissionType.Timers));
        assertEquals("You have no permission for this action", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(UserAccessManager.verifyRequiredPermissions(ZonePermissionType.Full, ZonePermissionType.Timers));
        // With CU version 1.5 the same Operate-against-Timers check passes, so that version does
        // not enforce zone permissions.
        Globals.cuData.CUVersion = "1.5";
        assertTrue(UserAccessManager.verifyRequiredPermissions(ZonePermissionType.Operate, ZonePermissionType.Timers));
    }
}
