/*
 * Puts the item details editor on screen for the shared NorriZoApp.app.switchForAction and listens
 * for broadcast-style messages. A PIN dialog result in SWITCH_REPLACE mode prepares the shared
 * switch and launches the wizard in replace-unit mode with the affected item.
 */
package com.norrizo.client.editItem.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.editItem.EditItemBaseActivity;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.norrizo.data.UnitItem;

/**
 * Hosts the details editor for an item built from NorriZoApp.app.switchForAction. It also reacts
 * to the PIN dialog's result.
 */
public class EditItemDetailsActivity extends EditItemBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleTextView.setText(getString(R.string.title_screen_edit_switches));
		// The fragment gets a new UnitItem constructed from switchForAction, and its save handler
		// writes back into switchForAction itself.
		getSupportFragmentManager().beginTransaction()
			.add(R.id.container, EditItemDetailsFragment.newInstance(new UnitItem(NorriZoApp.app.switchForAction)))
            .commit();
	}

    @Override
    public void handleReceivedMessage(Context context, Intent intent) {
        // Messages from any source other than PINCodeDialog, or with no parcelable item, are
        // ignored. valueOf throws IllegalArgumentException if sb-action is not a DialogMode name.
        final String source = intent.getStringExtra("sb-source");
        Log.d("***", "message->" + source);
        if (source.equalsIgnoreCase("PINCodeDialog")) {
            final UnitItem unitItem = intent.getParcelableExtra("sb-param");
            if (unitItem == null) {
                return;
            }
            PINCodeDialog.DialogMode mode = PINCodeDialog.DialogMode.valueOf(intent.getStringExtra("sb-action"));
            switch (mode) {
                case SWITCH_REPLACE:
                    replaceSwitch(unitItem);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * prepareSwitchForAction(false) runs before the wizard starts. The wizard gets the
     * REPLACE_UNIT mode value plus the item under the same sb-param key that the PIN dialog used.
     */
    public void replaceSwitch(UnitItem unitItem) {
        NorriZoApp.app.prepareSwitchForAction(false);
        Intent intent = new Intent(this, WizardBaseActivity.class);
        intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.REPLACE_UNIT.value);
        intent.putExtra("sb-param", unitItem);
        NorriZoApp.app.startActivityIntent(this,intent);
    }

}
