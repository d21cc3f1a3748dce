/*
 * A wizard step that shows the same four thermostat switches, but does not save when a switch
 * changes. Toggles only change the in-memory Thermostat. The Next button is the single path
 * forward. It checks that at least one mode is on, then opens a thermostat dialog on the unit item
 * taken when the view was created. When the dialog reports a modified item, that item is saved and
 * the wizard moves to the setup-complete page after 200 ms. setThermostat must be called before
 * onCreateView.
 */
package com.norrizo.client.thermostat.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.thermostat.dialog.ThermostatDialog;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.data.UnitItem;

public class ThermostatSettingsWizardFragment extends BaseWizardFragment {

	protected View rootView;
	Thermostat thermostat;
	private UnitItem unitItem = null;

	/**
	 * selects the thermostat the fragment is operating on
	 * 
	 * @param thermostat
	 */
	public void setThermostat(Thermostat thermostat) {
		this.thermostat = thermostat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.thermostat_settings, container, false);
		// This reference is captured once, here, and is the item handed to the dialog later. The
		// dialog gets whatever object getUnitItem returned at view creation.
		this.unitItem = thermostat.getUnitItem();
		updateView();
		setupInteractiveEvents();
		return rootView;
	}

	private void updateView() {
		setChecked(R.id.select_celsius_switch, thermostat.isCelsius());
		setChecked(R.id.enable_cool_switch, thermostat.isEnableCool());
		setChecked(R.id.enable_heat_switch, thermostat.isEnableHeat());
		setChecked(R.id.enable_fan_switch, thermostat.isEnableFan());
	}

	private void setChecked(int id, boolean checked) {
		Switch switchButton = (Switch) rootView.findViewById(id);
		switchButton.setChecked(checked);
	}

	private void setupInteractiveEvents() {
		/**
		 * Select Celsius
		 */
		Switch switchButton = (Switch) rootView.findViewById(R.id.select_celsius_switch);
		// Unlike the edit screen, the listeners do not call UnitItemService. Nothing is stored
		// until the dialog callback runs.
		switchButton.setOnCheckedChangeListener((buttonView, state) -> thermostat.setCelsius(state));

		/**
		 * Enable Cool
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_cool_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> thermostat.setEnableCool(state));

		/**
		 * Enable Heat
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_heat_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> thermostat.setEnableHeat(state));

		/**
		 * Enable Fan
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_fan_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> thermostat.setEnableFan(state));

		rootView.findViewById(R.id.nextButton).setOnClickListener(view -> openThermostatDialog());

	}

	/**
	 * If every mode is off, only a toast is shown and the user stays on this step. Otherwise the
	 * dialog opens, and its callback does both the saving and the navigation.
	 */
	private void openThermostatDialog() {
		// at least one mode of operation must be enabled
		if (thermostat.areAllModesOff()) {
			Toast.makeText(rootView.getContext(), R.string.thermostat_invalid_settings, Toast.LENGTH_LONG).show();
		} else {

			ThermostatDialog thermostatDialog = DialogHelper.getInstance().showThermostatDialog(rootView.getContext(), unitItem, false,
					(modifiedUnitItem) -> {
						// The item is saved first, so the completion page is only reached after
						// the update has been issued.
						UnitItemService.updateUnitItem(modifiedUnitItem);
						final SwitchSetupCompleteFragment fragment = new SwitchSetupCompleteFragment();
						// move on to the completion page after a small delay
						Handler handler = new Handler();
						handler.postDelayed(() -> forwardToFragment(fragment), 200);
					});
			// Configured before show() so that the setting is in place when the dialog appears.
			thermostatDialog.setCloseOnTurnOff(false);
			thermostatDialog.show();
		}
	}
}
