/*
 * Shows a four-box PIN entry dialog whose texts and confirm behaviour depend on a DialogMode
 * chosen at construction. Each constructor stores the target object its mode needs (a unit item,
 * user, device or parameter holder) before calling init, which reads those fields for the header
 * and later for the result. Typed digits go into one hidden EditText; a TextWatcher copies them
 * into the four segment views and, at four characters, compares them numerically with
 * Globals.PIN_CODE. On a match the dialog calls the caller's callback or sends a local broadcast,
 * then dismisses; dismiss runs hide first so the soft keyboard is closed.
 */
package com.norrizo.client.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.data.BroadCastMessage;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.Device;
import com.norrizo.data.users.NorriZoUser;

/**
 * Four-digit PIN prompt. The mode picks the texts and what happens once the entered code equals
 * Globals.PIN_CODE. Most modes then broadcast on the local "norrizo-local-broadcast-messages"
 * action with "sb-source" set to NOTIFICATION_ID.
 */
public class PINCodeDialog extends Dialog {
    /**
     * Receivers on the shared local broadcast action compare "sb-source" with this constant to
     * recognise results from this dialog.
     */
    public static final String NOTIFICATION_ID = "PINCodeDialog";
    final String TAG = NOTIFICATION_ID;
    Dialog dialog;
    Activity activity;
    EditText pincodeHiddenEditText;
    /**
     * One view per digit; afterTextChanged writes the i-th typed character into segments[i], so
     * the array length fixes the entry at four characters.
     */
    TextView[] segments = new TextView[4];
    /**
     * Set only by the PINCodeDialogParams constructor; COSTUME_USE reads its header texts and its
     * pinCodeResults callback, so that mode needs that constructor.
     */
    PINCodeDialogParams mPinCodeDialogParams;
    /**
     * Which target must be non-null depends on the mode: SWITCH_DELETE and SWITCH_REPLACE use
     * unitItem, USER_DELETE uses user, DEVICE_DELETE uses device.
     */
    UnitItem unitItem;
    NorriZoUser user;
    Device device;

    /**
     * Picks the header texts in init and, once the PIN matches, what is sent; SYNC_TIME has no
     * case in init's first switch and gets the generic confirmation header.
     */
    public enum DialogMode {
        SWITCH_DELETE, SWITCH_REPLACE, CENTRAL_UNIT_FORMAT, USER_DELETE, DEVICE_DELETE, DEFINE_PIN_CODE, CENTRAL_UNIT_RESTORE,COSTUME_USE,SYNC_TIME
    }

