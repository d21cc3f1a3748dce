/*
 * A dialog sets a dimmer unit's level through a max button, an off button or a seek bar. A final
 * choice (button tap or bar release) stores the level in unitItem.value, with the bar's 100 stored
 * as 99. It then calls actionListener if one is set, or sends a local broadcast carrying the item
 * if withAction is true. After that it hides the dialog through dialogHelper. While the bar is
 * dragged, a restartable Timer sends interim broadcasts after 500 ms without movement and leaves
 * the dialog open.
 */
package com.norrizo.client.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.data.UnitItem;

import java.util.Timer;
import java.util.TimerTask;

public class DimmerDialog extends BaseDialog {
    public static final String NOTIFICATION_ID = "DimmerDialog";
    /**
     * Delay in milliseconds passed to Timer.schedule; each bar movement pushes the interim
     * broadcast this far into the future.
     */
    public static final int WAIT_BEFORE_SENDING_COMMAND = 500;
    DisplayMetrics metrics;
    UnitItem unitItem;
    DialogHelper dialogHelper;
    Context context;
    /**
     * True only through the first constructor; with no listener, it decides whether changes are
     * broadcast at all.
     */
    boolean withAction;
    SeekBar seekBar;
    /**
     * Pending debounce timer, or null when none is scheduled; runTimer and stopTimer keep it to at
     * most one.
     */
    Timer touchStopTimer;

    /**
     * Broadcast-driven variant: no listener is assigned here, so delivery depends on withAction.
     */
    public DimmerDialog(final Context context, final DialogHelper dialogHelper, UnitItem unitItem, boolean withAction) {
        super(context, R.style.switchDialog);

        this.dialogHelper = dialogHelper;
        setContentView(R.layout.dialog_dimmer);

        this.withAction = withAction;
        this.context = context;
        this.unitItem = unitItem;

        // Must run after setContentView and after the fields are set, because init looks up views
        // and reads context and unitItem.
        init();
    }

    /**
     * Listener-driven variant: withAction is forced false, so the listener is the only way a value
     * leaves the dialog, and the timer never sends anything.
     */
    public DimmerDialog(final Context context, final DialogHelper dialogHelper, UnitItem unitItem, ActionListener actionListener) {
        super(context, R.style.switchDialog);

        this.actionListener = actionListener;
        this.dialogHelper = dialogHelper;
        setContentView(R.layout.dialog_dimmer);

        this.withAction = false;
        this.context = context;
        this.unitItem = unitItem;

        init();
    }

