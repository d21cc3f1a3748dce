package jobs.users;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norrizo.client.R;
import com.norrizo.data.users.Role;

import org.junit.Test;

/** USR-01 to USR-04: the users list, adding a user, their code, and a user's details. */
public class UsersListTest extends UsersJob {
    @Test
    public void listShowsEveryUserWithRole() throws Exception {
        registeredAdministrator();
        addUser("Bob", "bob@home.example", Role.User);
        View list = openUsers();
        // Rows fill in after the list appears, so the test waits for Bob's row before checking the
        // administrator's row, shown as admin, and both role labels.
        idleUntil("both rows", () -> text(list, "Bob") != null);
        assertNotNull(text(list, "admin"));
        assertNotNull(text(list, "User"));
        assertNotNull(text(list, "Administrator"));
        assertEquals(2, standInUsers().size());
    }

    @Test
    public void addUserThroughTheWizard() throws Exception {
        registeredAdministrator();
        View list = openUsers();
        tap(home.findViewById(R.id.addUserButton));
        // over pauses home and returns the next activity started from it, which is the wizard.
        Activity wizard = over(home);
        ((EditText) wizard.findViewById(R.id.emailEditText)).setText("carol@home.example");
        ((EditText) wizard.findViewById(R.id.nameEditText)).setText("Carol");
        // Lets the text watchers run, so the filled email and name can enable the Next control
        // asserted below.
        idle(300);
        assertTrue(wizard.findViewById(R.id.nextNewUserNameRelativeLayout).isEnabled());
        tap(wizard.findViewById(R.id.nextNewUserNameRelativeLayout));
        idleUntil("the role step", () -> wizard.findViewById(R.id.comboTypes) != null);
        // One tap on the role combo must show User.
        tap(wizard.findViewById(R.id.comboTypes));
        assertNotNull(text(root(wizard), "User"));
        tap(wizard.findViewById(R.id.numberPickerPlus));
        tap(wizard.findViewById(R.id.saveButton));
        idleUntil("the completion step", () -> wizard.findViewById(R.id.userKeyText) != null);
        JsonObject carol = standInUser("carol@home.example");
        assertNotNull(carol);
        assertEquals("User", carol.get("role").getAsString());
        assertEquals(2, carol.get("devicesPerKey").getAsInt());
        assertNotNull(text(root(wizard), carol.get("key").getAsString()));
    }

    @Test
    public void completionHandsTheCodeOverByMail() throws Exception {
        registeredAdministrator();
        openUsers();
        tap(home.findViewById(R.id.addUserButton));
        Activity wizard = over(home);
        ((EditText) wizard.findViewById(R.id.emailEditText)).setText("dan@home.example");
        ((EditText) wizard.findViewById(R.id.nameEditText)).setText("Dan");
        tap(wizard.findViewById(R.id.nextNewUserNameRelativeLayout));
        // The role step is left as it comes this time, and only save is tapped.
        idleUntil("the role step", () -> wizard.findViewById(R.id.saveButton) != null);
        tap(wizard.findViewById(R.id.saveButton));
        idleUntil("the completion step", () -> wizard.findViewById(R.id.sendEmailButton) != null);
        tap(wizard.findViewById(R.id.sendEmailButton));
        // The email button starts a chooser. The mail intent itself sits in the chooser's
        // EXTRA_INTENT, addressed to the new user and with the key in its HTML body.
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String key = standInUser("dan@home.example").get("key").getAsString();
        assertEquals("dan@home.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(key));
        tap(wizard.findViewById(R.id.doneButton));
        // Done must finish the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void rowOpensTheUsersDetails() throws Exception {
        registeredAdministrator();
        addUser("Bob", "bob@home.example", Role.User);
        // The details must carry the name and email of the tapped row's user and show all three
        // tabs.
        Activity details = openDetails("Bob");
        assertEquals("Bob", ((EditText) details.findViewById(R.id.userNameEditText)).getText().toString());
        assertEquals("bob@home.example", ((EditText) details.findViewById(R.id.userEmailEditText)).getText().toString());
        assertNotNull(text(root(details), "Info"));
        assertNotNull(text(root(details), "Devices"));
        assertNotNull(text(root(details), "Services"));
    }
}
