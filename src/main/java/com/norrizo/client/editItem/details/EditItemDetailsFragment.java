/*
 * A form for editing an item's name, icon, zone, and, for scenarios only, description. Save copies
 * the form values into NorriZoApp.app.switchForAction and sends CuInterface.updateUnit;
 * mExitHandler closes the activity on success or shows a toast on failure. Tapping the icon stores
 * the typed name in default SharedPreferences under "Name" and moves to EditSelectIconFragment,
 * which returns by building a new instance of this fragment. onCreateView then prefers that stored
 * name and clears it. The replace button opens a PIN dialog whose result the hosting activity
 * handles.
 */
package com.norrizo.client.editItem.details;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.UnitItem;

public class EditItemDetailsFragment extends BaseSlideAnimatedFragment {

    /**
     * Assigned only by newInstance and captured by every listener below. Save reads the icon index
     * from it because the icon picker writes the chosen index here.
     */
    private UnitItem currentUnitItem;

    private ImageView mUnitBaseIcon;
	private EditText mUnitName;
	private ImageView mUnitIcon;
	private ComboBox mZoneCombo;
	private Button mSaveButton;
	private Button mCancelButton;
	private TextView mUnitType;
	/**
	 * Completion handler for updateUnit, created in onCreateView.
	 */
	private CuResponseHandler mExitHandler;
    private EditText mUnitDescription;
    private LinearLayout mDescriptionContainer;
	ScrollView scrollView;

	public static EditItemDetailsFragment newInstance(final UnitItem unitItem) {
		EditItemDetailsFragment editItemDetailsFragment = new EditItemDetailsFragment();
        editItemDetailsFragment.currentUnitItem = unitItem;
		return editItemDetailsFragment;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_details,
                container, false);

        // A final local copy, so the anonymous listeners can capture it.
        final UnitItem unitItem = currentUnitItem;

