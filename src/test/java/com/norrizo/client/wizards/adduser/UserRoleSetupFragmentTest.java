/*
 * Drives the add-user wizard against a unit that already holds Bob, using helpers inherited from
 * UsersJob. Each test registers an administrator, adds Bob and opens the wizard's name step from
 * the users screen. One test checks that Bob's exact address disables the next step and marks the
 * email field. The other checks that a case-changed address passes the name step, but the unit
 * refuses it when the user is saved.
 */
package com.norrizo.client.wizards.adduser;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.norrizo.client.R;
import com.norrizo.data.users.Role;

import jobs.users.UsersJob;

import org.junit.Test;

/** The new-user wizard against users the unit already has. */
public class UserRoleSetupFragmentTest extends UsersJob {
    /**
     * Opens the users screen and taps the add-user button; the tests use the activity that
     * over(home) returns as the wizard.
     */
    private Activity nameStep() throws Exception {
        openUsers();
        tap(home.findViewById(R.id.addUserButton));
        return over(home);
    }

    @Test
    public void knownAddressIsRefusedOnTheNameStep() throws Exception {
        registeredAdministrator();
        addUser("Bob", "bob@home.example", Role.User);
        Activity wizard = nameStep();
        ((EditText) wizard.findViewById(R.id.emailEditText)).setText("bob@home.example");
        ((EditText) wizard.findViewById(R.id.nameEditText)).setText("Bob again");
        // Gives the check on the typed address 300 ms to run before its result is read.
        idle(300);
        assertFalse(wizard.findViewById(R.id.nextNewUserNameRelativeLayout).isEnabled());
        assertEquals("User email exist", ((EditText) wizard.findViewById(R.id.emailEditText)).getError().toString());
    }

    @Test
    public void unitRefusalShowsTheErrorAlert() throws Exception {
        registeredAdministrator();
        addUser("Bob", "bob@home.example", Role.User);
        Activity wizard = nameStep();
        ((EditText) wizard.findViewById(R.id.emailEditText)).setText("BOB@home.example");
        ((EditText) wizard.findViewById(R.id.nameEditText)).setText("Bob again");
        // Only the letter case differs from Bob's address, so the name step lets it through and
        // the refusal can only come from the unit on save.
        tap(wizard.findViewById(R.id.nextNewUserNameRelativeLayout));
        idleUntil("the role step", () -> wizard.findViewById(R.id.saveButton) != null);
        tap(wizard.findViewById(R.id.saveButton));
        idleUntil("the alert", () -> dialogWith("The operation failed. Try again.") != null);
        assertNull(wizard.findViewById(R.id.userKeyText));
        assertEquals(2, standInUsers().size());
    }
}
