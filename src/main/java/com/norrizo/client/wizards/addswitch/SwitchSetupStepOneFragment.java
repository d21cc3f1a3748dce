/*
 * Runs the first pairing step of the add-switch wizard: as soon as the fragment attaches, it asks
 * the control unit to attach a new unit using mRegistrationParams, retrying on error. On success,
 * the response becomes the shared NorriZoApp.app.switchForAction, and the user is routed to a
 * bad-signal dialog, the name step or the type step; replace mode instead shows a confirmation
 * dialog and then closes the activity. Close, back and performBack all stop the attachment and
 * finish the activity. setSensorRegistration and setReplaceMode must be called before the fragment
 * attaches, because the request is sent in onAttach.
 */
package com.norrizo.client.wizards.addswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AttachResponse;
import com.norrizo.client.cuInterface.protocol.RegistrationParams;
import com.norrizo.client.dialogs.BadSignalDialog;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

import java.util.Timer;

import rx.Subscription;
import rx.functions.Action1;

public class SwitchSetupStepOneFragment extends BaseWizardFragment{
    TextView instructionsOne;

    TextView instructionsTwo;

    ImageView imageInstructions;

	TextView title;

    UnitItem mUnitItem;
	boolean isSensor = false;
	boolean isReplace = false;
	static SwitchSetupStepOneFragment fragment;
	/**
	 * Retry counter that is never reset: errors at counts 0 and 1 retry, and the error at count 2
	 * gives up, so there are at most three attach attempts.
	 */
	int tryCount = 0;
	Timer timeoutTimer;
	/**
	 * Defaults to switch registration; setSensorRegistration and setReplaceMode replace it before
	 * onAttach reads it.
	 */
	RegistrationParams mRegistrationParams = RegistrationParams.createRegisterSwitchParams();
	/**
	 * Set by terminateAttachProcess so that an error callback still pending does not start another
	 * attach attempt.
	 */
	boolean terminateAttach = false;
	
	Subscription rxTimer;
	
    public SwitchSetupStepOneFragment() {
        OrLogger.debug("SwitchSetupStepOneFragment Constructor");
		terminateAttach = false;
    }

	/**
	 * Replace params always win whatever the call order: if replace mode was set first, this keeps
	 * them; if this runs first, setReplaceMode overwrites the sensor params.
	 */
	public SwitchSetupStepOneFragment setSensorRegistration(boolean status) {
		this.isSensor = status;
		if (!isReplace && status) {
			mRegistrationParams = RegistrationParams.createRegisterSensorParams();
		}
		return this;
	}

    public SwitchSetupStepOneFragment setReplaceMode(UnitItem unitItem) {
		isReplace = true;
		mUnitItem = unitItem;
		mRegistrationParams = RegistrationParams.createReplaceModuleParams(unitItem.unitId);
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_new_switch_finger, container, false);
		LinearLayout navigation_header_container = (LinearLayout) rootView.findViewById(R.id.navigation_header_container);
		title = (TextView) navigation_header_container.findViewById(R.id.titleTextView);
		imageInstructions = (ImageView) rootView.findViewById(R.id.imageInstructions);
		instructionsOne=(TextView)rootView.findViewById(R.id.instructionsOne);
		instructionsTwo=(TextView)rootView.findViewById(R.id.instructionsTwo);
		// The texts, title and image are chosen from isSensor, so setSensorRegistration must also
		// precede view creation.
		instructionsOne.setText(isSensor ? getString(R.string.insert_battery) : getResources().getString(R.string.press_and_hold));
		instructionsTwo.setText(isSensor ? getString(R.string.wait_next) : getResources().getString(R.string.wait_for_flicker));
		title.setText(isSensor ? getResources().getString(R.string.new_sensor_setup): getResources().getString(R.string.new_switch_setup));
		imageInstructions.setImageResource(isSensor ? R.drawable.normal_sensor_pairing : R.drawable.normal_switch_paring);
        super.init(true,false);
		final Action1 terminateAttachAction = new Action1() {
			@Override
			public void call(Object o) {
				terminateAttachProcess();
			}
		};

