/*
 * Hosts the app's main screen: a custom action-bar view with a title, a side-menu button and an
 * Edit/Done button, a drawer menu whose callbacks swap fragments into mainContainer, and dialogs
 * for lost connection or refused access. State shared across methods is the currentMainFragment
 * field, set in onAttachFragment, and the Edit button's tag, which stores the edit state. A
 * network observer is added in onCreate and removed in onDestroy, and the local broadcast receiver
 * is registered in onResume and unregistered in onPause. refreshHome matches the current user's
 * role to the role in Globals.cuData, and onResume reloads data for whichever fragment is shown.
 */
package com.norrizo.client;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.dialogs.CommunicationLossDialog;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.menu.MainFragment;
import com.norrizo.client.menu.MenuDrawerFragment;
import com.norrizo.client.menu.ScenariosListFragment;
import com.norrizo.client.menu.TechFragment;
import com.norrizo.client.menu.TimersListFragment;
import com.norrizo.client.menu.about.AboutFragment;
import com.norrizo.client.menu.places.PlacesFragment;
import com.norrizo.client.menu.settings.SettingsFragment;
import com.norrizo.client.menu.switchesStatus.StatusFragment;
import com.norrizo.client.menu.users.UserDetailsActivity;
import com.norrizo.client.menu.users.UsersFragment;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.PopupHelper;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.norrizo.data.users.Device;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.utils.LocationUtil;
import com.norrizo.utils.Tools;

import java.util.Calendar;
import java.util.Observer;
import java.util.TimeZone;

public class MainActivity extends FragmentActivity implements MenuDrawerFragment.MenuDrawerCallbacks {
	
	/**
	 * Built with this activity so that its broadcasts call back into this instance; it is
	 * registered only between onResume and onPause.
	 */
	protected BroadcastReceiver mMessageReceiver  = new MessageReceiver(this);

    private MenuDrawerFragment mMenuDrawerFragment;

    /**
     * Holds the last title given to changeTitle, even when titleText has not been inflated yet.
     */
    private CharSequence mTitle;

    /**
     * A single dialog slot shared by showCommunicationLossDialog and showAccessForbiddenDialog.
     * onDestroy dismisses it and clears it.
     */
    CommunicationLossDialog alert = null;

    /**
     * Set only in onAttachFragment, and only for MainActivityTopFragment fragments, so other
     * attached fragments leave it unchanged. The back key, onResume, refreshHome and setEditState
     * all read it.
     */
    public Fragment currentMainFragment;

    TextView titleText;

    /**
     * Its tag stores the edit state: EDIT_TAG means not editing (the button reads Edit) and
     * DONE_TAG means editing (the button reads Done).
     */
    Button buttonEdit;

    static final String EDIT_TAG = "edit";
    static final String DONE_TAG = "done";
    static final String LOG_TAG = "MainActivity";

    /**
     * Fragments that implement this make the Edit button visible when they attach, and
     * setEditState calls them on every toggle.
     */
    public interface EditStateListener {

       void onEditStateChange(boolean editState);
    }

    /**
     * Marker interface: only fragments that implement it become currentMainFragment.
     */
    public interface MainActivityTopFragment {
    }
    

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Called for every attached fragment. The steps below run in order, so the MainFragment check
     * at the end can override the visibility set by the EditStateListener branch.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d(LOG_TAG,"onAttachFragment->"+ fragment);

        // Any other fragment returns here without touching currentMainFragment or the Edit button.
        if (fragment instanceof MainActivityTopFragment) {
            currentMainFragment = fragment;
        } else {
            return;
        }

        // A fragment that listens for edit state gets the button reset to "Edit", so a new screen
        // always starts out of edit mode. A fragment restored during super.onCreate attaches
        // before the button exists.
        if (fragment instanceof EditStateListener) {
            if (buttonEdit != null){
                buttonEdit.setVisibility(View.VISIBLE);
                buttonEdit.setTag(EDIT_TAG);
                buttonEdit.setText(getString(R.string.btn_edit));
            }
        } else if (buttonEdit != null) {
            buttonEdit.setVisibility(View.INVISIBLE);
        }