        mUnitBaseIcon = (ImageView) rootView.findViewById(R.id.unitItemValueImage);
		mUnitName = (EditText) rootView.findViewById(R.id.editName);
		mUnitIcon = (ImageView) rootView.findViewById(R.id.unitItemIcon);
		TextView unitItemNameView = (TextView) rootView.findViewById(R.id.unitItemName);
        mDescriptionContainer = (LinearLayout) rootView.findViewById(R.id.editDescriptionContainer);
        mUnitDescription = (EditText) rootView.findViewById(R.id.editDescription);
		mZoneCombo = (ComboBox) rootView.findViewById(R.id.editLocationCombo);
		mUnitType = (TextView) rootView.findViewById(R.id.editType);
		mSaveButton = (Button) rootView.findViewById(R.id.saveButton);
		mCancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_container);

        logScrollY();

        mUnitName.setFocusable(true);
        mUnitName.setFocusableInTouchMode(true);

        mUnitName.setOnFocusChangeListener(new OnFocusScrollListener(mUnitName,scrollView));
        mZoneCombo.setOnFocusChangeListener(new OnFocusScrollListener(mZoneCombo,scrollView));
        mUnitDescription.setOnFocusChangeListener(new OnFocusScrollListener(mUnitDescription,scrollView));

		mUnitBaseIcon.setImageResource(R.drawable.switch_on);
        // The type-specific bitmap is preferred; when none exists, the drawable resource is chosen
        // by iconIndex.
        Bitmap icon = Globals.getImageBySwitchType(getActivity(),unitItem,true);
        if (icon != null) {
            mUnitIcon.setImageBitmap(icon);
        } else {
            mUnitIcon.setImageResource(Globals.getDrawableResourceID(getActivity(), unitItem.iconIndex, false));
        }


		unitItemNameView.setVisibility(View.GONE);
		// Single-icon types hide the change-icon hint and get no click listener. This check uses
		// switchForAction's type, not unitItem's.
		if (SwitchIcon.isSingleIconType(NorriZoApp.app.switchForAction.type)) {
	    	rootView.findViewById(R.id.changeIcon).setVisibility(View.GONE);
	    } else {
	    	mUnitIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Keep the typed name while the icon is being chosen
				    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("Name", mUnitName.getText().toString());
                    editor.apply();
					// The picker replaces this fragment and later builds a fresh one, so the name
					// survives only through the stored preference.
					forwardToFragment(EditSelectIconFragment.newInstance(unitItem));
				}
			});
	    }

        //***********SharedPreferences:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty string means no name is pending. Example: the user types "Hall" and taps the
        // icon, so "Hall" is stored. The rebuilt form shows "Hall" instead of unitItem.name and
        // resets the key to "", so a later open falls back to the item's name.
        String strSharedName = prefs.getString("Name", "");
        if(strSharedName.equalsIgnoreCase("")){
            mUnitName.setText(unitItem.name);
        }else{
            mUnitName.setText(strSharedName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Name", "");
            editor.apply();
        }
		// Init scenario description
        if(unitItem.isScenario()) {
            mUnitDescription.setText(unitItem.description);
        } else {
            // The field is hidden for non-scenarios, but save still copies its text into
            // description.
            mDescriptionContainer.setVisibility(View.GONE);
        }

		mZoneCombo.updateSuggestionSource();
		mZoneCombo.setText(unitItem.zoneName);
        // The exact, case-sensitive zone name "Two Way Zone" locks the combo and shows it as
        // read-only.
        if (unitItem.zoneName.equals("Two Way Zone")) {
            mZoneCombo.setEnabled(false);
            rootView.findViewById(R.id.editLocationLayout).setBackgroundResource(R.drawable.readonly_text_background);
            mZoneCombo.setTextColor(getResources().getColor(R.color.disabled_text));
        }

		mUnitType.setText(unitItem.getTypeName(getActivity()));

		mExitHandler = (response, failed) -> {
			// A null activity means the fragment is detached, and the result is dropped. UI work
			// is posted to the UI thread. On failure the activity stays open so the user can
			// retry.
			final Activity activity = getActivity();
			if (null != activity) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (failed) {
							Toast.makeText(getActivity(), getString(R.string.operation_failed),
                                    Toast.LENGTH_LONG).show();
						} else {
							activity.finish();
							activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					}
				});
			}
		};

        rootView.findViewById(R.id.replaceUnitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's result is delivered to
                // EditItemDetailsActivity.handleReceivedMessage, which starts the replace wizard.
                PINCodeDialog pinCodeDialog = new PINCodeDialog(getActivity(), unitItem, PINCodeDialog.DialogMode.SWITCH_REPLACE);
                pinCodeDialog.setLockedMessage(unitItem.locked);
                pinCodeDialog.show();
            }
        });

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // This check ignores case. A non-two-way item saved into "two way zone" is
                // rejected with a toast and nothing is sent.
                if ((mZoneCombo.getText().equalsIgnoreCase("Two Way Zone")) && !unitItem.isTwoWayZone()) {
                    Toast.makeText(getActivity(), getString(R.string.choose_another_zone_name), Toast.LENGTH_LONG).show();
                } else {
                    // The edits go to the shared switchForAction, not to unitItem. Only iconIndex
                    // comes from unitItem, where the icon picker stored it.
                    NorriZoApp.app.switchForAction.name = mUnitName.getText().toString();
                    NorriZoApp.app.switchForAction.zoneName = mZoneCombo.getText().toString();
                    NorriZoApp.app.switchForAction.iconIndex = unitItem.iconIndex;
                    NorriZoApp.app.switchForAction.description = mUnitDescription.getText().toString();
                    CuInterface.updateUnit(new AddUnitParams(NorriZoApp.app.switchForAction), mExitHandler);
                }
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sends nothing; typed edits are discarded with the activity.
				if(getActivity() != null) {
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});

		return rootView;
	}

    private void logScrollY() {
        // Logs the scroll offset at view creation.
        OrLogger.debug("scrollView.getScrollY() : "+scrollView.getScrollY());
    }

    /**
     * Adds up getTop along the parent chain until the parent is the root view. Example: a view at
     * top 20 inside a container at top 100 that sits directly under the root gives 120.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
    /**
     * Same sum, but it stops at the given parent, which must be an ancestor of myView; otherwise
     * the walk passes the view tree and the View cast fails.
     */
    private int getRelativeTopFromParent(View myView, View parent) {
        if (myView.getParent() == parent)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTopFromParent((View) myView.getParent(),parent);
    }

}
