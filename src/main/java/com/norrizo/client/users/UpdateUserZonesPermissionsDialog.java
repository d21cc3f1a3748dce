/*
 * A dialog that lists zones, each row with a zone name and a spinner of permission labels. The
 * list passed to the constructor is stored by reference. Choosing a spinner entry writes the
 * matching ZonePermissionType into that list's ZonePermission immediately, so the caller sees the
 * edits in place. The close and save buttons both just dismiss the dialog. The window is sized to
 * 6/7 of the screen width and 4/5 of its height.
 */
package com.norrizo.client.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.R;
import com.norrizo.data.users.ZonePermissionType;

import java.util.ArrayList;

public class UpdateUserZonesPermissionsDialog extends Dialog {
	ZonePermissionType zonePermissionType = ZonePermissionType.None;

	ArrayList<ZonePermission> zonesPermissions = null;

	public UpdateUserZonesPermissionsDialog(Activity activity, ArrayList<ZonePermission> zonesPermissions) {
		super(activity, R.style.switchDialog);
		this.zonesPermissions = zonesPermissions;
		setContentView(R.layout.dialog_update_zones_permissions);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Integer arithmetic truncates, so a 1080 x 1920 screen gives 6480/7 = 925 wide and 7680/5
		// = 1536 high.
		getWindow().setLayout((width * 6 / 7), (height * 4 / 5));
		updateView(activity);
		setupInteractiveEvents();
	}

	private void updateView(Activity activity) {
		ListView listView = (ListView) findViewById(R.id.zonesListView);
		listView.setDividerHeight(1);
		listView.setAdapter(new ZonesPermissionsListAdapter(activity));
	}

	private void setupInteractiveEvents() {
		findViewById(R.id.close).setOnClickListener((view) -> UpdateUserZonesPermissionsDialog.this.dismiss());
		// Selections have already been written into the list entries, so dismissing is all this
		// button does.
		findViewById(R.id.savePermissions).setOnClickListener((view) -> UpdateUserZonesPermissionsDialog.this.dismiss());
	}

	protected class ZonesPermissionsListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater layoutInflater;
		String[] userPermissionsStrings = null;

		public ZonesPermissionsListAdapter(Context context) {
			this.context = context;
			// The order of this string array must match ZonePermissionType ordinals. Rows are
			// shown by ordinal and read back by index into values().
			userPermissionsStrings = context.getResources().getStringArray(R.array.user_permissions);
			layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return zonesPermissions.size();
		}

		@Override
		public Object getItem(int position) {
			return zonesPermissions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ZonePermissionItemHolder zonePermissionItemHolder = null;
			// View-holder pattern: a new row is inflated and given its own spinner adapter once. A
			// recycled row recovers its holder from the view tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.zones_permissions_list_item, parent, false);
				zonePermissionItemHolder = new ZonePermissionItemHolder();
				zonePermissionItemHolder.zoneName = (TextView) convertView.findViewById(R.id.zoneName);
				zonePermissionItemHolder.permissionsOptions = (Spinner) convertView.findViewById(R.id.permissionsOption);
				zonePermissionItemHolder.permissionsOptions.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, userPermissionsStrings));
				convertView.setTag(zonePermissionItemHolder);
			} else {
				zonePermissionItemHolder = (ZonePermissionItemHolder) convertView.getTag();
			}
			zonePermissionItemHolder.update(zonesPermissions.get(position));

			// The listener is replaced on every bind, so a recycled row writes to the entry at its
			// current position rather than the one it first showed.
			zonePermissionItemHolder.permissionsOptions.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View selectedView, int selectedIndex, long id) {
					OrLogger.debug("OnItemSelectedListener: " + position + ", id: " + id);
					ZonePermission zonePermission = zonesPermissions.get(position);
					if (zonePermission != null) {
						// ArrayAdapter ids equal positions, so picking the third label sets
						// values()[2]. The label array must therefore have no more entries than
						// the enum has constants.
						zonePermission.setPermissionType(ZonePermissionType.values()[(int) id]);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's views. zonePermission records the entry the row was last bound to.
		 */
		public class ZonePermissionItemHolder {
			Spinner permissionsOptions;
			TextView zoneName;
			ZonePermission zonePermission;

			public void update(ZonePermission zonePermission) {
				this.zonePermission = zonePermission;
				zoneName.setText(zonePermission.getName());
				// Each entry needs a non-null permission type, since its ordinal selects the
				// spinner position.
				permissionsOptions.setSelection(zonePermission.getPermissionType().ordinal());
			}
		}

	}
}
