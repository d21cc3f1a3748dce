/*
 * Drives the sensors screen: the list of sensor zones, home and away alarm buttons and counters,
 * and an add button that is shown only in edit mode. refreshData updates, in order, the counters,
 * the buttons, the list snapshot and then the empty-state panel. Zone moves flow from the
 * adapter's row buttons into onMoveZoneClickListener. That listener swaps the rows locally, sends
 * the move through CuInterface, and on error shows a toast and reloads everything. Drag-and-drop
 * handling is wired only when CuVersion.isCuSupportRct holds. MainActivity switches edit mode
 * through onEditStateChange.
 */
package com.norrizo.client.sensors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.OnMoveZoneClickListener;
import com.norrizo.client.OnUnitItemDropListener;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.MoveObjectParams;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.PopupHelper;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.data.alarm.AlarmSystem;

import java.util.Vector;

public class SensorsFragment extends BaseSlideAnimatedFragment implements MainActivity.EditStateListener {

	static final String TAG = "SensorFragment";

	private SensorZonesListAdapter sensorListAdapter;
	private Button mAddButton;
	private LinearLayout noSensorsLayout;
	private Button mSettingsButton;

	private ListView mSensorZonesListView;
	private ConstraintLayout topButtons;
	private SensorButtons sensorButtons;
	public TextView homeAlarmsCount, awayAlarmsCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sensors, container, false);

		Log.d(TAG, "onCreateView");

		mAddButton = ((Button) rootView.findViewById(R.id.homeEditAdd));
		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The add popup is anchored to the add button and given this fragment.
				PopupHelper.showAddSwitchPopup(mAddButton, SensorsFragment.this);

			}
		});

		// Stays null when drag-and-drop is not supported, and that null is passed through the
		// adapter to every row.
		OnUnitItemDropListener onUnitItemDropListener = null;
		if (CuVersion.isCuSupportRct()) {
			onUnitItemDropListener = new OnUnitItemDropListener() {

				@Override
				public void onDrop(final UnitItem unit, final int pos) {

					OrLogger.debug("Drop Unit : " + unit.name + " To Zone :" + unit.zoneName + " To Place : " + pos);

					final AddUnitParams params = new AddUnitParams(unit);
					params.newPosition = pos;
					// The global dragged item is cleared as soon as the drop is handled, before
					// the server replies.
					Globals.draggedItem = null;
					CuInterface.updateUnit(params, new CuResponseHandler() {
						@Override
						public void onReceive(Object object, boolean error) {

							// Reloads everything whatever the error flag says, so the home screen
							// matches the server after any result.
							CuInterface.getAll(new CuResponseHandler() {

								@Override
								public void onReceive(Object object, boolean error) {
									// getActivity() is null if the fragment was detached before
									// the reply came, so the refresh is skipped.
									MainActivity act = (MainActivity) getActivity();
									if (act == null)
										return;
									act.refreshHome();
								}
							});

						}

					});

				}

				@Override
				public void onDismiss() {
					CuInterface.getAll(new CuResponseHandler() {

						@Override
						public void onReceive(Object object, boolean error) {
							MainActivity act = (MainActivity) getActivity();
							if (act == null)
								return;
							act.refreshHome();

						}
					});

				}
			};
		}

		noSensorsLayout = rootView.findViewById(R.id.noSensors);

		mSensorZonesListView = (ListView) rootView.findViewById(R.id.homeZonesList);
		// onMoveZoneClickListener is a field initializer, so it already exists when the adapter is
		// built here.
		sensorListAdapter = new SensorZonesListAdapter(getActivity(), onUnitItemDropListener, mSensorZonesListView, onMoveZoneClickListener);
		mSensorZonesListView.setAdapter(sensorListAdapter);

		topButtons = (ConstraintLayout) rootView.findViewById(R.id.topZone).findViewById(R.id.sensorlist);
		Button btnHome = topButtons.findViewById(R.id.button);
		Button btnAway = topButtons.findViewById(R.id.button2);
		// Needs MainActivity as host, or this cast throws.
		sensorButtons = new SensorButtons((MainActivity) getActivity(), btnHome, btnAway);

		homeAlarmsCount = (TextView) topButtons.findViewById(R.id.homeAlarmsCount);
		awayAlarmsCount = (TextView) topButtons.findViewById(R.id.awayAlarmsCount);

		mSettingsButton = ((Button) rootView.findViewById(R.id.settingsButton));
		mSettingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				openSettingsActivity();
			}
		});

		return rootView;
	}

	public void openSettingsActivity() {
		Context context = getContext();
		Intent sensorSettingsInt = new Intent(context, EditSensorActivity.class);
		// "Settings" makes SensorTabContainer show the settings and timers tabs instead of a
		// sensors tab.
		sensorSettingsInt.putExtra("name", "Settings");
		NorriZoApp.app.startActivityIntent(context, sensorSettingsInt);
	}

	OnMoveZoneClickListener onMoveZoneClickListener = new OnMoveZoneClickListener() {

		@Override
		public void moveZone(int zoneId, int newPosition) {
			MoveObjectParams moveObjectParams = new MoveObjectParams(zoneId, newPosition);
			// The local swap is applied before the server answers.
			sensorListAdapter.moveZone(moveObjectParams);
			CuInterface.moveZone(moveObjectParams, new CuResponseHandler() {
				@Override
				public void onReceive(Object object, boolean error) {
					// On success nothing more happens and the local order stands; only an error
					// leads to the toast and the reload.
					if (error) {
						// The reply comes on a worker thread, so the toast goes to the UI thread.
						Activity activity = getActivity();
						if (activity != null)
							activity.runOnUiThread(() -> Toast.makeText(activity, R.string.fail_to_move_zone, Toast.LENGTH_SHORT).show());
					}
					else
						return;

					// Rebuilds the list from Globals.cuData on the UI thread, replacing the local
					// swap with whatever order is then loaded.
					CuInterface.getAll(new CuResponseHandler() {
						@Override
						public void onReceive(Object object, boolean error) {

							Activity activity = getActivity();
							if (activity == null)
								return;

							activity.runOnUiThread(() -> refreshData());
						}
					});
				}
			});
		}
	};

	@Override
	public void onResume() {

		super.onResume();

		Log.d(TAG, "onResume");

		// Each resume reloads the counters, the buttons and the list.
		refreshData();

	}

	/*
	 * Called once the fragment is associated with its activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.d(TAG, "onAttach");
	}

	public void refreshData() {
		Log.d(TAG, "refreshData");

		// The adapter is null until onCreateView has run, so earlier calls are ignored.
		if (sensorListAdapter == null) {
			return;
		}

			setAlarmsCount(); // the first is counters

		// The counters are set first.
		sensorButtons.update();

		sensorListAdapter.update(); // second is the list

		// Reads the list just loaded by update() above.
		checkSensors();
	}

	@Override
	public void onEditStateChange(final boolean editState) {

		// The add button is null before the view exists, so the visibility change is skipped until
		// then.
		if (mAddButton != null) {
			mAddButton.setVisibility(editState ? View.VISIBLE : View.GONE);
		}

		Activity activity = getActivity();

		// instanceof also rejects a null activity, which stops work when the fragment is detached.
		if (!(activity instanceof MainActivity)) {
			return;
		}

		MainActivity mainActivity = (MainActivity) activity;

		if (!editState) {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden when edit mode ends, using the token of this fragment's view.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		// setEditState already reloads the list; refreshData reloads it again together with the
		// counters and the empty state.
		sensorListAdapter.setEditState(editState);

		refreshData();
	}

	public boolean getEditState() {
		// Edit state is held by the adapter, not by this fragment.
		return sensorListAdapter.mEditState;
	}

	public void checkSensors() {
		// isEmpty is true when the adapter has no zones, meaning no zone passed the SENSOR filter.
		if (sensorListAdapter.isEmpty()) {
			topButtons.setVisibility(View.GONE);
			mSensorZonesListView.setVisibility(View.GONE);
			noSensorsLayout.setVisibility(View.VISIBLE);

			// noSensorsLayout itself has the id R.id.noSensors, and View.findViewById matches its
			// own id first, so this is the same view.
			View noSensor = noSensorsLayout.findViewById(R.id.noSensors);
			Button getItButton = noSensor.findViewById(R.id.getIt);
			// The listener is set again on every refresh while the list is empty, replacing the
			// previous one.
			getItButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					noSensorsLayout.findViewById(R.id.page).setVisibility(View.GONE);
					noSensorsLayout.findViewById(R.id.internet).setVisibility(View.VISIBLE);
					WebView browser = noSensorsLayout.findViewById(R.id.internet).findViewById(R.id.webView);
					// The web panel replaces the page, and the fixed site is loaded with
					// JavaScript enabled.
					browser.getSettings().setJavaScriptEnabled(true);
					browser.loadUrl("https://www.homeautomation.example/");
				}
			});
			// get in touch close
			Button close = noSensorsLayout.findViewById(R.id.backButton);
			// The back button restores the page and hides the web panel.
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					noSensorsLayout.findViewById(R.id.page).setVisibility(View.VISIBLE);
					noSensorsLayout.findViewById(R.id.internet).setVisibility(View.GONE);
				}
			});

		} else {
			topButtons.setVisibility(View.VISIBLE);
			mSensorZonesListView.setVisibility(View.VISIBLE);
			noSensorsLayout.setVisibility(View.GONE);
		}
	}

	public void setAlarmsCount() {

		// Uses the same SENSOR filter and edit state as the adapter, so the counts cover the zones
		// the list shows.
		Vector<NorriZoZone> zones = Globals.cuData.getAllZones(Globals.currentUser, new UnitItem.TypeFilter() {
			@Override
			public boolean filter(UnitItem unit) {
				if (unit.getHardwareType() == EndUnitType.HardwareType.SENSOR) {
					return true;
				}
				return false;
			}
		}, getEditState());

		int homeCount = 0, awayCount = 0;

		AlarmSystem system = Globals.cuData.getAlarmSystem();

		for (NorriZoZone zone : zones) {
			for (final UnitItem item : zone.items) {
				// Only units with a nonzero value are counted.
				if (item.value != 0) // active only
				{

					// A unit listed under both Home and Away adds to both counts.
					if (system.doesContain(item.unitId, "Home")) {
						homeCount += 1;
					}

					if (system.doesContain(item.unitId, "Away")) {
						awayCount += 1;
					}

				}

			}
		}

		homeAlarmsCount.setText("" + homeCount);
		awayAlarmsCount.setText("" + awayCount);

		// Each counter shows only when it is nonzero and the alarm mode matches. For example,
		// homeCount 3 with mode ARMED_AWAY hides the home counter.
		boolean show = homeCount != 0 && system.mode == AlarmMode.ARMED_HOME;
		homeAlarmsCount.setVisibility(show ? View.VISIBLE : View.GONE);
		show = awayCount != 0 && system.mode == AlarmMode.ARMED_AWAY;
		awayAlarmsCount.setVisibility(show ? View.VISIBLE : View.GONE);

	}
}
