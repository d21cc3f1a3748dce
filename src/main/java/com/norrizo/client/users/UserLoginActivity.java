/*
 * Switches between a sign-up form and a sign-in form in one container and turns their callbacks
 * into HTTP posts to the cloud service. Both fragments are created once. Their listeners are
 * attached in onCreate before updateView places the first fragment. Each request shows a progress
 * dialog and hides it in the response callback. After a successful sign-up or sign-in, an
 * OAuth2Account is built from the response and added to the app's userForActions, the result is
 * set to RESULT_OK, and the activity finishes once the user confirms the alert. Forgot-password
 * posts the email and also finishes on confirmation.
 */
package com.norrizo.client.users;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.utils.HttpUtils;
import com.norrizo.client.widgets.CustomProgressDialog;
import com.norrizo.data.users.OAuth2Account;
import com.norrizo.data.users.NorriZoUser;

import java.util.HashMap;

public class UserLoginActivity extends NorriZoBaseActivity {

	private static final String TAG = "SignInNorriZoUser";

	/**
	 * The screen opens in sign-up mode. The flag selects both the fragment and the texts in
	 * updateView.
	 */
	private boolean isSignUp = true;

	private CustomProgressDialog _progress = null;

	private UserSignUpFragment signUpFragment;
	private UserSignInFragment signInFragment;

	/**
	 * The same two instances are reused on every toggle, so listeners set once in onCreate stay
	 * attached.
	 */
	public UserLoginActivity() {
		signUpFragment = new UserSignUpFragment();
		signInFragment = new UserSignInFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sb_user_login_activity);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// The sign-up fragment calls this only after its own password checks have passed.
		signUpFragment.setListener((username, password) -> {
			Log.d(TAG, "signUpButton: " + username);
			HashMap<String, String> params = new HashMap<>();
			params.put("username", username);
			params.put("password", password);

			showProgress();
			HttpUtils.post("https://cloud.service.example/api/user/signUp", params, (error, response) -> {
				// hideProgress goes through runOnUiThread, so it works whichever thread delivers
				// this callback.
				hideProgress();

				if (error == null) {
					NorriZoUser user = NorriZoApp.app.userForActions;
					// The account combines the server response with the email and name already
					// held by userForActions.
					OAuth2Account account = OAuth2Account.createNorriZoAccount(response, user.email, user.name);
					NorriZoApp.app.userForActions.addAccount(account);
					// The result is set before the alert appears. The activity only closes when
					// the user confirms.
					setResult(RESULT_OK, null);
					new AlertDialog.Builder(UserLoginActivity.this).setTitle(getResources().getString(R.string.action_required))
							.setMessage(getResources().getString(R.string.confimration_mail_p1) + " " + user.email + ".\n"
									+ getResources().getString(R.string.confimration_mail_p2))
							.setPositiveButton(android.R.string.yes, (dialog, which) -> finish()).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					// 444: the user already exists
					if (error.getErrorCode() == 444) {
						Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.user_already_exists), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.sign_up_failed), Toast.LENGTH_LONG).show();
					}
				}

				Log.d(TAG, "setupInteractiveEvents: " + (error == null ? "succeeded" : "failed"));
			});
		});

		// The email comes from the sign-in fragment's username field, which is filled with the
		// user's email and is not editable.
		signInFragment.setForgotPasswordListener((email) -> {
			HashMap<String, String> params = new HashMap<>();
			params.put("email", email);

			showProgress();
			HttpUtils.post("https://cloud.service.example/api/user/resetPassword", params, (error, response) -> {
				hideProgress();
				if (error == null) {
					new AlertDialog.Builder(UserLoginActivity.this).setTitle(getResources().getString(R.string.forgot_password_title))
							.setMessage(getResources().getString(R.string.email_link_change_password) + " " + email + ".")
							.setPositiveButton(android.R.string.yes, (dialog, which) -> finish()).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.operation_failed2) + ".", Toast.LENGTH_LONG).show();
					Log.e(TAG, "forgot password operation failed: ", error);
				}
			});

		});
		// The response handling mirrors sign-up, but on failure it shows a single generic toast.
		signInFragment.setListener((username, password) -> {
			HashMap<String, String> params = new HashMap<>();
			params.put("username", username);
			params.put("password", password);

			showProgress();
			HttpUtils.post("https://cloud.service.example/api/user/signIn", params, (error, response) -> {
				hideProgress();

				if (error == null) {
					NorriZoUser user = NorriZoApp.app.userForActions;
					OAuth2Account account = OAuth2Account.createNorriZoAccount(response, user.email, user.name);
					NorriZoApp.app.userForActions.addAccount(account);
					setResult(RESULT_OK, null);
					new AlertDialog.Builder(UserLoginActivity.this).setTitle(getResources().getString(R.string.external_services_enabled))
							.setMessage(getResources().getString(R.string.external_services_now_enabled))
							.setPositiveButton(android.R.string.yes, (dialog, which) -> finish()).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
				}

				Log.d(TAG, "setupInteractiveEvents: " + (error == null ? "succeeded" : "failed"));
			});
		});
		updateView();
		setupInteractiveEvents();
	}

	@Override
	public void handleReceivedMessage(Context context, Intent intent) {
	}

	/**
	 * replace rather than add keeps exactly one fragment in the container. The title and the
	 * bottom link text are chosen by the same flag.
	 */
	void updateView() {
		Fragment fragment = null;
		if (isSignUp) {
			fragment = signUpFragment;
		} else {
			fragment = signInFragment;
		}

		int title = isSignUp ? R.string.sign_up : R.string.sign_in;
		((TextView) findViewById(R.id.titleTextView)).setText(getResources().getString(title));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.loginContainer, fragment);
		transaction.commit();

		TextView bottomView = (TextView) findViewById(R.id.moveToOtherFragment);
		if (isSignUp) {
			bottomView.setText(getResources().getString(R.string.already_have_account));
		} else {
			bottomView.setText(getResources().getString(R.string.dont_have_account));
		}
	}

	private void setupInteractiveEvents() {
		((TextView) findViewById(R.id.moveToOtherFragment)).setOnClickListener((view) -> {
			// Flips the mode and rebuilds the screen, so each tap swaps the fragment and its
			// texts.
			isSignUp = !isSignUp;
			updateView();
		});

		findViewById(R.id.closeButton).setOnClickListener((view) -> {
			finish();
		});

		findViewById(R.id.backButton).setOnClickListener((view) -> {
			finish();
		});
	}

	/**
	 * On the UI thread, runOnUiThread runs its action inline. The nested hideProgress call
	 * therefore dismisses any dialog already showing before a new one is created, so repeated
	 * calls do not stack dialogs.
	 */
	public void showProgress() {
		runOnUiThread(() -> {
			hideProgress();
			if (_progress == null) {
				_progress = new CustomProgressDialog(UserLoginActivity.this, Gravity.CENTER);
			} else {
				_progress.getWindow().setGravity(Gravity.CENTER);
			}
			_progress.show();
			_progress.animateStart(Gravity.CENTER);
		});

	}

	public void hideProgress() {
		try {
			runOnUiThread(() -> {
				if (_progress != null) {
					_progress.animateStop();
					_progress.hide();
					_progress.dismiss();
					// Clearing the reference makes the next showProgress build a fresh dialog.
					_progress = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
