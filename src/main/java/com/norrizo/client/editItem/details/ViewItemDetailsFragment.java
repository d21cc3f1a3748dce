/*
 * Shows the details of the unit item held in NorriZoApp.app.switchForAction and offers actions on
 * it: lock and unlock, backlight, proximity, shutter calibration, thermostat units, press timing
 * and touch settings, version query, edit and delete. onCreateView binds the views, picks which
 * panels are visible from the item's capabilities and editMode, wires the click handlers, and
 * fills the text through updateData; onResume calls updateData again. Device commands go out as
 * UnitItemOperation objects through CuInterface.performUnitOperation. Their callbacks use
 * currentActivity.runOnUiThread to reach the UI thread, and they check getActivity before touching
 * views. Tech-only controls depend on Globals.DEBUG_TECH and Globals.techMode, and the latter can
 * be switched on from this screen.
 */
package com.norrizo.client.editItem.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.GetVersionResponse;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.dialogs.ColorPickerDialog;
import com.norrizo.client.dialogs.ListSelectionDialog;
import com.norrizo.client.dialogs.LouverTurnDialog;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.dialogs.PINCodeDialogParams;
import com.norrizo.client.dialogs.PressDelayDialog;
import com.norrizo.client.dialogs.ProximityDialog;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.editItem.details.indirectControl.IndirectControlActivity;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.client.widgets.BacklightPopup;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.EndUnitValue;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;

public class ViewItemDetailsFragment extends Fragment {

    /**
     * Intent extra key under which startIndirectControlActivity passes the unit item to
     * IndirectControlActivity.
     */
    public static final String END_UNIT_EXTRA = "endUnitExtra";
    private LinearLayout backlightAndLockPanel;
    private LinearLayout backlightMainContainer;
    private TextView mBacklightTextView;
    private TextView mIndirectControlTextView;
    private ImageView mIconBacklightImageView;
    private Button showPopupButton;
    private LinearLayout mProximityContainerLayout;
    private TextView mLockedTextView;
    private TextView colorButton;
    private LinearLayout shutterCalibrationLinearLayout;
    private TextView mShutterCalibrationTextView;
    private TextView mProximityTextView;
    private ImageView mLockedIcon;
    private LinearLayout mLockContainerLayout;
    private ImageView mUnitBaseIcon;
    private ImageView mUnitIcon;
    private TextView mUnitNameTextView;
    private TextView mDescriptionTextView;
    private TextView mZoneNameTextView;
    private TextView mTypeTextView;
    private Button mEditButton;
    private Button mDeleteButton;
    private ImageView mGetVersionImageView;
    /**
     * The item being shown. onCreateView takes it from the app-wide switchForAction, and the
     * handlers change its locked, value and backlight fields in place.
     */
    private UnitItem mUnitItem = null;

    //tech related
    private TextView mtUnitId = null;
    /**
     * Tech debug fields. They are bound only when Globals.DEBUG_TECH is set and the item can
     * receive commands, so they stay null otherwise, and getStatusResponseHandler checks each one
     * before writing to it.
     */
    private TextView mtType = null;
    private TextView mtValue = null;
    private TextView mtRssiAp = null;
    private TextView mtRssiEu = null;

    /**
     * Captured in onCreateView and read by every CU callback to post work to the UI thread. A
     * callback that finds it null drops the response without showing anything.
     */
    Activity currentActivity = null;

    boolean firstLongPressTimeSelection = true;

    /**
     * Hides the edit, delete, press-length and touch-sensitivity controls and skips the lock,
     * backlight and proximity handlers when false. It stays true unless the arguments say
     * otherwise.
     */
    boolean editMode = true;

