package com.norrizo.client.wizards.addswitch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.model.SwitchForActionTypeSelector;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;

/**
 * Wizard step after a physical unit was attached: the user picks what the unit is configured as
 * (switch, dimmer, timed switch, scenario, two-way, group, shutter kind...). The choices are those
 * the unit's hardware and module allow, always including the type it attached with. A stamp keeps
 * its type and takes the choice as its configurationType.
 */
public class SwitchTypeSetupFragment extends BaseWizardFragment {

	private final ArrayList<TypeOption> mOptions = new ArrayList<TypeOption>();

	private static class TypeOption {
		EndUnitType endUnitType;
		boolean isTwoWaySelected;
		String name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_switch_type_setup, container, false);
		// The unit is attached already; leaving is only by close.
		super.init(true, false);
		setTitleText(getString(R.string.new_switch_setup));

		final UnitItem unitItem = NorriZoApp.app.switchForAction;
		buildOptions(unitItem);

		ArrayList<String> names = new ArrayList<String>();
		int checked = 0;
		for (int i = 0; i < mOptions.size(); i++) {
			TypeOption option = mOptions.get(i);
			names.add(option.name);
			if (option.endUnitType.getValue() == currentTypeValue(unitItem) && option.isTwoWaySelected == unitItem.isTwoWaySelected) {
				checked = i;
			}
		}

		final ListView typesList = (ListView) rootView.findViewById(R.id.switchTypesList);
		typesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		typesList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
		typesList.setItemChecked(checked, true);

		Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(v -> {
			int position = typesList.getCheckedItemPosition();
			if (position < 0 || position >= mOptions.size()) {
				return;
			}
			applyOption(NorriZoApp.app.switchForAction, mOptions.get(position));
			forwardToFragment(SwitchNameSetupFragment.newInstance());
		});

		return rootView;
	}

	private boolean isStamp(UnitItem unitItem) {
		return unitItem.getHardwareType() == EndUnitType.HardwareType.STAMP;
	}

	private int currentTypeValue(UnitItem unitItem) {
		return isStamp(unitItem) ? unitItem.configurationType : unitItem.type;
	}

	/**
	 * Candidates follow the hardware group of SwitchForActionTypeSelector; a candidate is offered
	 * only when the hardware and module have a type for it. A stamp acts as a scenario or a
	 * two-way of its module.
	 */
	private void buildOptions(UnitItem unitItem) {
		mOptions.clear();
		// oldType is the type the unit attached with, so coming back here offers the same choices.
		EndUnitType attachedType = EndUnitType.getEnumFromValue(unitItem.oldType != 0 ? unitItem.oldType : unitItem.type);
		if (attachedType == null) {
			return;
		}

		ConfiguredType[] candidates;
		switch (SwitchForActionTypeSelector.getType()) {
			case "SHUTTER":
				candidates = new ConfiguredType[]{ConfiguredType.SHUTTER, ConfiguredType.SHUTTER_SAFE, ConfiguredType.LOUVERED_SHUTTER};
				break;
			case "SOCKET":
				candidates = new ConfiguredType[]{ConfiguredType.SWITCH, ConfiguredType.DIMMER, ConfiguredType.TIMED_SWITCH};
				break;
			case "STAMP":
				candidates = new ConfiguredType[]{ConfiguredType.LOGIC, ConfiguredType.TWO_WAY};
				break;
			case "RELAY":
				candidates = new ConfiguredType[]{ConfiguredType.SWITCH, ConfiguredType.LOGIC, ConfiguredType.TWO_WAY, ConfiguredType.TIMED_SWITCH};
				break;
			case "BOILER":
				candidates = new ConfiguredType[]{ConfiguredType.BOILER_TIMED, ConfiguredType.SWITCH};
				break;
			case "TWO_WAY_PHYSICAL":
			case "THERMOSTAT":
				candidates = new ConfiguredType[]{attachedType.getConfiguredType()};
				break;
			default:
				candidates = new ConfiguredType[]{ConfiguredType.SWITCH, ConfiguredType.DIMMER, ConfiguredType.LOGIC, ConfiguredType.TWO_WAY, ConfiguredType.TIMED_SWITCH};
				break;
		}

		if (isStamp(unitItem)) {
			for (ConfiguredType configuredType : candidates) {
				addOption(EndUnitType.getEndUnitType(EndUnitType.HardwareType.TRIAC, configuredType, attachedType.getModule()));
			}
			return;
		}

		addOption(attachedType);
		for (ConfiguredType configuredType : candidates) {
			if (configuredType == ConfiguredType.LOUVERED_SHUTTER && !unitItem.isLouveredShutterSupported()) {
				continue;
			}
			if (configuredType == ConfiguredType.TIMED_SWITCH && !unitItem.isTimedSupported()) {
				continue;
			}
			addOption(attachedType.changeConfiguration(configuredType));
		}
	}

	/**
	 * A two-way type gives two choices: a two-way controlling one unit and a group controlling
	 * several. Names come from the unit type names.
	 */
	private void addOption(EndUnitType endUnitType) {
		if (endUnitType == null) {
			return;
		}
		for (TypeOption option : mOptions) {
			if (option.endUnitType == endUnitType) {
				return;
			}
		}
		if (endUnitType.getConfiguredType() == ConfiguredType.TWO_WAY) {
			mOptions.add(createOption(endUnitType, true));
			mOptions.add(createOption(endUnitType, false));
		} else {
			mOptions.add(createOption(endUnitType, false));
		}
	}

	private TypeOption createOption(EndUnitType endUnitType, boolean isTwoWaySelected) {
		UnitItem sample = new UnitItem();
		sample.type = endUnitType.getValue();
		if (isTwoWaySelected) {
			sample.controlledItems.add(new ControlledItemOperation());
		}
		TypeOption option = new TypeOption();
		option.endUnitType = endUnitType;
		option.isTwoWaySelected = isTwoWaySelected;
		option.name = sample.getTypeName(getActivity());
		return option;
	}

	/**
	 * Scenario-like choices (two-way, group) are saved from the select step without an action
	 * step, as groups. The candidate list of that step is rebuilt for the new type.
	 */
	private void applyOption(UnitItem unitItem, TypeOption option) {
		if (isStamp(unitItem)) {
			unitItem.configurationType = option.endUnitType.getValue();
		} else {
			unitItem.type = option.endUnitType.getValue();
		}
		unitItem.isTwoWaySelected = option.isTwoWaySelected;
		unitItem.isGroup = unitItem.isGroupScenario() || unitItem.isLockScenario();
		unitItem.controlledItems.removeAllElements();
		unitItem.backupControlledItems.removeAllElements();
	}
}
