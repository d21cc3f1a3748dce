/*
 * Tests the dimmer dialog shown through DialogHelper: how a stored level maps to the slider and
 * back, and when a drag sends a value. Stored values run up to 99, which the slider and label show
 * as 100. Releasing the slider or pressing the max or min button closes the dialog and passes the
 * unit to the callback.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DimmerDialogTest {
    /**
     * Built anew for each test, because JUnit makes a new test object for every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private UnitItem chosen;

    @After
    public void closeTheDialog() {
        // DialogHelper holds the dialog it showed, so that dialog is closed here before the next
        // test opens another.
        DialogHelper.getInstance().hideDialog();
    }

    private Dialog open(int value) {
        UnitItem item = new UnitItem();
        item.unitId = 1;
        item.type = 11;
        item.value = value;
        // The callback keeps the chosen unit, so release and the button checks can read its value.
        DialogHelper.getInstance().showDimmerDialog(activity, item, unit -> chosen = unit);
        return ShadowDialog.getLatestDialog();
    }

    private int release(Dialog dialog, int progress) {
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        bar.setProgress(progress);
        // Calls the listener's stop-tracking method directly, as if the finger left the slider;
        // this is what sends the value and closes the dialog.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertFalse(dialog.isShowing());
        return chosen.value;
    }

    @Test
    public void fullBrightnessIsStoredAs99AndShownAs100() {
        Dialog dialog = open(99);
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.dimmerValue)).getText().toString());
        assertTrue(dialog.findViewById(R.id.maxButton).isSelected());
        // Slider 100 is stored as 99, while 98 and 0 are stored as they are.
        assertEquals(99, release(dialog, 100));
        assertEquals(98, release(open(0), 98));
        assertEquals(0, release(open(50), 0));
        open(50).findViewById(R.id.maxButton).performClick();
        assertEquals(99, chosen.value);
        Dialog off = open(50);
        off.findViewById(R.id.minButton).performClick();
        assertEquals(0, chosen.value);
        assertFalse(off.isShowing());
    }

    /** A pause while dragging sends only from a dialog without a listener, full power as 99. */
    @Test
    public void aPauseWhileDraggingSendsOnlyWhereTheDialogBroadcasts() throws Exception {
        List<Integer> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(((UnitItem) intent.getParcelableExtra("sb-param")).value);
            }
        }, new IntentFilter("norrizo-local-broadcast-messages"));
        ((SeekBar) open(50).findViewById(R.id.seekBar)).setProgress(70);
        // Real time has to pass for the pause to count; idling the main looper then delivers
        // whatever the local broadcast manager queued.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        UnitItem item = new UnitItem();
        item.type = 11;
        item.value = 50;
        // This dialog is opened with true instead of a callback, so it has no listener; the first
        // dialog's drag to 70 must have sent nothing.
        DialogHelper.getInstance().showDimmerDialog(activity, item, true);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar)).setProgress(100);
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(99), sent);
    }
}
