/*
 * Restores central-unit data from a backup, then reconnects and returns to the home screen. In
 * multi-backup mode startProcess first fetches the backup list and shows a RestoreDialog; the
 * chosen name, or an empty name in single mode, goes to a PIN dialog. A valid PIN starts
 * RestoreRestartProcess, whose completion opens a new connection to the current central unit and,
 * once connected, replaces the main container with HomeFragment. The shared dismissListener
 * reports onDone when either dialog is dismissed; the restore and reconnection that follow a valid
 * PIN do not call it.
 */
package com.norrizo.client.menu.settings;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.HomeFragment;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.connection.ConnectionErrorType;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.protocol.BackupsListResponse;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.dialogs.PINCodeDialogParams;
import com.norrizo.client.dialogs.RestoreDialog;

public class RestoreProcess extends ProcessBase{
    private boolean mMultiBackups =  false;

    /**
     * Attached to both the restore list dialog and the PIN dialog, so closing either one tells the
     * caller the process is done.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            processDoneListener.onDone();
        }
    };

    public RestoreProcess(FragmentActivity context, boolean multiBackups, ProcessDoneListener listener) {
        super(context, listener);

        mMultiBackups = multiBackups;
    }

    @Override
    public void startProcess() {

        if(mMultiBackups){
            CuInterface.getBackupsList(new CuResponseHandler() {
                @Override
                public void onReceive(Object result, boolean error) {
                    // The handler does not run on the UI thread, so the dialog is shown through
                    // runOnUiThread.
                    if (!error) {
                        BackupsListResponse backupsListResponse = (BackupsListResponse) result;
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRestoreDialog(backupsListResponse);
                            }
                        });
                    } else {
                        // No dialog follows, so the process ends here.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "No Backup List received from Central Unit", Toast.LENGTH_SHORT).show();
                            }
                        });
                        processDoneListener.onDone();
                    }
                }
            });
        }
        else{
            // Single-backup mode skips the list and restores with an empty name, which the toast
            // in restoringProcessAfterValidation reports as a USB restore.
            pinCodeDialogBeforeRestore("");
        }
    }

    private void showRestoreDialog(BackupsListResponse response){
        RestoreDialog dialog = new RestoreDialog(mContext, response, new RestoreDialog.OnRestoreSelect() {
            @Override
            public void onSelect(String restoreName) {
                pinCodeDialogBeforeRestore(restoreName);
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private void pinCodeDialogBeforeRestore(String restoreName){

        PINCodeDialogParams dialogParams = new PINCodeDialogParams("Restored from Backup","All switches will be restored",
                new PINCodeDialogParams.PINCodeResults() {
                    @Override
                    public void codeValid(boolean valid) {
                        // An invalid code starts nothing here; the process then ends only through
                        // the PIN dialog's dismiss listener.
                        if (valid) {
                            restoringProcessAfterValidation(restoreName);
                        }
                    }
                });

        PINCodeDialog pinCodeDialog = new PINCodeDialog(mContext, PINCodeDialog.DialogMode.COSTUME_USE, dialogParams);
        pinCodeDialog.setOnDismissListener(dismissListener);
        pinCodeDialog.show();
    }

    private void restoringProcessAfterValidation(String restoreName){

        RestoreRestartProcess restoreProcess = new RestoreRestartProcess(mContext, restoreName, new ProcessDoneListener() {
            @Override
            public void onDone() {
                connectionProcessAfterRestore();
            }
        });

        // startProcess only sends the request, so the toast below appears at once, before the
        // central unit answers.
        restoreProcess.startProcess();

        if (!restoreName.isEmpty()) {
            Toast.makeText(mContext, restoreName, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "Restoring from USB", Toast.LENGTH_SHORT).show();
        }

    }

    private void connectionProcessAfterRestore(){

        // Reached only after RestoreRestartProcess's progress dialog ends; on connection the home
        // fragment replaces the main container, and onFailed takes no action, so the screen stays
        // as it is.
        Globals.connectionManager.initiateConnectionProcess(Globals.currentCentralUnit, new CuConnectionManager.CuConnectionListener() {
            @Override
            public void onConnect(CuConnectionManager.ConnectionMode mode) {
                OrLogger.debug("[restoreCUDataFromBackUp] : Connected!");

                FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.mainContainer, new HomeFragment());
                transaction.commit();

            }

            @Override
            public void onFailed(ConnectionErrorType errorType) {
            }
        });
    }
}
