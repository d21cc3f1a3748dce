/*
 * Handles local broadcasts keyed by the "sb-source" extra, turning them into CuInterface commands
 * or MainActivity actions. Timer, dimmer, IR and shutter dialogs send a UnitItem in "sb-param",
 * which becomes a unit operation. PINCodeDialog sends a BroadCastMessage whose text selects
 * formatting, a new PIN, or time sync. "Error:Forbidden" shows the access-forbidden dialog.
 */
package com.norrizo.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.menu.settings.SettingsFragment;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.BroadCastMessage;
import com.norrizo.data.UnitItem;

class MessageReceiver extends BroadcastReceiver {

    /**
     * Also read by RestartAppStateHandler to reach the activity and restart it.
     */
    final MainActivity activity;

    MessageReceiver(MainActivity mainActivity){
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String source = intent.getStringExtra("sb-source");

        Log.d("***","message->" + source);

        // Source names are compared ignoring case; unrecognised sources are ignored.
        if (source.equalsIgnoreCase("TimerDelayDialog") ||
                source.equalsIgnoreCase("DimmerDialog") ||
                source.equalsIgnoreCase("IRDeviceDialog") ||
                source.equalsIgnoreCase("ShutterDialog")) {

            Parcelable parcelable = intent.getParcelableExtra("sb-param");

            if (parcelable != null) {
                if (parcelable instanceof UnitItem) {

                    // The item's unitId, type and value become the operation's new state. The
                    // handler is null, so no result is reported.
                    UnitItemOperation unitItemOperation = new UnitItemOperation();
                    UnitItem unitItem = (UnitItem) parcelable;

                    unitItemOperation.unitId = unitItem.unitId;
                    unitItemOperation.type = unitItem.type;
                    unitItemOperation.newState = unitItem.value;

                    CuInterface.performUnitOperation(unitItemOperation, null);

                }
            }

        } else if (source.equalsIgnoreCase("PINCodeDialog")) {
            final Parcelable param = intent.getParcelableExtra("sb-param");
            
            if (param != null) {

                    BroadCastMessage message = (BroadCastMessage) param;
                    // "format" and "sync_time" are matched ignoring case, while the
                    // "new_pin_code:" prefix must match exactly.
                    if (message.message.equalsIgnoreCase("format")) {
                        CuInterface.formatCentralUnit((object, error) -> {
                            if (activity != null)
                                activity.runOnUiThread(
                                        () -> {
                                            if (!error) {

                                                // commit writes synchronously, so the AFTER_RESET
                                                // flag is stored before the progress dialog's end
                                                // handler restarts the app.
                                                activity.getSharedPreferences("com.norrizo.client.TMP", Context.MODE_PRIVATE).edit().putBoolean("AFTER_RESET", true).commit();

                                                String[] progressMessages = {"Working..."};
                                                int[] progressValues = {90};

                                                DialogHelper.getInstance().showProgressBarDialog(
                                                        new RestartAppStateHandler(MessageReceiver.this),
                                                        activity.getString(R.string.format_cu_message),
                                                        progressMessages, progressValues);

                                            } else {
                                                // On failure, only the slide fragment's progress
                                                // indicator is hidden.
                                                if (activity.currentMainFragment != null && activity.currentMainFragment instanceof BaseSlideAnimatedFragment)
                                                    ((BaseSlideAnimatedFragment)activity.currentMainFragment).hideProgress();
                                            }

                                        });
                        });
                        return;

                    } else if (message.message.startsWith("new_pin_code:")) {

                        SettingsFragment settingsFragment = (SettingsFragment) activity.currentMainFragment;

                        settingsFragment.showProgress();

                        // Splits on each colon and takes the second part. For example,
                        // "new_pin_code:4321" gives "4321".
                        String newPinCode = message.message.split("[:]")[1];

                        CuInterface.definePINCode(newPinCode, (object, error) -> {

                            if (!error) {
                                // The PIN is updated only on success. The message shows
                                // Globals.PIN_CODE afterwards, so a failed change displays the old
                                // PIN.
                                Globals.PIN_CODE = newPinCode;
                            }

                            activity.runOnUiThread(() -> {
                                settingsFragment.setPinCodeMessage("PIN Code [" + Globals.PIN_CODE + "]");
                                settingsFragment.hideProgress();
                            });
                        });

                    } else if (message.message.equalsIgnoreCase("sync_time")) {

                        activity.syncTime();
                    }
            }
        } else if (source.equalsIgnoreCase("Error:Forbidden")){
            activity.showAccessForbiddenDialog();
        }

    }
}
