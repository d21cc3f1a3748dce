/*
 * Sets up the CameraDevice for the add-camera flow in setDiscoveredCamera, which must run before
 * onCreateView because the view code casts NorriZoApp.app.switchForAction to CameraDevice.
 * Discovered cameras get their name, local host and port copied; a null camera is marked custom,
 * and only custom cameras show and require the external IP and external port. Next validates the
 * name, zone and address fields, writes them into the same object and passes that instance to
 * CameraAuthSetupFragment.
 */
package com.norrizo.client.wizards.addcamera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.camera.DiscoveredCamera;
import com.norrizo.client.cuInterface.protocol.camera.CameraDevice;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.wizards.BaseWizardFragment;

import java.util.regex.Pattern;

/**
 * First step of the add-camera wizard. It edits the CameraDevice kept in
 * NorriZoApp.app.switchForAction, then forwards to CameraAuthSetupFragment.
 */
public class CameraNameSetupFragment extends BaseWizardFragment {
	private static final Pattern PATTERN = Pattern.compile(
	        "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");  
	
	final String TAG = "CameraNameSetupFragment";
	public CameraNameSetupFragment() {}

	public static CameraNameSetupFragment newInstance(Class<?> backFragmentClass) {
    	CameraNameSetupFragment fragment = new CameraNameSetupFragment();
    	fragment.backFragmentClass = backFragmentClass;
        
        return fragment;
    }
	
	/**
	 * Always replaces the shared switchForAction with a new CameraDevice; nothing besides isCustom
	 * is set when no camera was discovered.
	 */
	public void setDiscoveredCamera(DiscoveredCamera discoveredCamera){
		CameraDevice cameraDevice = new CameraDevice();
		
		if(discoveredCamera != null){
			cameraDevice.name = discoveredCamera.getName();
			cameraDevice.localIp = discoveredCamera.getHost();
			cameraDevice.localPort = discoveredCamera.getPort();
		}
		else
			cameraDevice.isCustom = true;
		
    	NorriZoApp.app.switchForAction = cameraDevice;
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public static boolean validateIP4(String candidate) {
        return PATTERN.matcher(candidate).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_camera_new_layout, container, false);

        super.init(true, true);
        setTitleText(getString(R.string.title_new_camera));
        
        final CameraDevice switchForAction = (CameraDevice) NorriZoApp.app.switchForAction;
        // Read once when the view is built; it decides which fields are shown and which are
        // required.
        final boolean isCustom = switchForAction.isCustom;
        
        final EditText nameEdit = rootView.findViewById(R.id.cameraNameEditText);
        final ComboBox locationCombo = rootView.findViewById(R.id.cameraLocation);
        final EditText descriptionEdit = rootView.findViewById(R.id.cameraDescriptionEditText);
        final EditText externalIpEdit = rootView.findViewById(R.id.cameraExternalIpEditText);
        final EditText externalPortEdit = rootView.findViewById(R.id.cameraExternalPortEditText);

        locationCombo.updateSuggestionSource();
        
        nameEdit.setText(switchForAction.name);
        locationCombo.setText(switchForAction.zoneName);
        descriptionEdit.setText(switchForAction.description);
        // A port of 0 counts as unset and leaves the field empty.
        if(switchForAction.externalPort != 0)
        	externalPortEdit.setText(""+switchForAction.externalPort);
        // For discovered cameras the IP field is hidden and stays empty, so the IP checks below
        // pass and the stored externalIp is not touched.
        if(isCustom)
        	externalIpEdit.setText(switchForAction.externalIp);
        else
        	externalIpEdit.setVisibility(View.GONE);
        
        Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(clickView -> {
            String name = nameEdit.getText().toString().trim();
            String zoneName = locationCombo.getText().trim();
            String externalIp = externalIpEdit.getText().toString().trim();
            String externalPort = externalPortEdit.getText().toString().trim();

            if (name.length() == 0) {
                nameEdit.setError(getString(R.string.hint_error_input_name));
                return;
            }

            // The zone "Two Way Zone" is accepted only when the shared item has isTwoWaySelected;
            // an empty zone is always refused.
            if (zoneName.length() == 0 || (zoneName.equalsIgnoreCase("Two Way Zone") && !NorriZoApp.app.switchForAction.isTwoWaySelected)) {
                Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
                return;
            }
            
            // A non-empty IP must be valid IPv4; an empty one skips this check and is only refused
            // further down for custom cameras.
            if(externalIp.length() != 0 && !validateIP4(externalIp)){
            	externalIpEdit.setError(getString(R.string.hint_error_input_ip));
                return;
            }
            
            // Custom cameras need both an external IP and port; these errors reuse the name hint
            // text.
            if(externalIp.length() == 0 && isCustom){
            	externalIpEdit.setError(getString(R.string.hint_error_input_name));
                return;
            }
            
            if(externalPort.length() == 0 && isCustom){
            	externalPortEdit.setError(getString(R.string.hint_error_input_name));
                return;
            }
            

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

            switchForAction.name = name;
            // The description is stored untrimmed, unlike the other fields.
            switchForAction.description = descriptionEdit.getText().toString();
            switchForAction.zoneName = zoneName;
            
            if(isCustom)
            	switchForAction.externalIp = externalIp;  
            // An empty port field is stored as 0, which the prefill above treats as unset.
            switchForAction.externalPort = (externalPort.length() > 0)?Integer.valueOf(externalPort):0;
            NorriZoApp.app.switchForAction = switchForAction;
            
            CameraAuthSetupFragment authSetupFragment = new CameraAuthSetupFragment();
            // The same instance goes to the next step, so the credentials entered there end up on
            // this device; the back class returns to this step.
            authSetupFragment.setCameraDevice(switchForAction);
            authSetupFragment.setBackFragmentClass(CameraNameSetupFragment.class);
            forwardToFragment(authSetupFragment);
        });

        return rootView;
    }

}
