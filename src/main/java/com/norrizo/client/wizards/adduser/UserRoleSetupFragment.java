/*
 * Runs the second step of the add-user wizard: it sets the role, the devices-per-key count (1 to
 * 5) and the per-zone permissions of the shared NorriZoApp.app.userForActions, then sends a
 * create-user request to the control unit. Zone permissions are built from
 * Globals.cuData.place.zones before the view is inflated; the permissions dialog and the save
 * handler use that same list. On success, the returned key and expiration time are stored on the
 * shared user and the wizard moves to UserDefineCompletionFragment; on error, an alert is shown.
 * The permissions button appears only for non-administrator roles on control units that support
 * zone permissions.
 */
package com.norrizo.client.wizards.adduser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.users.CreateUserResponse;
import com.norrizo.client.cuInterface.protocol.users.UserParams;
import com.norrizo.client.users.UpdateUserZonesPermissionsDialog;
import com.norrizo.client.users.ZonePermission;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.CuData;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.ZonePermissionType;

import java.util.ArrayList;
import java.util.HashMap;

public class UserRoleSetupFragment extends BaseWizardFragment {

    Button saveButton,permissionsButton;

    EditText comboTypes;
    /**
     * One entry per zone in place order; the save handler reads these objects at click time, so
     * any changes the dialog makes to them are what gets sent.
     */
    private ArrayList<ZonePermission> zonePermissions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built before any listener below can read zonePermissions.
        initZonesPermissions();
        rootView = inflater.inflate(R.layout.fragment_user_role_setup, container, false);

        super.init(true, true);
        titleTextView.setText(getString(R.string.new_user_setup));

        saveButton = (Button) rootView.findViewById(R.id.saveButton);
        comboTypes = (EditText) rootView.findViewById(R.id.comboTypes);

        permissionsButton = (Button) rootView.findViewById(R.id.permissionsButton);
        // The tag, not the text, holds the role that is saved. It starts on the role opposite the
        // shared user's current one; coming from the name step, where the role is User, it starts
        // on Administrator.
        if (NorriZoApp.app.userForActions.role == Role.Administrator) {
            comboTypes.setText(getString(R.string.user_role_user));
            comboTypes.setTag(Role.User);
        } else {
            comboTypes.setText(getString(R.string.user_role_administrator));
            comboTypes.setTag(Role.Administrator);
        }

        comboTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two roles, and the permissions button visibility is
                // refreshed to match.
                if (comboTypes.getTag() == Role.Administrator) {
                    comboTypes.setText(getString(R.string.user_role_user));
                    comboTypes.setTag(Role.User);
                } else {
                    comboTypes.setText(getString(R.string.user_role_administrator));
                    comboTypes.setTag(Role.Administrator);
                }
                updatePermissionsButtonState();
            }
        });

        // Sets the initial visibility to match the initial tag.
        updatePermissionsButtonState();

        permissionsButton.setOnClickListener(v ->  new UpdateUserZonesPermissionsDialog(getActivity(), zonePermissions).show());

        final TextView numberPicker = (TextView) rootView.findViewById(R.id.numberPicker);
        final ImageButton numberPickerPlus = (ImageButton) rootView.findViewById(R.id.numberPickerPlus);
        ImageButton numberPickerMinus = (ImageButton) rootView.findViewById(R.id.numberPickerMinus);
        numberPickerMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count wraps around: minus at 1 gives 5, and plus at 5 gives 1. The starting
                // text comes from the layout and must parse as an integer.
                int itemsCount = Integer.valueOf(numberPicker.getText().toString());
                if (itemsCount > 1)
                    itemsCount--;
                else
                    itemsCount = 5;

                numberPicker.setText(String.valueOf(itemsCount));
            }
        });
        numberPickerPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int itemsCount = Integer.valueOf(numberPicker.getText().toString());
                if (itemsCount < 5)
                    itemsCount++;
                else
                    itemsCount = 1;

                numberPicker.setText(String.valueOf(itemsCount));
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The saved role is the toggle's current tag, replacing the User role set by the
                // name step.
                NorriZoApp.app.userForActions.role = (Role) comboTypes.getTag();
                NorriZoApp.app.userForActions.devicesPerKey = Integer.valueOf(numberPicker.getText().toString());
                HashMap<Integer, ZonePermissionType> permissionHashMap = new HashMap<>();
                // Maps zone id to permission type; if two entries share an id, the last one wins.
                for (ZonePermission zonePermission : zonePermissions){
                    permissionHashMap.put(zonePermission.getId(), zonePermission.getPermissionType());
                }
                NorriZoApp.app.userForActions.permissions = permissionHashMap;
                CuInterface.createNewUser(new UserParams(NorriZoApp.app.userForActions), new CuResponseHandler() {
                    @Override
                    public void onReceive(final Object response, boolean error) {
                        // Progress is hidden on every response, before the success and error paths
                        // split.
                        hideProgress();
                        if (error == false) {

                            Log.d("New User ", "response->" + response);
                            CreateUserResponse createUserResponse = ((CreateUserResponse) response);
                            NorriZoApp.app.userForActions.expirationTime = createUserResponse.expirationTime;
                            NorriZoApp.app.userForActions.key = createUserResponse.key;

                            UserDefineCompletionFragment fragment = new UserDefineCompletionFragment();
                            // Back from the completion step returns to the first step of the
                            // wizard, not to this one.
                            fragment.setBackFragmentClass(UserNameSetupFragment.class);
                            forwardToFragment(fragment);

                        } else {

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An alert appears only when the error response is a
                                        // CreateUserResponse; PermissionError gets its own
                                        // message, and any other status gets the generic one.
                                        if (response instanceof CreateUserResponse) {
                                            // Create the alert dialog box
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(getString(R.string.title_error_alert));
                                            if (((CreateUserResponse) response).status == CuStatusResponse.OperationStatus.PermissionError) {
                                                builder.setMessage(getString(R.string.msg_error_not_permitted_alert));
                                            } else {
                                                builder.setMessage(getString(R.string.msg_error_alert));
                                            }
                                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // do nothing
                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });

        return rootView;
    }

    /**
     * Same exit as the name step: finish this activity with a fade and start MainActivity, unless
     * the fragment is detached.
     */
    private void finishWizard() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            NorriZoApp.app.startActivityIntent(getActivity(), intent);
        }
    }

    private void initZonesPermissions(){
        zonePermissions = new ArrayList<>();
        // The return value is ignored; the loop reads Globals.cuData.place.zones directly.
        CuData.getZoneList();
        NorriZoUser norriZoUser = NorriZoApp.app.userForActions;
        // Only the User role takes each zone's stored permission from the shared user; any other
        // role gets Operate for every zone.
        boolean isUserRole = (norriZoUser.role == Role.User);
        for (NorriZoZone zone : Globals.cuData.place.zones){
            ZonePermissionType permissionType = ZonePermissionType.Operate;
            if (isUserRole){
                permissionType = norriZoUser.getZonePermission(zone.id);
            }
            ZonePermission zonePermission = new ZonePermission(zone.id,
                    zone.name, permissionType);
            zonePermissions.add(zonePermission);
        }
    }

    /**
     * Hidden when the control unit lacks zone-permission support or the selected role is
     * Administrator.
     */
    private void updatePermissionsButtonState() {
        if (CuVersion.isCuSupportZonesPermissions() && comboTypes.getTag() != Role.Administrator) {
            permissionsButton.setVisibility(View.VISIBLE);
        } else {
            permissionsButton.setVisibility(View.GONE);
        }
    }
}
