/*
 * Drives the splash registration form against the test server and checks which error text each
 * failure shows. register seeds a user with a known e-mail and code, opens the splash screen and
 * fills in the form. It can stop the server so nothing answers, then taps Sign in and returns the
 * error text once it shows. Each test compares that text with one string resource.
 */
package com.norrizo.client.splash;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norrizo.client.R;

import jobs.AppTest;
import jobs.start.SplashTest;

import org.junit.Test;

/** Registration's error branches: a wrong code, an unknown e-mail, and no reply from the unit. */
public class RegisterDeviceFragmentTest extends AppTest {

    SplashWelcomeActivity splash;

    /** The registration form of a unit that has users, filled in and sent. */
    String register(String email, String code, boolean unitGone) throws Exception {
        SplashTest.userWithKey(server, "kim@home.example", "123456");
        SplashTest.phone(true);
        splash = launch(SplashWelcomeActivity.class, null);
        View root = splash.getWindow().getDecorView();
        idleUntil("the registration form", () -> text(root, "Sign in") != null);
        ((EditText) splash.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) splash.findViewById(R.id.passwordEditText)).setText(code);
        // Stopping the server before the tap means the request finds no unit at all, the case
        // behind register_error_msg2.
        if (unitGone)
            server.stop();
        tap(root, "Sign in");
        TextView error = splash.findViewById(R.id.regErrorTextView);
        idleUntil("the error", error::isShown);
        // The progress overlay must already be hidden once the error is visible.
        assertFalse(splash.findViewById(R.id.progressBarContainer).isShown());
        return error.getText().toString();
    }

    @Test
    public void wrongCodeIsAKeyError() throws Exception {
        assertEquals(string(R.string.register_error_msg1), register("kim@home.example", "000000", false));
    }

    @Test
    public void unknownEmailIsAnEmailError() throws Exception {
        assertEquals(string(R.string.register_error_msg3), register("lee@home.example", "123456", false));
    }

    @Test
    public void noReplyTellsTheUnitDidNotAnswer() throws Exception {
        String shown = register("kim@home.example", "123456", true);
        assertEquals(string(R.string.register_error_msg2), shown);
        // register stopped the server, so a new one is started over the same unit and stored back
        // in the shared field for whatever runs after this test.
        server = cu.CuServer.start(server.cu);
    }

    static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
