/*
 * Shows the devices of NorriZoApp.app.userForActions in a list whose adapter keeps its own copy of
 * them. notifyDataSetChanged reads the devices array, refills the adapter and shows the empty-list
 * text when no device is left; onCreateView runs it once, and callers can run it again after the
 * user's devices change. Each row's delete button only opens the PIN code dialog with that device.
 */
package com.norrizo.client.menu.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.users.Device;

import java.util.ArrayList;

/**
 * Devices tab of UserDetailsActivity: the phones and tablets registered to
 * NorriZoApp.app.userForActions. Deleting one goes through the PIN code dialog in DEVICE_DELETE
 * mode; UserDetailsActivity receives its broadcast and sends the request.
 */
public class UserDevicesFragment extends BaseSlideAnimatedFragment {

    /**
     * One row per device: its name and a delete button.
     */
    private class DevicesListAdapter extends BaseAdapter {

        /**
         * Refilled in place on each update, with null entries already removed, so getView never
         * meets a null device.
         */
        private final ArrayList<Device> devices = new ArrayList<Device>();
        private final LayoutInflater mLayoutInflater;

        DevicesListAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empty slots of the array are skipped.
         */
        void updateList(Device[] newDevices) {
            // Clearing first makes a null array give an empty list; an array {A, null, B} gives
            // two rows, A then B.
            devices.clear();
            if (newDevices != null) {
                for (Device device : newDevices) {
                    if (device != null)
                        devices.add(device);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is and only a missing one is inflated.
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.cell_user_device, parent, false);

            final Device device = devices.get(position);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.deviceNameTextView);
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.deleteDeviceButton);

            nameTextView.setText(device.name);
            // The listener is replaced on every bind because a recycled row may now stand for
            // another device.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog only receives the device; the deletion happens after the PIN is
                    // given.
                    new PINCodeDialog(getActivity(), device, PINCodeDialog.DialogMode.DEVICE_DELETE).show();
                }
            });
            return convertView;
        }
    }

    private DevicesListAdapter listAdapter;
    private TextView noDevicesTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_devices, container, false);

        ListView devicesListView = (ListView) rootView.findViewById(R.id.userDevicesListView);
        noDevicesTextView = (TextView) rootView.findViewById(R.id.noDevicesTextView);

        listAdapter = new DevicesListAdapter(getActivity());
        devicesListView.setAdapter(listAdapter);

        // First fill of the list; calls made before this point returned at the listAdapter check.
        notifyDataSetChanged();
        return rootView;
    }

    /**
     * Reloads the list from userForActions.devices. Does nothing before the view was first made;
     * a later onCreateView reloads it anyway.
     */
    public void notifyDataSetChanged() {
        // listAdapter and noDevicesTextView are both set in onCreateView, so past this check both
        // exist.
        if (listAdapter == null)
            return;

        // With no userForActions, null is passed and the list becomes empty.
        listAdapter.updateList(NorriZoApp.app.userForActions != null ? NorriZoApp.app.userForActions.devices : null);
        // The count is taken after updateList, so an array holding only nulls also shows the
        // empty-list text.
        noDevicesTextView.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
