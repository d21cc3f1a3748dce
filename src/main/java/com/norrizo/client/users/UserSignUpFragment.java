/*
 * A sign-up form with the same read-only, email-prefilled username field as sign-in. Pressing
 * sign-up checks the password in this order: at least 8 characters, letters and digits only with
 * at least one of each, then matching confirmation. The error is shown on the first field that
 * fails. Only when every check passes is the OnLogin listener called with the username and
 * password. setListener must be called before the button is pressed.
 */
package com.norrizo.client.users;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.widgets.CustomProgressDialog;

public class UserSignUpFragment extends Fragment {
	private static final String TAG = "UserSignInFragment";
	private View rootView;

	private CustomProgressDialog _progress = null;
	private OnLogin onLogin;

	public void setListener(OnLogin onLogin) {
		this.onLogin = onLogin;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sb_user_sign_up, container, false);

		updateView();
		setupInteractiveEvents();
		return rootView;
	}

	void updateView() {
		EditText usernameText = (EditText) rootView.findViewById(R.id.usernameTextField);
		usernameText.setTag(usernameText.getKeyListener());
		usernameText.setKeyListener(null);
		usernameText.setText(NorriZoApp.app.userForActions.email);
	}

	private void setupInteractiveEvents() {

		Button signUpButton = (Button) rootView.findViewById(R.id.signUpButton);
		EditText usernameText = (EditText) rootView.findViewById(R.id.usernameTextField);
		EditText passwordText = (EditText) rootView.findViewById(R.id.passwordTextField);
		EditText confirmPasswordText = (EditText) rootView.findViewById(R.id.confirmPasswordTextField);
		signUpButton.setOnClickListener((view) -> {
			// The click already runs on the UI thread, so the posted action runs inline.
			getActivity().runOnUiThread(() -> {

				Log.d(TAG, "signUpButton: " + usernameText.getText());

				String password = passwordText.getText().toString();
				String confirmPassword = confirmPasswordText.getText().toString();
				// The length check comes first, so a short password reports only the length error.
				// It also keeps a null password away from checkPasswordStrength.
				if (!checkShortPassword(password)) {
					passwordText.setError(getResources().getString(R.string.password_min_length));
				} else if (!checkPasswordStrength(password)) {
					passwordText.setError(getResources().getString(R.string.password_alphanumeric_char));
				} else if (!password.equals(confirmPassword)) {
					confirmPasswordText.setError(getResources().getString(R.string.passwords_not_matched));
				} else {
					onLogin.callback(usernameText.getText().toString(), passwordText.getText().toString());
				}
			});
		});
	}

	/**
	 * Same dismiss-then-show pattern as the activity's version. The fragment must be attached,
	 * since getActivity() is used.
	 */
	public void showProgress() {
		getActivity().runOnUiThread(() -> {
			hideProgress();
			if (_progress == null) {
				_progress = new CustomProgressDialog(getActivity(), Gravity.CENTER);
			} else {
				_progress.getWindow().setGravity(Gravity.CENTER);
			}
			_progress.show();
			_progress.animateStart(Gravity.CENTER);
		});
	}

	public void hideProgress() {
		try {
			getActivity().runOnUiThread(() -> {
				if (_progress != null) {
					_progress.animateStop();
					_progress.hide();
					_progress.dismiss();
					_progress = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean checkShortPassword(String password) {
		// "abc12345" has 8 characters and passes. "abc1234" has 7 and fails.
		return password != null && password.length() >= 8;
	}

	boolean checkPasswordStrength(String password) {
		// All three patterns must match. "abc12345" passes. "abcdefgh" fails because it has no
		// digit. "abc-1234" fails because of the hyphen.
		return password.matches("^[a-zA-Z0-9]+$") && password.matches("^.*[a-zA-Z]+.*$") && password.matches("^.*[0-9]+.*$");
	}

}
