/*
 * Uses the UsersJob harness to open the sole administrator's details and try to delete that user's
 * only device after entering the PIN. Between checks the test advances the main looper in 100 ms
 * steps until a "Last administrator" dialog appears. It then checks that the stored user record
 * still lists exactly one device.
 */
package com.norrizo.client.menu.users;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.norrizo.client.R;

import jobs.users.UsersJob;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The unit's refusal to remove the last administrator's last phone, as the details screen shows it. */
public class UserDetailsActivityTest extends UsersJob {
    @Test
    public void lastAdministratorsPhoneStays() throws Exception {
        registeredAdministrator();
        Activity details = openDetails("admin");
        tap(root(details), "Devices");
        tap(details.findViewById(R.id.deleteDeviceButton));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pincodeHidenEditText)).setText("1234");
        idleUntil("the refusal", () -> {
            // Each check first moves the main looper on by 100 ms, so delayed UI work can run
            // before the dialog is looked for.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return dialogWith("Last administrator") != null;
        });
        // The refusal left the device in the stored record, so the list still has one entry.
        assertEquals(1, standInUser("admin@home.example").getAsJsonArray("devices").size());
    }
}
