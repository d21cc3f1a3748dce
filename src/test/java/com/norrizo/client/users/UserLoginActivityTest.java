/*
 * Exercises UserLoginActivity's sign-up and sign-in forms for the user in
 * NorriZoApp.app.userForActions, which login sets before launching. One test feeds passwords the
 * form refuses on the spot. The others go through the cloud service the base test reaches, and
 * their results are read from toasts, the latest dialog and the user's accounts.
 */
package com.norrizo.client.users;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.data.users.NorriZoUser;

import jobs.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import com.norrizo.client.utils.HttpUtils;

/** The sign-up form's password rules, and each answer of the cloud service as the screen shows it. */
public class UserLoginActivityTest extends AppTest {
    static final String BOB = "bob@home.example";

    private Activity login() {
        NorriZoApp.app.userForActions = new NorriZoUser("Bob", BOB);
        return launch(UserLoginActivity.class, null);
    }

    private static void signUp(Activity login, String password, String confirm) {
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        ((EditText) login.findViewById(R.id.confirmPasswordTextField)).setText(confirm);
        tap(login.findViewById(R.id.signUpButton));
    }

    private static void toast(String text) {
        // The toast can appear only after the reply arrives, so the latest one is polled until its
        // text matches.
        idleUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passwordRulesStopTheSignUp() {
        Activity login = login();
        EditText password = login.findViewById(R.id.passwordTextField);
        // Three refused passwords: one of six characters, one of letters only, and one with a
        // hyphen. Each leaves an error on the password field.
        signUp(login, "abc123", "abc123");
        assertNotNull(password.getError());
        signUp(login, "abcdefgh", "abcdefgh");
        assertNotNull(password.getError());
        signUp(login, "abc-1234", "abc-1234");
        assertNotNull(password.getError());
        // The error is cleared so the next check sees only what the mismatched pair leaves:
        // nothing on the password field and an error on the confirm field.
        password.setError(null);
        signUp(login, "abcd1234", "abcd1235");
        assertNull(password.getError());
        assertNotNull(((EditText) login.findViewById(R.id.confirmPasswordTextField)).getError());
        // After a pause there is still no dialog or toast, so none of the four attempts got as far
        // as showing a result.
        idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudRefusalsAreShown() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", BOB);
        params.put("password", "abcd1234");
        CompletableFuture<HttpUtils.HttpError> made = new CompletableFuture<>();
        // Bob is signed up directly first, so the screen's own sign-up meets an existing account.
        HttpUtils.post("https://cloud.service.example/api/user/signUp", params, (error, response) -> made.complete(error));
        assertNull(await(made));

        Activity login = login();
        signUp(login, "abcd1234", "abcd1234");
        toast("A user with this e-mail address already exists");

        tap(login.findViewById(R.id.moveToOtherFragment));
        // moveToOtherFragment swaps in the sign-in form, and its button exists only after the
        // swap.
        idleUntil("the sign-in form", () -> login.findViewById(R.id.signInButton) != null);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText("wrong999");
        tap(login.findViewById(R.id.signInButton));
        toast("Sign in failed");
        // The failed sign-in leaves the user with no account.
        assertTrue(NorriZoApp.app.userForActions.accounts.isEmpty());
    }

    @Test
    public void unknownUserCannotReset() throws Exception {
        Activity login = login();
        // Bob never signed up in this test, so the reset fails with a toast and shows no dialog.
        tap(login.findViewById(R.id.moveToOtherFragment));
        idleUntil("the sign-in form", () -> login.findViewById(R.id.forgotPassword) != null);
        tap(login.findViewById(R.id.forgotPassword));
        toast("The operation failed.");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

    }
}
