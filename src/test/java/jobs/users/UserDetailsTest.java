package jobs.users;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.users.AddDevicesParams;
import com.norrizo.client.cuInterface.protocol.users.CreateUserResponse;
import com.norrizo.data.users.Role;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** USR-05 to USR-12: a user's details, as the administrator (or the user) goes there. */
public class UserDetailsTest extends UsersJob {
    static final String BOB = "bob@home.example";

    /**
     * Setup shared by most tests. Bob starts as a plain User, and changeNameAndRole relies on that
     * when it expects one tap on the role combo to make him Administrator.
     */
    private Activity bobsDetails() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        return openDetails("Bob");
    }

    /**
     * Edit mode is proven by the save button turning visible, so a later failure is not mistaken
     * for a screen that never left view mode.
     */
    private static void edit(Activity details) {
        tap(details.findViewById(R.id.editUserInfoButton));
        assertEquals(View.VISIBLE, details.findViewById(R.id.saveButton).getVisibility());
    }

    /**
     * Asserts that the latest dialog is showing before typing, so a missing PIN prompt fails here
     * and not later as a timeout. No confirm button is tapped, so the idle afterwards gives the
     * dialog time to act on the typed PIN.
     */
    private static void typePin(Activity details, String pin) {
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        assertTrue(pinDialog.isShowing());
        ((EditText) pinDialog.findViewById(R.id.pincodeHidenEditText)).setText(pin);
        idle(500);
    }

    @Test
    public void plainUserSeesAndRefreshesOwnAccount() throws Exception {
        registeredAdministrator();
        CreateUserResponse bob = addUser("Bob", BOB, Role.User);
        // The administrator's connection is stopped, and the app registers again as Bob with the
        // key addUser returned, so Bob becomes the logged-in user.
        Globals.connectionManager.stop();
        registered(BOB, bob.key);
        synchronized (server.cu) {
            standInUser(BOB).addProperty("name", "Robert");
        }
        usersInSideMenu();
        // For a plain user, the Users entry opens his own details, so the activity over home is
        // the details screen and not a list.
        Activity details = over(home);
        idleUntil("the refreshed name", () -> text(root(details), "Robert") != null);
        assertNotNull(text(root(details), BOB));
        // The user cannot edit his own account: the edit button is invisible and no Services text
        // appears.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.editUserInfoButton).getVisibility());
        assertNull(text(root(details), "Services"));
    }

    @Test
    public void changeNameAndRole() throws Exception {
        Activity details = bobsDetails();
        edit(details);
        ((EditText) details.findViewById(R.id.userNameEditText)).setText("Robert");
        // One tap on the role combo while Bob is a User; the assertions below expect it to land on
        // Administrator.
        tap(details.findViewById(R.id.comboTypes));
        tap(details.findViewById(R.id.saveButton));
        idleUntil("view mode again", () -> details.findViewById(R.id.saveButton).getVisibility() == View.GONE);
        JsonObject bob = standInUser(BOB);
        assertEquals("Robert", bob.get("name").getAsString());
        assertEquals("Administrator", bob.get("role").getAsString());
        assertNotNull(text(root(details), "Administrator"));
    }

    @Test
    public void rejectedChangeIsNotKept() throws Exception {
        Activity details = bobsDetails();
        server.cu.add("UUSR", (p, u) -> "error:rejected");
        edit(details);
        ((EditText) details.findViewById(R.id.userNameEditText)).setText("Robert");
        tap(details.findViewById(R.id.saveButton));
        // A fixed wait is used, since nothing visible marks the failure. Edit mode is then
        // reopened, and the field must hold the old name, not the one typed.
        idle(1000);
        tap(details.findViewById(R.id.editUserInfoButton));
        assertEquals("Bob", ((EditText) details.findViewById(R.id.userNameEditText)).getText().toString());
    }

    @Test
    public void setPermissionPerZone() throws Exception {
        Activity details = bobsDetails();
        edit(details);
        tap(details.findViewById(R.id.permissionsButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView zones = dialog.findViewById(R.id.zonesListView);
        // Waits for at least two zone rows, because the first and second rows are both set below.
        idleUntil("the zones", () -> zones.getChildCount() > 1);
        ((Spinner) zones.getChildAt(0).findViewById(R.id.permissionsOption)).setSelection(3);
        ((Spinner) zones.getChildAt(1).findViewById(R.id.permissionsOption)).setSelection(0);
        // Lets the spinners' selection callbacks run before the dialog is saved.
        idle(300);
        tap(dialog.findViewById(R.id.savePermissions));
        tap(details.findViewById(R.id.saveButton));
        idleUntil("view mode again", () -> details.findViewById(R.id.saveButton).getVisibility() == View.GONE);
        JsonObject permissions = standInUser(BOB).getAsJsonObject("permissions");
        assertNotNull(permissions);
        // Permissions are keyed by zone id as a string. The first zone, set to position 3, must
        // read Full, and the second, set to position 0, must read None.
        int first = Globals.cuData.place.zones.get(0).id, second = Globals.cuData.place.zones.get(1).id;
        assertEquals("Full", permissions.get(String.valueOf(first)).getAsString());
        assertEquals("None", permissions.get(String.valueOf(second)).getAsString());
    }

    @Test
    public void setPassword() throws Exception {
        Activity details = bobsDetails();
        edit(details);
        ((EditText) details.findViewById(R.id.userPasswordEditText)).setText("s3cret");
        tap(details.findViewById(R.id.setPasswordButton));
        idleUntil("the toast", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("s3cret", standInUser(BOB).get("password").getAsString());
    }

    @Test
    public void deleteUser() throws Exception {
        Activity details = bobsDetails();
        edit(details);
        // Deletion asks for the PIN, and the prompt is filled by typePin.
        tap(details.findViewById(R.id.deleteUserButton));
        typePin(details, "1234");
        idleUntil("the user removed", () -> standInUser(BOB) == null);
        idleUntil("the wait dialog", () -> dialogWith("Wait until the Central Unit removes the user and his certificates!") != null);
    }

    @Test
    public void devicesTabListsTheUsersPhones() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        giveDevice(BOB, "Bob's phone");
        giveDevice(BOB, "Bob's tablet");
        Activity details = openDetails("Bob");
        tap(root(details), "Devices");
        assertNotNull(text(root(details), "Bob's phone"));
        assertNotNull(text(root(details), "Bob's tablet"));
    }

    @Test
    public void removeADevice() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        giveDevice(BOB, "Bob's phone");
        Activity details = openDetails("Bob");
        tap(root(details), "Devices");
        // Bob has only one device, so the single deleteDeviceButton found by id belongs to it;
        // removing it also asks for the PIN.
        tap(details.findViewById(R.id.deleteDeviceButton));
        typePin(details, "1234");
        idleUntil("the device removed", () -> standInUser(BOB).getAsJsonArray("devices").size() == 0);
        idleUntil("the wait dialog", () -> dialogWith("Wait a few seconds, the Central Unit is removing the device from the list!") != null);
    }

    /** USR-12 (inferred): no screen offers it; CuInterface.addDevice gives the user a new key. */
    @Test
    public void newKeyForAnExistingUser() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        AddDevicesParams params = new AddDevicesParams();
        params.email = BOB;
        // devicesPerKey is sent as 3 along with Bob's email; call runs the request and yields its
        // Reply.
        params.devicesPerKey = 3;
        Reply r = call(h -> CuInterface.addDevice(params, h));
        assertFalse(r.error);
        JsonObject bob = standInUser(BOB);
        // The key in the response must equal the key now stored for Bob, and his devicesPerKey
        // must be the 3 that was sent.
        assertEquals(((CreateUserResponse) r.response).key, bob.get("key").getAsString());
        assertEquals(3, bob.get("devicesPerKey").getAsInt());
    }
}
