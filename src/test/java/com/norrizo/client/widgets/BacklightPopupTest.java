/*
 * Tests the backlight levels shared by Globals and BacklightPopup. It covers the mapping from a
 * raw level to a row index and the popup that marks the current row. On a click the popup
 * broadcasts the chosen index through LocalBroadcastManager and closes.
 */
package com.norrizo.client.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The backlight levels: raw 8/4/1/0 shown as High/Medium/Low/Off, chosen as an index. */
@RunWith(RobolectricTestRunner.class)
public class BacklightPopupTest {

    @Test
    public void rawLevelsFallInTheirRow() {
        assertEquals(0, Globals.backlightValueToIndex(8));
        // 3 is not one of the raw levels, yet it lands in the Medium row, index 1, so values
        // between levels still map to a row.
        assertEquals(1, Globals.backlightValueToIndex(3));
        assertEquals(2, Globals.backlightValueToIndex(1));
        assertEquals(3, Globals.backlightValueToIndex(0));
    }

    @Test
    public void theCurrentLevelIsMarkedAndTheChosenIndexIsSent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(NorriZoApp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts from the popup are kept; sb-param carries the index, and -1
                // marks a missing extra.
                if ("BacklightPopup".equals(intent.getStringExtra("sb-source")))
                    sent.add(intent.getIntExtra("sb-param", -1));
            }
        }, new IntentFilter(Globals.LOCAL_BROADCAST_RECEIVER_ID));
        ImageView anchor = new ImageView(activity);
        activity.setContentView(anchor);
        // Raw level 4 is the current one, so Medium must be selected and High not.
        BacklightPopup.show(4, activity, anchor);
        PopupWindow popup = shadowOf(NorriZoApp.app).getLatestPopupWindow();
        assertTrue(popup.getContentView().findViewById(R.id.backlightLevelMedium).isSelected());
        assertFalse(popup.getContentView().findViewById(R.id.backlightLevelHigh).isSelected());
        popup.getContentView().findViewById(R.id.backlightLevelOff).performClick();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Off is row 3, and the same click dismisses the popup.
        assertEquals(List.of(3), sent);
        assertFalse(popup.isShowing());
    }
}
