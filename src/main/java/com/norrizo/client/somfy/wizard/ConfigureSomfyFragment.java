/*
 * Wizard step that lets the user try Somfy commands on the unit being set up, using the same
 * layout as the settings panel but with every button live from the start. The unit is taken from
 * the app-wide switchForAction each time the view is created. Each button press writes its code
 * and sends the item at once. The edit button is relabelled as "next" and moves on to the
 * setup-complete step.
 */
package com.norrizo.client.somfy.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.somfy.Somfy;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.data.UnitItem;

public class ConfigureSomfyFragment extends BaseWizardFragment {

    protected View rootView;
    private UnitItem unitItem = null;

    public void setUnitItem(UnitItem unitItem) {
        this.unitItem = unitItem;
    }

    public ConfigureSomfyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again on every view creation; if switchForAction is null here, any command press
        // throws NullPointerException.
        setUnitItem(NorriZoApp.app.switchForAction);
        rootView = inflater.inflate(R.layout.fragment_setup_somfy, container, false);
        setSelected(R.id.somfyMyButton);
        setSelected(R.id.somfyUpButton);
        setSelected(R.id.somfyDownButton);
        setSelected(R.id.somfyProgramButton);
        setSelected(R.id.somfyMyUpButton);
        setSelected(R.id.somfyUpDownButton);
        setSelected(R.id.somfyMyDownButton);

        Button button = rootView.findViewById(R.id.somfyConfigEditButton);
        // The same button that toggles edit mode in the settings panel serves only as forward
        // navigation here.
        button.setText(R.string.next);

        // Runs right after the setSelected calls, so each button ends up unselected and enabled.
        registerButton(R.id.somfyMyButton, Somfy.MY_VAL);
        registerButton(R.id.somfyUpButton, Somfy.UP_VAL);
        registerButton(R.id.somfyDownButton, Somfy.DOWN_VAL);
        registerButton(R.id.somfyProgramButton, Somfy.PROGRAM_VAL);
        registerButton(R.id.somfyMyUpButton, Somfy.MY_UP_VAL);
        registerButton(R.id.somfyUpDownButton, Somfy.UP_DOWN_VAL);
        registerButton(R.id.somfyMyDownButton, Somfy.MY_DOWN_VAL);

        button.setOnClickListener(view -> {
            SwitchSetupCompleteFragment nextFragment = new SwitchSetupCompleteFragment();
            // Records this class so the completion step can navigate back here.
            nextFragment.setBackFragmentClass(ConfigureSomfyFragment.class);

            forwardToFragment(nextFragment);
        });

        return rootView;
    }

    private void setSelected(int id) {
        View view = rootView.findViewById(id);
        view.setSelected(true);
    }

    /**
     * Each press overwrites unitItem.value and sends it immediately, so the device receives every
     * code the user tries, not only the last one.
     */
    private void registerButton(int id, int value) {
        View view = rootView.findViewById(id);

        view.setClickable(true);
        view.setEnabled(true);
        view.setSelected(false);

        view.setOnClickListener(clicked -> {
            unitItem.value = value;
            UnitItemService.updateUnitItem(unitItem);
        });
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
