/*
 * Opens the shutter dialog through DialogHelper for a UnitItem and checks its seek bar and its two
 * end buttons. The bar runs opposite to the unit value: progress is 100 minus value, so a value of
 * 30 shows 70 and the text "70%". Moving the bar only updates which end button is selected. The
 * unit reaches the callback when tracking stops or a button is tapped, and the dialog then closes.
 * @After hides whatever dialog DialogHelper holds, so a dialog left open does not carry into the
 * next test.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShutterDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set by the callback, so it stays null until the dialog commits a value.
     */
    private UnitItem chosen;

    @After
    public void closeTheDialog() {
        DialogHelper.getInstance().hideDialog();
    }

    private Dialog open(int value) {
        UnitItem item = new UnitItem();
        item.unitId = 2;
        item.type = 16;
        item.value = value;
        DialogHelper.getInstance().showShutterDialog(activity, item, unit -> chosen = unit);
        // The dialog is taken as the most recent one Robolectric recorded, so open() needs no
        // handle from DialogHelper.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theBarRunsFromOpenToClosed() {
        Dialog dialog = open(30);
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        assertEquals(70, bar.getProgress());
        assertEquals("70%", ((TextView) dialog.findViewById(R.id.dimmerValue)).getText().toString());
        assertFalse(dialog.findViewById(R.id.maxImageButton).isSelected());
        // Progress 0 stands for value 100, fully open, which selects the max button.
        bar.setProgress(0);
        assertTrue(dialog.findViewById(R.id.maxImageButton).isSelected());
        assertNull(chosen);    // dragging commits nothing
        bar.setProgress(100);
        assertTrue(dialog.findViewById(R.id.minImageButton).isSelected());
        // setProgress does not call onStopTrackingTouch, so the release is simulated directly; it
        // commits 100 - 100 = 0.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0, chosen.value);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theButtonsOpenAndCloseFully() {
        // The max button commits 100 and the min button commits 0, whatever the starting value.
        open(30).findViewById(R.id.maxImageButton).performClick();
        assertEquals(100, chosen.value);
        open(30).findViewById(R.id.minImageButton).performClick();
        assertEquals(0, chosen.value);
        // A unit opened at value 100 shows the max button already selected.
        assertTrue(open(100).findViewById(R.id.maxImageButton).isSelected());
    }
}
