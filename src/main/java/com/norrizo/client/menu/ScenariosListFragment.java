package com.norrizo.client.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.widgets.SwitchViewForList;
import com.norrizo.data.UnitItem;

import java.util.Vector;

/**
 * Lists the scenarios, groups and locks of the zones the user can see, each row with its icon,
 * name and zone. A tap opens the item in EditItemActivity, as a long press does on the home grid.
 * MainActivity reloads the list when it resumes.
 */
public class ScenariosListFragment extends Fragment implements MainActivity.MainActivityTopFragment {

	/**
	 * One SwitchViewForList per scenario.
	 */
	private class ScenariosListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mScenariosList.size();
		}

		@Override
		public Object getItem(int position) {
			return mScenariosList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwitchViewForList row = (convertView instanceof SwitchViewForList) ?
					(SwitchViewForList) convertView : new SwitchViewForList(parent.getContext());
			row.setItem(mScenariosList.get(position));
			return row;
		}
	}

	private Vector<UnitItem> mScenariosList = new Vector<UnitItem>();
	private ScenariosListAdapter mScenariosListAdapter;

	public static ScenariosListFragment newInstance() {
		return new ScenariosListFragment();
	}

	public ScenariosListFragment() {
	}

	/**
	 * Sets the scenarios to show; may be called before the view exists.
	 */
	public ScenariosListFragment setScenariosList(Vector<UnitItem> scenarios) {
		mScenariosList = (scenarios != null) ? scenarios : new Vector<UnitItem>();
		return this;
	}

	/**
	 * Shows a new list of scenarios. Runs on the UI thread.
	 */
	public void refreshList(Vector<UnitItem> scenarios) {
		setScenariosList(scenarios);
		if (mScenariosListAdapter != null)
			mScenariosListAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_scenarios_list, container, false);
		ListView listView = rootView.findViewById(R.id.scenariosListView);

		mScenariosListAdapter = new ScenariosListAdapter();
		listView.setAdapter(mScenariosListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openScenario(mScenariosList.get(position));
			}
		});
		return rootView;
	}

	/**
	 * Needs the Timers permission on the scenario's zone, like opening an item from the home grid.
	 */
	private void openScenario(UnitItem scenario) {
		if (!UserAccessManager.verifyRequiredPermissions(scenario, UserAccessManager.UserOperation.ConfigureTimers))
			return;

		NorriZoApp.app.switchForAction = scenario;
		Intent intent = new Intent(getActivity(), EditItemActivity.class);
		NorriZoApp.app.startActivityIntent(getActivity(), intent);
	}
}
