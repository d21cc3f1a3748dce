package com.norrizo.client.menu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.HomeFragment;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.gui.TabContainer;
import com.norrizo.client.gui.TabsFragment;
import com.norrizo.client.sensors.SensorsFragment;

import java.util.ArrayList;

/**
 * The home screen of MainActivity: a Home tab with the zones and, when the CU has an alarm system
 * to show, a Sensors tab. While it is resumed it reloads the CU data every
 * Globals.REFRESH_CU_DATA_INTERVAL ms, except in edit mode or while the refresh is paused.
 */
public class MainFragment extends TabsFragment implements MainActivity.MainActivityTopFragment, MainActivity.EditStateListener {

	static final String LOG_TAG = "MainFragment";

	private HomeFragment homeFragment;
	private SensorsFragment sensorsFragment;

	private final Handler refreshHandler = new Handler(Looper.getMainLooper());
	/** True between onResume and onPause. */
	private boolean refreshRunning = false;
	/** Set by refreshTaskPause, cleared by refreshTaskResume. */
	private boolean refreshPaused = false;
	/** True while a reload is on its way; the next one is scheduled when it answers. */
	private boolean refreshPending = false;

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = getActivity();
			if (!refreshRunning || refreshPaused || !(activity instanceof MainActivity))
				return;

			// Edit mode is left alone so that renaming and dragging are not disturbed.
			if (((MainActivity) activity).isEditMode()) {
				refreshHandler.postDelayed(this, Globals.REFRESH_CU_DATA_INTERVAL);
				return;
			}

			refreshPending = true;
			if (homeFragment != null)
				homeFragment.showLightProgress();

			CuInterface.getAll((response, error) -> refreshHandler.post(() -> {
				refreshPending = false;
				if (homeFragment != null)
					homeFragment.hideLightProgress();
				Activity current = getActivity();
				if (!error && current instanceof MainActivity) {
					// refreshHome checks the user's role and then calls refreshData.
					((MainActivity) current).refreshHome();
				}
				if (refreshRunning && !refreshPaused)
					refreshHandler.postDelayed(refreshTask, Globals.REFRESH_CU_DATA_INTERVAL);
			}));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		homeFragment = new HomeFragment();

		ArrayList<TabContainer> tabs = new ArrayList<TabContainer>();

		TabContainer homeTab = new TabContainer();
		homeTab.name = getString(R.string.home);
		homeTab.isEnabled = true;
		homeTab.fragment = homeFragment;
		tabs.add(homeTab);

		// The sensors tab exists only when the CU supports sensors and shows its alarm system.
		if (CuVersion.isCuSupportSensor() && Globals.cuData.place != null && Globals.cuData.getAlarmSystem() != null
				&& Globals.cuData.getAlarmSystem().show) {
			sensorsFragment = new SensorsFragment();

			TabContainer sensorsTab = new TabContainer();
			sensorsTab.name = getString(R.string.sensors);
			sensorsTab.isEnabled = true;
			sensorsTab.fragment = sensorsFragment;
			tabs.add(sensorsTab);
		}

		initTabs(tabs, R.color.white);

		// Both tabs are kept alive, so an edit state change reaches them both.
		ViewPager2 pager = rootView.findViewById(R.id.tabFragmentPager);
		pager.setOffscreenPageLimit(1);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		startRefreshTask();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopRefreshTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRefreshTask();
		Log.i(LOG_TAG, "stopRefreshTask!");
	}

	/**
	 * Stops the periodic reload until refreshTaskResume is called.
	 */
	public void refreshTaskPause() {
		refreshPaused = true;
		refreshHandler.removeCallbacks(refreshTask);
	}

	public void refreshTaskResume() {
		refreshPaused = false;
		if (isResumed())
			startRefreshTask();
	}

	/**
	 * Redraws the tabs from Globals.cuData. Runs on the UI thread.
	 */
	public void refreshData() {
		if (homeFragment != null)
			homeFragment.refreshData();
		if (sensorsFragment != null)
			sensorsFragment.refreshData();
	}

	/**
	 * Passes the edit state to the tabs whose views exist.
	 */
	@Override
	public void onEditStateChange(boolean editState) {
		if (homeFragment != null && homeFragment.getView() != null)
			homeFragment.onEditStateChange(editState);
		if (sensorsFragment != null && sensorsFragment.getView() != null)
			sensorsFragment.onEditStateChange(editState);
	}

	private void startRefreshTask() {
		refreshRunning = true;
		refreshHandler.removeCallbacks(refreshTask);
		if (!refreshPaused && !refreshPending)
			refreshHandler.postDelayed(refreshTask, Globals.REFRESH_CU_DATA_INTERVAL);
	}

	private void stopRefreshTask() {
		refreshRunning = false;
		refreshHandler.removeCallbacks(refreshTask);
	}
}