    /**
     * Sets only unitItem among the targets; init dereferences it for SWITCH_DELETE and
     * SWITCH_REPLACE.
     */
    public PINCodeDialog(Activity activity, UnitItem unitItem, DialogMode mode) {
        super(activity, R.style.switchDialog);
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.dialog_input_pin_code);
        this.dialog = this;
        this.activity = activity;
        this.unitItem = unitItem;
        init(mode);
    }

    /**
     * Device constructor; DEVICE_DELETE appends device.name to the header and sends the device as
     * "sb-param" on a match.
     */
    public PINCodeDialog(Activity activity, Device device, DialogMode mode) {
        super(activity, R.style.switchDialog);
        setContentView(R.layout.dialog_input_pin_code);
        this.dialog = this;
        this.activity = activity;
        this.unitItem = null;
        this.user = null;
        this.device = device;
        init(mode);
    }

    /**
     * No target object, which fits the modes that read none: CENTRAL_UNIT_FORMAT, DEFINE_PIN_CODE,
     * CENTRAL_UNIT_RESTORE and SYNC_TIME.
     */
    public PINCodeDialog(Activity activity, DialogMode mode) {
        super(activity, R.style.switchDialog);
        setContentView(R.layout.dialog_input_pin_code);
        this.dialog = this;
        this.activity = activity;
        this.unitItem = null;
        init(mode);
    }

    /**
     * Constructor for COSTUME_USE; the params give the header, the sub-header and the callback
     * told when the code is valid.
     */
    public PINCodeDialog(Activity activity, DialogMode mode, PINCodeDialogParams pinCodeDialogParams) {
        super(activity, R.style.switchDialog);
        setContentView(R.layout.dialog_input_pin_code);
        this.dialog = this;
        this.activity = activity;
        this.unitItem = null;
        mPinCodeDialogParams =pinCodeDialogParams;
        init(mode);
    }

    /**
     * User constructor; USER_DELETE appends user.name to the header and sends the user as
     * "sb-param" on a match.
     */
    public PINCodeDialog(Activity activity, NorriZoUser user, DialogMode mode) {
        super(activity, R.style.switchDialog);
        setContentView(R.layout.dialog_input_pin_code);
        this.dialog = this;
        this.activity = activity;
        this.unitItem = null;
        this.user = user;
        init(mode);
    }

    /**
     * Reuses the wrong-code view: locked shows the locked-switch hint, otherwise the view is
     * hidden and its wrong-code text is put back.
     */
    public void setLockedMessage(boolean locked) {
        TextView tv = (TextView) findViewById(R.id.wrongCodeTextView);
        if(locked){
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.hint_locked_switch);
        }
        else{
            tv.setVisibility(View.INVISIBLE);
            tv.setText(R.string.wrong_code);
        }
    }

    private void init(DialogMode mode){
        TextView unitName = (TextView) findViewById(R.id.unitName);
        TextView unitLocation = (TextView) findViewById(R.id.unitLocation);
        (this.findViewById(R.id.pinCodeHintTextView)).setVisibility(View.VISIBLE);
        TextView wrongCodeTextView =  (TextView) findViewById(R.id.wrongCodeTextView);
        LinearLayout buttonsContainer = (LinearLayout)findViewById(R.id.buttonsContainer);
        RelativeLayout pinCodeHintContainerRL  = (RelativeLayout)findViewById(R.id.pinCodeHintContainer);
        // Save and cancel are hidden by default; only DEFINE_PIN_CODE shows them, since in that
        // mode the code is submitted by the save button, not by matching.
        buttonsContainer.setVisibility(View.GONE);
        TextView title = ((TextView)findViewById(R.id.headerSectionText));

        switch (mode){
            case SWITCH_REPLACE:
                unitLocation.setVisibility(View.VISIBLE);
                unitName.setText(unitItem.name);
                unitLocation.setText(unitItem.zoneName);
                title.setText(activity.getString(R.string.title_replace_switch));
                break;
            case SWITCH_DELETE:
                unitLocation.setVisibility(View.VISIBLE);
                unitName.setText(unitItem.name);
                unitLocation.setText(unitItem.zoneName);
                title.setText(activity.getString(R.string.title_delete_switch));
                break;
            case CENTRAL_UNIT_FORMAT:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.title_format_cu));
                unitName.setText(activity.getString(R.string.hint_format_cu));
                break;
            case USER_DELETE:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.title_delete_user));
                // user must be non-null here, so USER_DELETE needs the NorriZoUser constructor.
                unitName.setText(activity.getString(R.string.hint_delete_user) + "\n" + user.name);
                break;
            case DEVICE_DELETE:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.title_delete_device));
                unitName.setText(activity.getString(R.string.hint_delete_device) + "\n" + device.name);
                break;
            case DEFINE_PIN_CODE:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.define_pin_code));
                // DEFINE_PIN_CODE also hides the hint container and the wrong-code text, so a
                // mismatch shows nothing in this mode.
                unitName.setText(activity.getString(R.string.pin_code_subtitle_p1) + "\n" + activity.getString(R.string.pin_code_subtitle_p2));
                pinCodeHintContainerRL.setVisibility(View.GONE);
                wrongCodeTextView.setVisibility(View.GONE);
                buttonsContainer.setVisibility(View.VISIBLE);
                break;
            case CENTRAL_UNIT_RESTORE:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.restored_from_backup));
                unitName.setText(activity.getString(R.string.all_switches_restored));
                break;
            case COSTUME_USE:
                unitLocation.setVisibility(View.GONE);
                title.setText(mPinCodeDialogParams.dialogHeader);
                unitName.setText(mPinCodeDialogParams.dialogSubHeader);
                break;
            // Only SYNC_TIME reaches this branch; the unit name line is hidden and a generic
            // question is shown.
            default:
                unitLocation.setVisibility(View.GONE);
                title.setText(activity.getString(R.string.are_you_sure));
                unitName.setVisibility(View.GONE);
                break;

        }

        Button updatePincodeButton = (Button) findViewById(R.id.savePinCodeButton);
        Button cancelPincodeButton = (Button) findViewById(R.id.cancelPinCodeButton);

        cancelPincodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Sends the typed text at any length, prefixed with "new_pin_code:", as a
        // BroadCastMessage; typing 5678 sends "new_pin_code:5678". No check against
        // Globals.PIN_CODE happens on this path.
        updatePincodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("norrizo-local-broadcast-messages");
                intent.putExtra("sb-source", NOTIFICATION_ID);
                String msg = "new_pin_code:"+pincodeHiddenEditText.getText().toString();
                intent.putExtra("sb-param", new BroadCastMessage(msg));
                LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                dismiss();
            }
        });
        ImageButton close = (ImageButton) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        pincodeHiddenEditText = (EditText)this.findViewById(R.id.pincodeHidenEditText);
        segments[0] = (TextView)findViewById(R.id.segment1TextView);
        segments[1] = (TextView)findViewById(R.id.segment2TextView);
        segments[2] = (TextView)findViewById(R.id.segment3TextView);
        segments[3] = (TextView)findViewById(R.id.segment4TextView);

        pincodeHiddenEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit first hides a previous wrong-code or locked message.
                wrongCodeTextView.setVisibility(View.INVISIBLE);
                String value = editable.toString();
                // All four boxes are blanked before refilling, so a deleted character also
                // disappears from its box.
                segments[0].setText("");
                segments[1].setText("");
                segments[2].setText("");
                segments[3].setText("");
                if(value != null) {
                    // An empty entry or one longer than four fills no boxes and skips the check,
                    // which keeps segments[i] inside the array.
                    if(value.length() > 0 && value.length() < 5){
                        for(int i=0; i<value.length(); i++){
                            segments[i].setText(""+value.charAt(i));
                        }
                        if(pincodeHiddenEditText.getText().length()== 4){
                            // Both sides are parsed as integers, so leading zeros do not count: a
                            // typed "0123" equals a stored "123" as well as "0123".
                            Integer enteredValue =Integer.valueOf(pincodeHiddenEditText.getText().toString());
                            Integer pinCode = Integer.valueOf(Globals.PIN_CODE);

                            if(enteredValue.intValue()!=pinCode.intValue()){
                                // In DEFINE_PIN_CODE a mismatch keeps the entry and shows no
                                // error, so the save button can submit it.
                                if(mode != DialogMode.DEFINE_PIN_CODE) {
                                    // Clearing the text runs this watcher again with an empty
                                    // value, which blanks the boxes and hides the message; that is
                                    // why the message is shown only after this call.
                                    pincodeHiddenEditText.setText("");
                                    wrongCodeTextView.setText(R.string.wrong_code);
                                    wrongCodeTextView.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                Intent intent = new Intent("norrizo-local-broadcast-messages");
                                intent.putExtra("sb-source", NOTIFICATION_ID);
                                switch (mode) {
                                    case SWITCH_DELETE:
                                    case SWITCH_REPLACE:
                                        // Only the switch modes add "sb-action" with the mode
                                        // name, so a receiver can tell delete from replace for the
                                        // same unit item.
                                        intent.putExtra("sb-action", mode.toString());
                                        intent.putExtra("sb-param", unitItem);
                                        break;
                                    case CENTRAL_UNIT_FORMAT:
                                        intent.putExtra("sb-param", new BroadCastMessage("format"));
                                        break;
                                    case USER_DELETE:
                                        intent.putExtra("sb-param", user);
                                        break;
                                    case DEFINE_PIN_CODE:
                                        // Typing the current code in DEFINE_PIN_CODE returns
                                        // without broadcasting or dismissing; the dialog stays
                                        // open.
                                        return;
                                    case DEVICE_DELETE:
                                        intent.putExtra("sb-param", device);
                                        break;
                                    case CENTRAL_UNIT_RESTORE:
                                        intent.putExtra("sb-param", new BroadCastMessage("restore"));
                                        break;
                                    case COSTUME_USE:
                                        // Reports through the caller's callback; the broadcast
                                        // below is skipped for this mode.
                                        mPinCodeDialogParams.pinCodeResults.codeValid(true);
                                        break;
                                    case SYNC_TIME:
                                        intent.putExtra("sb-param", new BroadCastMessage("sync_time"));
                                        break;
                                }
                                if (mode!=DialogMode.COSTUME_USE) {
                                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                                }
                                dismiss();
                                // dismiss runs hide, which sets pincodeHiddenEditText to null, so
                                // the focus request below must not run after it.
                                return;
                            }
                        }
                    }
                }
                // Keeps focus on the hidden field so further key presses still reach it.
                pincodeHiddenEditText.requestFocus();
            }
        });
    }


    @Override
    public void show() {
        super.show();
        // Posted so focus and the keyboard are requested after show has run; SHOW_FORCED opens the
        // keyboard without the user tapping the field.
        pincodeHiddenEditText.post(new Runnable() {
            @Override
            public void run() {
                pincodeHiddenEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) pincodeHiddenEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        pincodeHiddenEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) pincodeHiddenEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        pincodeHiddenEditText = null;
    }

    @Override
    public void dismiss() {
        // hide runs first so the field loses focus and the keyboard closes before the window is
        // removed.
        hide();
        super.dismiss();
    }
}
