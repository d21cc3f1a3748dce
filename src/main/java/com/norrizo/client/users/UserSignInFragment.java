/*
 * A sign-in form whose username field is prefilled with the app user's email and made read-only.
 * The sign-in button passes the username and password to the OnLogin listener without any checks.
 * The forgot-password link passes the username text to the forgot-password listener. Both
 * listeners must be set before the buttons are pressed, or the click throws.
 */
package com.norrizo.client.users;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;

public class UserSignInFragment extends Fragment {
	private static final String TAG = "UserSignInFragment";
	private View rootView;
	private OnLogin listener;

	private OnForgotPassword onForgotPassword;

	public void setListener(OnLogin onLogin) {
		this.listener = onLogin;
	}

	public void setForgotPasswordListener(OnForgotPassword onForgotPassword) {
		this.onForgotPassword = onForgotPassword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sb_user_sign_in, container, false);

		updateView();
		setupInteractiveEvents();
		return rootView;
	}

	void updateView() {
		EditText usernameText = (EditText) rootView.findViewById(R.id.usernameTextField);
		// The original key listener is kept in the view's tag. Setting it to null stops typing
		// from changing the field.
		usernameText.setTag(usernameText.getKeyListener());
		usernameText.setKeyListener(null);
		// userForActions must be set on the app before this view is created.
		usernameText.setText(NorriZoApp.app.userForActions.email);
	}

	private void setupInteractiveEvents() {

		Button signInButton = (Button) rootView.findViewById(R.id.signInButton);
		EditText usernameText = (EditText) rootView.findViewById(R.id.usernameTextField);
		EditText passwordText = (EditText) rootView.findViewById(R.id.passwordTextField);

		signInButton.setOnClickListener((view) -> {
			Log.d(TAG, "signInButton: " + usernameText.getText());
			listener.callback(usernameText.getText().toString(), passwordText.getText().toString());
		});

		rootView.findViewById(R.id.forgotPassword).setOnClickListener((view) -> {
			// Sends the username field's text, which is the email filled in by updateView.
			onForgotPassword.callback(usernameText.getText().toString());
		});

	}

}
