package com.norrizo.client.editItem.switches;

import android.app.Activity;
import android.graphics.Bitmap;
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

import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.editItem.data.ItemDataGlobalUpdater;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.Vector;

/**
 * Lets the user change which units a scenario, group or lock scenario controls, then saves the
 * new set to the CU. Units that stay keep the action they had; added units start with the default
 * action, and added IR devices with their first IR command.
 */
public class EditSwitchesFragment extends BaseSlideAnimatedFragment {

    StickyGridHeadersGridView switchesGridView;
    Vector<UnitItem> gridDataSource = new Vector<UnitItem>();
    UnitItem currentUnitItem;
    boolean singleSelection;

    public static EditSwitchesFragment newInstance(UnitItem item) {
        EditSwitchesFragment fragment = new EditSwitchesFragment();
        fragment.currentUnitItem = item;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system recreates has no item of its own and edits the shared one.
        if (currentUnitItem == null) {
            currentUnitItem = NorriZoApp.app.switchForAction;
        }

        View v = inflater.inflate(R.layout.fragment_edit_switches, container, false);

        // The same candidates the new scenario wizard offers. Copies are listed so the selection
        // flags of the CU data are left alone.
        if (gridDataSource.size() == 0) {
            for (UnitItem unitItem : Globals.cuData.getItemsWithOperatePermissions()) {
                if (isCandidate(unitItem)) {
                    UnitItem candidate = unitItem.clone();
                    candidate.isSelected = currentUnitItem.getControlledUnitItemIndex(unitItem) >= 0;
                    gridDataSource.add(candidate);
                }
            }
        }

        // Two-way units control exactly one unit.
        singleSelection = currentUnitItem.isTwoWayPhysical()
                || (currentUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY
                && (currentUnitItem.isTwoWaySelected || currentUnitItem.controlledItems.size() == 1));

        switchesGridView = (StickyGridHeadersGridView) v.findViewById(R.id.switchesGridView);
        switchesGridView.setAdapter(new SwitchesGridAdapter(getActivity(), gridDataSource));
        switchesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UnitItem clicked = gridDataSource.get(position);
                if (singleSelection && !clicked.isSelected) {
                    for (UnitItem unitItem : gridDataSource) {
                        unitItem.isSelected = false;
                    }
                }
                clicked.isSelected = !clicked.isSelected;
                ((BaseAdapter) switchesGridView.getAdapter()).notifyDataSetChanged();
            }
        });

        TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
        TextView locationTextView = (TextView) v.findViewById(R.id.textViewLocation);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.iconImageView);
        nameTextView.setText(currentUnitItem.name);
        locationTextView.setText(currentUnitItem.zoneName);
        Bitmap bitmap = Globals.getImageBySwitchType(getActivity(), currentUnitItem, true);
        if (bitmap != null) {
            iconImageView.setImageBitmap(bitmap);
        }

        final ImageButton selectAllButton = (ImageButton) v.findViewById(R.id.selectAllButton);
        final TextView selectAllText = (TextView) v.findViewById(R.id.selectAllText);
        selectAllButton.setVisibility(singleSelection ? View.INVISIBLE : View.VISIBLE);
        selectAllText.setVisibility(singleSelection ? View.INVISIBLE : View.VISIBLE);

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAllButton.setSelected(!selectAllButton.isSelected());
                selectAllNone(selectAllButton.isSelected());
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                selectAllNone(view.isSelected());
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(false);
            }
        });

        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        return v;
    }

    /**
     * The rules of ScenarioSelectSwitchesFragment: every lockable unit for a lock scenario,
     * two-way capable units for a physical two-way, otherwise physical units other than the item
     * itself and, unless it is a group, IR devices.
     */
    private boolean isCandidate(UnitItem unitItem) {
        if (currentUnitItem.isLockScenario()) {
            return unitItem.isLockable();
        }
        if (currentUnitItem.isTwoWayPhysical()) {
            return unitItem.canBePhysicalTwoWayControlled();
        }
        if (unitItem.isPhysical()) {
            return !currentUnitItem.unitIsTheSame(unitItem);
        }
        if (unitItem.isIRDevice()) {
            return !currentUnitItem.isGroupScenario();
        }
        return false;
    }

    private void selectAllNone(boolean toSelect) {
        for (UnitItem unitItem : gridDataSource) {
            unitItem.isSelected = toSelect;
        }
        ((BaseAdapter) switchesGridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Saving with nothing selected does nothing, as in the new scenario wizard. The new set is
     * sent on a copy, and the item shown by the editor changes only once the CU accepted it.
     */
    private void save() {
        final UnitItem updatedItem = new UnitItem(currentUnitItem);
        updatedItem.controlledItems.removeAllElements();
        for (UnitItem unitItem : gridDataSource) {
            if (!unitItem.isSelected) {
                continue;
            }
            int index = currentUnitItem.getControlledUnitItemIndex(unitItem);
            if (index >= 0) {
                updatedItem.controlledItems.add(new ControlledItemOperation(currentUnitItem.controlledItems.get(index)));
            } else {
                updatedItem.controlledItems.add(new ControlledItemOperation(unitItem));
            }
        }
        if (updatedItem.controlledItems.size() == 0) {
            return;
        }

        showProgress();
        // IR devices need their commands loaded before a default command can be given to them.
        new ItemDataGlobalUpdater(updatedItem, new ItemDataGlobalUpdater.OnFinishLoadCallback() {
            @Override
            public void onFinishLoad() {
                SetDefaultIRCommandScenario.setUnitItem(updatedItem).set();
                CuInterface.updateUnit(new AddUnitParams(updatedItem), new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean error) {
                        hideProgress();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            if (error) {
                                Toast.makeText(activity, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                            } else {
                                currentUnitItem.controlledItems.removeAllElements();
                                currentUnitItem.controlledItems.addAll(updatedItem.controlledItems);
                                close(true);
                            }
                        });
                    }
                });
            }
        }).load();
    }

    /**
     * Removes this editor from its container. Inside the Switches tab the tab shows the item's
     * members again.
     */
    private void close(boolean changed) {
        Fragment parent = getParentFragment();
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (changed && parent instanceof ViewSwitchesFragment) {
            ((ViewSwitchesFragment) parent).refresh();
        }
    }
}
