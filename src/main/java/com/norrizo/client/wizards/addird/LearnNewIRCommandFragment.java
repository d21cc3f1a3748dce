/*
 * Teaches a command to the IR device in NorriZoApp.app.switchForAction in two phases. First, learn
 * sends the device's unitId and waits for the received code. Then the Save click builds an
 * IRCommand from that code, the typed name and the tag, and sends it with addNewIRCommand. The
 * learning and learned flags link the phases: Learn is disabled while a request is open, and Save
 * stays disabled until a code has arrived. A successful save finishes the wizard activity.
 */
package com.norrizo.client.wizards.addird;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.ir.AddIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.LearnIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.LearnIRCommandResponse;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.IRCommand;
import com.norrizo.data.UnitItem;

/**
 * Teaches the IR device in NorriZoApp.app.switchForAction a new command: Learn makes the CU
 * listen for the remote's key on the device's IR unit, then the command is named and saved.
 * Leaving while the CU listens cancels the learning.
 */
public class LearnNewIRCommandFragment extends BaseWizardFragment {

    /**
     * True from the Learn click until the CU answers or the user leaves; performBack reads it to
     * decide whether to cancel.
     */
    private boolean learning = false;
    /**
     * Once set, this stays true for the life of the fragment, even after a later failed attempt.
     */
    private boolean learned = false;
    private int learnedCode;

    private TextView statusTextView;
    private Button learnButton;
    private Button saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_learn_ir_command, container, false);
        super.init(true, false);
        setTitleText(getString(R.string.title_new_ir_command));

        final UnitItem irDevice = NorriZoApp.app.switchForAction;

        ((TextView) rootView.findViewById(R.id.irDeviceNameText)).setText(irDevice.name);
        statusTextView = (TextView) rootView.findViewById(R.id.irLearnStatusText);
        final EditText nameEditText = (EditText) rootView.findViewById(R.id.irCommandNameEditText);
        final EditText tagEditText = (EditText) rootView.findViewById(R.id.irCommandTagEditText);
        learnButton = (Button) rootView.findViewById(R.id.learnButton);
        saveButton = (Button) rootView.findViewById(R.id.saveButton);

        // Taking the state from learned means a view rebuilt on the same instance keeps Save
        // enabled after a code has arrived.
        saveButton.setEnabled(learned);
        learnButton.setOnClickListener(v -> learn(irDevice));

        saveButton.setOnClickListener(v -> {
            String name = nameEditText.getText().toString().trim();
            if (name.length() == 0) {
                nameEditText.setError(getString(R.string.hint_error_input_name));
                return;
            }
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

            IRCommand irCommand = new IRCommand();
            irCommand.code = learnedCode;
            irCommand.name = name;
            // The tag is stored trimmed and may be empty; only the name is required.
            irCommand.n = tagEditText.getText().toString().trim();
            // The command takes the device's icon index, so both show the same icon.
            irCommand.iconIndex = irDevice.iconIndex;
            save(irDevice, irCommand);
        });

        // Close goes through performBack, so an open learn request is cancelled before the screen
        // is left.
        closeButton.setOnClickListener(v -> performBack());

        return rootView;
    }

    private void learn(UnitItem irDevice) {
        learning = true;
        // Both buttons are off while the request runs: a second learn would overlap it, and Save
        // could send a code that is about to be replaced.
        learnButton.setEnabled(false);
        saveButton.setEnabled(false);
        statusTextView.setText(getString(R.string.ir_learn_waiting));

        CuInterface.learnNewIRCommand(new LearnIRCommandParams(irDevice.unitId), new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The flags and views change only on the UI thread, where the click handlers also
                // read them.
                activity.runOnUiThread(() -> {
                    learning = false;
                    learnButton.setEnabled(true);
                    // A reply of any other type is treated as a failure, the same as the error
                    // flag.
                    if (error || !(response instanceof LearnIRCommandResponse)) {
                        statusTextView.setText(getString(R.string.ir_learn_failed));
                    } else {
                        learned = true;
                        learnedCode = ((LearnIRCommandResponse) response).code;
                        statusTextView.setText(getString(R.string.ir_learn_received));
                    }
                    // Worked case: the first learn gets a code, then a second learn fails; learned
                    // is still true, so Save is enabled again and sends the first learnedCode.
                    saveButton.setEnabled(learned);
                });
            }
        });
    }

    private void save(UnitItem irDevice, IRCommand irCommand) {
        showProgress();
        CuInterface.addNewIRCommand(new AddIRCommandParams(irDevice.unitId, irCommand), new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                // The progress indicator is hidden before the activity check, so it closes even if
                // the screen is gone.
                hideProgress();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (error) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show());
                } else {
                    // On success the reply content is not read; finishBaseActivity closes the
                    // whole wizard.
                    finishBaseActivity();
                }
            }
        });
    }

    /**
     * Close and back both leave the wizard; the CU stops listening first.
     */
    @Override
    public void performBack() {
        // Only an open request is cancelled, and the flag is cleared first so a repeated call does
        // not send a second cancel.
        if (learning) {
            learning = false;
            CuInterface.cancelIRCommand(null);
        }
        super.performBack();
    }
}
