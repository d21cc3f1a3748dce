/*
 * Shows a grid of icons for the unit being set up in NorriZoApp.app.switchForAction. On a tap it
 * stores the chosen icon index in that shared item and moves the wizard on. onCreateView picks the
 * icon group, which is the scenario group in scenario mode and otherwise the group
 * SwitchIconGroupSelector derives from the item, and binds it through SwitchIconsGridAdapter.
 * onItemClick either registers a physical unit with CuInterface.addNewUnit and, on success, opens
 * the next step for its type, or goes straight to switch selection. Both the grid and the click
 * path rely on each row's tag holding a ViewHolder whose button tag holds the icon index.
 */
package com.norrizo.client.wizards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.cuInterface.protocol.UnitItemResponse;
import com.norrizo.client.editItem.switches.TimedSwitchOptionsFragment;
import com.norrizo.client.somfy.wizard.ConfigureSomfyFragment;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.thermostat.wizard.ThermostatSettingsWizardFragment;
import com.norrizo.client.wizards.addird.IRDeviceNameFragment;
import com.norrizo.client.wizards.addscenario.ScenarioNameSetupFragment;
import com.norrizo.client.wizards.addscenario.ScenarioSelectSwitchesFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.client.wizards.model.SwitchIconGroupSelector;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.UnitItem;

import java.util.List;

/**
 * Wizard step for choosing the icon of NorriZoApp.app.switchForAction. Physical units are added
 * through CuInterface once an icon is picked. Other units go on to switch selection.
 */
public class SelectIconFragment extends BaseWizardFragment implements AdapterView.OnItemClickListener
{
	final String TAG = "SelectIconFragment";


	/**
	 * Caches the row's button so recycled rows skip the view lookup; onItemClick also reads it
	 * back from the row tag.
	 */
	private class ViewHolder
	{
		ImageButton switchIconButton;
	}
	
	private class SwitchIconsGridAdapter extends  BaseAdapter
	{
		private static final int LAYOUT_RESOURCE = R.layout.switch_icon_layout;
		
		private List<SwitchIcon> _icons;
	    
        public SwitchIconsGridAdapter(Context context, List<SwitchIcon> icons)
        {
            _icons = icons;
        }
		@Override
		public int getCount() 
		{
			return _icons.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return _icons.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        ViewHolder viewHolder;

	        // A null convertView means a new row is needed; otherwise the recycled row already
	        // carries its ViewHolder in its tag.
	        if(convertView == null)
	        {
	        	convertView = getActivity().getLayoutInflater().inflate(LAYOUT_RESOURCE, null);
	            viewHolder = new ViewHolder();
	            viewHolder.switchIconButton = (ImageButton) convertView.findViewById(R.id.switchIconButton);
	            
	            convertView.setTag(viewHolder);
	        }
	        else
	        {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	       
	        updateViewHolder(viewHolder, _icons.get(position), position);
	        
	        return convertView;
	    }
	    
	    private void updateViewHolder(ViewHolder holder, SwitchIcon icon, int position)
	    {
	    	if(icon != null )
	    	{
	    		// The icon index is kept on the button so that onItemClick can read which icon the
	    		// tapped row shows.
	    		holder.switchIconButton.setTag(icon.iconIndex);
	            StateListDrawable states = new StateListDrawable();
	            holder.switchIconButton.setImageDrawable(states);
	            
	            FragmentActivity activity = getActivity();
	            // The bitmaps depend on the unit type as well as the icon index, so the same index
	            // can look different for different types.
	            int euType = NorriZoApp.app.switchForAction.type;
	            
	            Bitmap on_bitmap = Globals.getImageBySwitchType(activity, euType, icon.iconIndex, true);
	            Bitmap off_bitmap = Globals.getImageBySwitchType(activity, euType, icon.iconIndex, false);

	            // StateListDrawable uses the first entry whose states match, so an unpressed
	            // button shows the off bitmap and a pressed one shows the on bitmap.
	            states.addState(new int[] {-android.R.attr.state_pressed},new BitmapDrawable(getActivity().getResources(),off_bitmap));
	            states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(),on_bitmap));
	            states.addState(new int[] {-android.R.attr.state_selected},new BitmapDrawable(getActivity().getResources(),off_bitmap));
	            states.addState(new int[] {android.R.attr.state_selected}, new BitmapDrawable(getActivity().getResources(),on_bitmap));
	    	}
	    	else
	    	{
	    		// A null icon gets a fixed placeholder image and background, and no tag.
	    		holder.switchIconButton.setTag(null);
		    	holder.switchIconButton.setImageResource(R.drawable.icons_off_1);
		    	holder.switchIconButton.setBackgroundResource(R.drawable.switch_off);
	    	}
	    }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	String strKey = SwitchIcon.STANDARD_KEY;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// rootView is set first because super.init looks up the title and buttons through it.
		rootView = inflater.inflate(R.layout.fragment_select_icon, container,false);

