package com.norrizo.client.wizards.addscenario;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.SelectIconFragment;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

/**
 * First step of a new scenario: name, zone, description and kind of the virtual unit in
 * NorriZoApp.app.switchForAction. The kinds are a scenario (each unit gets its own action), a
 * group, a two-way controlling a single unit, and a lock scenario. Only a two-way may be put in
 * the "Two Way Zone".
 */
public class ScenarioNameSetupFragment extends BaseWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scenario_name_setup, container, false);
        super.init(true, false);
        setTitleText(getString(R.string.title_new_scenario));

        final UnitItem switchForAction = NorriZoApp.app.switchForAction;

        final EditText nameEditText = (EditText) rootView.findViewById(R.id.scenarioNameEditText);
        final ComboBox locationBox = (ComboBox) rootView.findViewById(R.id.scenarioLocation);
        final EditText descriptionEditText = (EditText) rootView.findViewById(R.id.scenarioDescriptionEditText);
        final RadioGroup kindGroup = (RadioGroup) rootView.findViewById(R.id.scenarioKindGroup);

        locationBox.updateSuggestionSource();
        // Coming back to this step shows what was entered before.
        nameEditText.setText(switchForAction.name);
        locationBox.setText(switchForAction.zoneName);
        descriptionEditText.setText(switchForAction.description);

        setKindText(R.id.kindScenarioRadio, EndUnitType.VIRTUAL_LOGIC, false);
        setKindText(R.id.kindGroupRadio, EndUnitType.VIRTUAL_SWITCH, false);
        setKindText(R.id.kindTwoWayRadio, EndUnitType.VIRTUAL_SWITCH, true);
        setKindText(R.id.kindLockRadio, EndUnitType.VIRTUAL_LOCK, false);
        kindGroup.check(getKindId(switchForAction));

        Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(v -> {
            int kindId = kindGroup.getCheckedRadioButtonId();
            boolean isTwoWaySelected = kindId == R.id.kindTwoWayRadio;

            if (nameEditText.getText().toString().trim().length() == 0) {
                nameEditText.setError(getString(R.string.hint_error_input_name));
                return;
            }
            String zoneName = locationBox.getText().trim();
            if (zoneName.length() == 0 || (zoneName.equalsIgnoreCase("Two Way Zone") && !isTwoWaySelected)) {
                Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
                return;
            }

            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

            UnitItem item = NorriZoApp.app.switchForAction;
            item.name = nameEditText.getText().toString();
            item.zoneName = zoneName;
            item.description = descriptionEditText.getText().toString();
            if (kindId == R.id.kindGroupRadio || isTwoWaySelected) {
                item.type = EndUnitType.VIRTUAL_SWITCH.getValue();
            } else if (kindId == R.id.kindLockRadio) {
                item.type = EndUnitType.VIRTUAL_LOCK.getValue();
            } else {
                item.type = EndUnitType.VIRTUAL_LOGIC.getValue();
            }
            item.isTwoWaySelected = isTwoWaySelected;
            // Groups and lock scenarios are saved from the select step, without actions.
            item.isGroup = item.isGroupScenario() || item.isLockScenario();
            // The units offered depend on the kind, so the select step builds its list again.
            item.backupControlledItems.removeAllElements();

            SelectIconFragment fragment = new SelectIconFragment();
            fragment.setBackFragmentClass(ScenarioNameSetupFragment.class);
            forwardToFragment(fragment);
        });

        return rootView;
    }

    /**
     * The label is the type name the unit list shows for that kind.
     */
    private void setKindText(int radioId, EndUnitType type, boolean isTwoWay) {
        UnitItem sample = new UnitItem();
        sample.type = type.getValue();
        if (isTwoWay) {
            sample.controlledItems.add(new ControlledItemOperation());
        }
        ((RadioButton) rootView.findViewById(radioId)).setText(sample.getTypeName(getActivity()));
    }

    private int getKindId(UnitItem item) {
        if (item.isLockScenario()) {
            return R.id.kindLockRadio;
        }
        if (item.isGroupScenario()) {
            return item.isTwoWaySelected ? R.id.kindTwoWayRadio : R.id.kindGroupRadio;
        }
        return R.id.kindScenarioRadio;
    }
}
