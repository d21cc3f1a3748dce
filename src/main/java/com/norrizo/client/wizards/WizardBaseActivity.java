/*
 * Hosts every add/replace wizard: onCreate reads the int "ExtraWizardMode" from the launching
 * intent and, on a fresh start only, adds the matching first step into R.id.container. Later steps
 * replace one another in that container, and each attach is recorded in attachedFragment. The back
 * key and the messages passed to handleReceivedMessage are both routed by the type of that
 * fragment. Messages carry their source name under "sb-source" and a payload under "sb-param";
 * dialog results either go to the current step or are sent to the CU through CuInterface. Steps
 * end the wizard through finishBaseActivity.
 */
package com.norrizo.client.wizards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.camera.DiscoveredCamera;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.somfy.wizard.SomfyDetailsFragment;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.wizards.addcamera.CameraNameSetupFragment;
import com.norrizo.client.wizards.addird.IRDeviceNameFragment;
import com.norrizo.client.wizards.addird.LearnNewIRCommandFragment;
import com.norrizo.client.wizards.addscenario.ScenarioNameSetupFragment;
import com.norrizo.client.wizards.addscenario.ScenarioSwitchActionFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupCompleteFragment;
import com.norrizo.client.wizards.addswitch.SwitchSetupStepOneFragment;
import com.norrizo.client.wizards.addswitch.SwitchTypeSetupFragment;
import com.norrizo.client.wizards.adduser.UserDefineCompletionFragment;
import com.norrizo.client.wizards.adduser.UserNameSetupFragment;
import com.norrizo.data.UnitItem;

public class WizardBaseActivity extends NorriZoBaseActivity implements BaseWizardFragment.OnFinishListener {
    /**
     * Most recently attached fragment, overwritten on every attach; the back-key and message
     * routing below test its type.
     */
    Fragment attachedFragment;
    /**
     * Raw int from the intent, compared against ExtraWizardMode.value rather than converted to the
     * enum.
     */
    public int extraWizardMode;

    /**
     * Any New activity for adding new items should be handled here
     */
    public enum ExtraWizardMode {
        /**
         * Values 0 to 8. NEW_UNIT (1), NEW_SENSOR (7) and any value with no branch in onCreate all
         * fall into the final else, which opens the switch setup; for example 7 sets sensorSetup
         * to true and 1 leaves it false.
         */
        NEW_SCENARIO(0), NEW_UNIT(1), NEW_USER(2), NEW_IR_DEVICE(3), NEW_IR_COMMAND(4), NEW_CAMERA(5),NEW_SOMFY(6),NEW_SENSOR(7),REPLACE_UNIT(8);
        public int value = 0;