		super.init(true,true);

		UnitItem item = NorriZoApp.app.switchForAction;

		GridView iconsGridView = (GridView)rootView.findViewById(R.id.iconsGridView);
		iconsGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		TextView nameTextView = (TextView)rootView.findViewById(R.id.nameTextView);
		TextView locationTextView = (TextView)rootView.findViewById(R.id.textViewLocation);
		TextView typeTextView = (TextView)rootView.findViewById(R.id.typeTextView);
		
		typeTextView.setText(item.getTypeName(getActivity()));
		
		LinearLayout typeContainer = (LinearLayout)rootView.findViewById(R.id.typeContainer);

		nameTextView.setText(item.name);
		locationTextView.setText(item.zoneName);
		// The mode comes from the host WizardBaseActivity, so this fragment only works under that
		// activity; the cast fails under any other host.
		int mode = ((WizardBaseActivity)getActivity()).extraWizardMode;
		// Back from the select step makes this step again without a back step; it is the
		// mode's first step.
		if(backFragmentClass == null && mode == WizardBaseActivity.ExtraWizardMode.NEW_SCENARIO.value)
			backFragmentClass = ScenarioNameSetupFragment.class;
		else if(backFragmentClass == null && mode == WizardBaseActivity.ExtraWizardMode.NEW_IR_DEVICE.value)
			backFragmentClass = IRDeviceNameFragment.class;
		
		if(mode == WizardBaseActivity.ExtraWizardMode.NEW_SCENARIO.value)
		{
			setTitleText(getString(R.string.title_new_scenario));
			typeContainer.setVisibility(View.GONE);
		}
		else if(mode == WizardBaseActivity.ExtraWizardMode.NEW_IR_DEVICE.value)
		{
			setTitleText("New IR Device 2.");
			typeContainer.setVisibility(View.GONE);
		}
		else
		{
			typeContainer.setVisibility(View.VISIBLE);
			setTitleText(getString(R.string.title_screen_new_switch));
		}

		// strKey keeps STANDARD_KEY only until a non-scenario item overwrites it with the group
		// from its selector.
		if(mode == WizardBaseActivity.ExtraWizardMode.NEW_SCENARIO.value)
		{
			iconsGridView.setAdapter(new SwitchIconsGridAdapter(getActivity(), SwitchIcon.SWITCH_ICONS_DICTIONARY.get(SwitchIcon.SCENARIO_KEY)));
		}
		else
		{
			SwitchIconGroupSelector selector = new SwitchIconGroupSelector(item);
			strKey = selector.getIconGroup();
			
			iconsGridView.setAdapter(new SwitchIconsGridAdapter(getActivity(), SwitchIcon.SWITCH_ICONS_DICTIONARY.get(strKey)));
		}

