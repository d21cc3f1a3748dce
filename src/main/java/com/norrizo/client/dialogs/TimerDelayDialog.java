package com.norrizo.client.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.widgets.KeyboardView;
import com.norrizo.data.UnitItem;

/**
 * Run time for a timed power unit (boiler, water heater). The time is typed as HH:MM:SS on the
 * keypad; the unit's value counts steps of Globals.BOILER_VALUE_FACTOR minutes, so the typed time
 * is rounded to the nearest step. Off sends 0. Each final choice writes unitItem.value, reports it
 * and closes the dialog, like the other unit dialogs.
 */
public class TimerDelayDialog extends BaseDialog {
    public static final String NOTIFICATION_ID = "TimerDelayDialog";
    /**
     * Values above 100 are status codes, so 100 steps (5 hours) is the longest run.
     */
    public static final int MAX_VALUE = 100;

    DialogHelper dialogHelper;
    Context context;
    UnitItem unitItem;
    boolean withAction;
    KeyboardView keyboardView;
    Button setButton;

    /**
     * Without a listener, withAction decides whether the choice is sent as a local broadcast.
     */
    public TimerDelayDialog(Context context, DialogHelper dialogHelper, UnitItem unitItem, boolean withAction) {
        super(context, R.style.switchDialog);
        setContentView(R.layout.dialog_timer_delay);
        this.dialogHelper = dialogHelper;
        this.withAction = withAction;
        this.context = context;
        this.unitItem = unitItem;
        init();
    }

    /**
     * The listener is the only way the choice is reported; nothing is broadcast.
     */
    public TimerDelayDialog(Context context, DialogHelper dialogHelper, UnitItem unitItem, ActionListener actionListener) {
        super(context, R.style.switchDialog);
        setContentView(R.layout.dialog_timer_delay);
        this.dialogHelper = dialogHelper;
        this.withAction = false;
        this.context = context;
        this.unitItem = unitItem;
        this.actionListener = actionListener;
        init();
    }

    private void init() {
        ImageView icon = (ImageView) findViewById(R.id.switchIconImageButton);
        Bitmap bmp = Globals.getImageBySwitchType(context, unitItem, true);
        if (bmp != null)
            icon.setImageBitmap(bmp);
        else
            icon.setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));

        ((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
        ((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);

        ImageButton closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(v -> dialogHelper.hideDialog());

        setButton = (Button) findViewById(R.id.timerDelaySetButton);
        setButton.setText(context.getString(R.string.ok));
        setButton.setOnClickListener(v -> commit(secondsToValue(keyboardView.getTimerInSeconds())));

        Button offButton = (Button) findViewById(R.id.timerDelayOffButton);
        offButton.setText(context.getString(R.string.off));
        offButton.setOnClickListener(v -> commit(0));

        keyboardView = (KeyboardView) findViewById(R.id.timerDelayKeyboard);
        keyboardView.setOnDataChangedListener((valid, timeInSeconds) -> setButton.setEnabled(valid));
        keyboardView.setMaxValueInSeconds(valueToSeconds(MAX_VALUE));
        keyboardView.setMaximumValueLabelVisibility(View.VISIBLE);
        // Statuses above MAX_VALUE are not run times, so they start the keypad at zero.
        int value = unitItem.value;
        keyboardView.setValue(value > 0 && value <= MAX_VALUE ? valueToSeconds(value) : 0);
        keyboardView.setEnableState(true);
    }

    private void commit(int value) {
        unitItem.value = value;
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

    private static int valueToSeconds(int value) {
        return (int) (value * Globals.BOILER_VALUE_FACTOR * 60);
    }

    /**
     * For example 00:10:00 is 600 seconds, 3.3 steps of 3 minutes, and gives 3. Any time above
     * zero gives at least one step.
     */
    private static int secondsToValue(int seconds) {
        if (seconds <= 0) {
            return 0;
        }
        int value = (int) Math.round(seconds / (Globals.BOILER_VALUE_FACTOR * 60));
        return Math.min(MAX_VALUE, Math.max(1, value));
    }

    public int getState() {
        return unitItem.value;
    }
}
