/*
 * Settings panel with seven Somfy command buttons that only act after the edit button is toggled
 * on. In edit mode each button stores its code in unitItem.value and sends the item through
 * UnitItemService; toggling off disables the buttons again. setUnitItem must be called before any
 * command press, because unitItem starts null and the click handler dereferences it.
 */
package com.norrizo.client.somfy.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.norrizo.client.R;
import com.norrizo.client.somfy.Somfy;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;

public class EditItemSomfySetupFragment extends Fragment {
    protected View rootView;
    /**
     * Null until setUnitItem runs; a command press before that throws NullPointerException.
     */
    private UnitItem unitItem = null;
    private boolean editMode = false;

    public void setUnitItem(UnitItem unitItem) {
        this.unitItem = unitItem;
    }

    public EditItemSomfySetupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_setup_somfy, container, false);

        // Every command button starts selected, and this code attaches no click listener to them
        // before edit mode is entered.
        setSelected(R.id.somfyMyButton);
        setSelected(R.id.somfyUpButton);
        setSelected(R.id.somfyDownButton);
        setSelected(R.id.somfyProgramButton);
        setSelected(R.id.somfyMyUpButton);
        setSelected(R.id.somfyUpDownButton);
        setSelected(R.id.somfyMyDownButton);

        Button button = rootView.findViewById(R.id.somfyConfigEditButton);
        button.setOnClickListener(view -> {
            // Flips on each press: the first press enters edit mode, the second leaves it.
            editMode = !editMode;

            if (editMode) {
                button.setText(R.string.btn_done);
                registerButton(R.id.somfyMyButton, Somfy.MY_VAL);
                registerButton(R.id.somfyUpButton, Somfy.UP_VAL);
                registerButton(R.id.somfyDownButton, Somfy.DOWN_VAL);
                registerButton(R.id.somfyProgramButton, Somfy.PROGRAM_VAL);
                registerButton(R.id.somfyMyUpButton, Somfy.MY_UP_VAL);
                registerButton(R.id.somfyUpDownButton, Somfy.UP_DOWN_VAL);
                registerButton(R.id.somfyMyDownButton, Somfy.MY_DOWN_VAL);

            } else {
                button.setText(R.string.btn_edit);

                unregisterButton(R.id.somfyMyButton);
                unregisterButton(R.id.somfyUpButton);
                unregisterButton(R.id.somfyDownButton);
                unregisterButton(R.id.somfyProgramButton);
                unregisterButton(R.id.somfyMyUpButton);
                unregisterButton(R.id.somfyUpDownButton);
                unregisterButton(R.id.somfyMyDownButton);
            }

        });

        return rootView;
    }

    private void setSelected(int id) {
        View view = rootView.findViewById(id);
        view.setSelected(true);
    }

    /**
     * Clears the selected state and enables the view; each later press sends the code again, even
     * if the value is unchanged.
     */
    private void registerButton(int id, int value) {
        View view = rootView.findViewById(id);

        view.setClickable(true);
        view.setEnabled(true);
        view.setSelected(false);

        view.setOnClickListener(clicked -> {
            // For example, the My+Up button writes 0x1003 before the update is sent.
            unitItem.value = value;
            UnitItemService.updateUnitItem(unitItem);
        });
    }

    /**
     * The listener stays attached, but a disabled view delivers no clicks, so presses no longer
     * send codes until registerButton runs again.
     */
    private void unregisterButton(int id) {
        View view = rootView.findViewById(id);

        view.setClickable(false);
        view.setEnabled(false);
        view.setSelected(true);
    }

    /**
     * The lifecycle overrides here only defer to the superclass.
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
