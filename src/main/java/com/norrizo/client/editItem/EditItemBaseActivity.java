/*
 * Base screen for single-page edit flows. It loads a plain layout, hides the back and close
 * buttons, and takes the unit from NorriZoApp.app.switchForAction, showing a toast when none is
 * selected. It remembers the most recently attached fragment and uses it to steer the hardware
 * back key, so back is handled inside the fragment flow before it reaches the activity.
 */
package com.norrizo.client.editItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.editItem.details.EditItemDetailsFragment;
import com.norrizo.client.editItem.details.EditSelectIconFragment;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.UnitItem;

public class EditItemBaseActivity extends NorriZoBaseActivity {

    protected TextView mTitleTextView;
    protected ImageButton mCloseButton;
    protected ImageButton mBackButton;
    /**
     * Overwritten on every fragment attach, so it always holds the newest fragment.
     */
    protected Fragment attachedFragment;
    protected View rootView;
    protected UnitItem mUnitItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_edit_item_base);

        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mBackButton = (ImageButton) findViewById(R.id.backButton);
        mBackButton.setVisibility(View.GONE);
        mCloseButton = (ImageButton) findViewById(R.id.closeButton);
        mCloseButton.setVisibility(View.GONE);

        if (null == NorriZoApp.app.switchForAction) {
            Toast.makeText(this, getApplication().getString(R.string.no_selected_switch), Toast.LENGTH_LONG).show();
        }

        // Can be null when no unit is selected, because this screen stays open after the toast.
        mUnitItem = NorriZoApp.app.switchForAction;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        attachedFragment = fragment;
    }

    @Override
    public void handleReceivedMessage(Context context, Intent intent) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (null != attachedFragment) {

                    if (attachedFragment instanceof EditSelectIconFragment) { //back from select icon should go to edit item details
                        ((BaseSlideAnimatedFragment) attachedFragment).backToFragment(EditItemDetailsFragment.newInstance(mUnitItem));
                        // Returning false without calling the base class keeps the activity from
                        // also handling back.
                        return false;
                    }

                    //if fragment was attached and its animating, lets grab the back button and animate this instead of the whole activity
                    if (attachedFragment instanceof BaseSlideAnimatedFragment) {
                        ((BaseSlideAnimatedFragment) attachedFragment).performBack();
                        return false;
                    }
                    // Any other attached fragment swallows back and nothing happens.
                    return true;
                }
                // Reached only when no fragment has attached yet; back then goes to the base
                // class.
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

}
