/*
 * Backs up central-unit data and signals the caller's ProcessDoneListener when finished. With
 * multiple backups enabled, startProcess shows a BackupNameDialog whose callback gives a name and
 * whether to save on the device or on the central unit. Without that mode, a backup with an empty
 * name goes straight to the central unit. The mBackupStarted flag links the dialog callback to its
 * dismiss listener, so a dialog closed without a choice still ends the process. Results arrive on
 * a CuInterface callback, so toasts are posted to the UI thread while onDone is called from the
 * callback itself.
 */
package com.norrizo.client.menu.settings;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.GetBackupResponse;
import com.norrizo.client.dialogs.BackupNameDialog;
import com.norrizo.data.CuBackups;

public class BackupProcess extends ProcessBase {
	
	/**
	 * Set only from the constructor; decides whether the name dialog is shown or the central unit
	 * is used directly.
	 */
	private boolean mMultiBackups =  false;
	private boolean mBackupStarted = false;
	
	public BackupProcess(FragmentActivity context, boolean multiBackups, ProcessDoneListener listener) {
		super(context, listener);
		
		mMultiBackups = multiBackups;
	}

	@Override
	public void startProcess() {

		if(mMultiBackups){
			BackupNameDialog dialog = new BackupNameDialog(mContext, (String backupName, boolean toDevice) -> {
					// From here the backup's callback calls onDone when it ends, so the dismiss that follows
					// does not.
					mBackupStarted = true;
					if(toDevice){
						backupToDevice(backupName);
					}
					else{
						backupToCentralUnit(backupName);
					}
			});

			dialog.setOnDismissListener((DialogInterface dialogInterface)->{
				if(!mBackupStarted){
					processDoneListener.onDone();
				}
			});

			dialog.show();
		}
		else{
			backupToCentralUnit("");
		}

	}

	private void backupToCentralUnit(String name) {
		CuInterface.backUpCUData(name, (Object result, boolean error) -> {
			// With no activity there is nowhere to show a toast, so the process just ends.
			if(mContext==null){
				processDoneListener.onDone();
				return;
			}

			mContext.runOnUiThread(() -> {
				if (!error) {
					Toast.makeText(mContext, "Your data has been backed up",Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "Backed up FAILED!",Toast.LENGTH_LONG).show();
				}
			});

			processDoneListener.onDone();

		} );
	}

	private void backupToDevice(String name){
		CuInterface.getBackupFile(name, (Object result, boolean error) -> {
			// A failed download saves nothing and only shows a toast when an activity is present;
			// onDone below runs on both outcomes.
			if (error) {
				if(mContext!=null){
					mContext.runOnUiThread(() -> {
						Toast.makeText(mContext, "Backed up FAILED!", Toast.LENGTH_LONG).show();
					});
				}
			} else {
				// The returned data is stored under the chosen name with the current central unit's
				// mac.
				CuBackups.saveBackup(name, Globals.cuData.mac, ((GetBackupResponse)result).data);
			}

			processDoneListener.onDone();

		} );
	}
}
