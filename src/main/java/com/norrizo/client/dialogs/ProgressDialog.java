package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrizo.client.R;

/**
 * Non-cancelable progress for work the central unit does on its own (format, restore, removing a
 * user or device). It walks through the given states, each shown for its number of seconds, with
 * one bar over the whole time, then closes and calls the handler's onActionEnd.
 */
public class ProgressDialog extends Dialog {

    /**
     * Supplies the activity the dialog is shown over and is told when the last state has ended.
     */
    public interface StateHandler {
        Activity getActivity();

        void onActionEnd();
    }

    private static final int TICK_MILLIS = 1000;

    private final StateHandler stateHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleTextView;
    private TextView stateTextView;
    private ProgressBar progressBar;
    private String[] stateNames = new String[0];
    private int[] durations = new int[0];
    private int elapsedSeconds = 0;

    public ProgressDialog(StateHandler stateHandler) {
        super(stateHandler.getActivity(), R.style.switchDialog);
        this.stateHandler = stateHandler;
        setContentView(R.layout.dialog_progress_states);
        setCancelable(false);

        titleTextView = (TextView) findViewById(R.id.progressTitle);
        stateTextView = (TextView) findViewById(R.id.progressStateText);
        progressBar = (ProgressBar) findViewById(R.id.progressStatesBar);
    }

    /**
     * Builds a dialog for the handler's activity and shows it at once. stateNames and durations
     * are paired entry by entry; durations are in seconds. Must be called on the UI thread.
     */
    public static void showProgressDialog(StateHandler stateHandler, String title, String[] stateNames, int[] durations) {
        ProgressDialog progressDialog = new ProgressDialog(stateHandler);
        progressDialog.start(title, stateNames, durations);
    }

    private void start(String title, String[] stateNames, int[] durations) {
        this.stateNames = stateNames;
        this.durations = durations;
        titleTextView.setText(title);

        int totalSeconds = 0;
        for (int seconds : durations) {
            totalSeconds += seconds;
        }
        progressBar.setMax(totalSeconds);
        progressBar.setProgress(0);
        elapsedSeconds = 0;
        updateState();

        show();
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            progressBar.setProgress(elapsedSeconds);
            if (elapsedSeconds >= progressBar.getMax()) {
                if (isShowing()) {
                    dismiss();
                }
                stateHandler.onActionEnd();
                return;
            }
            updateState();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    /**
     * Shows the name of the state the elapsed time falls in.
     */
    private void updateState() {
        int stateEnd = 0;
        for (int i = 0; i < durations.length && i < stateNames.length; i++) {
            stateEnd += durations[i];
            if (elapsedSeconds < stateEnd) {
                stateTextView.setText(stateNames[i]);
                return;
            }
        }
    }
}
