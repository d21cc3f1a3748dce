/*
 * Receives Firebase Cloud Messaging events: a new registration token is only logged, and a message
 * with a titled notification part is shown as an alert dialog on the app's current activity. The
 * dialog is built on that activity's UI thread and has a single continue button with an empty
 * listener, so pressing it only closes the dialog.
 */
package com.norrizo.client.firebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;

public class NorriZoFirebaseMessagingService extends FirebaseMessagingService {

    public static String TAG = "Firebase";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        RemoteMessage.Notification notification = message.getNotification();
        final Activity currentActivity = NorriZoApp.app.getCurrentActivity();

        // Data-only messages, notifications without a title, and messages arriving while no
        // activity is current are dropped without being shown.
        if ((notification == null) || (notification.getTitle() == null) || (currentActivity == null)) {
            return;
        }

        // Show the notification as a dialog on the current activity
        currentActivity.runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
            alertDialogBuilder.setTitle(notification.getTitle());
            alertDialogBuilder.setMessage(notification.getBody());
            alertDialogBuilder.setPositiveButton(getString(R.string.btn_continue), (dialog, which) -> {});
            alertDialogBuilder.show();
        });
    }
}
