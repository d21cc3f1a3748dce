/*
 * Progress-dialog handler that hands over the receiver's MainActivity and, when the dialog's
 * action ends, restarts the app through Globals.restartApp.
 */
package com.norrizo.client;

import android.app.Activity;

import com.norrizo.client.dialogs.ProgressDialog;

class RestartAppStateHandler implements ProgressDialog.StateHandler {
final MessageReceiver receiver;

RestartAppStateHandler(MessageReceiver receiver) {
    this.receiver = receiver;
}

@Override
public Activity getActivity() {
    return this.receiver.activity;
}

@Override
public void onActionEnd() {
    Globals.restartApp(this.receiver.activity);
}
}
