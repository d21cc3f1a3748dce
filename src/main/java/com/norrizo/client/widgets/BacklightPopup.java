package com.norrizo.client.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;

/**
 * Drop-down under the backlight icon with the four backlight levels. The chosen level goes out as
 * a local broadcast from "BacklightPopup" whose "sb-param" is the index into Globals.BACKLIGHT_LEVEL,
 * BACKLIGHT_STRINGS and BACKLIGHT_ICONS; the screen that hosts the unit sends it on.
 */
public class BacklightPopup {
    public static final String NOTIFICATION_ID = "BacklightPopup";

    /**
     * Row ids in index order: high, medium, low, off.
     */
    private static final int[] ROW_IDS = {R.id.backlightLevelHigh, R.id.backlightLevelMedium, R.id.backlightLevelLow, R.id.backlightLevelOff};

    /**
     * currentBacklightLevel is the raw level (8, 4, 1 or 0); its row is shown selected.
     */
    public static void show(int currentBacklightLevel, Activity activity, ImageView anchor) {
        View content = activity.getLayoutInflater().inflate(R.layout.popup_backlight, null);
        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);

        int currentIndex = Globals.backlightValueToIndex(currentBacklightLevel);
        for (int i = 0; i < ROW_IDS.length; i++) {
            final int index = i;
            TextView row = (TextView) content.findViewById(ROW_IDS[i]);
            row.setText(Globals.BACKLIGHT_STRINGS[i]);
            row.setCompoundDrawablesWithIntrinsicBounds(Globals.BACKLIGHT_ICONS[i], 0, 0, 0);
            row.setSelected(i == currentIndex);
            row.setOnClickListener(view -> {
                popupWindow.dismiss();
                Intent intent = new Intent(Globals.LOCAL_BROADCAST_RECEIVER_ID);
                intent.putExtra(Globals.EXTRA_SOURCE, NOTIFICATION_ID);
                intent.putExtra(Globals.EXTRA_PARAM, index);
                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
            });
        }

        popupWindow.showAsDropDown(anchor);
    }
}
