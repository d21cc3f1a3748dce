package com.norrizo.client.menu.places;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;

/**
 * Details of the place in NorriZoApp.app.centralUnitForAction, opened from PlacesFragment in edit
 * mode. The "FROM_ACTIVITY" extra names the caller. The external address can be changed only for
 * the place the app is connected to from MainActivity; any place can be deleted, with its stored
 * certificates.
 */
public class PlaceDetailsActivity extends NorriZoBaseActivity {

	public static final String FROM_ACTIVITY = "FROM_ACTIVITY";

	private CentralUnitLocal place;
	private EditText externalIpEditText;
	private EditText externalPortEditText;
	private Button saveAddressButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.activity_place_details);

		place = NorriZoApp.app.centralUnitForAction;
		if (place == null) {
			finish();
			return;
		}

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.place_details_title));

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(v -> finish());

		((TextView) findViewById(R.id.placeNameTextView)).setText(place.name);
		((TextView) findViewById(R.id.placeInternalIpTextView)).setText(place.CUIP);
		((TextView) findViewById(R.id.placeMacTextView)).setText(place.mac);
		((TextView) findViewById(R.id.placeRemoteAccessTextView)).setText(
				getString(place.isRemoteAccessEnabled() ? R.string.word_enabled : R.string.word_disabled));

		externalIpEditText = (EditText) findViewById(R.id.placeExternalIpEditText);
		externalPortEditText = (EditText) findViewById(R.id.placeExternalPortEditText);
		saveAddressButton = (Button) findViewById(R.id.saveAddressButton);
		Button deletePlaceButton = (Button) findViewById(R.id.deletePlaceButton);

		externalIpEditText.setText(place.ip);
		externalPortEditText.setText(String.valueOf(place.port));

		// The address is sent to the CU, so it can be changed only over the current connection.
		boolean editable = isConnectedPlace();
		externalIpEditText.setEnabled(editable);
		externalPortEditText.setEnabled(editable);
		saveAddressButton.setVisibility(editable ? View.VISIBLE : View.GONE);

		saveAddressButton.setOnClickListener(v -> saveExternalAddress());
		deletePlaceButton.setOnClickListener(v -> new AlertDialog.Builder(PlaceDetailsActivity.this)
				.setTitle(getString(R.string.btn_delete_place))
				.setMessage(getString(R.string.msg_delete_place))
				.setPositiveButton(getString(R.string.ok), (dialog, which) -> deletePlace())
				.setNegativeButton(getString(R.string.btn_cancel), null)
				.show());
	}

	/**
	 * True when this screen was opened from MainActivity for the place it is connected to.
	 */
	private boolean isConnectedPlace() {
		return MainActivity.class.getCanonicalName().equals(getIntent().getStringExtra(FROM_ACTIVITY))
				&& isCurrentPlace();
	}

	private boolean isCurrentPlace() {
		return Globals.currentCentralUnit != null && place.mac != null
				&& place.mac.equalsIgnoreCase(Globals.currentCentralUnit.mac);
	}

	/**
	 * Sends the new external address to the CU. The previous one is kept in the place's backup
	 * fields and put back if the CU refuses it.
	 */
	private void saveExternalAddress() {
		String ip = externalIpEditText.getText().toString().trim();
		int port;
		try {
			port = Integer.parseInt(externalPortEditText.getText().toString().trim());
		} catch (NumberFormatException e) {
			externalPortEditText.setError(getString(R.string.hint_error_input_ip));
			return;
		}
		if (ip.isEmpty() || port <= 0) {
			externalIpEditText.setError(getString(R.string.hint_error_input_ip));
			return;
		}

		place.backupNewIpExt = place.ip;
		place.backupPortExt = place.port;
		place.ip = ip;
		place.port = port;

		Globals.showProgress(this);
		CuInterface.setCUAddress(place, new CuResponseHandler() {
			@Override
			public void onReceive(Object response, boolean error) {
				Globals.hideProgress();
				runOnUiThread(() -> {
					if (error) {
						place.restoreExternalAddress();
						externalIpEditText.setText(place.ip);
						externalPortEditText.setText(String.valueOf(place.port));
						Toast.makeText(PlaceDetailsActivity.this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
						return;
					}

					if (Globals.currentCentralUnit != place) {
						Globals.currentCentralUnit.ip = place.ip;
						Globals.currentCentralUnit.port = place.port;
					}
					NorriZoApp.app.updateKnownPlace(place);
					NorriZoApp.app.savePlacesArray();
					Toast.makeText(PlaceDetailsActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
				});
			}
		});
	}

	/**
	 * Removes the place and its certificates. Deleting the place the app is connected to restarts
	 * the app, which then looks for a central unit again.
	 */
	private void deletePlace() {
		boolean restart = isConnectedPlace();

		place.deleteUserInfoSecured(this);
		if (!NorriZoApp.app.deleteFromKnownList(place)) {
			Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
			return;
		}
		NorriZoApp.app.centralUnitForAction = null;

		if (restart) {
			Globals.restartApp(this);
		} else {
			finish();
		}
	}

	@Override
	public void handleReceivedMessage(Context context, Intent intent) {
	}
}
