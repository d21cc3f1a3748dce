package com.norrizo.client.editItem.details.indirectControl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.editItem.data.ItemDataGlobalUpdater;
import com.norrizo.client.editItem.details.ViewItemDetailsFragment;
import com.norrizo.client.editItem.switches.SetDefaultIRCommandScenario;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

import java.util.Vector;

/**
 * Technician screen for one end unit: lists the scenarios, groups, lock scenarios and physical
 * two-ways that may control it, checked when they do. Tapping one adds the unit to its controlled
 * units or removes it, and sends the changed item to the CU; the same candidate rules as the
 * scenario wizard apply, seen from the controlled unit's side.
 */
public class IndirectControlActivity extends NorriZoBaseActivity {

    private UnitItem endUnit;
    private final Vector<UnitItem> controllers = new Vector<UnitItem>();
    private ControllersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_indirect_control);

        endUnit = getIntent().getParcelableExtra(ViewItemDetailsFragment.END_UNIT_EXTRA);
        if (endUnit == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.indirect_control_title));
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        setIcon((ImageView) findViewById(R.id.indirectControlUnitIcon), endUnit);
        ((TextView) findViewById(R.id.indirectControlUnitName)).setText(endUnit.name);
        ((TextView) findViewById(R.id.indirectControlUnitZone)).setText(endUnit.zoneName);

        // The live items are listed, so a change the CU accepted is kept in Globals.cuData.
        for (UnitItem unitItem : Globals.cuData.getItemsWithOperatePermissions()) {
            if (unitItem.isScenario() && canControl(unitItem)) {
                controllers.add(unitItem);
            }
        }

        ListView listView = (ListView) findViewById(R.id.indirectControlList);
        listView.setEmptyView(findViewById(R.id.indirectControlEmpty));
        adapter = new ControllersAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> toggle(controllers.get(position)));
    }

    @Override
    public void handleReceivedMessage(Context context, Intent intent) {
    }

    /**
     * ScenarioSelectSwitchesFragment's candidate rules: every lockable unit for a lock scenario,
     * two-way capable units for a physical two-way, otherwise physical units other than the item
     * itself and, unless it is a group, IR devices.
     */
    private boolean canControl(UnitItem controller) {
        if (controller.isLockScenario()) {
            return endUnit.isLockable();
        }
        if (controller.isTwoWayPhysical()) {
            return endUnit.canBePhysicalTwoWayControlled();
        }
        if (endUnit.isPhysical()) {
            return !controller.unitIsTheSame(endUnit);
        }
        if (endUnit.isIRDevice()) {
            return !controller.isGroupScenario();
        }
        return false;
    }

    /**
     * Two-way units control exactly one unit, so adding this one replaces the other.
     */
    private boolean isSingleSelection(UnitItem controller) {
        return controller.isTwoWayPhysical()
                || (controller.getConfiguredType() == EndUnitType.ConfiguredType.TWO_WAY && controller.isTwoWaySelected);
    }

    /**
     * The change is sent on a copy; the listed item changes only once the CU accepted it. Added
     * units start with their current state as the action, IR devices with their first command.
     */
    private void toggle(final UnitItem controller) {
        final UnitItem updatedItem = new UnitItem(controller);
        updatedItem.isGroup = controller.isGroup;
        updatedItem.isTwoWaySelected = controller.isTwoWaySelected;

        int index = controller.getControlledUnitItemIndex(endUnit);
        if (index >= 0) {
            // As in the scenario wizard, a scenario or group needs at least one unit.
            if (controller.controlledItems.size() == 1) {
                Toast.makeText(this, getString(R.string.indirect_control_last_unit), Toast.LENGTH_LONG).show();
                return;
            }
            updatedItem.controlledItems.remove(index);
        } else {
            if (isSingleSelection(controller)) {
                updatedItem.controlledItems.removeAllElements();
            }
            updatedItem.controlledItems.add(new ControlledItemOperation(endUnit));
        }

        Globals.showProgress(this);
        new ItemDataGlobalUpdater(updatedItem, () -> {
            SetDefaultIRCommandScenario.setUnitItem(updatedItem).set();
            CuInterface.updateUnit(new AddUnitParams(updatedItem), (response, error) -> {
                Globals.hideProgress();
                runOnUiThread(() -> {
                    if (error) {
                        Toast.makeText(IndirectControlActivity.this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                    } else {
                        controller.controlledItems.removeAllElements();
                        controller.controlledItems.addAll(updatedItem.controlledItems);
                    }
                    adapter.notifyDataSetChanged();
                });
            });
        }).load();
    }

    private void setIcon(ImageView imageView, UnitItem unitItem) {
        Bitmap bitmap = Globals.getImageBySwitchType(this, unitItem, true);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(Globals.getDrawableResourceID(this, unitItem.iconIndex, true));
        }
    }

    private class ControllersAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;

        ControllersAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return controllers.size();
        }

        @Override
        public Object getItem(int position) {
            return controllers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.indirect_control_list_item, parent, false);
            }
            UnitItem controller = controllers.get(position);
            setIcon((ImageView) view.findViewById(R.id.indirectControlItemIcon), controller);
            ((TextView) view.findViewById(R.id.indirectControlItemName)).setText(controller.name);
            ((TextView) view.findViewById(R.id.indirectControlItemDetails))
                    .setText(controller.zoneName + " - " + controller.getTypeName(IndirectControlActivity.this));
            ((CheckBox) view.findViewById(R.id.indirectControlItemCheck))
                    .setChecked(controller.getControlledUnitItemIndex(endUnit) >= 0);
            return view;
        }
    }
}
