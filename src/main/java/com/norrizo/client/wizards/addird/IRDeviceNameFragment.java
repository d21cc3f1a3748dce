/*
 * Collects the name and zone of a new IR device into the shared NorriZoApp.app.switchForAction,
 * then asks the CU for the physical units that can send IR. The Next click validates the fields,
 * stores them, and calls loadIRUnitsAndForward, whose callback fills backupControlledItems and
 * forwards to SelectIconFragment. The shared item is created here only if it is missing or is not
 * an IR device; otherwise it is reused, so returning to this step shows what was typed before.
 */
package com.norrizo.client.wizards.addird;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.cuInterface.protocol.ir.GetPhysicalIRListResponse;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.SelectIconFragment;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

/**
 * First step of a new IR device: its name and zone. Next asks the CU which physical units can
 * send IR and offers them to the select step, where the user picks the one the device uses.
 */
public class IRDeviceNameFragment extends BaseWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new wizard starts without an item, or with a placeholder when offline.
        if (NorriZoApp.app.switchForAction == null || !NorriZoApp.app.switchForAction.isIRDevice()) {
            // Replacing a non-IR item means that a unit left over from another wizard is never
            // shown or edited as if it were an IR device.
            UnitItem unit = new UnitItem();
            unit.type = EndUnitType.VIRTUAL_IR_DEVICE.getValue();
            NorriZoApp.app.switchForAction = unit;
        }

        rootView = inflater.inflate(R.layout.fragment_ir_device_name, container, false);
        super.init(true, false);
        setTitleText("New IR Device 1.");

        final EditText nameEditText = (EditText) rootView.findViewById(R.id.irDeviceNameEditText);
        final ComboBox locationBox = (ComboBox) rootView.findViewById(R.id.irDeviceLocation);
        locationBox.updateSuggestionSource();
        nameEditText.setText(NorriZoApp.app.switchForAction.name);
        locationBox.setText(NorriZoApp.app.switchForAction.zoneName);

        Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(v -> {
            // A name of only spaces counts as empty, but the untrimmed text is saved, so " Lamp "
            // passes and is stored with its spaces.
            if (nameEditText.getText().toString().trim().length() == 0) {
                nameEditText.setError(getString(R.string.hint_error_input_name));
                return;
            }
            // The reserved zone name is compared ignoring case, so "two way zone" is refused as
            // well, and an IR device is never put in that zone from this step.
            if (locationBox.getText().trim().length() == 0 || locationBox.getText().equalsIgnoreCase("Two Way Zone")) {
                Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
                return;
            }

            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

            // The values are written to the shared item only after both checks pass, so a rejected
            // Next leaves the earlier values untouched.
            NorriZoApp.app.switchForAction.name = nameEditText.getText().toString();
            NorriZoApp.app.switchForAction.zoneName = locationBox.getText();
            loadIRUnitsAndForward();
        });

        return rootView;
    }

    /**
     * The IR capable units become the candidates of the select step, as copies so their
     * selection flags stay out of the CU data. Units the CU names that the app does not know are
     * skipped.
     */
    private void loadIRUnitsAndForward() {
        showProgress();
        CuInterface.getSupportPhysicalIRItems(new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                // The progress indicator is hidden before the activity check, so it is closed even
                // when the screen was left while the request was running.
                hideProgress();
                final Activity activity = getActivity();
                // The reply can arrive after the user has left, and without an activity there is
                // nothing to show a toast on or forward from.
                if (activity == null) {
                    return;
                }
                if (error || !(response instanceof GetPhysicalIRListResponse)) {
                    // The callback is not assumed to run on the UI thread, so the toast is posted
                    // to it.
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show());
                    return;
                }

                UnitItem irDevice = NorriZoApp.app.switchForAction;
                // The list is cleared first, so a repeated Next, for example after coming back
                // from the select step, does not list each unit twice.
                irDevice.backupControlledItems.removeAllElements();
                for (UnitItemBase unitItemBase : ((GetPhysicalIRListResponse) response).units) {
                    UnitItem unitItem = Globals.cuData.getUnitItem(unitItemBase);
                    if (unitItem != null) {
                        UnitItem candidate = unitItem.clone();
                        // Every candidate starts unselected, so the select step opens with nothing
                        // picked.
                        candidate.isSelected = false;
                        irDevice.backupControlledItems.add(candidate);
                    }
                }

                SelectIconFragment fragment = new SelectIconFragment();
                // Back from the select step builds a fresh IRDeviceNameFragment by reflection, and
                // that fragment reads the kept name and zone from switchForAction.
                fragment.setBackFragmentClass(IRDeviceNameFragment.class);
                // forwardToFragment posts the replace to the main looper, so it can be called from
                // this callback thread.
                forwardToFragment(fragment);
            }
        });
    }
}