        // On the home screen the Edit button is shown only to users granted EDIT_SWITCHES, and the
        // title becomes the name from Globals.cuData.
        if (fragment instanceof MainFragment){

            if (buttonEdit != null){
                if (!UserAccessManager.isAccessEnable(Globals.currentUser, UserAccessManager.NorriZoCriticalFeatures.EDIT_SWITCHES))
                    buttonEdit.setVisibility(View.INVISIBLE);
                else
                    buttonEdit.setVisibility(View.VISIBLE);
            }

            changeTitle(Globals.cuData.name);

        }

    }
    
    /**
     * Static, so it is shared by every instance. It is true from onCreate until onDestroy, and
     * testActivityInvalidated uses it on SDK levels above 16 to skip dialogs.
     */
    public static boolean active;
    /**
     * Reset in onCreate. While it is true, onDestroy leaves the connection manager running.
     */
    static boolean onRestartApp;
    public static String PLACES_INITIATED = "com.norrizo.client.PLACES_INITIATED";
    /**
     * Boolean intent extra. When true, onCreate opens the wizard in NEW_UNIT mode.
     */
    public static final String NEW_HOME_FLAG = "newHomeFlag";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		active = true;
		onRestartApp = false;
		OrLogger.debug("[restartApp]Main Activity Created");
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.activity_main);

		// Replaces the action bar's title with the window_title layout. The title text, the Edit
		// button and the side-menu button are looked up in that view, not in the activity layout.
		ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);        
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.window_title, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
		actionBar.setCustomView(v, layout);
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen density is kept in Globals for use outside this activity.
		Globals.densityDpi = metrics.densityDpi;	

		titleText = (TextView) v.findViewById(R.id.titleText);
		buttonEdit = (Button) v.findViewById(R.id.buttonEdit);
		// Toggles editing based on the current tag. For example, tag "edit" leads to
		// setEditState(true), after which the tag is "done" and the text reads Done; pressing
		// again reverses this.
		buttonEdit.setOnClickListener( view -> {
            boolean setEditModeOn = ((String)view.getTag()).equalsIgnoreCase(EDIT_TAG);
            setEditState(setEditModeOn);
        });

        // The observer's argument is unboxed as a Boolean connected flag. True cancels the alert
        // and false shows a reconnecting dialog.
        networkChanged = (o, arg) -> {
            boolean connected = (boolean) arg;
            OrLogger.debug("Main Activity connection : " + connected);
            if (connected)
                cancelAlert();
            else
                showCommunicationLossDialog("Reconnecting...");
        };


        // The observable is shared, so onDestroy removes this same observer instance.
        Globals.connectionManager.getNetworkChangedObserver().addObserver(networkChanged);


        // setUp binds the drawer fragment to drawer_layout. It must run before setMainView,
        // because switchToFragment closes the drawer through this fragment.
        mMenuDrawerFragment = (MenuDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.menu_drawer);

        mMenuDrawerFragment.setUp(R.id.menu_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        ImageButton sideMenuButton = (ImageButton) v.findViewById(R.id.side_menu_button);
        sideMenuButton.setOnClickListener( view -> {
            if (mMenuDrawerFragment.isDrawerOpen())
                mMenuDrawerFragment.closeDrawer();
            else
                mMenuDrawerFragment.openDrawer();
        });

        // The wizard is started, but setMainView below still builds the home screen in this
        // activity.
        if (getIntent().getBooleanExtra(NEW_HOME_FLAG, false)) {
            Intent wizardIntent = new Intent(MainActivity.this, WizardBaseActivity.class);
            wizardIntent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_UNIT.value);
            NorriZoApp.app.startActivityIntent(MainActivity.this, wizardIntent);
        }
        setMainView();

        // A token is fetched only when none is cached yet. Because the success listener is tied to
        // this activity, the Tasks API drops it if the activity stops first. The token is then
        // registered through CuInterface, and the result is ignored.
        if (NorriZoApp.token == null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            NorriZoApp.token = instanceIdResult.getToken();
                            Log.i("firebase FCM Token", "Existing token:" + NorriZoApp.token);
                            // send it to server
                            CuInterface.registerNotificationToken(NorriZoApp.token, (object, error) -> {
                            });
                        }
                    });

        }

	}

    /**
     * Called on the UI thread, so refreshHome's work runs right away and acts on the fragment
     * shown before the switch. The new MainFragment becomes currentMainFragment only when its
     * transaction attaches it.
     */
    public void setMainView() {
        refreshHome();

        MainFragment mainFragment  = new MainFragment();
        switchToFragment(mainFragment);
    }

	@Override
	public void onMenuDrawerMain() {
		mMenuDrawerFragment.closeDrawer();
        setMainView();
	}	

	/**
	 * The timers fragment gets EDIT_MODE true as an argument and the timers list taken from cuData
	 * when the menu item is picked. onResume refreshes that list later.
	 */
	@Override
	public void onMenuDrawerTimers() {

		changeTitle(getString(R.string.timers_list_title));
		Bundle bundle = new Bundle();
        bundle.putBoolean(EditItemActivity.EDIT_MODE, true);
		TimersListFragment fragment = TimersListFragment.newInstance().setTimersList(Globals.cuData.getAllTimers());
		fragment.setArguments(bundle);
		switchToFragment(fragment);

	}


	@Override
	public void onMenuDrawerScenarios() {
		changeTitle(getString(R.string.scenarios_list_title));
		ScenariosListFragment fragment = ScenariosListFragment.newInstance().setScenariosList(Globals.cuData.getAllScenarios());
		switchToFragment(fragment);		
	}
	
	/**
	 * Administrators get the user list. Other users get the details screen for a new NorriZoUser
	 * that holds their own email, role, name and devices; the devices field points to the same
	 * array as currentUser's.
	 */
	@Override
	public void onMenuDrawerUsers() {

		if(Globals.currentUser.role == Role.Administrator) {
			changeTitle(getString(R.string.users_title));
			switchToFragment(new UsersFragment());
		}
		else {
			NorriZoApp.app.userForActions = new NorriZoUser();
			NorriZoApp.app.userForActions.email = Globals.currentUser.email;
			NorriZoApp.app.userForActions.role = Globals.currentUser.role;
			NorriZoApp.app.userForActions.name = Globals.currentUser.name;
			NorriZoApp.app.userForActions.devices = Globals.currentUser.devices;

			// A missing devices array is replaced with a new array of length 1, so the details
			// screen receives a non-null array.
			if (NorriZoApp.app.userForActions.devices == null)
				NorriZoApp.app.userForActions.devices = new Device[1];

			Intent userIntent = new Intent(MainActivity.this, UserDetailsActivity.class);
			NorriZoApp.app.startActivityIntent(MainActivity.this, userIntent);
		}

		// Runs in both branches. The administrator branch has already closed the drawer inside
		// switchToFragment.
		mMenuDrawerFragment.closeDrawer();
	}


	@Override
	public void onMenuDrawerPlaces() {
		changeTitle(getString(R.string.places_title));
		switchToFragment(new PlacesFragment());
	} 	
	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();

		// The dialog is dismissed before the activity goes away, so that its window is not left
		// attached to a destroyed activity.
		if (alert != null) {
			alert.dismiss();
			alert = null;
		}

		Globals.connectionManager.getNetworkChangedObserver().deleteObserver(networkChanged);

        // The connection is stopped only when no restart or activity switch is in progress and
        // this activity is still the app's current one. Moving to another activity therefore keeps
        // the connection open.
        if (!onRestartApp && !NorriZoApp.app.switchingActivities && NorriZoApp.app.getCurrentActivity()  == this)
            Globals.connectionManager.stop();

		active = false;
	}
	
	@Override
	public void onMenuDrawerStatus() {
		changeTitle(getString(R.string.status_title));
		switchToFragment(new StatusFragment());		
	}

	@Override
	public void onMenuDrawerSettings() {

		// When cuData has no CUVersion, choosing Settings only closes the drawer.
		if(Globals.cuData.CUVersion == null) {
			mMenuDrawerFragment.closeDrawer();
		} else {
			changeTitle(getString(R.string.settings_title));
			switchToFragment(new SettingsFragment());
		}

	}

	
	@Override
	public void onMenuDrawerAbout() {
		changeTitle(getString(R.string.about_title));
		switchToFragment(new AboutFragment());		
	}

	@Override
	public void onMenuDrawerTech() {
		// The tech screen opens only when DEBUG_TECH is set; otherwise the drawer just closes.
		if(!Globals.DEBUG_TECH)
			mMenuDrawerFragment.closeDrawer();
		else {
			changeTitle(getString(R.string.tech_title));
			switchToFragment(new TechFragment());
		}
	}

	
	/**
	 * True for any tag other than EDIT_TAG. isEditMode, by contrast, checks for DONE_TAG and
	 * returns false when the button or tag is null.
	 */
	public boolean getEditState() {
		return !buttonEdit.getTag().equals(EDIT_TAG);
	}


    /**
     * The tag and text are updated before the fragment is told, so a fragment that calls
     * getEditState during the callback already sees the new state. Fragments that do not implement
     * EditStateListener are not notified.
     */
    public void setEditState(boolean setEditModeOn) {
        if (setEditModeOn){
            buttonEdit.setTag(DONE_TAG);
            buttonEdit.setText(getString(R.string.btn_done));
        }
        else{
            buttonEdit.setTag(EDIT_TAG);
            buttonEdit.setText(getString(R.string.btn_edit));
        }

        Fragment fragment = currentMainFragment;

        if (fragment instanceof EditStateListener) {

            EditStateListener editStateListener = (EditStateListener) fragment;
            editStateListener.onEditStateChange(setEditModeOn);
        }

    }

    public void refreshHome() {
        // All work runs on the UI thread. Nothing happens until cuData and its CUVersion exist.
        runOnUiThread(() -> {
                    if (Globals.cuData == null || Globals.cuData.CUVersion == null)
                        return;

                    changeTitle(Globals.cuData.name);

                    // Demotion: a current Administrator whose cuData role is User becomes User,
                    // the home refresh task pauses, and the forbidden dialog appears. The return
                    // then skips the time alert and the data refresh.
                    if (Globals.currentUser.role == Role.Administrator && Globals.cuData.role == Role.User) {
                        Globals.currentUser.role = Role.User;
                        if (currentMainFragment instanceof MainFragment) ((MainFragment) currentMainFragment).refreshTaskPause();
                        showAccessForbiddenDialog();
                        return;
                    }

                    // Promotion: a User whose cuData role is Administrator becomes Administrator,
                    // and the Edit button reappears if the fragment listens for edit state.
                    // Processing then continues below.
                    if (Globals.currentUser.role == Role.User && Globals.cuData.role == Role.Administrator) {
                        Globals.currentUser.role = Role.Administrator;
                        if (currentMainFragment instanceof EditStateListener){
                            buttonEdit.setVisibility(View.VISIBLE);
                        }

                        // Already on the UI thread, so this runs at once.
                        runOnUiThread(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(getString(R.string.title_cu_alert));
                                    builder.setMessage("You have got the Administrator permission!");

                                    builder.setPositiveButton(getString(R.string.btn_continue), (dialog, which) -> {

                                    });
                                    builder.show();
                                });
                    }

                    // The time check runs at most once per app object, because the flag is set
                    // before comparing. A check that finds the times matching is not repeated
                    // either. Only users granted SHOW_SYNC_TIME_ALERT reach it.
                    if (!NorriZoApp.app.isShownTimeZoneAlert && UserAccessManager.isAccessEnable(Globals.currentUser, UserAccessManager.NorriZoCriticalFeatures.SHOW_SYNC_TIME_ALERT)) {

                        NorriZoApp.app.isShownTimeZoneAlert = true;

                        if (Globals.cuData.isCuTimeDifferent() || Globals.cuData.isCuTimeZoneDifferent()) {
                            runOnUiThread(() -> {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(getString(R.string.title_cu_alert));
                                        builder.setMessage(getString(R.string.msg_alert_time_not_synchronized));

                                        builder.setPositiveButton(getString(R.string.btn_continue), (dialog, which) -> {


                                        });
                                        // The Settings button opens the PIN code dialog in
                                        // SYNC_TIME mode; Continue only closes the alert.
                                        builder.setNegativeButton(getString(R.string.btn_settings), (dialog, which) -> new PINCodeDialog(MainActivity.this, PINCodeDialog.DialogMode.SYNC_TIME).show());
                                        builder.show();
                                    });
                        }
                    }

                    // Home data is reloaded only when the home fragment is current.
                    if (currentMainFragment instanceof MainFragment)
                        ((MainFragment) currentMainFragment).refreshData();
                }
        );
    }

    /**
     * Sends the device's default time zone and its ID through CuInterface. On success, cuData's
     * time fields are set from the device, so they match the values just sent without a reload.
     * Progress is hidden whether the call failed or not.
     */
    public void syncTime() {
		Globals.showProgress(this);
		
		TimeZone timeZone = TimeZone.getDefault();

		CuInterface.setTimeIntervalSince1970(timeZone, timeZone.getID(), new CuResponseHandler(){

			@Override
			public void onReceive(Object object, boolean error) {
				
				if (MainActivity.this != null) {

					runOnUiThread(
							new Runnable()
							{
								@Override
								public void run()
								{  	
									if (!error) {
										Toast.makeText(MainActivity.this, getString(R.string.toast_time_updated), Toast.LENGTH_LONG).show();

		                                TimeZone timeZone = TimeZone.getDefault();
		                                Calendar calendar = Calendar.getInstance(timeZone);
		                                
		                                // Offset in minutes, stored in cuData.timeZone next to the
		                                // zone ID.
		                                int timeZoneOffsetMinutes  = Tools.getLocalTimeZoneOffset();
		                                
		                                Globals.cuData.timeZoneName = timeZone.getID();
		                                Globals.cuData.timeZone = timeZoneOffsetMinutes;
		                          		Globals.cuData.timeStr = Globals.DATE_FORMAT.format(calendar.getTime()); 
		                                
									} else
										Toast.makeText(MainActivity.this, getString(R.string.toast_error_time_not_updated), Toast.LENGTH_LONG).show();
								}
							});				
				}
				Globals.hideProgress();
			}			
		});
    }

    /**
     * Stores the title even before titleText exists; the text view is updated only once it has
     * been inflated.
     */
    public void changeTitle(String title) {
        mTitle = title;
		if (titleText != null)
			titleText.setText(mTitle);

    }

	/**
	 * On SDK levels above 16 this reads the static active flag; on older levels it uses
	 * isFinishing.
	 */
	public boolean testActivityInvalidated() {
	    if(android.os.Build.VERSION.SDK_INT > 16)
    		return !active;
    	else
    		return isFinishing();
	}
	
	/**
	 * Replaces whatever dialog is in the alert slot, including a reconnecting dialog, so that only
	 * the forbidden message is shown. It is built with false, where showCommunicationLossDialog
	 * passes true.
	 */
	public void showAccessForbiddenDialog() {

		if (testActivityInvalidated())
			return;
        
		runOnUiThread(() -> {
                if (alert != null) {
                    alert.dismiss();
                    alert = null;
                }
                
                alert = new CommunicationLossDialog(MainActivity.this, false);
                alert.setMessage("You can't access the <<" + Globals.cuData.name + ">> as Administrator, please restart and try access as User.");
                alert.show();
            });

    }
	
	public void showCommunicationLossDialog(String message) {


		if (testActivityInvalidated())
			return;
        
		runOnUiThread(() -> {
                // An existing dialog is reused, even one created by showAccessForbiddenDialog. The
                // cancel listener, which resumes the home refresh task, is attached only to
                // dialogs created here.
                if (alert == null) {
                    alert = new CommunicationLossDialog(MainActivity.this, true);
                    alert.setOnCancelListener(
                            dialogInterface -> {
                                if (currentMainFragment instanceof MainFragment)
                                    ((MainFragment) currentMainFragment).refreshTaskResume();
                            });
                }
                
                // A null message keeps the dialog's previous text.
                if (message != null)
                    alert.setMessage(message);            
                alert.show();
            });
        
    }
	
	/**
	 * Uses cancel rather than dismiss, so the cancel listener fires and the home refresh resumes.
	 * The field stays set, so the next loss of connection reuses this dialog.
	 */
	public void cancelAlert() {
		if (alert != null)
			alert.cancel();
	}

	/**
	 * Back key priority: from a slide, scenarios, timers or status screen go home; otherwise close
	 * an open drawer; otherwise leave home edit mode and close the add-switch popup. If none
	 * applies, the key reaches the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		OrLogger.debug("onKeyDown : " + KeyEvent.keyCodeToString(keyCode));
		boolean ret = false;

		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK: {

				// MainFragment is excluded in case it matches one of these types, so that Back on
				// home does not rebuild home.
				if (( currentMainFragment instanceof BaseSlideAnimatedFragment ||
						currentMainFragment instanceof ScenariosListFragment ||
						currentMainFragment instanceof TimersListFragment ||
						currentMainFragment instanceof StatusFragment ) && !(currentMainFragment instanceof MainFragment)) {
					onMenuDrawerMain();
					// Returns false without calling the superclass, so the default back handling
					// is not started for this press.
					ret = false;
					break;
				}

				if (mMenuDrawerFragment.isDrawerOpen()) {
					mMenuDrawerFragment.closeDrawer();
					ret = false;
					break;
				}

				if (this.currentMainFragment instanceof MainFragment && getEditState()) {
					setEditState(false);
					PopupHelper.closeAddSwitchPopup();
					ret = false;
					break;
				}
				
			}

			// The back case has no final break, so a back press that none of the checks handled
			// falls through to here.
			default: ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	public boolean isOnHomeScreen(){
		return (currentMainFragment != null && currentMainFragment instanceof MainFragment);
	}

	/**
	 * True only when the tag equals DONE_TAG. It is null-safe, unlike getEditState.
	 */
	public boolean isEditMode(){
		if ( buttonEdit != null && buttonEdit.getTag() != null) {
			return buttonEdit.getTag().equals(DONE_TAG);
		}
		return false;
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Home: reconnect if needed and reapply the stored edit state to the fragment. Everything
        // is fetched again only when not editing, followed by refreshHome.
        if (currentMainFragment instanceof MainFragment){

            Globals.connectionManager.reconnectIfNeeded();

            ((MainFragment) currentMainFragment).onEditStateChange(!buttonEdit.getTag().equals(EDIT_TAG));
            if (buttonEdit.getTag().equals(EDIT_TAG))
                CuInterface.getAll((response, error) -> refreshHome());

        } else if (currentMainFragment instanceof UsersFragment){

            UsersFragment usersFragment = (UsersFragment) currentMainFragment;

            usersFragment.showProgress();

            // The user list arrives as a NorriZoUser array; on error the fragment is refreshed
            // with null.
            CuInterface.getUserList((object, error) -> runOnUiThread(
                    () -> {
                        if (!error)
                            usersFragment.refreshListWithData((NorriZoUser[]) object, error);
                        else
                            usersFragment.refreshListWithData(null, error);
                    }));

        } else if (currentMainFragment instanceof ScenariosListFragment){

            CuInterface.getAll((response, error) -> runOnUiThread(
                    () -> {
                        // The fragment type is checked again when the response arrives, because
                        // the user may have switched screens in the meantime.
                        if (currentMainFragment instanceof ScenariosListFragment)
                            ((ScenariosListFragment)currentMainFragment).refreshList(Globals.cuData.getAllScenarios());
                    }));

        } else if (currentMainFragment instanceof TimersListFragment){

            CuInterface.getAll((response, error) -> runOnUiThread(
                    () -> {
                        if (currentMainFragment instanceof TimersListFragment)
                            ((TimersListFragment)currentMainFragment).refreshList(Globals.cuData.getAllTimers());
                    }));

        }

        // Registered at the end of onResume and paired with the unregister in onPause, so
        // broadcasts are handled only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Globals.LOCAL_BROADCAST_RECEIVER_ID));
    }


    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * Kept in a field so that onDestroy can remove exactly the observer that onCreate added.
     */
    private Observer networkChanged;

    /**
     * Closes the drawer, then replaces the main container with a fade. The commit is asynchronous,
     * so currentMainFragment changes later, in onAttachFragment.
     */
    private void switchToFragment(Fragment fragment){
        mMenuDrawerFragment.closeDrawer();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.mainContainer, fragment);
        fragmentTransaction.commit();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// location permission request
		if(requestCode == LocationUtil.LOCATION_REQUEST_CODE) {
			LocationUtil.onLocationPermissionsResult(this, grantResults);
        }
    }
}
