/*
 * Base for wizard step fragments that share a title, close and back buttons, and an optional
 * signal-quality panel. Subclasses must inflate into rootView before calling init, because every
 * view lookup here goes through it. The host activity must implement OnFinishListener, since
 * onAttach casts it and another host fails with ClassCastException; finishBaseActivity forwards to
 * that host.
 */
package com.norrizo.client.wizards;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.SignalQuality;

public abstract class BaseWizardFragment extends BaseSlideAnimatedFragment
{
	public View rootView;

	protected OnFinishListener onFinishListener;

	protected TextView titleTextView;
	protected ImageButton backButton;
	protected ImageButton closeButton;

	public interface OnFinishListener 
	{
		public void finishBaseActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onFinishListener = (OnFinishListener)activity;
	}

	protected void setTitleText(String text)
	{
		titleTextView.setText(text);
	}

	protected void init( boolean showCloseButton, boolean showBackButton) 
	{
		titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);

		// Must run before the visibility change below, because attachButtons is what assigns
		// backButton.
		attachButtons(showCloseButton);

		if(showBackButton)
		{
			backButton.setVisibility(View.VISIBLE);
		}
		else
		{
			backButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void attachButtons(boolean showClose)
	{
		OrLogger.debug("[SwitchSetupStepOneFragment] attachButtons:" + showClose);

		closeButton = (ImageButton)rootView.findViewById(R.id.closeButton);

		if(showClose)
		{
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					getActivity().finish();
				}
			});
		}
		else
		{
			closeButton.setVisibility(View.INVISIBLE);
		}

		backButton = (ImageButton)rootView.findViewById(R.id.backButton);

		// The back listener is attached whether or not the button is shown; INVISIBLE still keeps
		// the button's space in the layout.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				performBack();
			}
		});
	}


	protected void setQualityPanelWithSwitch(int rssiEu)
	{
		// Posts to the UI thread so it can be called from background response callbacks; nothing
		// happens once the fragment is detached and getActivity returns null.
		if(getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					SignalQuality.setQualityValue(rootView, rssiEu);
					
					TextView textViewSignal = (TextView)rootView.findViewById(R.id.textViewSignal);
					// Both thresholds are strict: a value equal to RSSI_NORMAL_SIGNAL_LEVEL gets
					// the normal label, and one equal to RSSI_BAD_SIGNAL_LEVEL gets the poor
					// label.
					if(rssiEu > Globals.RSSI_NORMAL_SIGNAL_LEVEL)
					{
						textViewSignal.setText(String.format("%d - %s", rssiEu, getString(R.string.good_signal_quality)));
					}
					else if(rssiEu > Globals.RSSI_BAD_SIGNAL_LEVEL)
					{
						textViewSignal.setText(String.format("%d - %s", rssiEu, getString(R.string.normal_signal_quality)));
					}
					else
					{
						textViewSignal.setText(String.format("%d - %s", rssiEu, getString(R.string.poor_signal_quality)));
					}

				}
			});
	}

	protected void finishBaseActivity()
	{
		onFinishListener.finishBaseActivity();
	}

}