		iconsGridView.setOnItemClickListener(this);
		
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

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, int position, long id) 
	{
		ViewHolder holder = (ViewHolder)v.getTag();
		
		// Writes into the shared item that later steps and the add request read; updateViewHolder
		// set this tag when the row was bound.
		NorriZoApp.app.switchForAction.iconIndex = (Integer) holder.switchIconButton.getTag();

		// When backFragmentClass is ScenarioNameSetupFragment, as onCreateView sets it in scenario
		// mode if no back step was given, the unit is not added here even if it is physical.
		if(backFragmentClass != ScenarioNameSetupFragment.class && NorriZoApp.app.switchForAction.isPhysical())
		{
			//
			// Most of the switches needs to be added after we chose the icon.
			//
			
			showProgress();
			CuInterface.addNewUnit(new AddUnitParams(NorriZoApp.app.switchForAction), new CuResponseHandler()
			{
				@Override
				public void onReceive(Object response, boolean failure) 
				{
					// Progress is hidden before branching so that it clears on success and failure
					// alike.
					hideProgress();

					if(!failure)
					{
    					// Branch order matters: a timed switch goes to its options step before any
    					// type check. Somfy and thermostat units take the new unitId from the
    					// response, and any other unit goes straight to the completion step.
    					if(NorriZoApp.app.switchForAction.isTimedSwitch())
    					{
    						final TimedSwitchOptionsFragment timedSwitchOptionsFragment = new TimedSwitchOptionsFragment().setOnceButtonVisibility(false);
    						// Null once the fragment is detached; then no step is opened.
    						final FragmentActivity activity = getActivity();
    						if(activity == null)
    							return;
    						// Captured now so that the listener below can open the completion step
    						// through this manager without calling getActivity again.
    						final FragmentManager fm = activity.getSupportFragmentManager();
    	
    						timedSwitchOptionsFragment.setOnOperateListener(new TimedSwitchOptionsFragment.OnOperateListener() {

    							@Override
    							public void onOperate(int operation) 
    							{
    								// Only the set-default operation moves on to the completion
    								// step; other operations open no step from here.
    								if(operation == TimedSwitchOptionsFragment.OPERATE_SET_DEFAULT)
    									forwardToFragment(new SwitchSetupCompleteFragment(), fm);
    							}

    							
    						});
    						forwardToFragment(timedSwitchOptionsFragment);
    					}
    					else if(NorriZoApp.app.switchForAction.type == EndUnitType.SOMFY.getValue())
    					{
    						NorriZoApp.app.switchForAction.unitId = ((UnitItemResponse)response).unitId;
    						ConfigureSomfyFragment configureSomfyFragment = new ConfigureSomfyFragment();
    						forwardToFragment(configureSomfyFragment);
    					}
    					else if(NorriZoApp.app.switchForAction.type == EndUnitType.THERMOSTAT.getValue())
    					{
    						NorriZoApp.app.switchForAction.unitId = ((UnitItemResponse)response).unitId;
    						CuInterface.getUnitStatus(NorriZoApp.app.switchForAction, (statusResponse, statusFailure) -> {

								if(!statusFailure)
								{
									SingleEuStatus singleEuStatus = ((SingleEuStatus)(statusResponse));

									// Swaps the two low bytes of sensor2 and places them above the
									// value's low 16 bits. For example, sensor2 0x1234 gives
									// 0x3412, which is ORed in as 0x34120000.
									int sensors = ((singleEuStatus.sensor2 & 0xFF) << 8) | ((singleEuStatus.sensor2 & 0xFF00) >> 8);
									NorriZoApp.app.switchForAction.value = singleEuStatus.value | (sensors << 16);
								}

								// The settings step opens even when the status request fails, and
								// then it uses the value the item already had.
								ThermostatSettingsWizardFragment thermostatSettingsFragment = new ThermostatSettingsWizardFragment();
								thermostatSettingsFragment.setThermostat(new Thermostat(NorriZoApp.app.switchForAction));
								forwardToFragment(thermostatSettingsFragment);
							});
    					}
    					else
    					{
    						forwardToFragment(new SwitchSetupCompleteFragment());
    					}
					}
					else
					{
						// The toast is posted with runOnUiThread so it runs on the UI thread
						// whatever thread delivers the response; it is skipped once the fragment
						// is detached.
						final Activity currentActivity = getActivity();
						if(currentActivity != null)
							currentActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(currentActivity, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
								}
							});
					}
				}
			});
		}
		else
		{
			// Scenario or non-physical unit, forward to switch selection.
			//
			forwardToFragment(new ScenarioSelectSwitchesFragment());
		}
		
	} 
}
