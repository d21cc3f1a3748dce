/*
 * Lets the user set what each selected unit does in a single scenario and then saves the scenario
 * to the CU. The list adapter edits the operation values inside switchForAction.controlledItems.
 * Tapping a row either opens a type-specific dialog or toggles the value between 0 and 100. Save
 * sends AddUnitParams built from switchForAction and then goes to MainActivity for virtual units
 * or to the setup-complete step otherwise.
 */
package com.norrizo.client.wizards.addscenario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.UnitItemResponse;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.editItem.switches.SwitchActionListAdapter;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

public class ScenarioSwitchActionFragment extends BaseWizardFragment {

    ListView switchesList;

    public ScenarioSwitchActionFragment(){
        super();
        // Back returns to switch selection, where the backup list still holds the earlier
        // selections.
        backFragmentClass = ScenarioSelectSwitchesFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_scenario_switch_action, container, false);
        super.init(false, true);

        setTitleText(getString(R.string.title_new_scenario));

        // isGroup is worked out from the scenario kind each time the view is built. This sets the
        // flag on switchForAction before the save button builds AddUnitParams from it.
        if (NorriZoApp.app.switchForAction.isGroupScenario() || NorriZoApp.app.switchForAction.isLockScenario()) {
            NorriZoApp.app.switchForAction.isGroup = true;
        } else {
            NorriZoApp.app.switchForAction.isGroup = false;
        }

        switchesList = (ListView) rootView.findViewById(R.id.switchesList);
        switchesList.setDividerHeight(1);

        switchesList.setAdapter(new SwitchActionListAdapter(getActivity(),
                NorriZoApp.app.switchForAction.controlledItems));

        switchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row's item comes from the adapter and is wrapped in a new UnitItem for the
                // dialogs. Only the plain on/off branch writes straight to controlledItem.
                ControlledItemOperation controlledItem = (ControlledItemOperation) switchesList.getAdapter().getItem(position);

                UnitItem unitItem = new UnitItem(controlledItem);

                // The dialogs are tried in a fixed order: dimmer, timed boiler, Somfy, thermostat,
                // shutter (louvered or plain), then IR device. Any other type falls through to the
                // 0/100 toggle.
                if (unitItem.getConfiguredType() == EndUnitType.ConfiguredType.DIMMER) {
                    DialogHelper.getInstance().showDimmerDialog(getActivity(), unitItem, true);
                } else if (unitItem.getConfiguredType() == EndUnitType.ConfiguredType.BOILER_TIMED) {
                    DialogHelper.getInstance().showTimerDelayDialog(getActivity(), unitItem, true);
                } else if (unitItem.getConfiguredType() == EndUnitType.ConfiguredType.SOMFY) {
                    DialogHelper.getInstance().showSomfyInteractiveDialog(getActivity(), unitItem, false, true);
                } else if (unitItem.isThermostat()) {
                    // The thermostat copy takes its enabled modes from the global unit with the
                    // same unitId and type. The dialog hides the room temperature reading.
                    DialogHelper.getInstance().showThermostatDialog(getActivity(),
                            new Thermostat(unitItem)
                            .copyEnableModes(Globals.getUnitItem(unitItem.unitId, unitItem.type)).getUnitItem(), false
                            , newUnitItem -> {
                                // The edited thermostat item is sent as a local broadcast tagged
                                // with source "ShutterDialog", rather than being written to the
                                // list here.
                                Intent intent = new Intent("norrizo-local-broadcast-messages");
                                intent.putExtra("sb-source", "ShutterDialog");
                                intent.putExtra("sb-param", newUnitItem);
                                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                            })
                            .setShowRoomTemperature(false)
                            .show();
                }
                else if (unitItem.isShutter()) {
                    if(unitItem.isLouveredShutter()){
                        DialogHelper.getInstance().showLouveredShutterScenarioDialog(getActivity(), unitItem);
                    }
                    else {
                        DialogHelper.getInstance().showShutterDialog(getActivity(), unitItem, true);
                    }
                }
                else if(unitItem.isIRDevice()) {
                    DialogHelper.getInstance().showIRDeviceDialog(getActivity(), unitItem, true, true);
                }
                else {
                    // Toggle between on (100) and off (0)
                    if (controlledItem.operation == 0) {
                        // Any value other than 0 counts as on, so 50 becomes 0 and 0 becomes 100.
                        controlledItem.operation = 100;
                    } else {
                        controlledItem.operation = 0;
                    }

                    ((SwitchActionListAdapter) switchesList.getAdapter()).notifyDataSetChanged();
                }
            }

        });

        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        TextView textViewLocation = (TextView) rootView.findViewById(R.id.textViewLocation);

        SwitchIcon switchIcon = SwitchIcon.SWITCH_ICONS_DICTIONARY.get(SwitchIcon.ALL_KEY).get(NorriZoApp.app.switchForAction.iconIndex - 1);

        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iconImageView);
        iconImageView.setImageResource(switchIcon.imageON);
        nameTextView.setText(NorriZoApp.app.switchForAction.name);
        textViewLocation.setText(NorriZoApp.app.switchForAction.zoneName);

        Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The params are built from the shared object at press time, so they include every
                // operation edited so far and the isGroup value set above.
                final AddUnitParams addUnitParams = new AddUnitParams(NorriZoApp.app.switchForAction);

                showProgress();
                CuInterface.addNewUnit(addUnitParams, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean error) {
                        UnitItemResponse unitItemResponse = (UnitItemResponse) response;

                        // The progress indicator is hidden before the error check, so it clears on
                        // both outcomes.
                        hideProgress();
                        if (error) {
                            // getActivity() is null once the fragment is detached. In that case
                            // no message is shown.
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(() -> {
                                String msg = getString(R.string.operation_failed);
                                if (unitItemResponse != null) {
                                    if (unitItemResponse.status != null) {
                                        msg += ("\n" + unitItemResponse.status);
                                    }
                                }
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            });
                        } else {
                            // Emptying the backup list makes the next wizard run build its
                            // candidate list again.
                            NorriZoApp.app.switchForAction.backupControlledItems.removeAllElements();
                            if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.VIRTUAL) {
                                // The activity is read once into a local, so the null check and
                                // the calls that follow all use the same reference.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    NorriZoApp.app.startActivityIntent(activity, intent);
                                    activity.finish();
                                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            } else {
                                forwardToFragment(new SwitchSetupCompleteFragment());
                            }
                        }
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Hands an updated operation to the adapter so it can apply it to the matching row.
     */
    public void updateUnitOperation(UnitItemOperation unitOperation){
        ((SwitchActionListAdapter) switchesList.getAdapter()).updateItemOperation(unitOperation);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // switchesList is null before the first onCreateView. When the view already exists,
        // re-attaching redraws the rows so they show operations changed while the fragment was
        // detached.
        if(switchesList != null) {
            ((SwitchActionListAdapter) switchesList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
