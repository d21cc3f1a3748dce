/*
 * Dialog that shows a unit's icon, name and zone with My, Up and Down buttons. Each button writes
 * its Somfy code into the shared UnitItem's value field. When performAction is set, the press also
 * sends the item through UnitItemService. When closeOnAction is set, the press hides the dialog
 * and then passes the item to the action listener, or broadcasts it locally if there is none.
 * getState reads back the last code written.
 */
package com.norrizo.client.somfy.dialogs;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.dialogs.BaseDialog;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.somfy.Somfy;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;

public class SomfyDialog extends BaseDialog {

    private ImageButton somfyUpButton;
    private ImageButton somfyDownButton;
    private Button somfyMyButton;
    /**
     * Starts false, so the dialog stays open after a button press unless setCloseOnAction(true) is
     * called before the press.
     */
    private boolean closeOnAction = false;
    private UnitItem unitItem;
    /**
     * Fixed at construction; when true, every button press pushes the new value right away instead
     * of only recording it.
     */
    private boolean performAction;
    private DialogHelper dialogHelper;
    private Context context;



    public void setCloseOnAction(boolean closeOnAction) {
        this.closeOnAction = closeOnAction;
    }

    public SomfyDialog(Context context, DialogHelper dialogHelper, UnitItem unitItem, boolean performAction) {
        super(context, R.style.switchDialog);
        this.performAction = performAction;
        // Clears the caller's object, so getState returns 0 until a button is pressed; the same
        // instance is then changed by every press.
        unitItem.value = 0;
        this.unitItem = unitItem;
        // Must run before init, because init and updateView look up views in this layout.
        setContentView(R.layout.dialog_somfy);
        this.dialogHelper = dialogHelper;
        this.context = context;
        init();
    }

    private void updateView() {
        ((ImageView) findViewById(R.id.switchIconImageButton)).setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));
        ((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
        ((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);
    }

    private void setupInteractiveEvents() {
        somfyMyButton.setOnClickListener(view -> {
            // The value is set before the update and the save, so both see the pressed code.
            unitItem.value = Somfy.MY_VAL;
            if (performAction)
                UnitItemService.updateUnitItem(unitItem);

            if (closeOnAction) {
                // The dialog is hidden before the item is handed on, so a listener sees it already
                // closed.
                dialogHelper.hideDialog();
                saveItem();
            }
        });

        somfyUpButton.setOnClickListener(view -> {
            unitItem.value = Somfy.UP_VAL;
            if (performAction)
                UnitItemService.updateUnitItem(unitItem);

            if (closeOnAction) {
                dialogHelper.hideDialog();
                saveItem();
            }
        });

        somfyDownButton.setOnClickListener(view -> {
            unitItem.value = Somfy.DOWN_VAL;
            if (performAction)
                UnitItemService.updateUnitItem(unitItem);

            if (closeOnAction) {
                dialogHelper.hideDialog();
                saveItem();
            }

        });

        ImageButton closeButton = findViewById(R.id.close);
        // Only hides the dialog: no value is sent, saved or broadcast.
        closeButton.setOnClickListener(view -> dialogHelper.hideDialog());
    }

    /**
     * The listener takes precedence; the broadcast is only the fallback and carries the item as
     * the "sb-param" extra, so the item must be a Parcelable or Serializable extra type.
     */
    private void saveItem() {
        if (actionListener != null) {
            actionListener.onAction(unitItem);
        } else {
            Intent intentMessage = new Intent("norrizo-local-broadcast-messages");
            intentMessage.putExtra("sb-source", "ShutterDialog");
            intentMessage.putExtra("sb-param", unitItem);

            LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intentMessage);
        }
    }

    private void init() {
        somfyUpButton = (ImageButton) findViewById(R.id.somfyUpButton);
        somfyDownButton = (ImageButton) findViewById(R.id.somfyDownButton);
        somfyMyButton = (Button) findViewById(R.id.somfyMyButton);
        updateView();
        setupInteractiveEvents();
    }

    /**
     * Returns 0 before any press; after Down it returns 0x04.
     */
    public int getState() {
        return unitItem.value;
    }

    /**
     * Must be set before a button press for the listener path in saveItem to be used.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