    /**
     * Countdown of taps on the zone name before tech mode is switched on. From 5, the fifth tap
     * while tech mode is off brings it to 0 and turns tech mode on.
     */
    private int techModeCounter = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, or the EDIT_MODE key is missing, editMode stays true.
        Bundle args = getArguments();
        if (args != null) {
            this.editMode = args.getBoolean(EditItemActivity.EDIT_MODE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        currentActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_view_item_details, container, false);

        mUnitBaseIcon = (ImageView) rootView.findViewById(R.id.unitItemValueImage);
        // The base icon is tinted once here. updateData later only swaps its image resource.
        Globals.dynamicColor(mUnitBaseIcon);

        mUnitIcon = (ImageView) rootView.findViewById(R.id.unitItemIcon);
        mUnitNameTextView = (TextView) rootView.findViewById(R.id.unitItemName);
        mDescriptionTextView = (TextView) rootView.findViewById(R.id.itemDetailsDescription);
        mZoneNameTextView = (TextView) rootView.findViewById(R.id.zoneName);
        mTypeTextView = (TextView) rootView.findViewById(R.id.viewDetailsType);
        mLockContainerLayout = (LinearLayout) rootView.findViewById(R.id.lockContainer);
        mProximityContainerLayout = (LinearLayout) rootView.findViewById(R.id.proximityContainer);
        // The item comes from the app-wide switchForAction, not from the fragment arguments. Every
        // later step in this method dereferences it, so without one the view stays unfilled.
        mUnitItem = NorriZoApp.app.switchForAction;
        if (mUnitItem == null) {
            OrLogger.error("[ViewItemDetailsFragment onCreateView] Null mUnitItem!");
            return rootView;
        }

        View colorContainer = rootView.findViewById(R.id.colorContainer);
        // The color row is hidden entirely for items that cannot change color, so the color button
        // below can only be reached when color changes are supported.
        colorContainer.setVisibility(mUnitItem.isColorChangingSupported() ? View.VISIBLE : View.GONE);

        colorButton = (TextView) rootView.findViewById(R.id.colorButton);
        colorButton.setOnClickListener((view) -> new ColorPickerDialog(NorriZoApp.app.getCurrentActivity(), mUnitItem, this).show());

        // Tech debug shortcut: tapping the icon toggles the unit through the CU. When the command
        // succeeds, it reads the status back so the tech fields refresh.
        mUnitIcon.setOnClickListener((view) -> {
            if (!Globals.DEBUG_TECH) {
                return;
            }

            // Any nonzero value is treated as on. For example, a value of 40 gives a new state of
            // 0, and a value of 0 gives 100.
            final int newState = mUnitItem.value == 0 ? 100 : 0;
            UnitItemOperation operation = new UnitItemOperation();
            operation.newState = newState;
            operation.unitId = mUnitItem.unitId;
            operation.type = mUnitItem.type;
            CuInterface.performUnitOperation(operation, (Object data, boolean errorFlag) -> {
                if (!errorFlag) {
                    CuInterface.getUnitStatus(mUnitItem, getStatusResponseHandler);
                } else {
                    Activity activity = ViewItemDetailsFragment.this.currentActivity;
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            Activity current = ViewItemDetailsFragment.this.currentActivity;
                            // The toast reads the field again inside the UI runnable rather than
                            // reusing the captured activity.
                            Toast.makeText(current, current.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
        });

        // The description is shown only for scenarios, which matches updateData, where the
        // description text is set only for scenarios.
        if(!mUnitItem.isScenario()) {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        backlightAndLockPanel = (LinearLayout) rootView.findViewById(R.id.backlightAndLockPanel);
        backlightMainContainer = (LinearLayout) rootView.findViewById(R.id.backlightMainContainer);
        mBacklightTextView = (TextView) rootView.findViewById(R.id.backlightTextView);
        mIconBacklightImageView = (ImageView) rootView.findViewById(R.id.iconBacklightImageView);
        showPopupButton = (Button) rootView.findViewById(R.id.showPopupButton);
        mLockedTextView = (TextView) rootView.findViewById(R.id.lockedText);
        mProximityTextView = (TextView) rootView.findViewById(R.id.proximityText);
        mLockedIcon = (ImageView) rootView.findViewById(R.id.lockedIcon);

        shutterCalibrationLinearLayout = (LinearLayout) rootView.findViewById(R.id.shutter_calibrate_linear_layout);
        mShutterCalibrationTextView = (TextView) rootView.findViewById(R.id.calibrate_shutter_textview);

        mIndirectControlTextView = (TextView) rootView.findViewById(R.id.indirectControlText);

        // These three helpers need the views bound just above and mUnitItem set. Calling them
        // earlier would dereference null views.
        updateBacklightLockViews(mUnitItem.getHardwareType());
        updateShutterCalibrationView(mUnitItem);
        updateIndirectControlView(mUnitItem);

        mEditButton = (Button) rootView.findViewById(R.id.editUnitButton);
        mEditButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mEditButton.setOnClickListener((view) -> {
            // The editor opens only when the user access check for ConfigureSwitch passes. The
            // intent carries no extras.
            if (!UserAccessManager.verifyRequiredPermissions(this.mUnitItem, UserAccessManager.UserOperation.ConfigureSwitch)) {
                return;
            }
            Intent intent = new Intent(getActivity(), EditItemDetailsActivity.class);
            NorriZoApp.app.startActivityIntent(getActivity(), intent);
        });

        mDeleteButton = (Button) rootView.findViewById(R.id.delUnitButton);
        mDeleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mDeleteButton.setOnClickListener((view) -> {
            // Deletion goes through a PIN dialog in SWITCH_DELETE mode. The item's lock state is
            // passed so the dialog can show a message about it.
            PINCodeDialog dialog;
            dialog = new PINCodeDialog(getActivity(), mUnitItem,
                    PINCodeDialog.DialogMode.SWITCH_DELETE);
            dialog.setLockedMessage(mUnitItem.locked);
            dialog.show();
        });

        mGetVersionImageView = (ImageView) rootView.findViewById(R.id.getVersionButton);
        // The version button and the tech debug panels are shown only for items that can receive
        // commands. For other items the mt fields stay null.
        if (mUnitItem.canReceiveCommands()) {
            mGetVersionImageView.setVisibility(View.VISIBLE);
            mGetVersionImageView.setOnClickListener((view) -> {
                CuInterface.getEUVersion(mUnitItem.unitId, (Object data, boolean errorFlag) -> {
                    Activity activity = this.currentActivity;
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        String version = null;
                        // On an error the version stays null, so both a failed call and a response
                        // with a null version end in the same failure toast.
                        if (!errorFlag) {
                            version = ((GetVersionResponse) data).version;
                        }

                        // The activity is fetched again on the UI thread, because the fragment may
                        // have been detached while the request was in flight.
                        Context context = getActivity();
                        if (context == null) {
                            return;
                        }
                        if (version == null) {
                            Toast.makeText(context, context.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, version, Toast.LENGTH_LONG).show();
                        }
                    });
                });
            });

            // tech debug data
            if (Globals.DEBUG_TECH) {
                LinearLayout techView = (LinearLayout)rootView.findViewById(R.id.leftTechData);
                techView.setVisibility(View.VISIBLE);

                mtUnitId = (TextView) rootView.findViewById(R.id.unitId);
                mtType = (TextView) rootView.findViewById(R.id.unitType);
                mtValue = (TextView) rootView.findViewById(R.id.unitValue);
                mtRssiAp = (TextView) rootView.findViewById(R.id.rssiAp);
                mtRssiEu = (TextView) rootView.findViewById(R.id.rssiEu);

                techView = (LinearLayout)rootView.findViewById(R.id.rightTechData);
                techView.setVisibility(View.VISIBLE);
                ImageView rssiRefreshImage = (ImageView) rootView.findViewById(R.id.rssiRefresh);

                // These null checks guard against a layout that lacks the view IDs. The panels
                // themselves are looked up without such checks.
                if (null != mtUnitId) {
                    mtUnitId.setText("" + mUnitItem.unitId);
                }
                if (null != mtType) {
                    mtType.setText(""+ mUnitItem.type);
                }
                if (null != mtValue) {
                    mtValue.setText("" + mUnitItem.value);
                }

                // The refresh reuses the shared status handler, which writes the value and both
                // RSSI readings into the tech fields.
                rssiRefreshImage.setOnClickListener((view) -> {
                    CuInterface.getUnitStatus(mUnitItem, getStatusResponseHandler);
                });
            }
        }

        if (mUnitItem.isThermostat()) {
            View selectCelsiusSwitchLinearLayout = rootView.findViewById(R.id.select_celsius);
            selectCelsiusSwitchLinearLayout.setVisibility(View.VISIBLE);

            TextView selectCelsiusSwitch = (TextView) rootView.findViewById(R.id.select_celsius_switch);

            // The Thermostat wrapper is created once and captured by the click handler, so every
            // tap toggles the same instance. Its unit item is then saved through
            // UnitItemService.updateUnitItem.
            Thermostat thermostatService = new Thermostat(mUnitItem);
            selectCelsiusSwitch.setText(thermostatService.isCelsius() ? R.string.celsius : R.string.fahrenheit);

            selectCelsiusSwitch.setOnClickListener(view -> {
                thermostatService.setCelsius(!thermostatService.isCelsius());
                selectCelsiusSwitch.setText(thermostatService.isCelsius() ? R.string.celsius : R.string.fahrenheit);
                UnitItemService.updateUnitItem(thermostatService.getUnitItem());
            });
        } else {
            View selectCelsiusSwitchLinearLayout = rootView.findViewById(R.id.select_celsius);
            selectCelsiusSwitchLinearLayout.setVisibility(View.GONE);
        }

        // Hidden switch for tech mode: each tap on the zone name counts down techModeCounter while
        // tech mode is off. When the count reaches zero, tech mode is set globally and the
        // settings panels are worked out again so the tech-only rows appear at once. After that,
        // taps have no effect.
        mZoneNameTextView.setOnClickListener(v -> {
            if(!Globals.techMode) {
                techModeCounter--;
                if(techModeCounter == 0) {
                    Globals.techMode = true;
                    //Recalculate to show the tech mode settings
                    addLongPressDelayAndTouchSensitivity(rootView);
                }
            }
        });

        // Runs once at creation with the current tech mode. It may run again from the zone-name
        // handler, which re-sets visibility and replaces the click listeners.
        addLongPressDelayAndTouchSensitivity(rootView);

        updateData();

        return rootView;
    }

    /**
     * Builds the option lists for press length, touch sensitivity and louver turns, and wires each
     * row to its dialog. Press length appears in tech mode or for LOGIC-configured units. Touch
     * sensitivity and louver turns appear only in tech mode. Each ListSelectionItem pairs a
     * display label with the value handed to the dialog.
     */
    private void addLongPressDelayAndTouchSensitivity(View rootView) {
        boolean isLogicDimmer = (mUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.LOGIC);

        if(Globals.techMode || isLogicDimmer) {
            ArrayList<ListSelectionDialog.ListSelectionItem> longPressValues = new ArrayList<ListSelectionDialog.ListSelectionItem>();

            // LOGIC units get a coarser, longer scale. For example, "1.0 Sec" carries 4 here,
            // while the same label carries 9 in the other list.
            if (isLogicDimmer) {
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("2 Sec", 8));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("1.5 Sec", 6));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("1.0 Sec", 4));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.75 Sec", 3));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.5 Sec", 2));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.25 Sec", 1));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.0 Sec", 0));
            } else {
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("1.0 Sec", 9));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.9 Sec", 8));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.8 Sec", 7));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.7 Sec", 6));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.6 Sec", 5));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.5 Sec", 4));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.4 Sec", 3));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.3 Sec", 2));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.2 Sec", 1));
                longPressValues.add(new ListSelectionDialog.ListSelectionItem("0.1 Sec", 0));
            }
            LinearLayout longpressLayout = (LinearLayout)rootView.findViewById(R.id.longPressLength);
            // The press-length row also depends on editMode, so in view-only mode the list is
            // built but the row stays hidden.
            longpressLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
            TextView listSelectionDialogButton = (TextView)longpressLayout.findViewById(R.id.change_value_textview);
            listSelectionDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog receives the list and LONG_PRESS0 as its base value. The
                    // touch-sensitivity dialog below gets TOUCH_SENSITIVITY0 instead.
                    new PressDelayDialog(getActivity(), R.style.switchDialog, mUnitItem, longPressValues, EndUnitValue.LONG_PRESS0.getValue()).show();
                }
            });
        }

        // Everything past this point is tech-mode only, so a LOGIC unit outside tech mode gets
        // just the press-length row.
        if(!Globals.techMode) {
            return;
        }

        ArrayList<ListSelectionDialog.ListSelectionItem> touchSensitivityValues = new ArrayList<ListSelectionDialog.ListSelectionItem>();

        // The values run in the reverse order of the labels: label "5" carries 4 and label "1"
        // carries 0.
        touchSensitivityValues.add(new ListSelectionDialog.ListSelectionItem("5", 4));
        touchSensitivityValues.add(new ListSelectionDialog.ListSelectionItem("4", 3));
        touchSensitivityValues.add(new ListSelectionDialog.ListSelectionItem("3", 2));
        touchSensitivityValues.add(new ListSelectionDialog.ListSelectionItem("2", 1));
        touchSensitivityValues.add(new ListSelectionDialog.ListSelectionItem("1", 0));

        LinearLayout touchSensitivityLayout = (LinearLayout)rootView.findViewById(R.id.touchSensitivity);
        touchSensitivityLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
        TextView listSelectionDialogSensitivityButton = (TextView)touchSensitivityLayout.findViewById(R.id.change_value_textview);
        listSelectionDialogSensitivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PressDelayDialog(getActivity(), R.style.switchDialog, mUnitItem, touchSensitivityValues, EndUnitValue.TOUCH_SENSITIVITY0.getValue()).show();
            }
        });

        ArrayList<ListSelectionDialog.ListSelectionItem> louverTurnValues = new ArrayList<ListSelectionDialog.ListSelectionItem>();

        // Turn labels fall as the values rise: "8" carries 0, "3.5" carries 4, and "1" carries 9.
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("8", 0));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("6", 1));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("5", 2));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("4", 3));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("3.5", 4));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("3", 5));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("2.5", 6));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("2", 7));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("1.5", 8));
        louverTurnValues.add(new ListSelectionDialog.ListSelectionItem("1", 9));

        LinearLayout blindMotorLayout = (LinearLayout) rootView.findViewById(R.id.louverTurn);
        // Visibility here depends only on whether the shutter is louvered, not on editMode.
        blindMotorLayout.setVisibility(mUnitItem.isLouveredShutter() ? View.VISIBLE : View.GONE);

        TextView listSelectionDialogLouverTurnButton = (TextView) blindMotorLayout.findViewById(R.id.change_value_textview);
        listSelectionDialogLouverTurnButton.setOnClickListener((view) -> {
            new LouverTurnDialog(getActivity(), R.style.switchDialog, louverTurnValues, mUnitItem).show();
        });
    }

    private void updateIndirectControlView(UnitItem item) {
        // The row needs all three conditions: the tech debug build, edit mode, and an item that is
        // physical, an IR device or lockable. The listener is attached only when the row is shown.
        boolean isIndirectControlOptionAvailable = Globals.DEBUG_TECH && editMode && (item.isPhysical() || item.isIRDevice() || item.isLockable());
        mIndirectControlTextView.setVisibility(isIndirectControlOptionAvailable ? View.VISIBLE : View.GONE);

        if (isIndirectControlOptionAvailable) {
            mIndirectControlTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrLogger.debug("get Irelevant Data!!");
                    startIndirectControlActivity(item);
                }
            });
        }
    }

    private void startIndirectControlActivity(UnitItem item) {
        Intent intent = new Intent(getActivity(), IndirectControlActivity.class);
        // The item itself travels in the intent under END_UNIT_EXTRA, rather than through
        // switchForAction.
        intent.putExtra(END_UNIT_EXTRA, item);
        startActivity(intent);
    }

    /**
     * Shared handler for status reads started from the icon toggle and the RSSI refresh. On
     * success it stores the reported value in mUnitItem and writes the value and RSSI numbers into
     * whichever tech fields are bound. On error it shows a failure toast if the fragment is still
     * attached.
     */
    CuResponseHandler getStatusResponseHandler = new CuResponseHandler() {
        @Override
        public void onReceive(Object response, boolean isError) {
            if (null != ViewItemDetailsFragment.this.currentActivity) {
                ViewItemDetailsFragment.this.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isError) {
                            // Command received by the CU
                            final SingleEuStatus data = (SingleEuStatus)response;
                            ViewItemDetailsFragment.this.mUnitItem.value  = data.value;

                            if (mtValue != null) {
                                mtValue.setText("" + data.value);
                            }
                            if (mtRssiAp != null) {
                                mtRssiAp.setText("" + data.rssiAp);
                            }
                            if (mtRssiEu != null) {
                                mtRssiEu.setText("" + data.rssiEu);
                            }
                        } else {
                            Context context = getActivity();
                            if (context == null) {
                                return;
                            }
                            Toast.makeText(context, context.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    /**
     * Hides the lock and backlight rows for items that lack those features, and shows the current
     * backlight without sending a command. In edit mode only, it also wires the backlight popup,
     * proximity and lock handlers. The hardwareType parameter is not read.
     */
    private void updateBacklightLockViews(EndUnitType.HardwareType hardwareType) {
        if (!mUnitItem.isLockable()) {
            mLockContainerLayout.setVisibility(View.GONE);
        }

        if (!mUnitItem.canConfigureBacklight()) {
            backlightMainContainer.setVisibility(View.GONE);
        } else {
            // Globals.backlightValueToIndex turns the stored level into an index into the
            // backlight arrays. Passing false makes updateBacklight refresh only the label and
            // icon.
            updateBacklight(Globals.backlightValueToIndex(NorriZoApp.app.switchForAction.backlight), false);
        }

        if (!editMode) {
            return;
        }
        showPopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets the current level and the icon view.
                BacklightPopup.show(NorriZoApp.app.switchForAction.backlight, getActivity(), mIconBacklightImageView);
            }
        });

        ArrayList<ListSelectionDialog.ListSelectionItem> values = new ArrayList<>();
        // Enabled carries 0 and Disabled carries 1 in the list given to ProximityDialog.
        values.add(new ListSelectionDialog.ListSelectionItem(getResources().getString(R.string.word_enabled),0));
        values.add(new ListSelectionDialog.ListSelectionItem(getResources().getString(R.string.word_disabled),1));
        mProximityTextView.setOnClickListener(view -> {
            Log.d("CLICKED","click");
            new ProximityDialog(getActivity(), R.style.switchDialog, mUnitItem, values).show();
        });

        mLockedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The locked flag is flipped before the command is sent, and the command is chosen
                // from the new value: true sends LOCK, false sends UNLOCK. The label and icon
                // change only when the CU accepts the command; on an error the flag is flipped back.
                mUnitItem.locked = !mUnitItem.locked;

                UnitItemOperation operation = new UnitItemOperation();
                operation.unitId = mUnitItem.unitId;
                operation.type = mUnitItem.type;
                if (mUnitItem.locked) {
                    operation.newState = EndUnitValue.LOCK.getValue();
                    CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean isError) {
                            if (ViewItemDetailsFragment.this.currentActivity != null) {
                                ViewItemDetailsFragment.this.currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isError) {
                                            // The flag is restored before the getActivity check,
                                            // so the model is reverted even when the fragment is
                                            // already detached and no views are updated.
                                            mUnitItem.locked = !mUnitItem.locked;
                                        }
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        if (!isError) {
                                            // Command received by the CU
                                            mLockedTextView.setText(getString(R.string.locked));
                                            mLockedIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });

                } else {
                    operation.newState = EndUnitValue.UNLOCK.getValue();
                    CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean isError) {
                            if (ViewItemDetailsFragment.this.currentActivity != null) {
                                ViewItemDetailsFragment.this.currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isError) {
                                            mUnitItem.locked = !mUnitItem.locked;
                                        }
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        if (!isError) {
                                            // Command received by the CU
                                            mLockedTextView.setText(getString(R.string.unlocked));
                                            mLockedIcon.setVisibility(View.INVISIBLE);
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The row is shown only for shutters. The click listener is attached in every case, but it can
     * only fire while the row is visible.
     */
    private void updateShutterCalibrationView(UnitItem unitItem) {
        shutterCalibrationLinearLayout.setVisibility(unitItem.isShutter() ? View.VISIBLE : View.GONE);

        mShutterCalibrationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinCodeDialogBeforeCalibration();
            }
        });
    }

    /**
     * value is an index shared by Globals.BACKLIGHT_LEVEL, BACKLIGHT_STRINGS and BACKLIGHT_ICONS,
     * so it must be in range for all three. The item's backlight field is set before any command
     * is sent. With setUnitItemValue true, the label and icon change only once the CU reports
     * success. With false, they change at once and no command is sent.
     */
    public void updateBacklight(final int value, boolean setUnitItemValue) {
        mUnitItem.backlight = Globals.BACKLIGHT_LEVEL[value];
        if (setUnitItemValue) {
            UnitItemOperation operation = new UnitItemOperation();
            operation.unitId = mUnitItem.unitId;
            operation.type = mUnitItem.type;
            // The command state is the item's backlight level offset from BACKLIGHT_LEVEL0, so
            // each level maps to its own command.
            operation.newState = EndUnitValue.BACKLIGHT_LEVEL0.getValue() + mUnitItem.backlight;
            CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                @Override
                public void onReceive(Object response, boolean isError) {
                    if (ViewItemDetailsFragment.this.currentActivity != null) {
                        ViewItemDetailsFragment.this.currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (!isError) {
                                    // Command received by the CU
                                    mBacklightTextView.setText(Globals.BACKLIGHT_STRINGS[value]);
                                    mIconBacklightImageView.setImageResource(Globals.BACKLIGHT_ICONS[value]);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            mBacklightTextView.setText(Globals.BACKLIGHT_STRINGS[value]);
            mIconBacklightImageView.setImageResource(Globals.BACKLIGHT_ICONS[value]);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the unit item on every resume, so changes made to it while another screen was
        // on top show up here. Without a unit the view was left unfilled.
        if (mUnitItem != null) {
            updateData();
        }
    }

    /**
     * Copies the item's fields into the bound views. It runs from both onCreateView and onResume,
     * so every text it writes must be safe to set again.
     */
    private void updateData() {
        mUnitBaseIcon.setImageResource(R.drawable.switch_on);

        // A bitmap for the switch type takes precedence. If none is returned, the icon falls back
        // to the drawable chosen by the item's iconIndex.
        Bitmap bm = Globals.getImageBySwitchType(getActivity(), mUnitItem, true);
        if (bm != null) {
            mUnitIcon.setImageBitmap(bm);
        } else {
            mUnitIcon.setImageResource(Globals.getDrawableResourceID(getActivity(), mUnitItem.iconIndex, false));
        }

        mUnitNameTextView.setText(mUnitItem.name);
        mZoneNameTextView.setText(mUnitItem.zoneName);
        if(mUnitItem.isScenario()){
            mDescriptionTextView.setText(mUnitItem.description);
        }
        mTypeTextView.setText(mUnitItem.getTypeName(getActivity()));

        // The lock label and icon mirror the locked field as it stands. Unconfirmed flips are
        // undone by the lock handlers on error, so this reflects the last accepted state.
        if (mUnitItem.locked) {
            mLockedTextView.setText(getString(R.string.locked));
            mLockedIcon.setVisibility(View.VISIBLE);
        } else {
            mLockedTextView.setText(getString(R.string.unlocked));
            mLockedIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Calibration starts only after the PIN dialog reports a valid code. The PERFORM_CALIBRATION
     * command is then sent and its response is ignored, so the user gets no success or failure
     * message from this screen.
     */
    private void pinCodeDialogBeforeCalibration() {
        PINCodeDialogParams params;
        params = new PINCodeDialogParams("Shutter Calibration", "Shutter will calibrate, wait until done", new PINCodeDialogParams.PINCodeResults() {
            @Override
            public void codeValid(boolean isValid) {
                if (!isValid) {
                    return;
                }
                UnitItemOperation operation = new UnitItemOperation();
                operation.unitId = mUnitItem.unitId;
                operation.type = mUnitItem.type;
                operation.newState = EndUnitValue.PERFORM_CALIBRATION.getValue();

                CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean isError) {

                    }
                });
            }

        });
        new PINCodeDialog(getActivity(), PINCodeDialog.DialogMode.COSTUME_USE, params).show();
    }
}
