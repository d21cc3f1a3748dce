/*
 * Sends the restore request for one backup name to the central unit and, on success, shows a
 * progress dialog whose end is reported to the listener. The response arrives through a
 * CuResponseHandler, and all UI work is moved onto the activity's UI thread. On an error only a
 * toast is shown and onDone is not called, so work a caller chains on onDone, such as
 * RestoreProcess's reconnection, does not run.
 */
package com.norrizo.client.menu.settings;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.dialogs.ProgressDialog;

public class RestoreRestartProcess extends ProcessBase{

    private String restoreName;

    public RestoreRestartProcess(FragmentActivity activity, String restoreName, ProcessDoneListener listener) {
        super(activity, listener);

        this.restoreName = restoreName;
    }

    @Override
    public void startProcess() {
        CuInterface.restoreCUDataFromBackUp(this.restoreName, new CuResponseHandler() {
            @Override
            public void onReceive(final Object result, final boolean error) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!error) {

                            // The message and a flash time of 90 are held in single-element
                            // arrays, the form showProgressBarDialog takes them in.
                            final String[] message = { "Working..." };
                            final int[] flashTime = { 90 };

                            DialogHelper.getInstance().showProgressBarDialog(new ProgressDialog.StateHandler() {
                                @Override
                                public void onActionEnd() {
                                    OrLogger.debug("[restoreCUDataFromBackUp] : onActionEnd");
                                    // Only reached on the success path; this is where the caller
                                    // learns the restore has finished.
                                    processDoneListener.onDone();
                                }

                                @Override
                                public Activity getActivity() {
                                    return mContext;
                                }
                            }, NorriZoApp.app.getString(R.string.restore_message), message, flashTime);
                        } else {
                            Toast.makeText(mContext, NorriZoApp.app.getString(R.string.restore_failed_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

}
