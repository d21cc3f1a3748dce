/*
 * Builds an ordered list of time-zone ids and a label list in the same order, then maps a tapped
 * row back to its id. The two public constructors turn each screen's setSelectedTimeZoneName into
 * one shared callback, so the private constructor serves both screens. The callback runs only
 * after a row is tapped.
 */
package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.menu.settings.SettingsFragment;
import com.norrizo.client.splash.NewHomeNameFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the Java time-zone ids, ordered by their current offset, each shown with its GMT offset.
 * The chosen id goes to the screen's setSelectedTimeZoneName and the dialog closes.
 */
public class TimeZonesDialog extends Dialog {

    /**
     * Lets both screen types share one constructor through method references.
     */
    private interface OnTimeZoneSelected {
        void onSelected(String timeZoneId);
    }

    private final OnTimeZoneSelected onTimeZoneSelected;
    /**
     * Kept in the same order as the labels, so a row's position indexes its id directly.
     */
    private final List<String> timeZoneIds = new ArrayList<>();

    public TimeZonesDialog(Activity activity, NewHomeNameFragment fragment) {
        this(activity, fragment::setSelectedTimeZoneName);
    }

    public TimeZonesDialog(Activity activity, SettingsFragment fragment) {
        this(activity, fragment::setSelectedTimeZoneName);
    }

    private TimeZonesDialog(Activity activity, OnTimeZoneSelected onTimeZoneSelected) {
        super(activity, R.style.switchDialog);
        this.onTimeZoneSelected = onTimeZoneSelected;
        setContentView(R.layout.dialog_time_zones);

        ImageButton close = (ImageButton) findViewById(R.id.close);
        close.setOnClickListener(view -> dismiss());

        // Taken once so that sorting and labels use the same instant and agree on offsets that
        // include daylight time.
        final long now = System.currentTimeMillis();
        timeZoneIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
        // Zones with equal offsets are ordered by id, which keeps the order stable.
        Collections.sort(timeZoneIds, (first, second) -> {
            int byOffset = Integer.compare(TimeZone.getTimeZone(first).getOffset(now), TimeZone.getTimeZone(second).getOffset(now));
            return byOffset != 0 ? byOffset : first.compareTo(second);
        });

        List<String> labels = new ArrayList<>();
        for (String id : timeZoneIds) {
            // getOffset returns milliseconds; for example 19800000 / 60000 gives 330 minutes, and
            // -12600000 gives -210.
            int offsetMinutes = TimeZone.getTimeZone(id).getOffset(now) / 60000;
            labels.add(Globals.formatTimeZone(offsetMinutes) + "  " + id);
        }

        ListView listView = (ListView) findViewById(R.id.timeZonesListView);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            this.onTimeZoneSelected.onSelected(timeZoneIds.get(position));
        });
    }
}
