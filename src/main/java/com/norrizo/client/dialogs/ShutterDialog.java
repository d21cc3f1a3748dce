/*
 * Shows a control for one unit's level from 0 to 100 with max and min buttons and a seek bar. Each
 * control sets unitItem.value, reports the unit to an ActionListener or, with none and withAction
 * set, as a local broadcast whose "sb-source" is NOTIFICATION_ID, and then asks the DialogHelper
 * to hide the dialog. The seek bar runs in reverse, progress being 100 minus the value, and
 * dragging only updates the percentage text and the button selection until the touch ends.
 */
package com.norrizo.client.dialogs;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.data.UnitItem;

public class ShutterDialog extends BaseDialog {
    public static final String NOTIFICATION_ID = "ShutterDialog";

    DialogHelper dialogHelper;
    Context context;
    DisplayMetrics metrics;
    UnitItem unitItem;
    ImageButton stop;
    /**
     * Read only when actionListener is null; the ActionListener constructor sets it false.
     */
    boolean withAction;

    /**
     * With withAction false and no listener, the controls still change unitItem.value and close
     * the dialog but report nothing.
     */
    public ShutterDialog(final Context context, DialogHelper dialogHelper, final UnitItem unitItem, boolean withAction) {
        super(context, R.style.switchDialog);
        setContentView(R.layout.dialog_tris);
        this.dialogHelper = dialogHelper;
        this.withAction = withAction;
        this.context = context;
        this.unitItem = unitItem;
        init();
    }

    public ShutterDialog(final Context context, DialogHelper dialogHelper, final UnitItem unitItem, ActionListener actionListener) {
        super(context, R.style.switchDialog);
        setContentView(R.layout.dialog_tris);
        this.dialogHelper = dialogHelper;
        this.withAction = false;
        this.context = context;
        this.unitItem = unitItem;
        this.actionListener = actionListener;
        init();
    }

    private void init() {
        metrics = context.getResources().getDisplayMetrics();

        ImageView icon = (ImageView)findViewById(R.id.switchIconImageButton);
        icon.setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));

        final ImageButton max = (ImageButton) findViewById(R.id.maxImageButton);
        max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Max sets the full level of 100, which handleButtons shows as the max button
                // selected.
                unitItem.value = 100;
                if (actionListener != null) {
                    actionListener.onAction(unitItem);
                } else if (withAction) {
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                // The dialog is closed through the helper on every path, whether or not anything
                // was reported.
                dialogHelper.hideDialog();
            }
        });
        final ImageButton off = (ImageButton) findViewById(R.id.minImageButton);
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unitItem.value = 0;
                if (actionListener != null) {
                    actionListener.onAction(unitItem);
                } else if (withAction) {
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                dialogHelper.hideDialog();
            }
        });

        // Marks the starting button from the stored value: 0 selects min, 100 selects max,
        // anything else neither.
        handleButtons(unitItem.value, max, off);

        TextView unitName = (TextView) findViewById(R.id.unitName);
        TextView unitLocation = (TextView) findViewById(R.id.unitLocation);

        unitName.setText(unitItem.name);
        unitLocation.setText(unitItem.zoneName);

        ImageButton close = (ImageButton) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogHelper.hideDialog();
            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        // A value of 30 gives progress 70, so the bar starts at 70 and the text reads "70%".
        int progress = valueToProgress(unitItem.value);
        seekBar.setProgress(progress);

        final TextView seekBarValue = (TextView) findViewById(R.id.dimmerValue);
        seekBarValue.setText(progress + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // The value changes only when the touch ends; releasing at progress 25 stores 75.
                unitItem.value = progressToValue(sb.getProgress());

                if (actionListener != null) {
                    actionListener.onAction(unitItem);
                } else if (withAction) {
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                dialogHelper.hideDialog();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Runs for programmatic and user moves alike; progress 0 means value 100, so max
            // becomes selected.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int value = progressToValue(progress);

                seekBarValue.setText(progress + "%");

                handleButtons(value, max, off);
            }
        });
    }

    /**
     * Maps progress 0 to 100 linearly from 290dp down to 40dp, adds 10dp, and returns pixels; at
     * density 2 and progress 50: 580 - (580 - 80) / 100 * 50 + 20 = 350.
     */
    private int getDimmerTextMargin(int progress) {

        double minValue = 40 * metrics.density;
        double maxValue = 290 * metrics.density;
        double textSize = 10 * metrics.density;
        return Double.valueOf(maxValue - (maxValue - minValue) / (100) * progress + textSize).intValue();
    }

    /**
     * Installs new wrap-content RelativeLayout params with only a top margin, so any earlier
     * layout params or rules on the view are replaced.
     */
    private void setMarginsTextView(TextView v, int top) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, top, 0, 0);
        v.setLayoutParams(params);
    }

    private void handleButtons(int value, ImageButton max, ImageButton off) {
        if (value == 0) {
            off.setSelected(true);
            max.setSelected(false);
        } else if (value == 100) {
            off.setSelected(false);
            max.setSelected(true);
        } else {
            off.setSelected(false);
            max.setSelected(false);
        }

    }

    /**
     * Get the state of this unit.
     *
     * @return state
     */
    public int getState() {
        // Returns the level last written by a control, even when nothing was reported.
        return unitItem.value;
    }

    // convert the progress (relative to the seekBar width) to the value (0%-100%)
    private int progressToValue(int progress) {
        return (100 - progress);
    }

    //convert value (0%-100%) to the progress (relative to the seekBar width)
    private int valueToProgress(int value) {
        // The two mappings are each other's inverse, so valueToProgress(progressToValue(p)) equals
        // p for every p.
        return (100 - value);
    }

}
