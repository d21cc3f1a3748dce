package com.norrizo.client.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.editItem.timers.EditItemTimersFragment;
import com.norrizo.client.editItem.timers.IRDevicesTimersLoader;
import com.norrizo.client.editItem.timers.TimersListAdapter;
import com.norrizo.data.TimerListItem;

import java.util.Vector;

/**
 * Lists every timer of the home, each row with the unit it belongs to. In edit mode (the
 * EditItemActivity.EDIT_MODE argument, on by default) a timer can be switched on or off in its
 * row and a tap opens its editor. MainActivity reloads the list when it resumes.
 */
public class TimersListFragment extends Fragment implements MainActivity.MainActivityTopFragment {

	private ListView mTimersListView;
	private TimersListAdapter mTimersListAdapter;
	private Vector<TimerListItem> mTimersList = new Vector<TimerListItem>();
	private boolean editMode = true;

	public static TimersListFragment newInstance() {
		return new TimersListFragment();
	}

	public TimersListFragment() {
	}

	/**
	 * Sets the timers to show; may be called before the view exists.
	 */
	public TimersListFragment setTimersList(Vector<TimerListItem> timers) {
		mTimersList = (timers != null) ? timers : new Vector<TimerListItem>();
		return this;
	}

	/**
	 * Shows a new list of timers. Runs on the UI thread.
	 */
	public void refreshList(Vector<TimerListItem> timers) {
		setTimersList(timers);
		if (mTimersListAdapter != null)
			showTimers();
	}

	/**
	 * Shows the list at once, and again once the commands of its IR devices are loaded, so their
	 * timers can name the command they send.
	 */
	private void showTimers() {
		final Vector<TimerListItem> timers = mTimersList;
		mTimersListAdapter.updateList(timers);

		new IRDevicesTimersLoader(timers).load(new IRDevicesTimersLoader.OnLoadListener() {
			@Override
			public void onLoad() {
				Activity activity = getActivity();
				if (activity == null)
					return;
				activity.runOnUiThread(() -> {
					// A newer list may have come meanwhile.
					if (timers == mTimersList && mTimersListAdapter != null)
						mTimersListAdapter.updateList(timers);
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			editMode = bundle.getBoolean(EditItemActivity.EDIT_MODE, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_timers_list, container, false);
		mTimersListView = rootView.findViewById(R.id.timersListView);

		mTimersListAdapter = new TimersListAdapter(getActivity(), true, editMode);
		mTimersListView.setAdapter(mTimersListAdapter);
		mTimersListView.setOnItemClickListener(editMode ? new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTimer(mTimersList.get(position));
			}
		} : null);

		showTimers();
		return rootView;
	}

	/**
	 * Opens the timer's editor, as the unit's own timers tab does. The editors read the timer and
	 * its unit from NorriZoApp.
	 */
	private void openTimer(TimerListItem timerListItem) {
		if (timerListItem.unitItem == null)
			return;
		if (!UserAccessManager.verifyRequiredPermissions(timerListItem.unitItem, UserAccessManager.UserOperation.ConfigureTimers))
			return;

		NorriZoApp.app.addTimerFlag = false;
		NorriZoApp.app.timerForAction = timerListItem;
		NorriZoApp.app.switchForAction = timerListItem.unitItem;

		Intent intent = new Intent(getActivity(), EditItemTimersFragment.timerEditorFor(timerListItem.unitItem));

		NorriZoApp.app.startActivityIntent(getActivity(), intent);
	}
}
