/*
 * Lets the user pick which sensors belong to the Home or Away alarm scenario. The fragment builds
 * a display-only UnitItem for the header and fills a grid with every sensor the user may operate.
 * It pre-selects those the alarm system already lists under the scenario's name, and selection
 * changes on tap or through select-all. Saving sends the selected units' type and id as the
 * scenario, and success closes the host activity. The name "Home" picks the home scenario, and any
 * other name is treated as Away.
 */
package com.norrizo.client.sensors;

import android.app.Activity;
import android.content.res.Resources;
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

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.editItem.switches.EditSwitchesFragment;
import com.norrizo.client.editItem.switches.SwitchesGridAdapter;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmSystem;
import com.norrizo.data.alarm.UpdateAlarmScenarioParams;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.Vector;

public class EditSelectedSensors extends BaseSlideAnimatedFragment {

    StickyGridHeadersGridView switchesGridView;
    /**
     * Filled once per fragment instance. The isSelected flag on these items is the selection state
     * that saving reads.
     */
    Vector<UnitItem> gridDataSource = new Vector<UnitItem>();
    UnitItem currentUnitItem;
    private String name;

    /**
     * For the system, which re-creates the screen after a rotation or process death; onCreateView
     * takes the name back from the arguments.
     */
    public EditSelectedSensors() {
    }

    /**
     * Builds the header item from the name: "Home" gives icon index 67 and the home label,
     * anything else gives 68 and the away label. The name is also kept in the arguments so that
     * onCreateView can rebuild the header after the no-argument constructor is used.
     */
    public EditSelectedSensors(String name) {
        Resources resources = NorriZoApp.app.getApplicationContext().getResources();
        currentUnitItem = new UnitItem();
        currentUnitItem.type = 1;
        currentUnitItem.iconIndex = name.equals("Home") ? 67: 68;
        currentUnitItem.zoneName = resources.getString(R.string.sensors);
        currentUnitItem.name = resources.getString(name.equals("Home") ? R.string.home : R.string.away);
        this.name = name;
        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_edit_select_sensors, container, false);
        // Re-created by the system: the screen is set up again from the name it was made for.
        if (currentUnitItem == null) {
            EditSelectedSensors made = new EditSelectedSensors(getArguments().getString("name"));
            currentUnitItem = made.currentUnitItem;
            name = made.name;
        }
        // Filled only when empty, so creating the view again reuses the items and does not add
        // sensors twice.
        if (gridDataSource.size() == 0)
        {
            for (UnitItem unitItem : Globals.cuData.getItemsWithOperatePermissions()) {
                if (unitItem.getHardwareType() == EndUnitType.HardwareType.SENSOR) {
                    gridDataSource.add(unitItem);
                }
            }
        }

        // Selection is reset from the alarm system each time the view is created, so taps not yet
        // saved from an earlier view are lost.
        for (UnitItem unitItem: gridDataSource) {
            AlarmSystem alarmSystem = Globals.cuData.getAlarmSystem();
            alarmSystem.home.size();
            unitItem.isSelected = (alarmSystem.doesContain(unitItem.unitId, name));
        }

        // Records whether any item matches one of the header item's controlled items; this sets
        // the select-all button's starting state.
        boolean selected = false;
        for (UnitItem unitItem : gridDataSource) {
            for (ControlledItemOperation c : currentUnitItem.controlledItems) {
                if (unitItem.unitIsTheSame(c)) {
                    OrLogger.debug("Selected!");
                    unitItem.isSelected = true;
                    selected = true;
                    break;
                }
            }
        }
        switchesGridView = (StickyGridHeadersGridView) v.findViewById(R.id.switchesGridView);
        switchesGridView.setAdapter(new SwitchesGridAdapter(getActivity(), gridDataSource));

        switchesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Two-way zones allow a single selection: all items are cleared first, so the
                // toggle always leaves the tapped item selected.
                if (currentUnitItem.isTwoWayZone()) {
                    for (UnitItem unitItem : gridDataSource) {
                        unitItem.isSelected = false;
                    }

                    gridDataSource.get(position).isSelected = !gridDataSource.get(position).isSelected;
                }
                else {
                    gridDataSource.get(position).isSelected = !gridDataSource.get(position).isSelected;
                }
                ((BaseAdapter)(switchesGridView.getAdapter())).notifyDataSetChanged();
            }
        });


        TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
        TextView locationTextView = (TextView) v.findViewById(R.id.textViewLocation);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.iconImageView);
        // Icon indexes count from 1 and the list from 0, so index 67 reads element 66 of the "All"
        // icon list.
        int iconId = (SwitchIcon.SWITCH_ICONS_DICTIONARY.get("All").get(currentUnitItem.iconIndex - 1).imageON);
        iconImageView.setImageResource(iconId);

        nameTextView.setText(currentUnitItem.name);
        locationTextView.setText(currentUnitItem.zoneName);

        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setText(getString(R.string.save));
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        // Hidden; its listener would go back to the switches editor, the same target as
        // performBack.
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToFragment(EditSwitchesFragment.newInstance(currentUnitItem));
            }
        });

        final ImageButton selectAllButton = (ImageButton) v.findViewById(R.id.selectAllButton);
        final TextView selectAllText = (TextView) v.findViewById(R.id.selectAllText);
        // Select-all is hidden for non-virtual TWO_WAY items and for TWO_WAY_PHYSICAL items, and
        // shown for all others.
        if ((currentUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY) && !currentUnitItem.isVirtual()
        ||  (currentUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY_PHYSICAL)) {
            selectAllText.setVisibility(View.INVISIBLE);
            selectAllButton.setVisibility(View.INVISIBLE);
        } else {
            selectAllText.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
            selectAllButton.setSelected(selected);
        }

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label flips the button's selected state and every item then takes the new
                // state, so one press selects all and the next clears all.
                selectAllButton.setSelected(!selectAllButton.isSelected());

                for (UnitItem unitItem: gridDataSource) {
                    unitItem.isSelected = selectAllButton.isSelected();
                }
                ((BaseAdapter)(switchesGridView.getAdapter())).notifyDataSetChanged();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the label's handler, but here the state is flipped on the clicked button
                // itself.
                v.setSelected(!v.isSelected());

                for (UnitItem unitItem: gridDataSource) {
                    unitItem.isSelected = selectAllButton.isSelected();
                }
                ((BaseAdapter)(switchesGridView.getAdapter())).notifyDataSetChanged();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built only from the items selected now; selecting none sends an empty scenario
                // list.
                UpdateAlarmScenarioParams updateParams = new UpdateAlarmScenarioParams();
                updateParams.type = name.equals("Home") ? AlarmSystem.AlarmScenarioType.AT_HOME : AlarmSystem.AlarmScenarioType.AWAY;

                for (UnitItem unitItem: gridDataSource) {

                    if (unitItem.isSelected) {
                        UnitItemBase destinationUnit = new UnitItemBase();
                        destinationUnit.type = unitItem.type;
                        destinationUnit.unitId = unitItem.unitId;
                        updateParams.scenario.add(destinationUnit);
                    }
                }

                CuInterface.updateAlarmScenario(updateParams, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object obj, boolean error) {
                        // The result is handled on the current activity's UI thread; success
                        // closes the host activity unless the fragment has been detached.
                        NorriZoApp.app.getCurrentActivity().runOnUiThread(() -> {
                            if (error) {
                                Toast.makeText(getContext(), "Failed to update scenario!", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void performBack() {
        try {
            backToFragment(EditSwitchesFragment.newInstance(currentUnitItem));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
