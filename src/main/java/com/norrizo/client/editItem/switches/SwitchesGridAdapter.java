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
import com.norrizo.data.UnitItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.Vector;

/**
 * Grid of units to pick from, with a sticky header per zone. A cell is drawn "on" while its
 * UnitItem.isSelected flag is set; the owner flips the flags and calls notifyDataSetChanged.
 * Units of one zone must be next to each other in the list, as they are in the CU data, for a
 * zone to get a single header.
 */
public class SwitchesGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private Vector<UnitItem> mItems;

    public SwitchesGridAdapter(Context context, Vector<UnitItem> items) {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.switches_grid_cell, parent, false);
            holder = new CellHolder();
            holder.baseImage = (ImageView) convertView.findViewById(R.id.switchCellBaseImage);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.switchCellIcon);
            holder.name = (TextView) convertView.findViewById(R.id.switchCellName);
            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }

        holder.update(mItems.get(position));

        return convertView;
    }

    /**
     * Units of the same zone share one id, so consecutive units of a zone go under one header.
     */
    @Override
    public long getHeaderId(int position) {
        String zoneName = mItems.get(position).zoneName;
        return zoneName == null ? 0 : zoneName.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.switches_grid_header, parent, false);
        }
        TextView header = (TextView) convertView.findViewById(R.id.switchesHeaderText);
        header.setText(mItems.get(position).zoneName);
        return convertView;
    }

    private class CellHolder {
        ImageView baseImage;
        ImageView iconImage;
        TextView name;

        /**
         * A selected unit shows the "on" base and icon, an unselected one the "off" pair.
         */
        void update(UnitItem item) {
            name.setText(item.name);
            baseImage.setImageResource(item.isSelected ? R.drawable.switch_on : R.drawable.switch_off);

            Bitmap bitmap = Globals.getImageBySwitchType(mContext, item, item.isSelected);
            if (bitmap != null) {
                iconImage.setImageBitmap(bitmap);
            } else {
                Integer resourceId = Globals.getDrawableResourceID(mContext, item.iconIndex, item.isSelected);
                if (resourceId != null) {
                    iconImage.setImageResource(resourceId);
                }
            }
        }
    }
}
