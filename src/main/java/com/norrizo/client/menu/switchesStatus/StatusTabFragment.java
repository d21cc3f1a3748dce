/*
 * Lists grouped unit statuses in a ListView, one row per GroupedEuStatus. newInstance stores the
 * list directly in the fragment, and onCreateView hands it to SwitchStatusListAdapter. The adapter
 * inflates rows, caches their views in a StatusHolder kept in the view tag and reuses recycled
 * rows. StatusHolder.update fills the shared row fields from the group and one name and icon slot
 * per unit, showing the second and third slots only when the group has that many units.
 */
package com.norrizo.client.menu.switchesStatus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.widgets.SignalQuality;
import com.norrizo.data.GroupedEuStatus;
import com.norrizo.data.SingleEuStatus;

import java.util.Vector;

public class StatusTabFragment extends Fragment {

	/**
	 * Null when the fragment is created without newInstance; the adapter then reports zero rows.
	 */
	private Vector<GroupedEuStatus> mStatusList = null;
	ListView mSwitchesList;

	public static StatusTabFragment newInstance(Vector<GroupedEuStatus> allSwitchesStatus) {
		StatusTabFragment f = new StatusTabFragment();
		f.mStatusList = allSwitchesStatus;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_status_tab, container, false);

		// list
		mSwitchesList = (ListView) view.findViewById(R.id.switchesStatusList);
		mSwitchesList.setDividerHeight(1);
		mSwitchesList.setAdapter(new SwitchStatusListAdapter(getActivity(), mStatusList));

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class SwitchStatusListAdapter extends ArrayAdapter<GroupedEuStatus> {
		private static final int LAYOUT_RESOURCE = R.layout.cell_table_status;

		private Vector<GroupedEuStatus> mStatusList;

		public SwitchStatusListAdapter(Context context, Vector<GroupedEuStatus> switchesStatusList) {
			// The ArrayAdapter's own list stays empty; getCount and getView read mStatusList
			// instead.
			super(context, LAYOUT_RESOURCE);
			mStatusList = switchesStatusList;
		}

		@Override
		public int getCount() {
			if (mStatusList == null) {
				return 0;
			}
			return mStatusList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StatusHolder statusHolder;
			// A new row looks up its views once and keeps them in a StatusHolder tag; a recycled
			// row reuses that holder.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(LAYOUT_RESOURCE, parent, false);
				statusHolder = new StatusHolder();
				statusHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				statusHolder.name2TextView = (TextView) convertView.findViewById(R.id.name2TextView);
				statusHolder.name3TextView = (TextView) convertView.findViewById(R.id.name3TextView);
				statusHolder.locationTextView = (TextView) convertView.findViewById(R.id.locationTextView);
				statusHolder.switchIconButton = (ImageButton) convertView.findViewById(R.id.switchIconButton);
				statusHolder.switch2IconButton = (ImageButton) convertView.findViewById(R.id.switch2IconButton);
				statusHolder.switch3IconButton = (ImageButton) convertView.findViewById(R.id.switch3IconButton);
				statusHolder.temperatureTextView = (TextView) convertView.findViewById(R.id.temperatureTextView);
				statusHolder.currentTextView = (TextView) convertView.findViewById(R.id.currentTextView);
				statusHolder.signalQuality = (SignalQuality) convertView.findViewById(R.id.signalQuality);
				statusHolder.switch2Container = (LinearLayout) convertView.findViewById(R.id.switch2Container);
				statusHolder.switch3Container = (LinearLayout) convertView.findViewById(R.id.switch3Container);

				convertView.setTag(statusHolder);
			} else {
				statusHolder = (StatusHolder) convertView.getTag();
			}

			statusHolder.update(mStatusList.elementAt(position));
			return convertView;
		}

		private class StatusHolder {
			TextView nameTextView;
			TextView name2TextView;
			TextView name3TextView;
			TextView locationTextView;
			ImageButton switchIconButton;
			ImageButton switch2IconButton;
			ImageButton switch3IconButton;
			TextView temperatureTextView;
			TextView currentTextView;
			SignalQuality signalQuality;
			LinearLayout switch2Container;
			LinearLayout switch3Container;

			public StatusHolder() {
			}

			private void setUpUnitView(TextView textView, ImageButton imageButton, SingleEuStatus singleEuStatus){
				textView.setText(singleEuStatus.name);
				imageButton.setImageResource(Globals.getDrawableResourceID(getActivity(), singleEuStatus.iconIndex, true));

				// The background is chosen per unit, so one faulty unit in a group turns only its
				// own slot red.
				if (singleEuStatus.isFaulty()) {
					imageButton.setBackground(getActivity().getResources().getDrawable(R.drawable.switch_red));
				} else {
					imageButton.setBackground(getActivity().getResources().getDrawable(R.drawable.switch_on));
				}
			}

			public void update(GroupedEuStatus groupedEuStatus) {

				// Reset first because a recycled row may still show slots left over from a group
				// with more units.
				switch2Container.setVisibility(View.INVISIBLE);
				switch3Container.setVisibility(View.INVISIBLE);

				currentTextView.setText(groupedEuStatus.getCurrentString());
				signalQuality.setValue(groupedEuStatus.getSignalQuality());
				locationTextView.setText(groupedEuStatus.zoneName);

				// Every unit past the second goes to slot three, each overwriting the one before,
				// so with four units slot three shows the fourth.
				for(int i = 0; i < groupedEuStatus.units.size(); i++) {
					SingleEuStatus singleEuStatus = groupedEuStatus.units.get(i);
					if(i == 0) {
						setUpUnitView(nameTextView, switchIconButton, singleEuStatus);
					}
					else if (i == 1){
						setUpUnitView(name2TextView, switch2IconButton, singleEuStatus);
						switch2Container.setVisibility(View.VISIBLE);
					}
					else {
						switch3Container.setVisibility(View.VISIBLE);
						setUpUnitView(name3TextView, switch3IconButton, singleEuStatus);
					}
				}
			}
		}
	}
}
