/*
 * Gives each subclass one receiver, registered with LocalBroadcastManager for the action
 * Globals.LOCAL_BROADCAST_RECEIVER_ID in onResume and removed in onPause, so only intents sent
 * while the activity is resumed reach handleReceivedMessage; those sent in between are not
 * delivered later.
 */
package com.norrizo.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the app's activities: while the activity is in front, every local broadcast of the app
 * reaches handleReceivedMessage.
 */
public abstract class NorriZoBaseActivity extends FragmentActivity {

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, where LocalBroadcastManager delivers asynchronous
            // broadcasts.
            handleReceivedMessage(context, intent);
        }
    };

    public abstract void handleReceivedMessage(Context context, Intent intent);

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Globals.LOCAL_BROADCAST_RECEIVER_ID));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
}
