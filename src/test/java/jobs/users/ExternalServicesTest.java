/*
 * Exercises a user's Services tab. The administrator and Bob are set up through the UsersJob
 * helpers, the tab is opened from Bob's details, and the login activity it starts is driven field
 * by field. confirmAndReturn closes that login through its alert and passes the login's result
 * code and data back to the details screen by hand. linkBob or cloudAccount prepare an account
 * that is already linked, or a cloud user that already exists, before the screens open. Outcomes
 * are checked in Bob's accounts array in the server's state.
 */
package jobs.users;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.users.UserService;
import com.norrizo.client.utils.HttpUtils;
import com.norrizo.data.users.OAuth2Account;
import com.norrizo.data.users.Role;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

/** EXT-01 to EXT-06: a user's cloud account, from the user's details → Services. */
public class ExternalServicesTest extends UsersJob {
    static final String BOB = "bob@home.example";

    /**
     * Returns the details activity itself, because Services is a tab inside it.
     */
    private Activity bobsServices() throws Exception {
        Activity details = openDetails("Bob");
        tap(root(details), "Services");
        return details;
    }

    /**
     * Writes one account under Bob, replacing any accounts array he had, so the tab opens with his
     * account already enabled.
     */
    private void linkBob(String id) {
        synchronized (server.cu) {
            JsonObject account = new JsonObject();
            account.addProperty("type", "NorriZo");
            account.addProperty("id", id);
            account.addProperty("email", BOB);
            JsonArray accounts = new JsonArray();
            accounts.add(account);
            standInUser(BOB).add("accounts", accounts);
        }
    }

    /** A cloud account made beforehand, through the app's own HTTP client. */
    static void cloudAccount(String user, String password) throws Exception {
        // The signup goes through the app's own HttpUtils; the future completes with the error
        // handed to the callback, so a null result means the account was made.
        HashMap<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", password);
        CompletableFuture<HttpUtils.HttpError> done = new CompletableFuture<>();
        HttpUtils.post("https://cloud.service.example/api/user/signUp", params, (error, response) -> done.complete(error));
        assertNull(await(done));
    }

    /** The login screen the Services tab opened, ended with a tap on the alert's button. */
    private Activity login(Activity details) throws Exception {
        // The button starts the login for a result, and the activity it started is returned.
        tap(root(details), "Enable external services");
        return over(details);
    }

    private static void confirmAndReturn(Activity details, Activity login) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must finish the login; its recorded result code and data are then
        // delivered to details against the request's intent, as the system would do once the login
        // closes.
        tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(login.isFinishing());
        Intent asked = shadowOf(details).getNextStartedActivityForResult().intent;
        shadowOf(details).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle(300);
    }

    /**
     * Fails unless the user has exactly one account, and returns that account.
     */
    private static JsonObject onlyAccount(JsonObject user) {
        JsonArray accounts = user.getAsJsonArray("accounts");
        assertEquals(1, accounts.size());
        return accounts.get(0).getAsJsonObject();
    }

    @Test
    public void servicesTabShowsTheLinkedAccount() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        linkBob("cloud-1");
        Activity details = bobsServices();
        assertEquals("Account status: Enabled", ((android.widget.TextView) details.findViewById(R.id.status)).getText().toString());
        assertNotNull(text(root(details), "Disable external services"));
    }

    @Test
    public void enableBySigningUp() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        Activity details = bobsServices();
        Activity login = login(details);
        // The login opens with the user's email already in the username field.
        assertEquals(BOB, ((EditText) login.findViewById(R.id.usernameTextField)).getText().toString());
        ((EditText) login.findViewById(R.id.passwordTextField)).setText("secret123");
        ((EditText) login.findViewById(R.id.confirmPasswordTextField)).setText("secret123");
        tap(login.findViewById(R.id.signUpButton));
        // Signing up ends with an alert asking for action, and confirming it closes the login.
        idleUntil("the confirmation alert", () -> dialogWith("Action required") != null);
        confirmAndReturn(details, login);
        // The expected toast text includes its trailing space.
        idleUntil("the enabled toast", () -> "Successfully Enabled Account ".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject account = onlyAccount(standInUser(BOB));
        assertEquals("NorriZo", account.get("type").getAsString());
        assertEquals(BOB, account.get("email").getAsString());
        assertNotNull(text(root(details), "Disable external services"));
    }

    @Test
    public void enableBySigningIn() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        cloudAccount(BOB, "secret123");
        Activity details = bobsServices();
        Activity login = login(details);
        // Switches the login from sign-up to sign-in; waiting for signInButton confirms the switch
        // before the password is typed.
        tap(login.findViewById(R.id.moveToOtherFragment));
        idleUntil("the sign-in form", () -> login.findViewById(R.id.signInButton) != null);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText("secret123");
        tap(login.findViewById(R.id.signInButton));
        idleUntil("the enabled alert", () -> dialogWith("External services enabled") != null);
        confirmAndReturn(details, login);
        // The account reaches the unit only after the result has been handled, so the count is
        // polled.
        idleUntil("the account at the unit", () -> standInUser(BOB).getAsJsonArray("accounts").size() == 1);
        assertEquals("NorriZo", onlyAccount(standInUser(BOB)).get("type").getAsString());
    }

    @Test
    public void resetTheCloudPassword() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        cloudAccount(BOB, "secret123");
        Activity login = login(bobsServices());
        tap(login.findViewById(R.id.moveToOtherFragment));
        idleUntil("the sign-in form", () -> login.findViewById(R.id.forgotPassword) != null);
        tap(login.findViewById(R.id.forgotPassword));
        // Only checks that the reset alert appears.
        idleUntil("the reset alert", () -> dialogWith("Forgot password") != null);
    }

    @Test
    public void disableCloudAccess() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        linkBob("cloud-1");
        Activity details = bobsServices();
        tap(root(details), "Disable external services");
        idleUntil("the disabled toast", () -> "Successfully Disabled Account ".equals(ShadowToast.getTextOfLatestToast()));
        // Disabling leaves Bob's accounts array at the unit empty, and the button reads Enable
        // again.
        assertEquals(0, standInUser(BOB).getAsJsonArray("accounts").size());
        assertNotNull(text(root(details), "Enable external services"));
    }

    /** EXT-06 (inferred): no screen starts Login with Amazon; its result, once had, is kept as the user's account. */
    @Test
    public void amazonAccountIsLinkedAndUnlinked() throws Exception {
        registeredAdministrator();
        addUser("Bob", BOB, Role.User);
        openDetails("Bob");
        // The authorization result is built by hand and added to the user held in userForActions,
        // then sent with updateUser; the reply's error flag must be false.
        NorriZoApp.app.userForActions.addAccount(new OAuth2Account(new AuthorizeResult(new User("amzn1.account.X", BOB, "Bob"))));
        assertFalse(call(h -> UserService.instance().updateUser(NorriZoApp.app.userForActions, h)).error);
        assertEquals("Amazon", onlyAccount(standInUser(BOB)).get("type").getAsString());
        // Takes that account off the local user, and a second update leaves the unit with no
        // accounts for Bob.
        NorriZoApp.app.userForActions.removeAlexaAccount();
        assertFalse(call(h -> UserService.instance().updateUser(NorriZoApp.app.userForActions, h)).error);
        assertEquals(0, standInUser(BOB).getAsJsonArray("accounts").size());
    }
}
