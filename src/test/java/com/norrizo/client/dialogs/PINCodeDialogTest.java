/*
 * Checks PINCodeDialog placed in front of unit actions. The dialog is built with a UnitItem and a
 * mode, and a correct PIN broadcasts one intent. That intent carries the mode name as "sb-action"
 * and the unit as "sb-param". A wrong code shows "Wrong code", clears the field and keeps the
 * dialog open. Setup matches the settings tests, except that the receiver keeps whole intents so
 * their extras can be read.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The PIN code checks in front of delete, replace and calibration. */
@RunWith(RobolectricTestRunner.class)
public class PINCodeDialogTest {
    private Activity activity;
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void screen() {
        Globals.PIN_CODE = "1234";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(NorriZoApp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The whole intent is kept so that both the action string and the parceled unit
                // can be checked.
                sent.add(intent);
            }
        }, new IntentFilter("norrizo-local-broadcast-messages"));
    }

    private static void type(PINCodeDialog dialog, String pin) {
        ((TextView) dialog.findViewById(R.id.pincodeHidenEditText)).setText(pin);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongCodeIsClearedAndSaidSoAndSendsNothing() {
        UnitItem unit = new UnitItem();
        unit.name = "Reading Lamp";
        PINCodeDialog dialog = new PINCodeDialog(activity, unit, PINCodeDialog.DialogMode.SWITCH_DELETE);
        dialog.show();
        // "4321" is not the PIN "1234".
        type(dialog, "4321");
        TextView message = dialog.findViewById(R.id.wrongCodeTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Wrong code", message.getText().toString());
        // The field is emptied after a wrong code, so the next attempt starts from no digits.
        assertEquals("", ((TextView) dialog.findViewById(R.id.pincodeHidenEditText)).getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(sent.isEmpty());

        type(dialog, "1234");
        assertFalse(dialog.isShowing());
        // Exactly one broadcast follows the right code, even though a wrong code was typed first.
        assertEquals(1, sent.size());
        assertEquals("SWITCH_DELETE", sent.get(0).getStringExtra("sb-action"));
        // The unit comes back out of the parcel with its name intact.
        assertEquals("Reading Lamp", ((UnitItem) sent.get(0).getParcelableExtra("sb-param")).name);
    }

    @Test
    public void aLockedUnitIsHintedAndTheCodeIsComparedAsANumber() {
        // A three-digit PIN shows that the comparison is numeric: the typed "0123" is accepted
        // because it equals 123 as a number.
        Globals.PIN_CODE = "123";
        PINCodeDialog dialog = new PINCodeDialog(activity, new UnitItem(), PINCodeDialog.DialogMode.SWITCH_REPLACE);
        // Called before show(), setLockedMessage(true) fills the wrong-code view with a locked
        // hint when the dialog opens.
        dialog.setLockedMessage(true);
        dialog.show();
        assertEquals("This switch is locked. Enter the PIN code to continue.",
                ((TextView) dialog.findViewById(R.id.wrongCodeTextView)).getText().toString());
        type(dialog, "0123");
        assertEquals("SWITCH_REPLACE", sent.get(0).getStringExtra("sb-action"));
    }

    @Test
    public void ownUseReportsOnlyAValidCodeToItsCaller() {
        List<Boolean> results = new ArrayList<>();
        PINCodeDialog dialog = new PINCodeDialog(activity, PINCodeDialog.DialogMode.COSTUME_USE,
                new PINCodeDialogParams("Shutter Calibration", "wait", results::add));
        dialog.show();
        assertEquals("Shutter Calibration", ((TextView) dialog.findViewById(R.id.headerSectionText)).getText().toString());
        type(dialog, "1111");
        assertTrue(results.isEmpty());
        type(dialog, "1234");
        assertEquals(List.of(true), results);
        // No broadcast is sent in own-use mode, even after the correct code.
        assertTrue(sent.isEmpty());
    }
}
