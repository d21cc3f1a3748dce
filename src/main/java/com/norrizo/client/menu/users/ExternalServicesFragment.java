/*
 * Shows whether the shared action user has a NorriZo account, and lets one button remove or add
 * it. onCreateView inflates the layout, then updateView sets the coloured status label and the
 * button text from the account, and caches the result in `enabled`. The click listener reads
 * `enabled` to pick a path. Disabling clears the account locally and pushes the user through
 * UserService.updateUser. Enabling opens UserLoginActivity for a result, and onActivityResult
 * pushes the user the same way on success. Both update callbacks hide progress, stop if the
 * fragment has lost its activity, and show a toast on the UI thread.
 */
package com.norrizo.client.menu.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.users.UserLoginActivity;
import com.norrizo.client.users.UserService;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;

/**
 * Tab that shows whether the user for actions has a NorriZo account linked, and lets it be
 * removed or added through the login screen.
 */
public class ExternalServicesFragment extends BaseSlideAnimatedFragment
{
	@SuppressWarnings("unused")
	private final static String TAG = "ExternalServices";

	/**
	 * onActivityResult acts only when this request code comes back together with RESULT_OK.
	 */
	static final int REQUEST_CODE = 1;
	private Button externalServicesButton;
	private View rootView;
	/**
	 * Set by updateView from the current account; the click listener branches on it, so updateView
	 * must run again after the account changes.
	 */
	private boolean enabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.external_services_fragment, container, false);

		updateView();
		setupInteractiveEvents();

		return rootView;
	}

	private void updateView()
	{
		externalServicesButton = (Button) rootView.findViewById(R.id.externalServicesButton);
		TextView enabledLabel = (TextView) rootView.findViewById(R.id.status);

		// A non-null account counts as enabled and a null one as disabled.
		enabled = NorriZoApp.app.userForActions.getNorriZoAccount() != null;
		if (!enabled)
		{
			// Html.fromHtml turns the font tag into a coloured span, so only the status word is
			// drawn in red (green in the other branch).
			enabledLabel.setText(Html.fromHtml(getString(R.string.account_status) + ": <font color='red'>" + getString(R.string.word_disabled) + "</font>"), TextView.BufferType.SPANNABLE);
			externalServicesButton.setText(R.string.enable_external_services);
		}
		else
		{
			enabledLabel.setText(Html.fromHtml(getString(R.string.account_status) + ": <font color='green'>" + getString(R.string.word_enabled) + "</font>"), TextView.BufferType.SPANNABLE);
			externalServicesButton.setText(R.string.disable_external_services);
		}
	}

	private void setupInteractiveEvents()
	{
		externalServicesButton = (Button) rootView.findViewById(R.id.externalServicesButton);
		externalServicesButton.setOnClickListener(v -> 
		{
			if (enabled)
			{
				NorriZoApp.app.userForActions.removeNorriZoAccount();
				showProgress();
				UserService.instance().updateUser(NorriZoApp.app.userForActions, (o, err) ->
				{
					hideProgress();
					Activity activity = getActivity();
					// The reply can arrive after the fragment has been detached; getActivity is
					// then null and no toast is shown, though progress was already hidden above.
					if (activity == null)
					{
						return;
					}
					activity.runOnUiThread(() -> {
						if (!err)
						{
							Toast.makeText(ExternalServicesFragment.this.getActivity(), "Successfully Disabled Account ", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(ExternalServicesFragment.this.getActivity(), "Account Disable Failed!", Toast.LENGTH_LONG).show();
						}
					});
				});								
			}
			else
            {
		        // The enable path goes through the login screen; onActivityResult picks up the
		        // result under REQUEST_CODE.
		        NorriZoApp.app.prepareSwitchForAction(false);
            	Intent intent = new Intent(ExternalServicesFragment.this.getActivity(), UserLoginActivity.class);
            	startActivityForResult(intent, REQUEST_CODE);
            }
			// On the disable path the account was already removed locally, so the view switches to
			// disabled before updateUser answers; a failure is reported only by the toast.
			updateView();
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled login or a different request code leaves the user as it is and sends no
		// update.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			showProgress();
			UserService.instance().updateUser(NorriZoApp.app.userForActions, (o, err) ->
			{
				hideProgress();
				Activity activity = getActivity();
				if (activity == null)
				{
					return;
				}
	            activity.runOnUiThread(() -> {
					if (!err)
					{
						Toast.makeText(ExternalServicesFragment.this.getActivity(), "Successfully Enabled Account ", Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(ExternalServicesFragment.this.getActivity(), "Account Enabled Failed!", Toast.LENGTH_LONG).show();
					}
	    			// Refreshes the label and `enabled` after the server round trip on the UI
	    			// thread, for both success and failure.
	    			updateView();
	            });
			});				
		}
	}
}
