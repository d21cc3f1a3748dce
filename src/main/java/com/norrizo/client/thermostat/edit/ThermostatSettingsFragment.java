/*
 * Shows four switches bound to a Thermostat and saves each change as soon as it is made.
 * setThermostat must be called before the view is created, because onCreateView reads the
 * thermostat straight away. updateView first copies the thermostat's current flags into the
 * switches. Only after that does setupInteractiveEvents attach the listeners, so filling in the
 * switches at startup does not trigger any saves. Each listener writes its flag back to the
 * thermostat and sends the thermostat's unit item to UnitItemService.
 */
package com.norrizo.client.thermostat.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.norrizo.client.R;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;

public class ThermostatSettingsFragment extends Fragment {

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
		// The layout must contain all four switch ids used below, or findViewById returns null and
		// the later calls fail.
		rootView = inflater.inflate(R.layout.thermostat_settings, container, false);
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

	/**
	 * The id must refer to a Switch in rootView, otherwise the cast throws.
	 */
	private void setChecked(int id, boolean checked) {
		Switch switchButton = (Switch) rootView.findViewById(id);
		switchButton.setChecked(checked);
	}

	private void setupInteractiveEvents() {
		/**
		 * Select Celsius
		 */
		Switch switchButton = (Switch) rootView.findViewById(R.id.select_celsius_switch);
		// Every flip saves immediately, so toggling one switch twice sends two updates.
		// getUnitItem is read after the setter so the update carries the new flag.
		switchButton.setOnCheckedChangeListener((buttonView, state) -> {
			thermostat.setCelsius(state);
			UnitItemService.updateUnitItem(thermostat.getUnitItem());
		});

		/**
		 * Enable Cool
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_cool_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> {
			thermostat.setEnableCool(state);
			UnitItemService.updateUnitItem(thermostat.getUnitItem());
		});

		/**
		 * Enable Heat
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_heat_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> {
			thermostat.setEnableHeat(state);
			UnitItemService.updateUnitItem(thermostat.getUnitItem());
		});

		/**
		 * Enable Fan
		 */
		switchButton = (Switch) rootView.findViewById(R.id.enable_fan_switch);
		switchButton.setOnCheckedChangeListener((buttonView, state) -> {
			thermostat.setEnableFan(state);
			UnitItemService.updateUnitItem(thermostat.getUnitItem());
		});
	}
}
