/*
 * Checks how a user's zone permission follows from its role and its permissions map, and how
 * linked accounts are kept one per provider.
 */
package com.norrizo.data.users;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashMap;

/** The rules of roles, zone permissions and linked accounts that the users screens rest on. */
public class NorriZoUserTest {
    @Test
    public void zonePermissionFollowsRoleAndMap() {
        NorriZoUser admin = new NorriZoUser("A", "a@x", Role.Administrator);
        admin.permissions = new HashMap<>();
        // An administrator gets Full in any zone even with an empty map, and so has an editable
        // zone.
        assertEquals(ZonePermissionType.Full, admin.getZonePermission(1));
        assertTrue(admin.hasEditableZone());

        NorriZoUser user = new NorriZoUser("U", "u@x", Role.User);
        // With no map set, a User gets Operate in every zone: it can view zones but has none to
        // edit.
        assertEquals(ZonePermissionType.Operate, user.getZonePermission(1));
        assertTrue(user.canViewZone(1));
        assertFalse(user.hasEditableZone());

        user.permissions = new HashMap<>();
        user.permissions.put(1, ZonePermissionType.Operate);
        // Once a map is set, a zone missing from it reads as None. Operate alone gives no editable
        // zone; Timers does.
        assertEquals(ZonePermissionType.None, user.getZonePermission(2));
        assertFalse(user.canViewZone(2));
        assertFalse(user.hasEditableZone());
        user.permissions.put(2, ZonePermissionType.Timers);
        assertTrue(user.hasEditableZone());
    }

    @Test
    public void oneAccountPerProvider() {
        NorriZoUser user = new NorriZoUser("U", "u@x");
        user.addAccount(OAuth2Account.createNorriZoAccount("1", "u@x", "U"));
        // A second NorriZo account replaces the first, one with a null id does not replace it, and
        // an account of an unknown type is not added, leaving one account with id 2.
        user.addAccount(OAuth2Account.createNorriZoAccount("2", "u@x", "U"));
        user.addAccount(OAuth2Account.createNorriZoAccount(null, "u@x", "U"));
        OAuth2Account unknown = new OAuth2Account();
        unknown.type = "Other";
        unknown.id = "3";
        user.addAccount(unknown);
        assertEquals(1, user.accounts.size());
        assertEquals("2", user.getNorriZoAccount().id);
        assertNull(user.getAlexaAccount());
        // Removing the NorriZo account leaves the user without one.
        user.removeNorriZoAccount();
        assertFalse(user.hasNorriZoAccount());
    }
}
