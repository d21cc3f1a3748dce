/*
 * Each row shows a controlled item's name and zone, the action as text, and an icon picked by the
 * unit type and by whether the operation is non-zero. The action text is chosen from the
 * configured type of a UnitItem built from the entry. IR devices look up the command name from the
 * live item in Globals, which must already be loaded as an IRDevice. Views are recycled through a
 * RowHolder kept in each row's tag.
 */
package com.norrizo.client.editItem.switches;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.louveredShutter.LouveredShutterScenario;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.IRCommand;
import com.norrizo.data.UnitItem;
import com.norrizo.utils.StringTools;

import java.util.Vector;

/**
 * Rows of a scenario's controlled items, each with the action it performs. The adapter shows the
 * owner's list itself, so an operation changed on an entry shows after notifyDataSetChanged.
 */
public class SwitchActionListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private Vector<ControlledItemOperation> mItems;

    public SwitchActionListAdapter(Context context, Vector<ControlledItemOperation> items) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the new state in the entry with the same unitId and type and redraws the list. An
     * operation for a unit that is not in the list is ignored.
     */
    public void updateItemOperation(UnitItemOperation unitItemOperation) {
        // Only the first entry that matches both unitId and type is changed, and the list redraws
        // only when an entry matched.
        for (ControlledItemOperation item : mItems) {
            if (item.unitId == unitItemOperation.unitId && item.type == unitItemOperation.type) {
                item.operation = unitItemOperation.newState;
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.switch_action_row, parent, false);
            holder = new RowHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.switchActionIcon);
            holder.name = (TextView) convertView.findViewById(R.id.switchActionName);
            holder.zone = (TextView) convertView.findViewById(R.id.switchActionZone);
            holder.action = (TextView) convertView.findViewById(R.id.switchActionValue);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        ControlledItemOperation item = mItems.get(position);
        holder.name.setText(item.name);
        holder.zone.setText(item.zoneName);
        holder.action.setText(getOperationText(item));

        // Operation 0 picks the off image and any other value picks the on image, so a dimmer at
        // 50 shows as on.
        Bitmap bitmap = Globals.getImageBySwitchType(mContext, item.type, item.iconIndex, item.operation != 0);
        if (bitmap != null) {
            holder.icon.setImageBitmap(bitmap);
        } else {
            // Used when no bitmap exists for the type. A null resource leaves the image view
            // unchanged.
            Integer resourceId = Globals.getDrawableResourceID(mContext, item.iconIndex, item.operation != 0);
            if (resourceId != null) {
                holder.icon.setImageResource(resourceId);
            }
        }

        return convertView;
    }

    /**
     * The text of the state the scenario puts the unit in, read the same way as the timers list
     * reads a timed value.
     */
    private String getOperationText(ControlledItemOperation item) {
        int operation = item.operation;
        EndUnitType endUnitType = EndUnitType.getEnumFromValue(item.type);
        // A type value that EndUnitType does not know gets an empty action text.
        if (endUnitType == null) {
            return "";
        }

        switch (new UnitItem(item).getConfiguredType()) {
            case DIMMER:
                // For example, 0 shows the off string and 40 shows "40%".
                return operation == 0 ? mContext.getString(R.string.off) : operation + "%";
            case BOILER_TIMED:
                // The stored value is scaled by BOILER_VALUE_FACTOR and cut to whole minutes by
                // the cast. Zero or fewer minutes shows as off.
                int minutes = (int) (operation * Globals.BOILER_VALUE_FACTOR);
                return minutes > 0 ? StringTools.minutesToHoursOneLine(mContext, minutes) : mContext.getString(R.string.off);
            case SHUTTER:
            case SHUTTER_SAFE:
                return Globals.getShutterValueText(operation);
            case LOUVERED_SHUTTER:
                // One operation value holds both percentages, which LouveredShutterScenario
                // unpacks. The shutter part is read like a plain shutter value and the louver part
                // is shown as a number with "%".
                return Globals.getShutterValueText(LouveredShutterScenario.extractShutterPercentage(operation))
                        + " / " + LouveredShutterScenario.extractLouveredPercentage(operation) + "%";
            case SOMFY:
                return Globals.getSomfyValueText(operation);
            case THERMOSTAT:
                return Globals.getThermostatValueText(operation);
            case IR_DEVICE:
                // The command name comes from the live item. If that item is not an IRDevice, or
                // the code is none of its commands, the row shows "--".
                UnitItem unitItem = Globals.getUnitItem(item.unitId, item.type);
                if (unitItem instanceof IRDevice) {
                    IRCommand irCommand = ((IRDevice) unitItem).getIRCommand(operation);
                    if (irCommand != null) {
                        return irCommand.name;
                    }
                }
                return "--";
            default:
                // For every other type, 0 shows off and any other value shows on.
                return mContext.getString(operation == 0 ? R.string.off : R.string.on);
        }
    }

    /**
     * Caches the four views of a row so getView only updates their contents.
     */
    private class RowHolder {
        ImageView icon;
        TextView name;
        TextView zone;
        TextView action;
    }
}