    private void init() {
        metrics = context.getResources().getDisplayMetrics();
        // set the icon
        ImageView icon = findViewById(R.id.switchIconImageButton);
        // A per-type bitmap takes priority; only when it is null does the icon fall back to the
        // drawable chosen by iconIndex.
        Bitmap bmp = Globals.getImageBySwitchType(context, unitItem, true);
        if (bmp != null)
            icon.setImageBitmap(bmp);
        else
            icon.setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));

        // on click listeners
        Button max = findViewById(R.id.maxButton);
        max.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 99 is the highest stored level; the bar shows it as 100.
                unitItem.value = 99;
                if (actionListener != null)
                    actionListener.onAction(unitItem);
                else if (withAction) {
                    // The same payload is used on every send path: the action string, "sb-source"
                    // naming this dialog, and the item under "sb-param".
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                // Closes in every case, even when neither the listener nor the broadcast sent
                // anything.
                dialogHelper.hideDialog();
            }
        });
        Button off = findViewById(R.id.minButton);
        off.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Off always stores 0, which the bar and handleButtons treat as the off position.
                unitItem.value = 0;
                if (actionListener != null)
                    actionListener.onAction(unitItem);
                else if (withAction) {
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                dialogHelper.hideDialog();
            }
        });

        // Sets the button selection for the starting value before any touch happens (a stored 99
        // is full power, as on the bar).
        handleButtons(unitItem.value == 99 ? 100 : unitItem.value, max, off);

        // name and zone name
        ((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
        ((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);

        // close button
        ImageButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelper.hideDialog();
            }
        });

        seekBar = findViewById(R.id.seekBar);
        // The stored 99 is widened to 100 so the bar reaches its end; a stored 99 shows as 100 and
        // "100%", while 40 stays 40.
        int value = unitItem.value;
        if (value == 99)
            value = 100;
        // This is set before the listener is attached, so the starting value neither restarts the
        // timer nor triggers a send.
        seekBar.setProgress(value);
        final TextView seekBarValue = (TextView) findViewById(R.id.dimmerValue);
        seekBarValue.setText(String.valueOf(value) + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cancels any pending interim tick first, so the release is the last send for this
                // drag.
                stopTimer();

                // Narrows the bar back to the stored scale: 100 becomes 99, while 37 stays 37. The
                // release always sends, even if the value equals the one the timer already sent.
                unitItem.value = seekBar.getProgress() == 100 ? 99 : seekBar.getProgress();
                if (actionListener != null)
                    actionListener.onAction(unitItem);
                else if (withAction) {
                    Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", NOTIFICATION_ID);
                    intent.putExtra("sb-param", unitItem);
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
                dialogHelper.hideDialog();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Its result is discarded.
                position();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for every progress change, so the label, the button highlights and the
                // timer all track the bar as it moves.
                seekBarValue.setText(String.valueOf(progress) + "%");
                handleButtons(progress, max, off);
                // Every progress change restarts the 500 ms timer. While the user drags, a
                // broadcast (with withAction and no listener) goes out only after movement pauses
                // for 500 ms.
                runTimer();
            }
        });
    }

    private int getDimmerTextMargin(int progress) {
        double width = metrics.density * 40.0F;
        double maxMargin = metrics.density * 290.0F;
        double off = metrics.density * 10.0F;
        double result = maxMargin - ((maxMargin - width) / 100.0) * progress + off;
        return (Double.valueOf(result)).intValue();
    }
    /**
     * Works on the bar's 0–100 scale; only exactly 0 selects off and only exactly 100 selects max,
     * and any other value clears both.
     */
    private void handleButtons(int progress, Button max, Button off) {
        if (progress == 0) {
            off.setSelected(true);
            max.setSelected(false);
        } else if (progress == 100) {
            off.setSelected(false);
            max.setSelected(true);
        } else {
            off.setSelected(false);
            max.setSelected(false);
        }
    }
    /**
     * Returns the stored level on the 0–99 scale, which reflects the last tap, release or interim
     * tick.
     */
    public int getState() {
        return unitItem.value;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void position() {
        Button minButton = findViewById(R.id.minButton);
        int loc[] = new int[2];
        minButton.getLocationOnScreen(loc);    // gets loc relative to the screen
        minButton.getLocationInWindow(loc);    // gets loc relative to the window
    }

    /**
     * Called from both the UI thread and the timer's own thread. Nulling the field lets runTimer
     * start fresh and makes repeated calls harmless.
     */
    private void stopTimer() {
        if (touchStopTimer != null) {
            Log.d("DimmerDialog", "stopTimer");
            touchStopTimer.cancel();
            touchStopTimer.purge();
            touchStopTimer = null;
        }
    }

    /**
     * Every call discards the previous timer and starts a new Timer, which runs on its own thread,
     * with one task due after 500 ms.
     */
    private void runTimer() {
        stopTimer();
        touchStopTimer = new Timer();
        touchStopTimer.schedule(new doActionOnTimerTik(), WAIT_BEFORE_SENDING_COMMAND);
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. It broadcasts only when there is no
     * listener and withAction is true, as on release, and it leaves the dialog open.
     */
    class doActionOnTimerTik extends TimerTask {
        @Override
        public void run() {
            Log.d("***", "doActionOnTimerTik");
            // Clears the now-finished timer so the field no longer points at it.
            stopTimer();
            // 100 on the bar is stored as 99, as on release.
            int value = seekBar.getProgress() == 100 ? 99 : seekBar.getProgress();
            // Sends only when the value changed since the last send. For example, with 30 stored,
            // a pause at 50 sends and stores 50, and a second pause at 50 sends nothing.
            if (actionListener == null && withAction && unitItem.value != value) {
                unitItem.value = value;
                Intent intent = new Intent("norrizo-local-broadcast-messages");
                intent.putExtra("sb-source", NOTIFICATION_ID);
                intent.putExtra("sb-param", unitItem);
                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
            }
        };
    }
}