		// Close and back share one action that stops the attachment before leaving the wizard.
		RxView.clicks(closeButton).subscribe(terminateAttachAction);
		RxView.clicks(backButton).subscribe(terminateAttachAction);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		OrLogger.debug("[SwitchSetupStepOneFragment] onAttach");
		Log.d("RxJava","BeforeOnCreate");
		// Attaching starts here, before onCreateView, so the request is already in flight while
		// the layout is built.
		attachNewUnitProcess();
	}

    private void attachNewUnitProcess() {
		// The callback branches in this order: an error goes to the retry path, a null response
		// closes the wizard, replace mode shows a dialog, and any other response is routed by
		// signal strength and hardware type.
		CuInterface.attachNewUnit(mRegistrationParams,(data,errorFlag)-> {
			OrLogger.debug("[SwitchSetupStepOneFragment] onAttach OrRecievced errorFlag: " + errorFlag);
			if (errorFlag == true) {
				retryAttachOnError();
				return;
			}
			AttachResponse response = (AttachResponse) data;
			if (response != null) {
				if (isReplace == true) {
					Activity activity = SwitchSetupStepOneFragment.this.getActivity();
					// Null once the fragment is detached; then the unit is kept without the dialog.
					if (activity != null) {
						// The builder and dialog are created on the UI thread because the callback
						// is not assumed to arrive there.
						activity.runOnUiThread(() -> {
							// Create the alert dialog box
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(getString(isSensor ? R.string.replace_sensor : R.string.title_replace_switch));
							builder.setMessage(getString(R.string.successfully_replaced) + " " + mUnitItem.name);
							// The button itself does nothing; any dismissal, by this button or
							// otherwise, reaches finishCoupling through the dismiss listener.
							builder.setPositiveButton(getString(R.string.btn_continue), (dialog, i) -> {
							});
							builder.setOnDismissListener(dialog -> {
								finishCoupling();
							});
							builder.show();
						});
					}
					// Stored even when the activity is gone and no dialog was shown.
					NorriZoApp.app.switchForAction = new UnitItem(response);
					return;
				}
				NorriZoApp.app.switchForAction = new UnitItem(response);
				// A weak signal shows only the dialog and does not advance the wizard.
				if (NorriZoApp.app.switchForAction.rssiEu < Globals.RSSI_BAD_SIGNAL_LEVEL) {    // bad signal dialog
					BadSignalDialogForUnitItem(NorriZoApp.app.switchForAction);
				} else if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.REPEATER || NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.SENSOR) {
					SwitchNameSetupFragment setupFragment = new SwitchNameSetupFragment();
					setupFragment.setBackFragmentClass(SwitchSetupStepOneFragment.class);
					forwardToFragment(setupFragment);
				} else {
					SwitchTypeSetupFragment typeFragment = new SwitchTypeSetupFragment();
					forwardToFragment(typeFragment);
				}
			} else {
				finishCoupling();
			}
		});
	}

    private void BadSignalDialogForUnitItem(UnitItem unitItem) {
		Activity activity = getActivity();
		// Null once the fragment is detached; then no dialog is shown.
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new BadSignalDialog(activity, unitItem).show();
			}
		});
	}

	private void retryAttachOnError() {
		// Example: the first error sees tryCount 0 and retries; the third error sees 2 and exits.
		// A user-requested termination exits at once.
		if (terminateAttach == true || tryCount++ >= 2) {
			OrLogger.debug("Maximum Retry Exiting");
			finishCoupling();
		} else {
			OrLogger.debug("Retry attachNewUnitProcess");
			attachNewUnitProcess();
		}
	}

	@Override
	public void performBack() {
		// we stop the attaching and quit the wizard
		terminateAttachProcess();
	}

	private void terminateAttachProcess() {
		Log.d("RxJava","terminateAttachProcess");
		terminateAttach = true;
		// finishCoupling runs whether or not the stop request reports an error.
		CuInterface.stopAttachment(new CuResponseHandler() {
			@Override
			public void onReceive(Object data, boolean error) {
				finishCoupling();
			}
		});
	}

	private void finishCoupling() {
		Log.d("RxJava","finishCoupling EXITING");
		// If the fragment is detached, there is no activity to finish, and nothing happens.
		Activity activity = SwitchSetupStepOneFragment.this.getActivity();
		if (activity != null) {
			activity.finish();
			activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
}
