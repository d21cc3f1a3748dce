/*
 * Lets the user name a newly set up central unit and pick its time zone, then opens MainActivity
 * as a new home. The start button sends the name first. Only a successful reply leads to
 * forwardToAddItem, which sends the time and zone and opens MainActivity whatever that reply
 * holds. TimeZonesDialog reports a pick through setSelectedTimeZoneName, which writes to views
 * assigned in onCreateView, so it must not be called before that.
 */
package com.norrizo.client.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.dialogs.TimeZonesDialog;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.utils.Tools;

import java.util.Calendar;
import java.util.TimeZone;

public class NewHomeNameFragment extends BaseSlideAnimatedFragment {

	TextView zoneNameTextView;
	LinearLayout alertContainer;
	TextView timeTextView;
	
	TimeZone selectedTimeZone;
	int selectedOffsetMinutes;
	
	/**
	 * A null name is ignored and the earlier selection stays. The alert appears when the picked
	 * zone's offset differs from the local one; for example, 60 against 0 shows it, and equal
	 * offsets hide it.
	 */
	public void setSelectedTimeZoneName(String zoneName) {
		if (zoneName != null) {
			zoneNameTextView.setText(zoneName);
			selectedTimeZone = TimeZone.getTimeZone(zoneName);
			selectedOffsetMinutes = Tools.getTimeZoneOffsetByName(zoneName);
			int localOffset =  Tools.getLocalTimeZoneOffset();
			
			if ( localOffset != selectedOffsetMinutes) {
				alertContainer.setVisibility(View.VISIBLE);				
			}
			else
				alertContainer.setVisibility(View.INVISIBLE);				
			
			timeTextView.setText(Tools.getTimeStringFromTimeZone(getActivity(), selectedTimeZone));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_home_name, container, false);
		LinearLayout selectTimeZoneLayout = rootView.findViewById(R.id.selectTimeZoneLayout);
		selectTimeZoneLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TimeZonesDialog(getActivity(), NewHomeNameFragment.this).show();
			}
		});
		Button startButton = rootView.findViewById(R.id.startButton);
		EditText centralUnitNameEditText = rootView.findViewById(R.id.centralUnitNameEditText);
		zoneNameTextView = rootView.findViewById(R.id.zoneNameTextView);
		timeTextView = rootView.findViewById(R.id.timeTextView);
		alertContainer = rootView.findViewById(R.id.alertContainer);
		// INVISIBLE rather than GONE keeps the alert's space, so the layout does not shift when it
		// appears.
		alertContainer.setVisibility(View.INVISIBLE);				
		
		// Until a zone is picked, the device default is shown and selectedTimeZone stays null.
		TimeZone defaultZone = TimeZone.getDefault();
		zoneNameTextView.setText(defaultZone.getID());
		timeTextView.setText(Tools.getTimeStringFromTimeZone(getActivity(), defaultZone));
		
		centralUnitNameEditText.setText(Globals.cuData.name);
		
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty name sends nothing and only sets an error on the field. Any non-empty
				// text, even a single space, is sent as typed.
				if (centralUnitNameEditText.getText().toString().length() > 0) {
					
					CuInterface.defineCentralUnitName(centralUnitNameEditText.getText().toString(), new CuResponseHandler() {
						
						@Override
						public void onReceive(Object json, boolean error) {
							// A reply that arrives after the fragment is detached finds no
							// activity and is dropped; otherwise it is handled on the UI thread.
							Activity activity = getActivity();
							if (activity != null)
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The time is sent only after the name is accepted; on
										// error a toast is shown and the user stays on this
										// screen.
										if (!error) {
											forwardToAddItem();
										}
										else {
											Toast.makeText(getActivity(), getString(R.string.toast_error_name_not_updated), Toast.LENGTH_LONG).show();
										}
									}

								});
						}
					});
				}
				else
					if (centralUnitNameEditText.getText().toString().length() == 0)
						centralUnitNameEditText.setError(getString(R.string.hint_error_input_name));
			}
		});
		
		return rootView;
	}

	private void forwardToAddItem() {
		// Without a pick, the zone comes from the device default through Calendar.
		Calendar calendar = Calendar.getInstance();
		TimeZone currTimeZone = calendar.getTimeZone();
		String zoneName = zoneNameTextView.getText().toString();
		// The default path sends the zone ID text, and a picked zone its ID.
		if (selectedTimeZone != null) {
			currTimeZone = selectedTimeZone;
			zoneName = currTimeZone.getID();
		}		
		
		// The reply's error flag is not checked, so navigation goes ahead even if setting the time
		// failed.
		CuInterface.setTimeIntervalSince1970(currTimeZone, zoneName, new CuResponseHandler() {
			
			@Override
			public void onReceive(Object json, boolean error) {
				// Forward to main activity
				if (getActivity() != null)
					try {
						NorriZoApp.app.prepareSwitchForAction(false);

						Intent intent = new Intent(getActivity(), MainActivity.class);
						// NEW_TASK together with CLEAR_TASK empties the task, so Back cannot
						// return to the setup screens.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra(MainActivity.NEW_HOME_FLAG, true);
						NorriZoApp.app.startActivityIntent(getActivity(), intent);
						getActivity().finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}
}
