/*
 * Lets the user pick which existing units a new scenario, group or IR device will control, working
 * on the shared switchForAction object held by the app. The constructor fills the candidate list
 * once; the grid shows it and taps flip each item's isSelected flag, in single- or multi-select
 * mode. Next copies the selected items into controlledItems and then takes one of two paths. Group
 * and IR-device setups are saved to the CU at once and the wizard moves on. A single scenario
 * first loads unit data and then opens the action step, ScenarioSwitchActionFragment.
 */
package com.norrizo.client.wizards.addscenario;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.cuInterface.protocol.UnitItemResponse;
import com.norrizo.client.editItem.data.ItemDataGlobalUpdater;
import com.norrizo.client.editItem.switches.SetDefaultIRCommandScenario;
import com.norrizo.client.editItem.switches.SwitchesGridAdapter;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.SelectIconFragment;
import com.norrizo.client.wizards.addird.IRActionManagerActivity;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class ScenarioSelectSwitchesFragment extends BaseWizardFragment {

    TextView nameTextView;
    ImageView iconImageView;
    TextView textViewLocation;
    Button nextButton;
    StickyGridHeadersGridView switchesGridView;
    TextView scenarioSelectSwitchesText;
    /**
     * True for IR devices, for TWO_WAY units with isTwoWaySelected set, and for TWO_WAY_PHYSICAL
     * units; it is computed in onCreateView before any tap can read it.
     */
    boolean singleSelection; //This boolean indicates if we allow selection of a single switch or many (TWO_WAY switches / IR device)
    TextView selectAllText;
    ImageButton selectAllButton;

    public ScenarioSelectSwitchesFragment() {
        super();
        backFragmentClass = SelectIconFragment.class;
        // Candidates are built only while the list is empty, so coming back to this step keeps the
        // earlier list and its selections. The list is emptied after a successful save. When the
        // unit being set up is itself an IR device, no candidates are added here.
        if(NorriZoApp.app.switchForAction.backupControlledItems.size() == 0) {
            if(!NorriZoApp.app.switchForAction.isIRDevice()) {
                for (UnitItem unitItem : Globals.cuData.getItemsWithOperatePermissions()) {
                    // A lockable item in a lock scenario is added and skips the other checks. A
                    // non-lockable item still goes through the branches below, which are mutually
                    // exclusive.
                    if(NorriZoApp.app.switchForAction.isLockScenario() && unitItem.isLockable()){ // Handle the "Lock Scenario" use case
                        NorriZoApp.app.switchForAction.backupControlledItems.add(unitItem);
                        continue;
                    }
                    if (NorriZoApp.app.switchForAction.isTwoWayPhysical()) {
                        if (unitItem.canBePhysicalTwoWayControlled()) {
                            NorriZoApp.app.switchForAction.backupControlledItems.add(unitItem);
                        }
                    } else if (unitItem.isPhysical()) {//No Virtual units
                        if (unitIsNotTheSame(unitItem)) { //Do not allow to add the same unit
                            NorriZoApp.app.switchForAction.backupControlledItems.add(unitItem);
                        }
                    } else if(unitItem.isIRDevice()) { // Allow adding IR devices only if this is not a group scenario
                        if (!NorriZoApp.app.switchForAction.isGroupScenario()){
                            NorriZoApp.app.switchForAction.backupControlledItems.add(unitItem);
                        }
                    }
                }
            }
        }
    }

    //Makes sure the same unit don't request to control itself
    private boolean unitIsNotTheSame(UnitItem backupItem){
        // Returns false only when both the module and the unitId match. For example, a virtual and
        // a physical unit that both have unitId 5 differ in module, so the result is true and the
        // unit may be added.
        if ((EndUnitType.getEnumFromValue(NorriZoApp.app.switchForAction.type).getModule() != EndUnitType.getEnumFromValue(backupItem.type).getModule()) || //Allows to create a scenario/complex group for virtual and physical unit with the same IDs
                (NorriZoApp.app.switchForAction.unitId != backupItem.unitId)){
            return true;
        }
        return false;
    }

    /**
     * The name and iconName arguments are not read; the fragment gets its data from
     * switchForAction.
     */
    public static ScenarioSelectSwitchesFragment newInstance(String name, String iconName){
        ScenarioSelectSwitchesFragment fragment = new ScenarioSelectSwitchesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // super.init is called only after rootView is assigned, in case the base class needs the
        // inflated view.
        rootView = inflater.inflate(
                R.layout.fragment_scenario_select_switches, container, false);
        super.init(true, true);

        switchesGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.switchesGridView);
        selectAllText = (TextView) rootView.findViewById(R.id.selectAllText);
        nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        textViewLocation = (TextView) rootView.findViewById(R.id.textViewLocation);
        scenarioSelectSwitchesText = (TextView) rootView.findViewById(R.id.scenarioSelectSwitchesText);
        iconImageView = (ImageView) rootView.findViewById(R.id.iconImageView);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        selectAllButton = (ImageButton) rootView.findViewById(R.id.selectAllButton);

        // The flag is evaluated each time the view is built, so it follows the current configured
        // type and isTwoWaySelected value.
        singleSelection = NorriZoApp.app.switchForAction.isIRDevice() ||
                ((NorriZoApp.app.switchForAction.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY) &&
                NorriZoApp.app.switchForAction.isTwoWaySelected) ||
                NorriZoApp.app.switchForAction.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY_PHYSICAL;

        if(NorriZoApp.app.switchForAction.isIRDevice()) {
            setTitleText("New IR Device 3.");
        }
        else {
            setTitleText(getString(R.string.title_new_scenario));
        }

        // The adapter is given the shared backup list itself, so the selection flags changed below
        // are what it draws after notifyDataSetChanged.
        switchesGridView
                .setAdapter(new SwitchesGridAdapter(getActivity(),
                        NorriZoApp.app.switchForAction.backupControlledItems));

        switchesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Tapping an unselected item clears every item and then turns that one on. Tapping
                // the selected item only turns it off, leaving none selected, so at most one item
                // is ever selected. Example: A is selected and B is tapped, so A is cleared and B
                // becomes selected.
                if(singleSelection) {
                    if (!NorriZoApp.app.switchForAction.backupControlledItems.get(position).isSelected) {
                        for (UnitItem item : NorriZoApp.app.switchForAction.backupControlledItems) {
                            item.isSelected = false;
                        }
                    }
                    NorriZoApp.app.switchForAction.backupControlledItems.get(position).isSelected = !NorriZoApp.app.switchForAction.backupControlledItems.get(position).isSelected;
                }
                else {
                    NorriZoApp.app.switchForAction.backupControlledItems.get(position).isSelected = !NorriZoApp.app.switchForAction.backupControlledItems.get(position).isSelected;
                }
                ((BaseAdapter)switchesGridView.getAdapter()).notifyDataSetChanged();
            }
        });

        if(NorriZoApp.app.switchForAction.isIRDevice()) {
            scenarioSelectSwitchesText.setText(getString(R.string.select_ir_supported_switches));
        }
        else {
            scenarioSelectSwitchesText.setText(getString(R.string.select_switches));
        }

        // iconIndex counts from 1, so an index of 1 gives element 0 of the ALL list.
        SwitchIcon switchIcon = SwitchIcon.SWITCH_ICONS_DICTIONARY.get(SwitchIcon.ALL_KEY).get(NorriZoApp.app.switchForAction.iconIndex - 1);
        iconImageView.setImageResource(switchIcon.imageON);
        nameTextView.setText(NorriZoApp.app.switchForAction.name);
        textViewLocation.setText(NorriZoApp.app.switchForAction.zoneName);

        if((!NorriZoApp.app.switchForAction.isGroup) && (!NorriZoApp.app.switchForAction.isIRDevice())) { // For Single scenario press Next for the IR Scenario Save (last step)
            nextButton.setText(getString(R.string.next));
        }
        else {
            nextButton.setText(getString(R.string.save));
        }

        // On single selection - hide the select all controls
        selectAllText.setVisibility(singleSelection ? View.INVISIBLE : View.VISIBLE);
        selectAllButton.setVisibility(singleSelection ? View.INVISIBLE : View.VISIBLE);

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text mirrors the button: it flips the button's selected state and then
                // applies that state to every item.
                selectAllButton.setSelected(!selectAllButton.isSelected());
                selectAllNone(selectAllButton.isSelected());
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                selectAllNone(selectAllButton.isSelected());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // controlledItems is rebuilt from the current selections on every press, so
                // pressing Next again never adds duplicate entries.
                NorriZoApp.app.switchForAction.controlledItems.removeAllElements();

                // Prepare the selected list for future actions
                for (UnitItem unitItem : NorriZoApp.app.switchForAction.backupControlledItems) {
                    if (unitItem.isSelected) {
                        NorriZoApp.app.switchForAction.controlledItems.add(new ControlledItemOperation(unitItem));
                    }
                }

                // When nothing is selected the press does nothing and shows no message.
                if(NorriZoApp.app.switchForAction.controlledItems.size() > 0) {
                    if (NorriZoApp.app.switchForAction.isGroup || NorriZoApp.app.switchForAction.isIRDevice()) {
                        showProgress();
                        final AddUnitParams addUnitParams = new AddUnitParams(NorriZoApp.app.switchForAction);
                        if (NorriZoApp.app.switchForAction.isIRDevice()) { //Special handling for IR devices

                                // In single-selection mode at most one item can be selected, and
                                // the size check above ensures there is one. Its unitId is sent as
                                // pdid, and the request's controlled-item list is emptied.
                                addUnitParams.pdid = NorriZoApp.app.switchForAction.controlledItems.get(0 /*There is only one*/).unitId;
                                addUnitParams.controlledItems.clear();
                        }

                        CuInterface.addNewUnit(addUnitParams, new CuResponseHandler() {
                            @Override
                            public void onReceive(Object response, boolean error) {
                                UnitItemResponse unitItemResponse = (UnitItemResponse) response;

                                // The progress indicator is hidden before the error check, so it
                                // goes away on both success and failure.
                                hideProgress();
                                if (error) {
                                    // getActivity() is null once the fragment is detached. In that
                                    // case no message is shown.
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(() -> {
                                        String msg = getString(R.string.operation_failed);
                                        if (unitItemResponse != null) {
                                            if(unitItemResponse.status != null) {
                                                // A non-null status from the CU is added on a new
                                                // line under the generic failure text.
                                                msg += ("\n" + unitItemResponse.status);
                                            }
                                        }
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    });
                                } else {
                                    // Emptying the backup list means the next wizard run builds
                                    // fresh candidates in the constructor.
                                    NorriZoApp.app.switchForAction.backupControlledItems.removeAllElements();
                                    // The new unit's id is stored on switchForAction before the
                                    // activity opened next runs.
                                    NorriZoApp.app.switchForAction.unitId = unitItemResponse.unitId;

                                    if (NorriZoApp.app.switchForAction.isIRDevice()) {//push the IR Actions Manager windows

                                        if (getActivity() != null) {
                                            Intent intent = new Intent(getActivity(), IRActionManagerActivity.class);
                                            NorriZoApp.app.startActivityIntent(getActivity(), intent);
                                            getActivity().finish();
                                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }

                                    } else {
                                        // Virtual units go straight back to MainActivity, while
                                        // physical ones continue to the setup-complete step.
                                        if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.VIRTUAL) {
                                             if (getActivity() != null) {
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                NorriZoApp.app.startActivityIntent(getActivity(), intent);
                                                getActivity().finish();
                                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            }
                                        }else{
                                            forwardToFragment(new SwitchSetupCompleteFragment());
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // For a single scenario the unit data is loaded before any action can be
                        // edited. The default IR command is applied once loading finishes, and
                        // only then does the action step open.
                        final ItemDataGlobalUpdater itemDataGlobalUpdater = new ItemDataGlobalUpdater(NorriZoApp.app.switchForAction, new ItemDataGlobalUpdater.OnFinishLoadCallback() {
                            @Override
                            public void onFinishLoad() {
                                SetDefaultIRCommandScenario.setUnitItem(NorriZoApp.app.switchForAction).set();
                                // getActivity() is null once the fragment is detached. In that
                                // case the action step is not opened.
                                if (getActivity() == null)
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment switch is posted to the UI thread with
                                        // runOnUiThread.
                                        forwardToFragment(new ScenarioSwitchActionFragment());
                                    }
                                });
                            }
                        });
                        itemDataGlobalUpdater.load(); //For single scenario we have to fetch data from the CU first.
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Sets every candidate to the given state, not only the visible ones, and then redraws the
     * grid.
     */
    private void selectAllNone(boolean toSelect){
        for (UnitItem backupUnitItem : NorriZoApp.app.switchForAction.backupControlledItems) {
            backupUnitItem.isSelected = toSelect;
        }
        ((BaseAdapter)switchesGridView.getAdapter()).notifyDataSetChanged();
    }
}
