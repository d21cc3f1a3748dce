/*
 * Builds the tabbed editor shown inside EditSensorActivity, choosing tabs from the scenario name
 * the activity reports. When that name is "Settings", the tabs are alarm settings and timers, with
 * titles read from string resources. For any other name there is one "Sensors" tab, an
 * EditSelectedSensors built for that name. The tab list goes to the inherited initTabs, and the
 * inherited rootView is returned. The other lifecycle overrides only call super and log.
 */
package com.norrizo.client.sensors;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.gui.TabContainer;
import com.norrizo.client.gui.TabsFragment;

import java.util.ArrayList;

public class SensorTabContainer extends TabsFragment {

	static final String LOG_TAG = "SensorTabContainer";
	private AlarmSettingsFragment settingsFragment;
	private AlarmTimersFragment timersFragment;
	private EditSelectedSensors sensorsFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Called before mTabsBar and rootView are used; both fields are inherited from
		// TabsFragment.
		super.onCreateView(inflater, container, savedInstanceState);
		
		mTabsBar.setBackgroundResource(R.color.white);
		
		// The host must be an EditSensorActivity, or this cast throws. getScenarioName must not return
		// null, because the result is compared with equals below.
		EditSensorActivity activity = (EditSensorActivity) getActivity();
		String sensorZoneName = activity.getScenarioName();

		// Both fragments are created on every path, even though the sensors branch puts neither of
		// them in a tab.
		settingsFragment = new AlarmSettingsFragment();
		timersFragment = AlarmTimersFragment.newInstance();
		
		ArrayList<TabContainer> tabs = new ArrayList<TabContainer>();
	    
		// The literal "Settings" matches the "name" extra that
		// SensorsFragment.openSettingsActivity sends when it starts EditSensorActivity.
		if (!sensorZoneName.equals("Settings"))	{
			sensorsFragment = new EditSelectedSensors(sensorZoneName);

		    TabContainer sensorsTab =  new TabContainer();
		    sensorsTab.name = "Sensors";
		    sensorsTab.isEnabled = true;
		    sensorsTab.fragment = sensorsFragment;
		    tabs.add(sensorsTab);
		}
	    else {
			// Titles are read through the application context, so this works without this
			// fragment's own context.
			Resources resources = NorriZoApp.app.getApplicationContext().getResources();

			TabContainer settingsTab =  new TabContainer();
			settingsTab.name = resources.getString(R.string.settings);
			settingsTab.isEnabled = true;
			settingsTab.fragment = settingsFragment;
			tabs.add(settingsTab);
	    
			TabContainer timersTab =  new TabContainer();
			timersTab.name = resources.getString(R.string.timers);
			timersTab.isEnabled = true;
			timersTab.fragment = timersFragment;
			tabs.add(timersTab);
	    }
	    
	    // initTabs gets one tab on the sensors path, and two on the settings path in the order
	    // settings then timers.
	    initTabs(tabs);

		return rootView;
	}
	
	/*
	 * Called once the fragment is associated with its activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		Log.i(LOG_TAG, "stopRefreshTask!");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onResume");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		
	}
}
