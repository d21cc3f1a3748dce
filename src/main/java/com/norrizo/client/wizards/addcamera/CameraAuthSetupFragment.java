/*
 * Second step of the add-camera flow: takes the CameraDevice given through setCameraDevice,
 * prefills its username and password, and on Save writes the trimmed values back into that same
 * object. The device is then sent to the CU with CuInterface.addNewUnit; on success MainActivity
 * is started and the wizard activity closes, while on error a toast is shown and the screen stays
 * open. setCameraDevice has to be called before the view is created, because onCreateView reads
 * the device's fields at once.
 */
package com.norrizo.client.wizards.addcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.camera.CameraDevice;
import com.norrizo.client.wizards.BaseWizardFragment;

public class CameraAuthSetupFragment extends BaseWizardFragment {
	/**
	 * Shared with the name step, which passes its own instance; the fields edited here become part
	 * of the unit sent to the CU.
	 */
	private CameraDevice cameraDevice;
	
	final String TAG = "CameraAuthSetupFragment";
	public CameraAuthSetupFragment() {}

	/**
	 * Sets only the back target; the name step does not use this factory and instead calls the
	 * constructor, setCameraDevice and setBackFragmentClass.
	 */
	public static CameraAuthSetupFragment newInstance(Class<?> backFragmentClass) {
    	CameraAuthSetupFragment fragment = new CameraAuthSetupFragment();
    	fragment.backFragmentClass = backFragmentClass;
   
        return fragment;
    }
	
	public void setCameraDevice(CameraDevice cameraDevice){
		this.cameraDevice = cameraDevice;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_camera_auth_layout, container, false);

        super.init(true, true);
        setTitleText(getString(R.string.title_new_camera));
        final EditText usernameEdit = rootView.findViewById(R.id.cameraUsernameEditText);
        final EditText passwordEdit = rootView.findViewById(R.id.cameraPasswordEditText);
        
        usernameEdit.setText(cameraDevice.username);
        passwordEdit.setText(cameraDevice.password);
        
        Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(clickView -> {
        	
        	// Both values are trimmed, but only the username is required; an empty password is
        	// accepted.
        	String username = usernameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
        	
            if (username.length() == 0) {
                usernameEdit.setError(getString(R.string.hint_error_input_name));
                return;
            }
            
            // Hides the keyboard before the request starts.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
            
            // Updates the given object in place. In the camera flow this is the same instance as
            // NorriZoApp.app.switchForAction.
            cameraDevice.username = username;
            cameraDevice.password = password;
            
            // The camera is added to the CU; then MainActivity is started first, and the wizard
            // activity finishes with the same fade used on entry.
            Activity activity = getActivity();
            // The response handler switches to the UI thread because the toast and the activity
            // start need it.
            CuInterface.addNewUnit(cameraDevice, (response, error) -> activity.runOnUiThread(() -> {
                if (error) {
                    Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent returnIntent = new Intent(activity, MainActivity.class);
                NorriZoApp.app.startActivityIntent(activity, returnIntent);

                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }));
        });      
        
        return rootView;
    }
}
