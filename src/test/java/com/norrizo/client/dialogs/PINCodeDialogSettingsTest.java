/*
 * Drives PINCodeDialog in its settings modes under Robolectric and checks what comes out of it.
 * Results arrive either as broadcasts on the app's local broadcast channel or as calls to a
 * callback the caller passes in. The @Before step sets the expected PIN to "1234", builds a bare
 * Activity to host the dialog, and registers a receiver that records the message text of each
 * broadcast. Each test shows a dialog, enters digits through type(), and then checks the recorded
 * messages and whether the dialog closed.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.data.BroadCastMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The PIN code rules of the settings screen: a new PIN, the format and restore confirmations. */
@RunWith(RobolectricTestRunner.class)
public class PINCodeDialogSettingsTest {
    private Activity activity;
    /**
     * Messages in the order they arrived; the tests compare the whole list, so any extra or
     * repeated broadcast fails them.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void screen() {
        // Every dialog here checks typed digits against this value, so it has to be set before any
        // dialog is built.
        Globals.PIN_CODE = "1234";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(NorriZoApp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the message field of the BroadCastMessage parceled under "sb-param" is
                // kept, so the assertions compare plain strings such as "format".
                sent.add(((BroadCastMessage) intent.getParcelableExtra("sb-param")).message);
            }
        }, new IntentFilter("norrizo-local-broadcast-messages"));
    }

    private static void type(PINCodeDialog dialog, String pin) {
        ((TextView) dialog.findViewById(R.id.pincodeHidenEditText)).setText(pin);
        // Idling the main looper runs any work posted in reaction to the text change, so
        // assertions made after type() see its outcome.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewPinIsSentOnlyWithSaveAndTheCurrentOneChangesNothing() {
        PINCodeDialog dialog = new PINCodeDialog(activity, PINCodeDialog.DialogMode.DEFINE_PIN_CODE);
        dialog.show();
        // In define mode, typing the current PIN neither closes the dialog nor sends anything.
        type(dialog, "1234");
        assertTrue(dialog.isShowing());
        assertTrue(sent.isEmpty());

        type(dialog, "0987");
        assertEquals("0987", ((TextView) dialog.findViewById(R.id.pincodeHidenEditText)).getText().toString());
        // The new PIN goes out only when save is clicked, as "new_pin_code:" followed by the
        // digits, for example "new_pin_code:0987".
        dialog.findViewById(R.id.savePinCodeButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("new_pin_code:0987"), sent);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theFormatIsAskedForOnlyWithTheRightPin() {
        PINCodeDialog dialog = new PINCodeDialog(activity, PINCodeDialog.DialogMode.CENTRAL_UNIT_FORMAT);
        dialog.show();
        // "1243" has the right digits in the wrong order and is refused; only the exact PIN sends
        // "format" and closes the dialog.
        type(dialog, "1243");
        assertTrue(sent.isEmpty());
        type(dialog, "1234");
        assertEquals(List.of("format"), sent);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRestoreIsConfirmedByItsCallbackWithoutABroadcast() {
        List<Boolean> results = new ArrayList<>();
        // In COSTUME_USE mode the params carry a header text, a message and a callback; a correct
        // PIN reports true to that callback instead of broadcasting.
        PINCodeDialog dialog = new PINCodeDialog(activity, PINCodeDialog.DialogMode.COSTUME_USE,
                new PINCodeDialogParams("Restored from Backup", "All switches will be restored", results::add));
        dialog.show();
        assertEquals("Restored from Backup", ((TextView) dialog.findViewById(R.id.headerSectionText)).getText().toString());
        type(dialog, "9999");
        // A wrong PIN calls the callback with nothing, not even false.
        assertTrue(results.isEmpty());
        type(dialog, "1234");
        assertEquals(List.of(true), results);
        assertTrue(sent.isEmpty());
        assertFalse(dialog.isShowing());
    }
}
