/*
 * Builds a full-screen popup from which the user picks what to add: a switch, a virtual switch
 * (started as a scenario wizard), an IR, Somfy or camera device, or a sensor. Options are shown or
 * hidden by the current user's rights and the CU's reported capabilities. Each wizard option
 * prepares the app, starts WizardBaseActivity in a matching mode, leaves edit mode and closes the
 * popup. The camera option instead runs a discovery request and opens a selection dialog with the
 * results. One static field holds the popup, so calling showAddSwitchPopup while it is showing
 * closes it.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.HomeFragment;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.camera.DiscoveredCamera;
import com.norrizo.client.camera.SelectDiscoveredCameraDialog;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.norrizo.data.users.NorriZoUser;

import java.util.ArrayList;
import java.util.Arrays;

public class PopupHelper {

    /**
     * The one add-device popup shared by all calls. It is null when none has been built, or after
     * a touch on the popup or closeAddSwitchPopup has closed it.
     */
    private static PopupWindow addSwitchPopupWindow;

    /**
     * Dismisses and forgets the popup whether or not it is still showing, so the next
     * showAddSwitchPopup builds a new one.
     */
    public static void closeAddSwitchPopup() {

        if (addSwitchPopupWindow != null) {
            if (addSwitchPopupWindow.isShowing()) {
                addSwitchPopupWindow.dismiss();
                addSwitchPopupWindow = null;
            } else {
                addSwitchPopupWindow.dismiss();
                addSwitchPopupWindow = null;
            }
        }
    }

    public static void showAddSwitchPopup(View anchor, final BaseSlideAnimatedFragment homeFragment) {

        // Close it if it is open
        if (addSwitchPopupWindow != null) {
            // A popup that is still showing means the button was pressed again, so this call only
            // closes it and returns. A popup already dismissed is discarded and rebuilt below.
            if (addSwitchPopupWindow.isShowing()) {
                addSwitchPopupWindow.dismiss();
                addSwitchPopupWindow = null;
                return;
            } else {
                addSwitchPopupWindow.dismiss();
                addSwitchPopupWindow = null;
            }
        }

        LayoutInflater inflater = (LayoutInflater) homeFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_add_switch_popup_new, null, false);

        // Make any touch on the popup close it
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the field after dismissing lets the next showAddSwitchPopup build a
                // fresh popup instead of taking the toggle-close branch.
                addSwitchPopupWindow.dismiss();
                addSwitchPopupWindow = null;
                return true;
            }
        });

        Button addSwitchButton = (Button) layout.findViewById(R.id.addSwitchButton);
        Button addVirtualSwitchButton = (Button) layout.findViewById(R.id.addVirtualSwitchButton);
        Button addIRDeviceButton = (Button) layout.findViewById(R.id.addIRDeviceButton);
        Button addCameraDeviceButton = (Button) layout.findViewById(R.id.addCameraDeviceButton);
        Button addSomfyDeviceButton = (Button) layout.findViewById(R.id.addSomfyDeviceButton);
        Button addSensorButton = (Button) layout.findViewById(R.id.addSensorButton);


        // Visibility is decided once, when the popup is built. The virtual-switch button has no
        // rule here and keeps the visibility set in its layout.
        NorriZoUser user = Globals.currentUser;
        boolean isContainIR = Globals.cuData.isContainIRSocket();
        boolean isSupportCamera = CuVersion.isCuSupportCamera();
        boolean isSupportSomfy = CuVersion.isCuSupportSomfy();
        boolean isSupportSensor = CuVersion.isCuSupportSensor();

        // Adding a switch is offered only to administrators. The IR option depends on the CU
        // having an IR socket, and the camera, Somfy and sensor options depend on CuVersion
        // checks.
        addSwitchButton.setVisibility(user.isAdministrator() ? View.VISIBLE : View.GONE);
        addIRDeviceButton.setVisibility(isContainIR ? View.VISIBLE : View.GONE);
        addCameraDeviceButton.setVisibility(isSupportCamera ? View.VISIBLE : View.GONE);
        addSomfyDeviceButton.setVisibility(isSupportSomfy ? View.VISIBLE : View.GONE);
        addSensorButton.setVisibility(isSupportSensor ? View.VISIBLE : View.GONE);

        addIRDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // IR devices and virtual switches need at least one item the user may operate.
                    // Otherwise a toast is shown and the popup stays open.
                    if (Globals.cuData.getItemsWithOperatePermissions().size() > 0) {
                        try {
                            // prepareSwitchForAction runs before the wizard starts; the
                            // virtual-switch option is the only one that passes true.
                            NorriZoApp.app.prepareSwitchForAction(false);
                            Intent intent = new Intent(homeFragment.getActivity(), WizardBaseActivity.class);
                            intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_IR_DEVICE.value);
                            NorriZoApp.app.startActivityIntent(homeFragment.getActivity(), intent);
                            setEditState(homeFragment,false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The popup is dismissed even if starting the wizard threw. The field
                        // still holds the dismissed window until the next show or close call
                        // discards it.
                        addSwitchPopupWindow.dismiss();
                    } else {
                        Toast.makeText(NorriZoApp.app,
                                NorriZoApp.app.getString(R.string.hint_no_paired_switches),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });


        addSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        NorriZoApp.app.prepareSwitchForAction(false);
                        Intent intent = new Intent(homeFragment.getActivity(), WizardBaseActivity.class);
                        intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_UNIT.value);
                        NorriZoApp.app.startActivityIntent(homeFragment.getActivity(), intent);

                        setEditState(homeFragment, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    addSwitchPopupWindow.dismiss();
                }
            });


        addVirtualSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Globals.cuData.getItemsWithOperatePermissions().size() > 0) {
                        try {
                            NorriZoApp.app.prepareSwitchForAction(true);
                            Intent intent = new Intent(homeFragment.getActivity(), WizardBaseActivity.class);
                            intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_SCENARIO.value);
                            NorriZoApp.app.startActivityIntent(homeFragment.getActivity(), intent);

                            setEditState(homeFragment, false);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        addSwitchPopupWindow.dismiss();
                    } else {
                        Toast.makeText(NorriZoApp.app,
                                NorriZoApp.app.getString(R.string.hint_no_paired_switches),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });


        addCameraDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The camera option shows the fragment's progress indicator while the CU looks
                    // for cameras, and closes the popup.
                    homeFragment.showProgress();
                    addSwitchPopupWindow.dismiss();
                    // Discovery is started only from a HomeFragment, which the selection dialog
                    // later receives.
                    if (homeFragment instanceof HomeFragment)
                        fetchDiscoveredCameras((HomeFragment) homeFragment);
                }
            });


        // Same wizard launch as the other options, in NEW_SOMFY mode.
        addSomfyDeviceButton.setOnClickListener(v -> {
            NorriZoApp.app.prepareSwitchForAction(false);
            Intent intent = new Intent(homeFragment.getActivity(), WizardBaseActivity.class);
            intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_SOMFY.value);
            NorriZoApp.app.startActivityIntent(homeFragment.getActivity(), intent);
            setEditState(homeFragment,false);
            addSwitchPopupWindow.dismiss();
        });

        // Unlike the IR, switch and virtual-switch options, a failure here is sent to OrLogger
        // rather than printed.
        addSensorButton.setOnClickListener(v -> {
            try {
                NorriZoApp.app.prepareSwitchForAction(false);
                Intent intent = new Intent(homeFragment.getActivity(), WizardBaseActivity.class);
                intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_SENSOR.value);
                NorriZoApp.app.startActivityIntent(homeFragment.getActivity(), intent);

                setEditState(homeFragment, false);

            } catch (Exception e) {
                OrLogger.exception(e);
            }
            addSwitchPopupWindow.dismiss();
        });

        // Popup covers the full screen size
        Display display = homeFragment.getActivity().getWindowManager(). getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The window is made non-focusable and not outside-touchable. Because it fills the screen,
        // touches land on the layout, whose listener closes it.
        addSwitchPopupWindow = new PopupWindow(layout, size.x , size.y, true);
        addSwitchPopupWindow.setFocusable(false);
        addSwitchPopupWindow.setOutsideTouchable(false);

        // Placed at the top-left corner, in the window that holds the anchor.
        addSwitchPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Asks the CU for cameras. When the answer arrives, it hides the progress indicator and opens
     * the selection dialog on the UI thread.
     */
    private static void fetchDiscoveredCameras(final HomeFragment frag) {
        CuInterface.cameraDiscovery((response, error) -> {
            final FragmentActivity act = frag.getActivity();
            // A fragment that is no longer attached to an activity gets no update.
            if (act == null)
                return;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frag.hideProgress();

                    ArrayList<DiscoveredCamera> discoveredCameras = new ArrayList<>();
                    // On error the dialog still opens, with an empty list; otherwise the response
                    // is read as a DiscoveredCamera array.
                    if (!error)
                        discoveredCameras.addAll(Arrays.asList((DiscoveredCamera[]) response));

                    // The dialog is built only under a MainActivity, which its constructor takes.
                    if (act instanceof MainActivity) {
                        SelectDiscoveredCameraDialog dialog = new SelectDiscoveredCameraDialog((MainActivity) act, frag, discoveredCameras);
                        dialog.show();
                    }
                }
            });
        });
    }

    /**
     * Only a MainActivity host has its edit state changed. Under any other activity, or for a
     * detached fragment whose activity is null, the call does nothing.
     */
    static void setEditState(BaseSlideAnimatedFragment homeFragment, boolean editState) {
        FragmentActivity activity = homeFragment.getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setEditState(editState);
        }
    }
}
