/*
 * Shows a user's details as swipeable tabs: info and devices always, plus the external services
 * tab only when CuVersion reports remote-service support and the current user is an Administrator.
 * onCreate builds mTabsVector, gives each tab header an equal share of the screen width, and hands
 * the fragments to a BarAdapter on the ViewPager. selectTab keeps the header buttons, a sliding
 * selector bar and the pager in step. For plain users, onResume reloads the action user's name,
 * email and devices from the Central Unit. handleReceivedMessage reacts to PIN code dialog
 * broadcasts by deleting a user or a device, then shows either a last-admin alert or a timed wait
 * dialog whose end sends the matching fragment back.
 */
package com.norrizo.client.menu.users;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.users.DeleteDeviceParams;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.dialogs.ProgressDialog;
import com.norrizo.client.gui.TabContainer;
import com.norrizo.client.widgets.BarAdapter;
import com.norrizo.data.users.Device;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;

import java.util.Vector;

public class UserDetailsActivity extends NorriZoBaseActivity
{
	/**
	 * Width in pixels of one tab header and of the selector bar; it is also the distance the
	 * selector moves per tab index.
	 */
	private int						mTabSize;
	ViewPager 						mViewPager;
	private LinearLayout			mTabsBar;
	private View 					mSelectorView;
	BarAdapter 						tabAdapter;
	/**
	 * A tab's position in this vector is its page index in the pager, its header button tag, and
	 * the index selectTab takes.
	 */
	private Vector<TabContainer>	mTabsVector	= new Vector<TabContainer>();
	UserInfoFragment				userInfoFragment;
	UserDevicesFragment 			userDevicesFragment;	
	/**
	 * Stays null unless onCreate added the services tab.
	 */
	ExternalServicesFragment 		externalServicesFragment;
	protected TextView 				mTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.activity_user_details);

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		// Only the back button is active; INVISIBLE hides the close button but keeps its space in
		// the bar.
		closeButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserDetailsActivity.this.finish();
			}
		});

		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mTitleTextView.setText(getString(R.string.user_details_title));

		mTabsBar = (LinearLayout) findViewById(R.id.tabsBar);
		mSelectorView = findViewById(R.id.selectorView);

		userInfoFragment 		= new UserInfoFragment();
		userDevicesFragment 	= new UserDevicesFragment();

		TabContainer infoTab = new TabContainer();
		infoTab.name = getString(R.string.tab_user_info);
		infoTab.fragment = userInfoFragment;
		mTabsVector.add(infoTab);
		TabContainer devicesTab = new TabContainer();
		devicesTab.name = getString(R.string.tab_user_devices);
		devicesTab.fragment = userDevicesFragment;
		mTabsVector.add(devicesTab);

		if (CuVersion.isCuSupportRemoteServices() && Globals.currentUser.role == Role.Administrator)
		{
			externalServicesFragment = new ExternalServicesFragment();
			TabContainer servicesTab = new TabContainer();
			servicesTab.name = getString(R.string.tab_user_services);
			servicesTab.fragment = externalServicesFragment;
			mTabsVector.add(servicesTab);
		}

		// Keys run from 0 to the tab count minus one, matching the pager positions.
		SparseArray<Fragment> fragmentArray = new SparseArray<Fragment>(mTabsVector.size());

		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		// For example, a 1080 px wide screen gives 540 px per tab with two tabs and 360 px with
		// three; integer division drops any remainder.
		mTabSize = screenSize.x / mTabsVector.size();

		// The selector is 4 px tall and exactly one tab wide.
		mSelectorView.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, 4));

		for (int i = 0; i < mTabsVector.size(); i++)
		{
			LinearLayout tabLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_button_layout, null);
			mTabsBar.addView(tabLayout);

			Button b = (Button) tabLayout.findViewById(R.id.tabHeaderButton);
			mTabsVector.elementAt(i).button = b;

			b.setText(mTabsVector.elementAt(i).name);
			// The index is stored as the tag so the click handler can recover which tab was
			// pressed.
			b.setTag(Integer.valueOf(i));
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tabIndex = (Integer) v.getTag();
					selectTab(tabIndex);
				}
			});
			// Every header gets the same fixed width, so the selector offset of position times
			// mTabSize lines up with the pressed header.
			tabLayout.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, LinearLayout.LayoutParams.WRAP_CONTENT));
			fragmentArray.append(i, mTabsVector.elementAt(i).fragment);
		}

		tabAdapter = new BarAdapter(this.getSupportFragmentManager(), fragmentArray);

		mViewPager = (ViewPager) findViewById(R.id.editItemPager);
		// Swipes also go through selectTab, so the highlight and the selector follow the page
		// whether it was changed by tap or by swipe.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
			}
		});
		mViewPager.setAdapter(tabAdapter);

		// Starts on the first tab, which highlights its header and leaves the selector at offset
		// 0.
		selectTab(0);
	}

	private void selectTab(int position)
	{
		animateBarSelector(position);
		for (int i = 0; i < mTabsVector.size(); i++)
		{
			mTabsVector.elementAt(i).button.setSelected(i == position);
		}
		mViewPager.setCurrentItem(position);
	}

	private void animateBarSelector(int position)
	{
		Rect selectorViewRect = new Rect();
		mSelectorView.getGlobalVisibleRect(selectorViewRect);

		// For example, tab 2 with mTabSize 360 moves the selector to translationX 720.
		int move = (position * mTabSize);

		// With a single value the animator runs from the current translation to the target, so
		// repeated selections slide from wherever the bar is.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mSelectorView, "translationX", move);
		objectAnimator.setDuration(200);
		objectAnimator.setupStartValues();
		objectAnimator.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Only plain users reload their data here; other roles keep what is already in
		// userForActions.
		if(Globals.currentUser.role == Role.User)
		{
			userInfoFragment.showProgress();
			
			CuInterface.getUserInfo(new CuResponseHandler()
			{				
				@Override
				public void onReceive(Object data, boolean error)
				{
					if (!error)
					{
						NorriZoUser norriZoUser = (NorriZoUser) data;
						// Only name, email and devices are copied onto the shared action user; its
						// other fields are left as they were.
						NorriZoApp.app.userForActions.name 		= norriZoUser.name;
						NorriZoApp.app.userForActions.email 		= norriZoUser.email;
						NorriZoApp.app.userForActions.devices 	= norriZoUser.devices;
						
						if(UserDetailsActivity.this != null)
						{
							// The fragments are notified on the UI thread because refreshing them
							// touches views.
							UserDetailsActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									userInfoFragment.notifyDataSetChanged();
									userDevicesFragment.notifyDataSetChanged();
								}
							});
						}
					}
					// Hides progress for both success and error, outside the UI-thread block.
					userInfoFragment.hideProgress();				
				}
			});
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps the devices tab's spinner for a timed progress dialog; when the dialog's action ends,
	 * the devices fragment performs its back step. Callers already post this to the UI thread.
	 */
	private void showDeviceWaitDialog() {
		userDevicesFragment.hideProgress();		
		// One line of text paired with a 10-second entry in secondsPerLine.
		String[] lines = {"Working..."};
	    int[] secondsPerLine = {10};

		ProgressDialog.StateHandler dialogContainer = new ProgressDialog.StateHandler() {
	            @Override
	            public void onActionEnd() {
	            	userDevicesFragment.performBack();
	            }
	            @Override
	            public Activity getActivity() {
		    	  return UserDetailsActivity.this;
	            }
	        };

		DialogHelper.getInstance().showProgressBarDialog(
				dialogContainer, "Wait a few seconds, the Central Unit is removing the device from the list!", lines, secondsPerLine);
	}

	/**
	 * Same flow as the device dialog, but for the info tab; it posts its own work to the UI
	 * thread, so it can be called from any thread.
	 */
	private void showUserWaitDialog() {

		runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            	userInfoFragment.hideProgress();		
        		String[] lines = {"Working..."};
        	    int[] secondsPerLine = {10};

        		ProgressDialog.StateHandler dialogContainer = new ProgressDialog.StateHandler() {
        	            @Override
        	            public void onActionEnd()
        	            {
        	            	userInfoFragment.performBack();
        	            }
        	            @Override
        	            public Activity getActivity() {
        		    	  return UserDetailsActivity.this;
        	            }
        	        };

        		DialogHelper.getInstance().showProgressBarDialog(
        				dialogContainer, "Wait until the Central Unit removes the user and his certificates!", lines, secondsPerLine);
            }
		});
	}
	
	@Override
	public void handleReceivedMessage(Context context, Intent intent)
	{
		// Only messages from the PIN code dialog are handled. The parcelable under "sb-param"
		// selects the action: a NorriZoUser deletes that user, a Device deletes that device, and
		// anything else is ignored.
		String msg = intent.getStringExtra("sb-source");
		// The "sb-source" extra names the sender; only the PIN code dialog is acted on.
		Log.d("UserDetailActivity", "message->" + msg);
		if (msg.equalsIgnoreCase("PINCodeDialog")) {
			Parcelable obj = intent.getParcelableExtra("sb-param");
			if (obj != null)
			{
				if (obj instanceof NorriZoUser) {				
					
					Log.d("UserDetailActivity", "user->" + msg);
					
					NorriZoUser user = (NorriZoUser) obj;
					userInfoFragment.showProgress();
					
					// Any reply other than a LastAdminError status, including an error or data
					// that is not a CuStatusResponse, leads to the wait dialog.
					CuInterface.deleteUser(user, new CuResponseHandler()
					{						
						@Override
						public void onReceive(Object data, boolean error)
						{
							if(data instanceof CuStatusResponse)
							{
								CuStatusResponse res = (CuStatusResponse)data;
								// The Central Unit refused the deletion because the target is the
								// last administrator.
								if (res.status == CuStatusResponse.OperationStatus.LastAdminError) {
									
									// The alert is posted through the title view after 500 ms, so
									// it runs on the UI thread; progress is hidden only there.
									mTitleTextView.postDelayed(new Runnable()
									{										
										@Override
										public void run()
										{
											userInfoFragment.hideProgress();		
											AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailsActivity.this);
											builder.setTitle(getString(R.string.title_last_admin_alert));
											builder.setMessage(getString(R.string.msg_last_admin));
											builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
											{												
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
												}
											});
											builder.show();
										}
									}, 500);

								} else {									
									UserDetailsActivity.this.runOnUiThread(() -> showUserWaitDialog());
								}								
							} else {
								UserDetailsActivity.this.runOnUiThread(() -> showUserWaitDialog());

                            }
						}
					});					
				} else if (obj instanceof Device) {				
					
					Log.d("UserDetailActivity", "device->" + msg);

					Device device = (Device) obj;
					userDevicesFragment.showProgress();
					
					DeleteDeviceParams deleteParams = new DeleteDeviceParams();
					// The delete request names the device by its id together with its owner's
					// email.
					deleteParams.deviceId = device.id; 
					deleteParams.userEmail = device.userEmail; 
					CuInterface.deleteDevice(deleteParams, new CuResponseHandler()
					{
						@Override
						public void onReceive(Object data, boolean error)
						{
							if(data instanceof CuStatusResponse)
							{
								CuStatusResponse res = (CuStatusResponse)data;
								if (res.status == CuStatusResponse.OperationStatus.LastAdminError) {
									
									// Same last-admin alert as for users, here delayed by 1000 ms
									// and hiding the devices tab's progress.
									mTitleTextView.postDelayed(new Runnable()
									{										
										@Override
										public void run()
										{
											userDevicesFragment.hideProgress();		
											AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailsActivity.this);
											builder.setTitle(getString(R.string.title_last_admin_alert));
											builder.setMessage(getString(R.string.msg_last_admin));
											builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
											{												
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
												}
											});
											builder.show();
										}
									}, 1000);
								} else {
	                                UserDetailsActivity.this.runOnUiThread(() -> showDeviceWaitDialog());
								}								
							} else {
                                UserDetailsActivity.this.runOnUiThread(() -> showDeviceWaitDialog());
                            }
						}
					});
				
				}
			}
		}
	}
}
