/*
 * Dialog that asks for a backup name and a destination, then reports the choice through the
 * OnBackupNameSelect callback. The USB and device checkboxes exclude each other. Ticking USB
 * disables the name field and unticks device, and ticking device enables the name field again and
 * unticks USB. Pressing backup runs the validation step: a USB backup passes even with an empty
 * name, any other backup needs a non-empty name, and a failed check shakes the name field instead
 * of closing the dialog.
 */
package com.norrizo.client.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norrizo.client.CuVersion;
import com.norrizo.client.R;
import com.norrizo.client.splash.ViewBouncer;

public class BackupNameDialog extends Dialog {
    ImageButton close;
    Button backupButton;
    EditText backupNameEditText;
    CheckBox backupToUSBCheckbox;
    CheckBox backupToDeviceCheckbox;
    TextView headerSection;

    /**
     * Receives the chosen name, which is an empty string for USB, and whether the device checkbox
     * was ticked.
     */
    public interface OnBackupNameSelect {
        void onSelect(String name, boolean backupToDevice);
    }

    OnBackupNameSelect onBackupNameSelect;

    public BackupNameDialog(@NonNull Context context, OnBackupNameSelect onBackupNameSelect) {
        super(context, R.style.switchDialog);
        this.onBackupNameSelect = onBackupNameSelect;
        setContentView(R.layout.dialog_backup_name);
        initView();
    }

    private void initView() {
        headerSection = findViewById(R.id.headerSectionText);
        close = findViewById(R.id.close);
        close.setOnClickListener(view -> dismiss());
        backupButton = findViewById(R.id.backup_button);
        backupButton.setOnClickListener(view -> validateBackupName());

        // When the control unit version does not support backup to the device, that option's whole
        // container is hidden.
        if (!CuVersion.isCuSupportBackupToDevice()) {
            LinearLayout backupToDeviceContainer = findViewById(R.id.backupToDeviceContainer);
            backupToDeviceContainer.setVisibility(View.GONE);
        }

        backupNameEditText = findViewById(R.id.backupNameEditText);
        backupToUSBCheckbox = findViewById(R.id.backup_to_usb_checkbox);
        backupToDeviceCheckbox = findViewById(R.id.backupToDeviceCB);

        // Unticking USB leaves the device checkbox unchanged and only moves focus back to the name
        // field.
        backupToUSBCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            backupNameEditText.setEnabled(!isChecked);
            if (isChecked) {
                backupToDeviceCheckbox.setChecked(!isChecked);
            } else {
                backupNameEditText.requestFocus();
            }
        });

        // Only the ticked case is handled; unticking device changes neither the name field nor the
        // USB checkbox.
        backupToDeviceCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                backupNameEditText.setEnabled(isChecked);
                backupToUSBCheckbox.setChecked(!isChecked);
                backupNameEditText.requestFocus();
            }
        });
    }

    private void validateBackupName() {
        boolean backupToDevice = backupToDeviceCheckbox.isChecked();
        boolean backupToUSB = backupToUSBCheckbox.isChecked();
        String name = backupNameEditText.getText().toString();
        boolean isNameValid = !TextUtils.isEmpty(name);
        // USB takes precedence over the name check. With USB ticked, any typed text is ignored and
        // an empty string is passed on. Because the listeners keep the two boxes exclusive,
        // backupToDevice is false in that case.
        if (backupToUSB || isNameValid) {
            String backupName = backupToUSB ? "" : name;
            onBackupNameSelect.onSelect(backupName, backupToDevice);
            dismiss();
        } else {
            // On a missing name the dialog stays open and only the field is shaken.
            ViewBouncer bouncer = new ViewBouncer(backupNameEditText);
            bouncer.bounce();
        }
    }
}
