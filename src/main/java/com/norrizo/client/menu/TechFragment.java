/*
 * Wires the widgets once in onCreateView and reports every CU answer through appendOutput, which
 * moves the text onto the UI thread because the CuInterface callbacks are not assumed to run
 * there. The statistics switch is first set from the CU's current value and only then given its
 * listener, so filling it in sends nothing back to the CU.
 */
package com.norrizo.client.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.GetVersionResponse;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;

/**
 * Technician screen, reachable only with Globals.DEBUG_TECH: a terminal that sends "TERM"
 * commands to the CU, the statistics-gathering switch and the access point version. Every answer
 * is appended to the output text.
 */
public class TechFragment extends BaseSlideAnimatedFragment implements MainActivity.MainActivityTopFragment {

	private TextView outputTextView;
	private Switch gatherStatsSwitch;

	/**
	 * Sends the switch's new state to the CU and appends the response as it is, or the failure
	 * text on error.
	 */
	private final CompoundButton.OnCheckedChangeListener gatherStatsListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CuInterface.gatherStatistics(isChecked, (response, error) ->
					appendOutput(NorriZoApp.app.getString(R.string.tech_gather_statistics) + ": "
							+ (error ? NorriZoApp.app.getString(R.string.operation_failed) : response)));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tech, container, false);

		outputTextView = rootView.findViewById(R.id.techOutputTextView);
		final EditText commandEditText = rootView.findViewById(R.id.techCommandEditText);
		Button sendButton = rootView.findViewById(R.id.techSendButton);
		Button apVersionButton = rootView.findViewById(R.id.techApVersionButton);
		gatherStatsSwitch = rootView.findViewById(R.id.techGatherStatsSwitch);

		// The command is trimmed, and a blank one sends nothing and prints nothing.
		sendButton.setOnClickListener(v -> {
			String command = commandEditText.getText().toString().trim();
			if (command.isEmpty())
				return;
			// The command is echoed before it is sent, so its answer follows it in the output.
			appendOutput("> " + command);
			// On error the failure text is followed by the response only when there is one;
			// otherwise the response is cast to String.
			CuInterface.sendTerminalCommand(command, (response, error) ->
					appendOutput(error ? NorriZoApp.app.getString(R.string.operation_failed) + (response != null ? " " + response : "") : (String) response));
		});

		apVersionButton.setOnClickListener(v -> CuInterface.getAPVersion((response, error) -> {
			String label = NorriZoApp.app.getString(R.string.tech_ap_version) + ": ";
			// Only a GetVersionResponse counts as an answer; anything else prints the failure
			// text.
			if (!error && response instanceof GetVersionResponse)
				appendOutput(label + ((GetVersionResponse) response).version);
			else
				appendOutput(label + NorriZoApp.app.getString(R.string.operation_failed));
		}));

		// The switch shows the CU's current setting before it reacts to the user.
		CuInterface.getGatherStatistics((response, error) -> {
			// If the answer comes after the fragment is detached, the listener is never attached.
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(() -> {
				if (!error && response instanceof Boolean) {
					gatherStatsSwitch.setChecked((Boolean) response);
				}
				// Attached after setChecked so the initial value does not trigger
				// gatherStatistics, and attached on failure too so the switch still works.
				gatherStatsSwitch.setOnCheckedChangeListener(gatherStatsListener);
			});
		});

		return rootView;
	}

	/**
	 * May be called from any thread; dropped once the fragment is detached.
	 */
	private void appendOutput(String line) {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(() -> {
			if (outputTextView != null)
				outputTextView.append(line + "\n");
		});
	}
}
