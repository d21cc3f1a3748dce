/*
 * Shows the unit just added through the wizard, taken from NorriZoApp.app.switchForAction, and
 * lets the user operate it and change its backlight before finishing. A tap on the icon goes to
 * operateUnit, which either opens a dialog for the unit's type or sends an on or off state through
 * sendOperation. A successful sendOperation ends in getDataAndRefreshUI, which reads the unit's
 * value back from the CU and redraws the icon on the UI thread. updateBacklight keeps
 * mUnitItem.backlight and the shown level in step. The CU callbacks skip their UI work when the
 * activity is gone.
 */
package com.norrizo.client.wizards.addswitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.widgets.BacklightPopup;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.EndUnitValue;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.UnitItem;

/**
 * Last step after a unit was added: shows the new unit, lets the user try it by tapping its icon
 * and set its backlight, and Done closes the wizard. Dialog choices reach the unit through
 * WizardBaseActivity, which sends them and then calls getDataAndRefreshUI.
 */
public class SwitchSetupCompleteFragment extends BaseWizardFragment {

	/**
	 * This is the same object as switchForAction, so the value and backlight written here are seen
	 * by the rest of the wizard.
	 */
	private UnitItem mUnitItem;
	private ImageView mUnitBaseIcon;
	private ImageView mUnitIcon;
	private TextView mBacklightTextView;
	private ImageView mIconBacklightImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_switch_setup_complete, container, false);
		// The unit is added already, so there is no way back, as with the back key.
		super.init(true, false);

		mUnitItem = NorriZoApp.app.switchForAction;

		// Sensor is tested before scenario, so a unit for which both are true gets the sensor
		// title.
		if (mUnitItem.isSensor()) {
			setTitleText(getString(R.string.new_sensor_setup));
		} else if (mUnitItem.isScenario()) {
			setTitleText(getString(R.string.title_new_scenario));
		} else {
			setTitleText(getString(R.string.new_switch_setup));
		}

		((TextView) rootView.findViewById(R.id.unitItemName)).setText(mUnitItem.name);
		((TextView) rootView.findViewById(R.id.zoneName)).setText(mUnitItem.zoneName);
		((TextView) rootView.findViewById(R.id.typeTextView)).setText(mUnitItem.getTypeName(getActivity()));

		mUnitBaseIcon = (ImageView) rootView.findViewById(R.id.unitItemValueImage);
		mUnitIcon = (ImageView) rootView.findViewById(R.id.unitItemIcon);
		mUnitIcon.setOnClickListener(v -> operateUnit());
		// Draws the icon from the value the item already holds, before any status has been read.
		updateUnitView();

		View backlightContainer = rootView.findViewById(R.id.backlightContainer);
		mBacklightTextView = (TextView) rootView.findViewById(R.id.backlightTextView);
		mIconBacklightImageView = (ImageView) rootView.findViewById(R.id.iconBacklightImageView);
		if (mUnitItem.canConfigureBacklight()) {
			backlightContainer.setVisibility(View.VISIBLE);
			// Converts the stored level to the index the BACKLIGHT_* arrays use, and passes false
			// so opening the screen only displays the level and sends no command.
			updateBacklight(Globals.backlightValueToIndex(mUnitItem.backlight), false);
			Button showPopupButton = (Button) rootView.findViewById(R.id.showPopupButton);
			// The popup is anchored at the backlight icon and starts from the level currently
			// stored on the item.
			showPopupButton.setOnClickListener(v -> BacklightPopup.show(mUnitItem.backlight, getActivity(), mIconBacklightImageView));
		} else {
			backlightContainer.setVisibility(View.GONE);
		}

		Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(v -> finishBaseActivity());

		return rootView;
	}

	/**
	 * Opens the unit's own dialog, as a tap on the home screen does, or toggles it. Units that
	 * take no commands ignore the tap.
	 */
	private void operateUnit() {
		if (!mUnitItem.canReceiveCommands()) {
			return;
		}
		Activity activity = getActivity();
		switch (mUnitItem.getConfiguredType()) {
			case DIMMER:
				DialogHelper.getInstance().showDimmerDialog(activity, mUnitItem, true);
				break;
			case SHUTTER:
				DialogHelper.getInstance().showShutterDialog(activity, mUnitItem, true);
				break;
			case LOUVERED_SHUTTER:
				DialogHelper.getInstance().showLouveredShutterDialog(activity, mUnitItem);
				break;
			case SOMFY:
				DialogHelper.getInstance().showSomfyInteractiveDialog(activity, mUnitItem, true, false);
				break;
			case BOILER_TIMED:
				DialogHelper.getInstance().showTimerDelayDialog(activity, mUnitItem, true);
				break;
			case THERMOSTAT:
				// Only the thermostat dialog gets a callback here, and it reads the unit's status
				// again when it fires.
				DialogHelper.getInstance().showThermostatDialog(activity, mUnitItem, true, unitItem -> getDataAndRefreshUI()).show();
				break;
			case LOGIC:
				// A logic unit is always sent 100, whatever its current value.
				sendOperation(100);
				break;
			default:
				// Toggles by the current value: a value of 40 sends 0, and a value of 0 sends 100.
				sendOperation(mUnitItem.value > 0 ? 0 : 100);
				break;
		}
	}

	/**
	 * Only the error flag of the reply is used; the new value is read back by getDataAndRefreshUI
	 * rather than assumed from newState.
	 */
	private void sendOperation(int newState) {
		UnitItemOperation operation = new UnitItemOperation();
		operation.unitId = mUnitItem.unitId;
		operation.type = mUnitItem.type;
		operation.newState = newState;
		CuInterface.performUnitOperation(operation, new CuResponseHandler() {
			@Override
			public void onReceive(Object response, boolean isError) {
				if (isError) {
					showFailure();
				} else {
					getDataAndRefreshUI();
				}
			}
		});
	}

	/**
	 * Reads the unit's state from the CU and redraws its icon. May be called from any thread.
	 */
	public void getDataAndRefreshUI() {
		CuInterface.getUnitStatus(mUnitItem, new CuResponseHandler() {
			@Override
			public void onReceive(Object response, boolean isError) {
				Activity activity = getActivity();
				if (isError || activity == null) {
					return;
				}
				// The value is stored on the shared item on the callback thread, and only the
				// redraw is posted to the UI thread.
				mUnitItem.value = ((SingleEuStatus) response).value;
				activity.runOnUiThread(() -> updateUnitView());
			}
		});
	}

	/**
	 * Same contract as ViewItemDetailsFragment.updateBacklight: value indexes Globals.BACKLIGHT_*;
	 * with sendToUnit the level is sent and shown once the CU accepted it, otherwise it is only
	 * shown.
	 */
	public void updateBacklight(final int value, boolean sendToUnit) {
		// The index is mapped to the level stored on the item, and the same index later picks the
		// text and icon in showBacklight.
		mUnitItem.backlight = Globals.BACKLIGHT_LEVEL[value];
		if (!sendToUnit) {
			showBacklight(value);
			return;
		}
		UnitItemOperation operation = new UnitItemOperation();
		operation.unitId = mUnitItem.unitId;
		operation.type = mUnitItem.type;
		// The command is an offset from BACKLIGHT_LEVEL0: level L is sent as the value of
		// BACKLIGHT_LEVEL0 plus L, so level 0 sends the value of BACKLIGHT_LEVEL0 itself.
		operation.newState = EndUnitValue.BACKLIGHT_LEVEL0.getValue() + mUnitItem.backlight;
		CuInterface.performUnitOperation(operation, new CuResponseHandler() {
			@Override
			public void onReceive(Object response, boolean isError) {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				if (isError) {
					showFailure();
				} else {
					activity.runOnUiThread(() -> showBacklight(value));
				}
			}
		});
	}

	private void showBacklight(int value) {
		mBacklightTextView.setText(Globals.BACKLIGHT_STRINGS[value]);
		mIconBacklightImageView.setImageResource(Globals.BACKLIGHT_ICONS[value]);
	}

	private void updateUnitView() {
		// A value counts as on only from 1 to 100; both 0 and anything above 100 draw the off
		// images.
		boolean isOn = mUnitItem.value > 0 && mUnitItem.value <= 100;
		mUnitBaseIcon.setImageResource(isOn ? R.drawable.switch_on : R.drawable.switch_off);
		// A bitmap for the unit's type is used first, and the indexed drawable is the fallback;
		// with neither, the icon keeps its previous image.
		Bitmap bitmap = Globals.getImageBySwitchType(getActivity(), mUnitItem, isOn);
		if (bitmap != null) {
			mUnitIcon.setImageBitmap(bitmap);
		} else {
			Integer resourceId = Globals.getDrawableResourceID(getActivity(), mUnitItem.iconIndex, isOn);
			if (resourceId != null) {
				mUnitIcon.setImageResource(resourceId);
			}
		}
	}

	private void showFailure() {
		Activity activity = getActivity();
		if (activity != null) {
			// This can be reached from CU callback threads, so the toast is posted to the UI
			// thread.
			activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show());
		}
	}
}
