package com.norrizo.client.splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.PermissionsManager;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.connection.ConnectionErrorType;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.CuData;
import com.norrizo.data.users.NorriZoUser;

import java.util.ArrayList;

/**
 * The launcher, and the screen every restart comes back to. It finds the central unit to use (the
 * last known place first, else a Wi-Fi scan), then either connects to it and opens MainActivity,
 * or shows in R.id.container the screen that comes first: CUNotFoundFragment when no unit
 * answered, RegisterDeviceFragment when this phone holds no certificates for the unit, and
 * NewHomeNameFragment after the first user of a new unit registered.
 */
public class SplashWelcomeActivity extends FragmentActivity implements FullCUScanInWifiListener {

	/** Globals.trace writes here in technician mode. */
	public TextView techView;

	/** Top of the splash logo in window coordinates; the first screen's logo starts there. */
	public int logoTopY;

	private View splashContent;
	private ImageView splashLogoImageView;
	/** The first screen shown continues the splash animation. */
	private boolean isFirstScreen = true;
	private boolean isScanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_welcome);

		splashContent = findViewById(R.id.splashContent);
		splashLogoImageView = (ImageView) findViewById(R.id.splashLogoImageView);
		techView = (TextView) findViewById(R.id.techView);
		techView.setVisibility(Globals.DEBUG_TECH ? View.VISIBLE : View.GONE);

		// Without a pending permission request the start goes on at once; otherwise it waits for
		// the answer.
		if (!PermissionsManager.checkPermissions(this)) {
			checkTermsOfUse();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PermissionsManager.STARTUP_PERMISSIONS_REQUEST_ID) {
			// The app also works without some of them (no camera means no QR code reader).
			if (!PermissionsManager.handlePermissionsResults(this, requestCode, permissions, grantResults)) {
				OrLogger.debug("[Splash] not every startup permission was granted");
			}
			checkTermsOfUse();
		}
	}

	/**
	 * The terms are accepted once; declining closes the app.
	 */
	private void checkTermsOfUse() {
		final SharedPreferences prefs = getSharedPreferences(Globals.PREF_TERMS_STORAGE_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(Globals.PREF_TERMS_AGREE, false)) {
			start();
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.terms_title))
				.setMessage(getString(R.string.terms_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_agree), (dialog, which) -> {
					prefs.edit().putBoolean(Globals.PREF_TERMS_AGREE, true).commit();
					start();
				})
				.setNegativeButton(getString(R.string.btn_decline), (dialog, which) -> finish())
				.show();
	}

	/**
	 * Tries the last known place when this phone is registered with it; otherwise scans.
	 */
	private void start() {
		// A restart may come from another place, so nothing of the previous one is kept.
		Globals.cuData = new CuData();
		Globals.currentUser = null;

		NorriZoApp.app.loadPlacesArray();
		CentralUnitLocal lastPlace = NorriZoApp.app.getLastKnownCU();

		if (lastPlace != null) {
			Globals.currentCentralUnit = lastPlace;
			if (isCurrentCURegistered()) {
				connectToCurrentCU(true);
				return;
			}
		}
		lookForCentralUnits();
	}

	/**
	 * Scans the Wi-Fi network for central units; the result comes to onSearchFinished. Called
	 * again by CUNotFoundFragment's scan button.
	 */
	public void lookForCentralUnits() {
		if (isScanning)
			return;
		isScanning = true;

		FullCUScanInWifi scanner = FullCUScanInWifi.getInstance();
		scanner.createNewCUListAdapter(this);
		scanner.setFullCUScanInWifiListener(this);
		scanner.scan();
	}

	@Override
	public void onSearchFinished(int count) {
		runOnUiThread(() -> {
			isScanning = false;
			if (isFinishing() || isDestroyed())
				return;

			ArrayList<CuData> found = new ArrayList<CuData>(FullCUScanInWifi.getInstance().getCuList());

			if (found.isEmpty()) {
				showScreen(new CUNotFoundFragment());
				return;
			}
			if (found.size() == 1) {
				selectCentralUnit(found.get(0));
				return;
			}

			// Several units: the one named by the registration link, else the last place used,
			// else the user chooses.
			CuData preferred = findByMac(found, getLinkMac());
			if (preferred == null) {
				CentralUnitLocal lastPlace = NorriZoApp.app.getLastKnownCU();
				preferred = findByMac(found, lastPlace != null ? lastPlace.mac : null);
			}
			if (preferred != null) {
				selectCentralUnit(preferred);
				return;
			}

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.select_central_unit_title))
					.setCancelable(false)
					.setAdapter(FullCUScanInWifi.getInstance().getCuListAdapter(),
							(dialog, which) -> selectCentralUnit(found.get(which)))
					.show();
		});
	}

	/**
	 * The mac of a registration link (norrizo://registration?email=&rcode=&mac=), if the app was
	 * opened by one.
	 */
	private String getLinkMac() {
		Uri data = getIntent() != null ? getIntent().getData() : null;
		return data != null ? data.getQueryParameter("mac") : null;
	}

	private static CuData findByMac(ArrayList<CuData> units, String mac) {
		if (mac == null || mac.isEmpty())
			return null;
		for (CuData cu : units) {
			if (mac.equalsIgnoreCase(cu.mac))
				return cu;
		}
		return null;
	}

	/**
	 * Makes a found unit the current one. A unit without users, or one this phone holds no
	 * certificates for, needs a registration first.
	 */
	private void selectCentralUnit(CuData cu) {
		CentralUnitLocal place;
		int index = NorriZoApp.app.getCUindexByMac(cu.mac);
		if (index != NorriZoApp.NOT_FOUND) {
			// A known place keeps its external address; the rest comes from the reply.
			place = NorriZoApp.app.getKnownPlace(index);
			place.CUIP = cu.CUIP;
			place.name = cu.name;
			place.CUVersion = cu.CUVersion;
		} else {
			place = new CentralUnitLocal(cu);
		}
		place.isFirstUser = cu.NoUsers;
		Globals.currentCentralUnit = place;

		if (!place.isFirstUser && isCurrentCURegistered()) {
			connectToCurrentCU(false);
		} else {
			showScreen(new RegisterDeviceFragment());
		}
	}

	/**
	 * Loads the certificates stored for Globals.currentCentralUnit and tells whether both exist.
	 */
	private boolean isCurrentCURegistered() {
		Globals.currentCentralUnit.loadUserInfo(this);

		final boolean[] registered = {false};
		// Answers at once, on this thread.
		CuInterface.checkDeviceRegistration((response, error) -> registered[0] = !error);
		return registered[0];
	}

	/**
	 * Connects to Globals.currentCentralUnit with the stored certificates and loads its data. On
	 * failure, scanOnFailure asks for a Wi-Fi scan (the unit may have a new address, or no users
	 * after a reset); otherwise a unit that refuses the certificate needs a new registration and
	 * an unreachable one leads to the not-found screen.
	 */
	private void connectToCurrentCU(final boolean scanOnFailure) {
		Globals.connectionManager.initiateConnectionProcess(Globals.currentCentralUnit, new CuConnectionManager.CuConnectionListener() {
			@Override
			public void onConnect(CuConnectionManager.ConnectionMode mode) {
				getAllFromCurrentCU();
			}

			@Override
			public void onFailed(ConnectionErrorType type) {
				OrLogger.debug("[Splash] connection failed: " + type);
				runOnUiThread(() -> {
					if (scanOnFailure)
						lookForCentralUnits();
					else if (type == ConnectionErrorType.CertificateRejected)
						showScreen(new RegisterDeviceFragment());
					else
						showScreen(new CUNotFoundFragment());
				});
			}
		});
	}

	/**
	 * Loads the data of the current unit and the signed-in user, then opens MainActivity, or
	 * NewHomeNameFragment for a unit that had no users. May be called from any thread.
	 */
	public void getAllFromCurrentCU() {
		CuInterface.getAll((response, error) -> {
			if (error) {
				runOnUiThread(() -> {
					Toast.makeText(SplashWelcomeActivity.this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
					showScreen(new CUNotFoundFragment());
				});
				return;
			}

			CuInterface.getUserInfo((user, userError) -> {
				if (!userError && user instanceof NorriZoUser) {
					Globals.currentUser = (NorriZoUser) user;
				} else {
					// Without the user's details the role the CU reported is all that is known.
					if (Globals.currentUser == null)
						Globals.currentUser = new NorriZoUser();
					Globals.currentUser.role = Globals.cuData.role;
				}
				runOnUiThread(this::onCurrentCULoaded);
			});
		});
	}

	private void onCurrentCULoaded() {
		if (isFinishing() || isDestroyed())
			return;
		// The registration screen's progress ends here, on the way to the next screen.
		Globals.hideProgress();

		// The unit becomes the current place, so the next start goes straight to it.
		NorriZoApp.app.setCurrentPlace(Globals.currentCentralUnit);

		if (Globals.currentCentralUnit.isFirstUser) {
			Globals.currentCentralUnit.isFirstUser = false;
			showScreen(new NewHomeNameFragment());
			return;
		}

		Intent intent = new Intent(this, MainActivity.class);
		NorriZoApp.app.startActivityIntent(this, intent);
		finish();
	}

	/**
	 * Replaces the screen in R.id.container. The first one takes over the splash logo.
	 */
	private void showScreen(BaseSlideAnimatedFragment screen) {
		if (isFinishing() || isDestroyed())
			return;

		if (isFirstScreen) {
			isFirstScreen = false;
			int[] location = new int[2];
			splashLogoImageView.getLocationInWindow(location);
			logoTopY = location[1];
			screen.isAnimated = true;
			splashContent.setVisibility(View.INVISIBLE);
		}

		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.fr_fade_in, R.animator.fr_fade_out)
				.replace(R.id.container, screen)
				.commitAllowingStateLoss();
	}

	/**
	 * Back goes to the screen's back screen, or leaves the app.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof BaseSlideAnimatedFragment) {
			((BaseSlideAnimatedFragment) fragment).performBack();
		} else {
			super.onBackPressed();
		}
	}
}
