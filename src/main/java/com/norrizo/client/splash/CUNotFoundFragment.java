/*
 * Shows the screen used when no central unit was found: it sets hint texts from the Wi-Fi state,
 * shows a one-time hint after a reset, and offers rescan, places and demo mode actions. Rescan
 * calls back into the host SplashWelcomeActivity, so this fragment only works inside that activity
 * because getActivity() is cast to it. Demo mode runs on a background thread. It switches the
 * connection manager, fills the shared Globals unit, data and user, then requests all data and
 * opens MainActivity from the reply.
 */
package com.norrizo.client.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.menu.places.PlacesFragment;
import com.norrizo.client.network.NetworkHelper;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.CuData;
import com.norrizo.data.users.Device;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;

public class CUNotFoundFragment extends BaseSlideAnimatedFragment {

	View rootView;
	ProgressBar progressBar;
	TextView wifiNameTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// progressBar is kept in a field because the scan click listener shows it later.
		rootView = inflater.inflate(R.layout.fragment_cu_not_found, container, false);
		progressBar = rootView.findViewById(R.id.progressBar);
		wifiNameTextView = rootView.findViewById(R.id.wifiNameTextView);
		TextView resetHintMessageTextView = rootView.findViewById(R.id.resetHintMessageTextView);
		SharedPreferences prefs = getActivity().getSharedPreferences(Globals.PREF_TMP_STORAGE_NAME, Context.MODE_PRIVATE);
		
		// The after-reset flag is consumed here: commit() removes it synchronously, so the hint
		// appears once and the next creation of this screen hides it.
		if (prefs.getBoolean(Globals.PREF_AFTER_RESET_FLAG, false)) {
			resetHintMessageTextView.setVisibility(View.VISIBLE);
			prefs.edit().remove(Globals.PREF_AFTER_RESET_FLAG).commit();
		} else {
			resetHintMessageTextView.setVisibility(View.GONE);
		}
		TextView wifiHintMessageTextView = rootView.findViewById(R.id.wifiHintMessageTextView);
		wifiNameTextView.setText(NetworkHelper.getWifiName(getActivity()));
		Button scanButton = rootView.findViewById(R.id.scanButton);
		Button placesButton = rootView.findViewById(R.id.placesButton);
		Button demoModeButton = rootView.findViewById(R.id.demoModeButton);

		getActivity().getSharedPreferences(Globals.PREF_TERMS_STORAGE_NAME, Context.MODE_PRIVATE);
		
		// Wi-Fi on but not joined to a network gets the mobile-data message; Wi-Fi off, or on and
		// connected, gets the generic check-Wi-Fi message.
		if (NetworkHelper.isWiFiEnabled(getActivity()) && !NetworkHelper.isWiFiConnected(getActivity())) {
			wifiHintMessageTextView.setText(getString(R.string.msg_disable_mobile_data));
		} else {
			wifiHintMessageTextView.setText(getString(R.string.msg_check_wifi));
		}
		
		// PLACES
		if (!NorriZoApp.app.isHaveKnownCU()) {
			// With no known units the places button is hidden and the scan button's margins are
			// zeroed, so it stands alone in the row.
			placesButton.setVisibility(View.GONE);
			LinearLayout.LayoutParams buttonParam = (LinearLayout.LayoutParams) scanButton.getLayoutParams();
			buttonParam.setMargins(0, 0, 0, 0);
			scanButton.setLayoutParams(buttonParam);
		}
		else {
			placesButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams buttonParam = (LinearLayout.LayoutParams) scanButton.getLayoutParams();
			buttonParam.setMargins(0, 0, 5, 0);
			// One PlacesFragment is built per view creation and reused on every click; this class
			// is recorded as its back target.
			final PlacesFragment pf = new PlacesFragment();
			pf.setBackFragmentClass(CUNotFoundFragment.class);
			placesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Replaces the container's content with fade animations and adds nothing to
					// the back stack.
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.setCustomAnimations(R.animator.fr_fade_in, R.animator.fr_fade_out)
							.replace(R.id.container,  pf)
							.commit();					
				}
			});
		}
		// SCAN BUTTON
	    final SplashWelcomeActivity splashWelcomeActivity = (SplashWelcomeActivity)getActivity();
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The progress bar is shown before the scan starts; nothing in this fragment hides
				// it again.
				progressBar.setVisibility(View.VISIBLE);
				splashWelcomeActivity.lookForCentralUnits();
			}
		});

		demoModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();

				// showProgress runs first on the UI thread, and the demo setup then runs on a new
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Demo mode is switched on before any shared state is replaced, and the
						// request below is sent only after all of it.
						Globals.connectionManager.switchToDemoMode();

						Globals.currentCentralUnit = new CentralUnitLocal();
						Globals.currentCentralUnit.CUIP = "127.0.0.1";
						Globals.currentCentralUnit.name = "Demo Home";
						Globals.currentCentralUnit.CUVersion = "v1.0";
						Globals.currentCentralUnit.ip = null;
						Globals.currentCentralUnit.port = -1;
						Globals.currentCentralUnit.mac = "Demo.mac.address";
						// CuData is built only after every field of the unit has been filled in.
						Globals.cuData = new CuData(Globals.currentCentralUnit);

						Globals.currentUser = new NorriZoUser();
						Globals.currentUser.email = "admin@demo.example";
						Globals.currentUser.role = Role.Administrator;
						Globals.currentUser.name = "Administrator";

						Globals.currentUser.devices = new Device[] {
								new Device(0x01, "Android", "admin@demo.example"),
								new Device(0x02, "iPhone", "admin@demo.example"),
								new Device(0x03, "iPad", "admin@demo.example")
						};

						// Sent only now that the unit, data and user above are set, since its
						// reply opens the main screen.
						CuInterface.getAll((response, error) -> {
							// The reply can arrive after the fragment is detached, when
							// getActivity() returns null; navigation is then skipped. finish()
							// removes this activity after MainActivity starts.
							final Activity activity = CUNotFoundFragment.this.getActivity();
							if (activity != null) {
								Intent intent = new Intent(activity, MainActivity.class);
								NorriZoApp.app.startActivityIntent(activity, intent);
								activity.finish();
							}
						});
					}
				}).start();
			}
		});
		
		LinearLayout nameContainer = rootView.findViewById(R.id.nameContainer);
		ImageView logoImageView = rootView.findViewById(R.id.logoImageView);
		View spaceVerticalView = rootView.findViewById(R.id.spaceVerticalView);
		LinearLayout rescanContainer = rootView.findViewById(R.id.rescanContainer);
		
		// The logo animation starts from the host's logoTopY and brings in the name and rescan
		// containers; it runs only when isAnimated is set.
		if (isAnimated)
			AnimatorHelper.animateLogo(logoImageView, spaceVerticalView, new View[]{nameContainer,rescanContainer}, splashWelcomeActivity.logoTopY);
		
		return rootView;
	}
}
