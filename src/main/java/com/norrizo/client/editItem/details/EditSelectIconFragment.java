/*
 * Shows a grid of icon choices for an item and, on tap, stores the chosen icon index in that item
 * and returns to a new details form for it. The icon group key comes from SwitchIconGroupSelector
 * and selects the list in SwitchIcon.SWITCH_ICONS_DICTIONARY. Each cell caches its ImageButton in
 * a ViewHolder set as the cell's tag. The button's own tag carries the icon index that onItemClick
 * reads back.
 */
package com.norrizo.client.editItem.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.client.wizards.model.SwitchIconGroupSelector;
import com.norrizo.data.UnitItem;

import java.util.List;

public class EditSelectIconFragment extends BaseSlideAnimatedFragment implements AdapterView.OnItemClickListener {
    private UnitItem mUnitItem;
    /**
     * Starts as the standard group and is replaced in onCreateView by the selector's group.
     */
    String strKey = SwitchIcon.STANDARD_KEY;

    public EditSelectIconFragment() {
        // Records the details fragment class in the base class's backFragmentClass field.
        backFragmentClass = EditItemDetailsFragment.class;
    }

    public static EditSelectIconFragment newInstance(final UnitItem unitItem) {
        EditSelectIconFragment editSelectIconFragment = new EditSelectIconFragment();
        editSelectIconFragment.mUnitItem = unitItem;
        return editSelectIconFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_select_icon,
                container, false);

        GridView gridView = (GridView) rootView.findViewById(R.id.iconsGridView);
        // A transparent selector removes the grid's default highlight; the pressed look comes from
        // each button's state drawable.
        gridView.setSelector(new ColorDrawable(0x00000000));
        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        TextView locationTextView = (TextView) rootView.findViewById(R.id.textViewLocation);
        TextView typeTextView = ((TextView) rootView.findViewById(R.id.typeTextView));

        typeTextView.setText(mUnitItem.getTypeName(getActivity()));
        nameTextView.setText(mUnitItem.name);
        locationTextView.setText(mUnitItem.zoneName);
        SwitchIconGroupSelector switchIconGroupSelector = new SwitchIconGroupSelector(mUnitItem);
        strKey = switchIconGroupSelector.getIconGroup();
        // The group key must be present in the dictionary, since the adapter calls size on the
        // returned list.
        gridView.setAdapter(new SwitchIconsGridAdapter(getActivity(), SwitchIcon.SWITCH_ICONS_DICTIONARY.get(strKey)));
        gridView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // v is the cell root, whose tag is the ViewHolder. The button's Integer tag is the index
        // set in updateViewHolder, or 1 for a null entry.
        ViewHolder tag = (ViewHolder)v.getTag();
        mUnitItem.iconIndex = (Integer) tag.switchIconButton.getTag();
        // The new details fragment wraps the same item, so it shows the chosen icon and restores
        // the name kept in preferences.
        backToFragment(EditItemDetailsFragment.newInstance(mUnitItem));
    }

    /**
     * Caches the cell's button so recycled cells skip findViewById.
     */
    private class ViewHolder {
        ImageButton switchIconButton;
    }

    private class SwitchIconsGridAdapter extends BaseAdapter {
        private List<SwitchIcon> _icons;
        private static final int LAYOUT_RESOURCE = R.layout.switch_icon_layout;

        public SwitchIconsGridAdapter(Context context, List<SwitchIcon> icons) {
            _icons = icons;
        }

        @Override
        public int getCount() {
            return _icons.size();
        }

        @Override
        public Object getItem(int position) {
            return _icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new cell is inflated only when no recycled view is offered; otherwise its cached
            // holder is reused and rebound.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        LAYOUT_RESOURCE, null);

                viewHolder = new ViewHolder();
                viewHolder.switchIconButton = (ImageButton) convertView
                        .findViewById(R.id.switchIconButton);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            updateViewHolder(viewHolder, _icons.get(position), position);

            return convertView;
        }

        private void updateViewHolder(ViewHolder viewHolder,
                                      final SwitchIcon switchIcon, int position) {
            if (switchIcon != null) {
                // The icon index is stored on the button so onItemClick can read the choice
                // without touching the adapter.
                viewHolder.switchIconButton.setTag(switchIcon.iconIndex);

                // The first matching state set wins, in the order added. A non-pressed button
                // matches the first entry and shows the off bitmap; a pressed one shows the focus
                // bitmap.
                StateListDrawable states = new StateListDrawable();

                Bitmap imageFocus = Globals.getImageBySwitchType(getActivity(), mUnitItem.type, switchIcon.iconIndex, true);
                Bitmap imageOff = Globals.getImageBySwitchType(getActivity(), mUnitItem.type, switchIcon.iconIndex, false);
                states.addState(new int[]{-android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), imageOff));
                states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), imageFocus));
                states.addState(new int[]{-android.R.attr.state_selected}, new BitmapDrawable(getActivity().getResources(), imageOff));
                states.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(getActivity().getResources(), imageFocus));
                viewHolder.switchIconButton.setImageDrawable(states);

            } else {
                // A null entry falls back to index 1, with fixed off image and background
                // resources.
                viewHolder.switchIconButton.setTag(1);
                viewHolder.switchIconButton.setImageResource(R.drawable.icons_off_1);
                viewHolder.switchIconButton.setBackgroundResource(R.drawable.switch_off);
            }
        }
    }
}
