/*
 * Wizard step that collects a name and zone for the unit held in the app-wide switchForAction,
 * creating a Somfy placeholder when none exists. The next control checks that the name is
 * non-blank and that the zone is neither blank nor a reserved name. Only after both checks pass
 * does it write the values back to the shared unit and forward to icon selection. A static field
 * keeps the most recent instance made by newInstance.
 */
package com.norrizo.client.somfy.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.widgets.RobotoEditText;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.SelectIconFragment;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

public class SomfyDetailsFragment extends BaseWizardFragment {

    /**
     * Returns null until newInstance has run, and afterwards only the most recently created
     * instance.
     */
    public static SomfyDetailsFragment getInstance() {
        return fragment;
    }

    static SomfyDetailsFragment fragment;

    public static SomfyDetailsFragment newInstance() {
        // Each call replaces the stored instance, so older ones are no longer reachable through
        // getInstance.
        fragment = new SomfyDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* No unit selected yet: create a placeholder Somfy item */
        if (NorriZoApp.app.switchForAction == null) {
            UnitItem unit = new UnitItem();
            // -1 marks a unit not yet known to the server; the type is set so getTypeName below
            // shows the Somfy label.
            unit.unitId = -1;
            unit.type = EndUnitType.SOMFY.getValue();
            NorriZoApp.app.switchForAction = unit;
        }

        rootView = inflater.inflate(R.layout.fragment_new_switch_name, container, false);
        super.init(true, true);
        setTitleText(getString(R.string.new_somfy_setup));

        final ComboBox zoneCb = rootView.findViewById(R.id.switchLocation);
        zoneCb.updateSuggestionSource();
        final View signalLinearLayoutMain = rootView.findViewById(R.id.signalLinearLayoutMain);
        // The signal section of the shared layout is hidden for this step.
        signalLinearLayoutMain.setVisibility(View.GONE);

        final RobotoEditText switchNameEditText = (RobotoEditText) rootView.findViewById(R.id.switchNameEditText);
        switchNameEditText.setHint(R.string.sw_name);

        TextView typeTextView = (TextView) rootView.findViewById(R.id.typeTextView);
        typeTextView.setText(NorriZoApp.app.switchForAction.getTypeName(getActivity()));


        // Prefills with whatever the shared unit already holds, so returning to this step shows
        // earlier input.
        switchNameEditText.setText(NorriZoApp.app.switchForAction.name);
        zoneCb.setText(NorriZoApp.app.switchForAction.zoneName);


        final RelativeLayout nextNewSwitchNameRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.nextNewSwitchNameRelativeLayout);
        nextNewSwitchNameRelativeLayout.setOnClickListener(view -> {
            // Whitespace-only names count as empty: "   " trims to length 0 and shows the field
            // error without moving on.
            if (switchNameEditText.getText().toString().trim().length() == 0) {
                switchNameEditText.setError(getString(R.string.hint_error_input_name));
                return;
            }

            // The reserved zone is matched case-insensitively, so "two way zone" is also rejected;
            // the blank check uses the trimmed text.
            if (zoneCb.getText().trim().length() == 0 || zoneCb.getText().equalsIgnoreCase("Two Way Zone")) {
                Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
                return;
            }

            // Hides the soft keyboard before leaving the step.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(switchNameEditText.getWindowToken(), 0);
            // The trim is used only for the checks above, so a name typed as " Hall " is stored
            // with its spaces.
            NorriZoApp.app.switchForAction.name = switchNameEditText.getText().toString();
            NorriZoApp.app.switchForAction.zoneName = zoneCb.getText();

            SelectIconFragment nextFragment = new SelectIconFragment();
            // Records this class so the icon step can navigate back here.
            nextFragment.setBackFragmentClass(SomfyDetailsFragment.class);
            forwardToFragment(nextFragment);
        });
        return rootView;
    }

    /**
     * The lifecycle overrides only defer to the superclass.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
