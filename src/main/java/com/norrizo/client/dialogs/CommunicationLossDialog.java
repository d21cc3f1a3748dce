package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrizo.client.R;

/**
 * Blocking message over the main screens. With reconnecting set it shows a spinner and has no
 * button: the activity cancels it when the connection comes back. Otherwise it is a plain message
 * that the user closes with OK. Back does not close it in either form.
 */
public class CommunicationLossDialog extends Dialog {

    /**
     * True while any instance is on screen. Screens that must not close under the message read it
     * through isShown().
     */
    private static boolean shown = false;

    private TextView messageTextView;

    public CommunicationLossDialog(Activity activity, boolean reconnecting) {
        super(activity, R.style.switchDialog);
        setContentView(R.layout.dialog_communication_loss);
        setCancelable(false);

        messageTextView = (TextView) findViewById(R.id.communicationLossMessage);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.communicationLossProgress);
        Button okButton = (Button) findViewById(R.id.communicationLossOkButton);

        progressBar.setVisibility(reconnecting ? View.VISIBLE : View.GONE);
        okButton.setVisibility(reconnecting ? View.GONE : View.VISIBLE);
        okButton.setText(activity.getString(R.string.ok));
        okButton.setOnClickListener(view -> dismiss());
    }

    /**
     * Sets the message text; may be called again while the dialog is shown.
     */
    public void setMessage(String message) {
        messageTextView.setText(message);
    }

    public static boolean isShown() {
        return shown;
    }

    @Override
    public void show() {
        super.show();
        shown = true;
    }

    /**
     * cancel() also ends here, so the flag is cleared however the dialog goes away.
     */
    @Override
    public void dismiss() {
        shown = false;
        super.dismiss();
    }
}
