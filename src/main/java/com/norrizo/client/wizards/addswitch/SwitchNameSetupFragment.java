/*
 * Runs the add-switch wizard step where the user names the pending unit, picks its zone and sees
 * its signal quality. All data goes through the app-wide unit item NorriZoApp.app.switchForAction:
 * the form is filled from it and the edited name and zone are written back to it. The Next button
 * checks the inputs. It then either sends the unit to the control unit and moves on to the
 * completion step, or moves to the icon picker. The refresh button asks the control unit for the
 * unit's current status to update the signal panel.
 */
package com.norrizo.client.wizards.addswitch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.widgets.RobotoEditText;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.client.wizards.SelectIconFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.UnitItem;

public class SwitchNameSetupFragment extends BaseWizardFragment {
	
	final String TAG = SwitchNameSetupFragment.class.getSimpleName();
	/**
	 * Holds the instance made by the latest newInstance call, which is the only place it is
	 * assigned, so getInstance returns null if newInstance has not run.
	 */
	static SwitchNameSetupFragment fragment;
	
	public SwitchNameSetupFragment() {
		// Required empty public constructor
		// back button fragment
		backFragmentClass = SwitchTypeSetupFragment.class;
	}
	
	public static SwitchNameSetupFragment getInstance() {
		return fragment; 
	}
	
	
	/**
	 * Use this factory method to create a new instance of this fragment.
	 * @return A new instance of fragment SwitchNameSetupFragment.
	 */
	public static SwitchNameSetupFragment newInstance() {
		fragment =  new SwitchNameSetupFragment();
        return fragment;
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
    	//inflate the root layout from its xml
    	rootView = inflater.inflate(R.layout.fragment_new_switch_name, container, false);
		// Runs the base wizard setup with both flags true, after rootView has been inflated and
		// assigned.
		super.init(true, true);
    	
		// Earlier wizard steps must have set this shared item, since it is dereferenced at once
		// below.
		final UnitItem switchForAction = NorriZoApp.app.switchForAction;
		// Sensors get the sensor title and name hint; every other hardware type gets the switch
		// title.
		boolean isSensor = switchForAction.getHardwareType() == EndUnitType.HardwareType.SENSOR; 
		
		final RobotoEditText switchNameEditText = (RobotoEditText)rootView.findViewById(R.id.switchNameEditText);
		final TextView typeTextView = (TextView) rootView.findViewById(R.id.typeTextView);
		final ImageView refreshSignalButton = (ImageView)rootView.findViewById(R.id.imageButtonRefreshSignal);
		
		ComboBox locationBox =  (ComboBox)rootView.findViewById(R.id.switchLocation);
		final RelativeLayout nextLayout = (RelativeLayout)rootView.findViewById(R.id.nextNewSwitchNameRelativeLayout);
		
		typeTextView.setText(switchForAction.getTypeName(getActivity()));
		
		locationBox.updateSuggestionSource();
		switchNameEditText.setText(switchForAction.name);
		locationBox.setText(switchForAction.zoneName);
		
		if (isSensor) {
			// Sensors
			this.setTitleText(getString(R.string.new_sensor_setup));
			switchNameEditText.setHint(R.string.sensor_name);
		} else {
			// Switches - regular
			this.setTitleText(getString(R.string.new_switch_setup));
		}
		
		refreshSignalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests this unit's status from the control unit; on error the response is
				// ignored and the panel keeps its last value.
				CuInterface.getUnitStatus(NorriZoApp.app.switchForAction, new CuResponseHandler() {
					@Override
					public void onReceive(Object response, boolean isError) {
						if (!isError) {
							final SingleEuStatus switchStatus = (SingleEuStatus)response;
							setQualityPanelWithSwitch(switchStatus.rssiEu);
						}
					}
				});
				
			}
		});
		
		nextLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A name that is only whitespace counts as empty: "   " trims to length 0 and
				// shows an inline error instead of continuing. The zone is then rejected if it
				// trims to empty or equals the reserved zone name, ignoring case, so "two way
				// zone" shows a toast.
				if (switchNameEditText.getText().toString().trim().length() == 0){
					// no name 
					switchNameEditText.setError(getString(R.string.hint_error_input_name));
					
				} else if (locationBox.getText().trim().length() == 0
						|| locationBox.getText().equalsIgnoreCase("Two Way Zone")) {
					// missing or reserved zone name
					Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
				} else {
					//edit name and zone
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    // Closes the soft keyboard before the screen is replaced.
				    inputManager.hideSoftInputFromWindow(switchNameEditText.getWindowToken(), 0);
					
					// Name and zone are stored before either branch, so the add request and the
					// icon picker both see the edited values.
					UnitItem unitItem = NorriZoApp.app.switchForAction;
					unitItem.name = switchNameEditText.getText().toString();
					unitItem.zoneName = locationBox.getText();
					
					//add the new device to the server, then notify user
					if (SwitchIcon.isSingleIconType(unitItem.type)) {
						// Types with a single icon get it straight from their type, which skips
						// the icon picker.
						unitItem.iconIndex = SwitchIcon.getUnitItemTypeIcon(unitItem.type);
						// The progress indicator stays up until the response arrives, because
						// hideProgress runs first for both success and error.
						showProgress();
						CuInterface.addNewUnit(new AddUnitParams(unitItem), new CuResponseHandler() {
							@Override
							public void onReceive(Object response, boolean isError) {
								hideProgress();
								if (!isError) {
									SwitchSetupCompleteFragment fragment = new SwitchSetupCompleteFragment();
									// Setting the back target makes back from the completion step
									// return to this screen.
									fragment.setBackFragmentClass(SwitchNameSetupFragment.class);
									forwardToFragment(fragment);
								} else {
									// Called off the UI thread, so the toast is posted there; it is
									// dropped if the fragment is no longer attached.
									final Activity activity = getActivity();
									if (activity != null)
										activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show());
								}
							}
						});						
					} else {
						// Other types go to the icon picker with back pointing here; this branch
						// does not add the unit.
						SelectIconFragment fragment = new SelectIconFragment();
						fragment.setBackFragmentClass(SwitchNameSetupFragment.class);
						forwardToFragment(fragment);
					}
				}
			}
		});
		
		// Shows the signal strength already stored on the unit until a refresh replaces it.
		setQualityPanelWithSwitch(switchForAction.rssiEu);
		return rootView;
    }
   
    	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
