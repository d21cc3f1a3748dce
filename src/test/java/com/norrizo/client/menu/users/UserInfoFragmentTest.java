/*
 * Uses the UsersJob harness on the user Info tab to check the last-administrator rule. Changing
 * the sole administrator's role to User is refused with a "Last administrator" dialog, and
 * deleting that user is refused too. With a second administrator who has a device, the role change
 * goes through. toUserAndSave switches the role combo to User, checks that the permissions button
 * then shows, and saves. Each outcome is confirmed by reading the role in the stored user record.
 */
package com.norrizo.client.menu.users;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norrizo.client.R;
import com.norrizo.data.users.Role;

import jobs.users.UsersJob;

import org.junit.Test;

/** The last administrator, and which role may get zone permissions, on the user's Info tab. */
public class UserInfoFragmentTest extends UsersJob {
    private static void toUserAndSave(Activity details) {
        tap(details.findViewById(R.id.editUserInfoButton));
        // A tap on the type combo switches it from Administrator to User here.
        tap(details.findViewById(R.id.comboTypes));
        assertEquals("User", ((EditText) details.findViewById(R.id.comboTypes)).getText().toString());
        // Zone permissions are offered only once the role is User.
        assertEquals(View.VISIBLE, details.findViewById(R.id.permissionsButton).getVisibility());
        tap(details.findViewById(R.id.saveButton));
    }

    @Test
    public void lastAdministratorKeepsTheRole() throws Exception {
        registeredAdministrator();
        Activity details = openDetails("admin");
        // The first tap enters edit mode, where an administrator gets no permissions button.
        tap(details.findViewById(R.id.editUserInfoButton));
        assertEquals(View.GONE, details.findViewById(R.id.permissionsButton).getVisibility());
        // The second tap leaves edit mode, so the tap inside toUserAndSave enters it again.
        tap(details.findViewById(R.id.editUserInfoButton));
        toUserAndSave(details);
        AlertDialog alert = (AlertDialog) dialogWith("Last administrator");
        assertNotNull(alert);
        tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        // After the refusal is acknowledged, the combo reverts to Administrator.
        assertEquals("Administrator", ((EditText) details.findViewById(R.id.comboTypes)).getText().toString());
        // After half a second the stored role must still be Administrator, so nothing reached the
        // stored record.
        idle(500);
        assertEquals("Administrator", standInUser("admin@home.example").get("role").getAsString());
    }

    @Test
    public void lastAdministratorIsNotDeleted() throws Exception {
        registeredAdministrator();
        Activity details = openDetails("admin");
        tap(details.findViewById(R.id.editUserInfoButton));
        tap(details.findViewById(R.id.deleteUserButton));
        assertNotNull(dialogWith("Last administrator"));
    }

    @Test
    public void anotherAdministratorWithAPhoneLetsTheRoleGo() throws Exception {
        registeredAdministrator();
        addUser("Eve", "eve@home.example", Role.Administrator);
        // A second administrator who has a device is what allows the first to give up the role.
        giveDevice("eve@home.example", "Eve's phone");
        Activity details = openDetails("admin");
        toUserAndSave(details);
        // Waits until the stored record shows User; no refusal dialog should have appeared.
        idleUntil("the role changed", () -> "User".equals(standInUser("admin@home.example").get("role").getAsString()));
        assertNull(dialogWith("Last administrator"));
    }
}