        private ExtraWizardMode(int value) {
            this.value = value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests after the
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

        setContentView(R.layout.activity_add_switch_base);
        Bundle extra = getIntent().getExtras();
        // getInt returns 0 when the key is missing, which is the NEW_SCENARIO value.
        extraWizardMode = extra.getInt("ExtraWizardMode");
        if (extraWizardMode == ExtraWizardMode.NEW_SCENARIO.value) {
            // Only on first creation: after recreation the FragmentManager restores the step that
            // was showing, so adding again would stack a second copy.
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new ScenarioNameSetupFragment()).commit();
        }
        else if (extraWizardMode == ExtraWizardMode.NEW_IR_DEVICE.value) {
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new IRDeviceNameFragment()).commit();
        }
        else if (extraWizardMode == ExtraWizardMode.NEW_IR_COMMAND.value) {
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new LearnNewIRCommandFragment()).commit();
        }
        else if (extraWizardMode == ExtraWizardMode.NEW_USER.value) {
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new UserNameSetupFragment()).commit();
        }
        else if (extraWizardMode == ExtraWizardMode.NEW_CAMERA.value) {
            if (savedInstanceState == null) {
            	DiscoveredCamera discoveredCamera = null;
            	// Optional extra; without it the name step gets null and builds a custom camera
            	// with isCustom set.
            	if(getIntent().hasExtra("discoveredCamera"))
            		discoveredCamera = (DiscoveredCamera) getIntent().getSerializableExtra("discoveredCamera");
            	CameraNameSetupFragment f = new CameraNameSetupFragment();
            	// Must run before the fragment creates its view, because setDiscoveredCamera
            	// stores the CameraDevice in NorriZoApp.app.switchForAction and onCreateView casts
            	// it from there.
            	f.setDiscoveredCamera(discoveredCamera);
            	getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
            }
        }
        else if (extraWizardMode == ExtraWizardMode.NEW_SOMFY.value) {
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new SomfyDetailsFragment()).commit();
        }
        else if (extraWizardMode == ExtraWizardMode.REPLACE_UNIT.value) {
            if (savedInstanceState == null) {
            	UnitItem unit = extra.getParcelable("sb-param");
            	// With no unit to replace, onCreate returns before any step is added, leaving the
            	// container empty.
            	if(unit == null)
            		return;
                SwitchSetupStepOneFragment sw = new SwitchSetupStepOneFragment();
                // The sensor flag comes from the unit being replaced, and setReplaceMode hands
                // over that unit.
                sw.setSensorRegistration(unit.isSensor());
                sw.setReplaceMode(unit);
                getSupportFragmentManager().beginTransaction().add(R.id.container, sw).commit();
            }
        }
        else {
            if (savedInstanceState == null) {
            	boolean sensorSetup = false;
            	if(extraWizardMode == ExtraWizardMode.NEW_SENSOR.value)
            		sensorSetup = true;
                // setSensorRegistration returns the fragment itself, so the configured instance is
                // passed straight to add.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new SwitchSetupStepOneFragment().setSensorRegistration(sensorSetup)).commit();
            		
            }
        }
    }

    @Override
    public void finishBaseActivity() {
        // Finish on the UI thread, since this may be called from a response callback
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                // Called after finish so the fade applies to the closing transition.
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        attachedFragment = fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("TEST", "onKeyDown->" + keyCode);
        Log.i("TEST","event->"+event);
        // Returning false without calling super.onKeyDown bypasses the activity's default back
        // handling on the two completion screens.
        if(keyCode == KeyEvent.KEYCODE_BACK && attachedFragment != null && attachedFragment instanceof UserDefineCompletionFragment){
        	return false;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK && attachedFragment != null && attachedFragment instanceof SwitchSetupCompleteFragment){
        	return false;
        }
        
        else if(keyCode == KeyEvent.KEYCODE_BACK && attachedFragment != null && attachedFragment instanceof BaseSlideAnimatedFragment){
        	BaseSlideAnimatedFragment f = (BaseSlideAnimatedFragment) attachedFragment;
        	f.performBack();
        	return false;
        }
        // Other keys, and back with no matching step, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleReceivedMessage(Context context, Intent intent) {
        // Names the popup or dialog that sent the message; the type of "sb-param" depends on it:
        // an int for BacklightPopup, a UnitItem for the four unit dialogs, a String for
        // BadSignalDialog.
        String message = intent.getStringExtra("sb-source");

        Log.d("***", "message->" + message);
        Log.d("***", "attachedFragment->" + attachedFragment);
        
        if (message.equalsIgnoreCase("BacklightPopup")) {

            // Defaults to 0 when absent; the value is applied only if the setup-complete step is
            // showing, otherwise it is dropped.
            int backlight = intent.getIntExtra("sb-param", 0);
            if (attachedFragment instanceof SwitchSetupCompleteFragment) {
                SwitchSetupCompleteFragment completeFragment = (SwitchSetupCompleteFragment) attachedFragment;
                completeFragment.updateBacklight(backlight, true);
            }
        }
        else if(message.equalsIgnoreCase("DimmerDialog") ||
        		message.equalsIgnoreCase("ShutterDialog") ||
        		message.equalsIgnoreCase("IRDeviceDialog") ||
        		message.equalsIgnoreCase("TimerDelayDialog")
        		){
        	UnitItem item = intent.getParcelableExtra("sb-param");
        	
        	if(item == null)
        		return;
        	
        	// Copies the dialog's unit id, type and chosen value into an operation; value becomes
        	// newState.
        	UnitItemOperation operation = new UnitItemOperation();
        	operation.unitId = item.unitId;
        	operation.type = item.type;
        	operation.newState = item.value;
        	
        	
        	
        	// While a scenario is being edited the operation is given to that step instead of
        	// being sent to the CU here.
        	if(attachedFragment instanceof ScenarioSwitchActionFragment){
        		ScenarioSwitchActionFragment f = (ScenarioSwitchActionFragment) attachedFragment;
        		f.updateUnitOperation(operation);
        		
        	}
        	else if(attachedFragment instanceof SwitchSetupCompleteFragment){
        		// On the setup-complete step the operation is sent, and after an error-free
        		// response the step reloads its data and UI.
        		CuInterface.performUnitOperation(operation, new CuResponseHandler() {
    				
    				@Override
    				public void onReceive(Object rsp, boolean isErrors) {
    					if(!isErrors){
    						SwitchSetupCompleteFragment f = (SwitchSetupCompleteFragment) attachedFragment;
    						f.getDataAndRefreshUI();
    						
    					}
    					
    					
    				}
    			});
        	}
        	else{
        		// Any other step sends the operation with no response handler.
        		CuInterface.performUnitOperation(operation, null);
        	}
        	
        }  
        else if(message.equalsIgnoreCase("BadSignalDialog")){
        	String option = intent.getStringExtra("sb-param");
        	if(option.equalsIgnoreCase("cancel")){
        		//cancel switch setup - stop attachment and exit 
        		CuInterface.stopAttachment(new CuResponseHandler() {					
        		    @Override
        		    public void onReceive(Object receivedMessage, boolean isErrors) {
        		    	// Runs after the CU replies whether or not isErrors is set.
        		    	finish();
        		    }
        		});
        	}
        	else if(option.equalsIgnoreCase("continue")){
        		// Moves on to choosing the switch type with the forward animation; no back-stack
        		// entry is added here.
        		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            	transaction.setCustomAnimations(R.animator.forward_in, R.animator.forward_out);
            	transaction.replace(R.id.container, new SwitchTypeSetupFragment());
            	transaction.commit();
        	}
        }
    }
}
