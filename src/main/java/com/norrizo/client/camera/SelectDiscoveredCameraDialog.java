/*
 * Shows a dialog listing discovered cameras and opens the new-camera wizard, either for a tapped
 * camera or, through the custom button, with no camera. The constructor sizes the window, fills
 * the list through an inner adapter that reads the dialog's own camera list, and wires the list,
 * the custom button and the close button. Both wizard paths run through one method that builds the
 * intent, clears the parent's edit state and dismisses the dialog.
 */
package com.norrizo.client.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norrizo.client.HomeFragment;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.wizards.WizardBaseActivity;

import java.util.ArrayList;

public class SelectDiscoveredCameraDialog extends Dialog {

    private ArrayList<DiscoveredCamera> discoveredCameras;

    public SelectDiscoveredCameraDialog(final MainActivity parent, final HomeFragment fragment,
                                        ArrayList<DiscoveredCamera> discoveredCameras) {
        super(parent, R.style.switchDialog);

        this.discoveredCameras = discoveredCameras;

        setContentView(R.layout.dialog_select_camera);

        DisplayMetrics displaymetrics = parent.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        // Integer division takes 6/7 of the width and 4/5 of the height; a 1080x1920 screen gives
        // 6480/7 = 925 by 7680/5 = 1536 pixels.
        getWindow().setLayout((screenWidth * 6) / 7, (screenHeight * 4) / 5);

        Button addCustomCameraButton = (Button) findViewById(R.id.addCustomCameraButton);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close);
        ListView listView = (ListView) findViewById(R.id.cameraListView);
        listView.setDividerHeight(1);
        listView.setAdapter(new DiscoveredCameraListAdapter(parent));
        listView.setOnItemClickListener((parent1, view, position, id) -> {
            // Position indexes the same list the adapter counts and draws, so the tapped row and
            // the camera passed on match.
            navigateToAddNewCameraWizard(this.discoveredCameras.get(position), parent, fragment);
        });

        addCustomCameraButton.setOnClickListener(v -> {
            // A null camera means no camera extra is put on the intent, so the wizard opens
            // without a discovered camera.
            navigateToAddNewCameraWizard(null, parent, fragment);
        });

        closeButton.setOnClickListener(v -> dismiss());
    }

    private void navigateToAddNewCameraWizard(DiscoveredCamera discoveredCamera, MainActivity parent, HomeFragment fragment) {
        //navigate to the wizard
        try {
            Intent intent = new Intent(parent, WizardBaseActivity.class);
            intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_CAMERA.value);
            // The camera extra is added only for a tapped camera; the mode extra is always set.
            if (discoveredCamera != null) {
                intent.putExtra("discoveredCamera", discoveredCamera);
            }
            // The steps run in order, so if starting the activity throws, the edit state is left
            // as is and the dialog stays open; the exception is only printed.
            NorriZoApp.app.startActivityIntent(parent, intent);
            parent.setEditState(false);
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class DiscoveredCameraListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater layoutInflater;

        public DiscoveredCameraListAdapter(Context context) {
            this.context = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return discoveredCameras.size();
        }

        @Override
        public Object getItem(int position) {
            return discoveredCameras.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraItemHolder holder;
            // A view is inflated only when no recycled one is given; the holder is stored in its
            // tag so recycled rows skip the view lookups.
            if (convertView == null) {
                convertView = layoutInflater
                        .inflate(R.layout.camera_list_item, parent, false);

                holder = new CameraItemHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.cameraListItemName);
                holder.urlText = (TextView) convertView.findViewById(R.id.cameraListItemURL);
                convertView.setTag(holder);
            } else {
                holder = (CameraItemHolder) convertView.getTag();
            }

            holder.update(discoveredCameras.get(position));

            return convertView;
        }

        public void updateList(ArrayList<DiscoveredCamera> data) {
            // Swaps in a shallow copy, so later changes to the caller's list don't reach the rows
            // until the next call, then redraws.
            discoveredCameras = (ArrayList<DiscoveredCamera>) data.clone();
            notifyDataSetChanged();
        }

        public class CameraItemHolder {
            TextView nameText;
            TextView urlText;

            public void update(DiscoveredCamera discoveredCamera) {
                nameText.setText(discoveredCamera.getName());
                urlText.setText(discoveredCamera.getUrl());
            }
        }
    }
}
