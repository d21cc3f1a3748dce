/*
 * Dialog that warns about a unit's weak radio signal. It shows the unit's RSSI value and a
 * signal-quality panel, and lets the user refresh the reading or decide whether to go on. The
 * retry button and the refresh icon both request the unit's current status from the control unit
 * and, on success, redraw the panel on the UI thread through setQualityPanelWithSwitch. Cancel and
 * continue send a local broadcast tagged with NOTIFICATION_ID plus CANCEL or CONTINUE for any
 * registered receiver, then close the dialog.
 */
package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.widgets.SignalQuality;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.UnitItem;

public class BadSignalDialog extends Dialog {
    UnitItem mUnitItem;
    LinearLayout signalLinearLayout;
    Dialog dialog;
    Activity activity;
    /**
     * Placed in the broadcast's sb-source extra so a receiver can tell this dialog's answer apart
     * from other messages sent on the same action.
     */
    public final static String NOTIFICATION_ID = "BadSignalDialog";

    public BadSignalDialog(Activity ownerActivity, UnitItem item) {
        super(ownerActivity, R.style.switchDialog);
        // Set so that getOwnerActivity in the status callbacks can reach the activity for
        // runOnUiThread.
        setOwnerActivity(ownerActivity);

        setContentView(R.layout.dialog_bad_signal);
        signalLinearLayout = findViewById(R.id.signalLinearLayout);
        // Inside the anonymous listeners, this refers to the listener, so the dialog is kept in a
        // field for dismiss.
        dialog = this;
        activity = ownerActivity;
        mUnitItem = item;
        TextView rssiTextView = findViewById(R.id.rssiTextView);
        // The initial text uses the RSSI stored in the passed item; a successful refresh replaces
        // it.
        rssiTextView.setText("RSSI Value: " + mUnitItem.rssiEu);

        ImageButton close = findViewById(R.id.close);
        Button cancelButton = findViewById(R.id.cancelButton);
        Button continueButton = findViewById(R.id.continueButton);
        Button retryButton = findViewById(R.id.retryButton);
        ImageView refreshSignal = findViewById(R.id.imageButtonRefreshSignal);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On failure the callback does nothing, so the old reading stays on screen. On
                // success the response is cast to SingleEuStatus, so getUnitStatus must deliver
                // that type.
                CuInterface.getUnitStatus(mUnitItem, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean isFailed) {
                        if (!isFailed) {
                            SingleEuStatus unitStatus = (SingleEuStatus) response;
                            // The response may arrive off the UI thread, so views are touched only
                            // through runOnUiThread.
                            Activity activity = getOwnerActivity();
                            if (activity != null) {
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // response contains latest item info
                                                setQualityPanelWithSwitch(unitStatus.rssiEu);
                                            }
                                        }
                                );
                            }
                        }
                    }
                });

            }
        });

        // Same request and panel update as the retry button.
        refreshSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CuInterface.getUnitStatus(mUnitItem, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean isFailed) {
                        if (!isFailed) {
                            SingleEuStatus unitStatus = (SingleEuStatus) response;
                            Activity activity = getOwnerActivity();
                            if (activity != null) {
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // response contains latest item info
                                                setQualityPanelWithSwitch(unitStatus.rssiEu);
                                            }
                                        }
                                );
                            }
                        }
                    }
                });

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Both answer buttons differ only in the sb-param value they send.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string must match the one the receivers register for; sb-param
                // carries the user's answer.
                Intent intent = new Intent("norrizo-local-broadcast-messages");
                intent.putExtra("sb-source", NOTIFICATION_ID);
                intent.putExtra("sb-param", "CANCEL");
                // Sent through the application-wide context held in NorriZoApp.app rather than the
                // owner activity.
                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                dialog.dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("norrizo-local-broadcast-messages");
                intent.putExtra("sb-source", NOTIFICATION_ID);
                intent.putExtra("sb-param", "CONTINUE");
                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                dialog.dismiss();
            }
        });

    }

    /**
     * Redraws the quality panel for the given RSSI through SignalQuality and rewrites the text to
     * match.
     */
    protected void setQualityPanelWithSwitch(int rssiEu) {
        SignalQuality.setQualityValue(signalLinearLayout, rssiEu);
        TextView rssiTextView = findViewById(R.id.rssiTextView);
        String rssiValueText = "RSSI Value: " + rssiEu;
        // The text view is looked up again, and the text is skipped if the view is absent.
        if (rssiTextView != null)
            rssiTextView.setText(rssiValueText);
    }

}
