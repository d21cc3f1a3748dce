/*
 * Displays the selected user's name, email and role in read-only fields, and lets an administrator
 * switch to an editing state to rename the user, toggle the role, adjust per-zone permissions, set
 * a password, save, or start a delete. onCreateView builds the zone permission list, wires the
 * views and starts in view mode; enterEditMode and exitEditMode switch enabled state, styling and
 * button visibility, and exitEditMode reloads name and role from the shared user object. Saving
 * writes the edits into NorriZoApp.app.userForActions before calling CuInterface.updateUser and
 * restores the old values on error. checkAdminLeft, which reads UsersFragment.userListData, guards
 * both saving and deleting.
 */
package com.norrizo.client.menu.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.users.UpdateUserParams;
import com.norrizo.client.cuInterface.protocol.users.UsernamePasswordObject;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.users.UpdateUserZonesPermissionsDialog;
import com.norrizo.client.users.ZonePermission;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.CuData;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.ZonePermissionType;
import com.norrizo.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows and edits the user held in NorriZoApp.app.userForActions. View and edit mode are told
 * apart by the tag on editUserInfoButton ("view" or "edit"), not by the editMode field.
 */
public class UserInfoFragment extends BaseSlideAnimatedFragment {

    /**
     * Each input sits in a container LinearLayout whose background drawable shows whether the
     * field is disabled or editable.
     */
    EditText userNameEditText;
    LinearLayout userNameEditTextContainer;

    EditText userEmailEditText;
    LinearLayout userEmailEditTextContainer;

    /**
     * comboTypes works as a two-state role toggle. Its tag holds the chosen Role and is what
     * saving and checkAdminLeft read, while its text only mirrors the tag.
     */
    EditText comboTypes;
    LinearLayout comboTypesContainer;

    Button permissionsButton;
    ImageView comboTypesArrow;

    /* Password */
    Button setPasswordButton;
    LinearLayout passwordContainer;
    EditText userPasswordText;

    Button deleteAccountButton;
    Button deleteUserButton;
    Button saveButton;
    Button editUserInfoButton;

    /**
     * Read only by updatePermissionsButtonState. enterEditMode sets it and exitEditMode clears it.
     */
    private boolean editMode = false;

    /**
     * Holds one entry per zone, rebuilt in each onCreateView. The same list object is handed to
     * the permissions dialog and read back when saving a User.
     */
    private ArrayList<ZonePermission> zonePermissions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs before inflation so the list is ready before the permissions button can be clicked.
        // It reads userForActions, so that must already be set, as UsersFragment does on a row
        // click.
        initZonesPermissions();

        View rootView = inflater.inflate(R.layout.fragment_user_info, container, false);

        userNameEditText = (EditText)rootView.findViewById(R.id.userNameEditText);
        userNameEditTextContainer = (LinearLayout)rootView.findViewById(R.id.userNameEditTextContainer);

        userEmailEditText = (EditText)rootView.findViewById(R.id.userEmailEditText);
        userEmailEditTextContainer = (LinearLayout)rootView.findViewById(R.id.userEmailEditTextContainer);

        comboTypes = (EditText)rootView.findViewById(R.id.comboTypes);
        comboTypesContainer = (LinearLayout)rootView.findViewById(R.id.comboTypesContainer);
        comboTypesArrow = (ImageView)rootView.findViewById(R.id.comboTypesArrow);

        // Starts with view-mode styling: disabled backgrounds, a hidden arrow and black text, the
        // same state that exitEditMode applies.
        userNameEditTextContainer.setBackgroundResource(R.drawable.disabled_edittext_background);
        userEmailEditTextContainer.setBackgroundResource(R.drawable.disabled_edittext_background);
        comboTypesContainer.setBackgroundResource(R.drawable.disabled_edittext_background);
        comboTypesArrow.setVisibility(View.INVISIBLE);

        userEmailEditText.setTextColor(getResources().getColor(R.color.black));
        userNameEditText.setTextColor(getResources().getColor(R.color.black));
        comboTypes.setTextColor(getResources().getColor(R.color.black));

        permissionsButton = (Button)rootView.findViewById(R.id.permissionsButton);

        /* Password */
        passwordContainer = (LinearLayout)rootView.findViewById(R.id.passwordContainer);
        userPasswordText = (EditText)rootView.findViewById(R.id.userPasswordEditText);
        setPasswordButton = (Button)rootView.findViewById(R.id.setPasswordButton);
        // Sends the typed password for the user's email. The field is reachable only in edit mode,
        // for a signed-in Administrator, and when CuVersion.isCuSupportPassword() is true.
        setPasswordButton.setOnClickListener(view -> {
            UsernamePasswordObject usernamePasswordObject = new UsernamePasswordObject();
            usernamePasswordObject.username = NorriZoApp.app.userForActions.email;
            usernamePasswordObject.password = userPasswordText.getText().toString();

            showProgress();
            CuInterface.setUserPassword(usernamePasswordObject, new CuResponseHandler() {
                @Override
                public void onReceive(Object object, boolean error) {
                    // The response can arrive after the fragment has detached. Then there is no
                    // activity to post to, so only the progress indicator is hidden.
                    Activity activity = getActivity();
                    if (activity == null) {
                        hideProgress();
                        return;
                    }
                    // The toast and the progress change are posted through runOnUiThread rather
                    // than done directly in the handler.
                    activity.runOnUiThread(() -> {
                        hideProgress();
                        String msg = !error ?
                                NorriZoApp.app.getString(R.string.done) :
                                NorriZoApp.app.getString(R.string.operation_failed);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });

        saveButton = (Button)rootView.findViewById(R.id.saveButton);
        deleteUserButton = (Button)rootView.findViewById(R.id.deleteUserButton);
        editUserInfoButton = (Button)rootView.findViewById(R.id.editUserInfoButton);
        editUserInfoButton.setTag("view");

        // Seeds the role toggle from the stored role. Any role other than Administrator is shown
        // as User.
        if (NorriZoApp.app.userForActions.role == Role.Administrator) {
            comboTypes.setText(getString(R.string.user_role_administrator));
            comboTypes.setTag(Role.Administrator);
        } else {
            comboTypes.setText(getString(R.string.user_role_user));
            comboTypes.setTag(Role.User);
        }

        // Must come after the tag is set, because the visibility rule reads comboTypes' tag. With
        // editMode still false, the button starts hidden.
        updatePermissionsButtonState();

        permissionsButton.setOnClickListener(view -> {
            // Passes the shared zonePermissions list. Saving reads that same list, so whatever it
            // holds when Save is pressed is what gets sent.
            new UpdateUserZonesPermissionsDialog(getActivity(), zonePermissions).show();
        });

        // Enable edit button only for admin users
        if (Globals.currentUser.role == Role.Administrator)
            editUserInfoButton.setVisibility(View.VISIBLE);
        else
            editUserInfoButton.setVisibility(View.INVISIBLE);

        // The edit-only controls start hidden, and enterEditMode shows them.
        passwordContainer.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        deleteUserButton.setVisibility(View.GONE);

        comboTypes.setEnabled(false);
        userNameEditText.setEnabled(false);

        editUserInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button should switch between edit mode and view mode
                if (((String)editUserInfoButton.getTag()).equalsIgnoreCase("view")) {
                    enterEditMode();
                } else {
                    exitEditMode();
                }
            }
        });

        userNameEditText.setText(NorriZoApp.app.userForActions.name);
        userEmailEditText.setText(NorriZoApp.app.userForActions.email);
        userEmailEditText.setEnabled(false);

        // Each click flips the tag and text, for example Administrator to User. The permissions
        // button is rechecked because it can only appear while User is chosen.
        comboTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name marks the field with an error and stops the save before anything
                // is changed.
                if (StringTools.isNullOrEmpty(userNameEditText.getText().toString())) {
                    userNameEditText.setError("Empty Name!");
                    return;
                }

                // When the last-admin alert appears, its OK sets the toggle back to Administrator
                // so the blocked choice does not stay selected.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        comboTypes.setText(getString(R.string.user_role_administrator));
                        comboTypes.setTag(Role.Administrator);
                    }
                };

                // Stops when the change would leave the signed-in user as the only counted
                // administrator.
                if (!checkAdminLeft(okListener, false)) {
                    return;
                }

                showProgress();

                // The edits go into the shared user object before the request is sent, and
                // exitEditMode later reloads the fields from this object. A rejected update puts
                // the old values back.
                NorriZoUser user = NorriZoApp.app.userForActions;
                final String oldName = user.name;
                final Role oldRole = user.role;
                // Only the map reference is kept. The branch below replaces user.permissions with
                // a new map or with null instead of changing the old map, so putting the reference
                // back restores the old permissions.
                final HashMap<Integer, ZonePermissionType> oldPermissions = user.permissions;
                user.name = userNameEditText.getText().toString();
                user.role = (Role)comboTypes.getTag();

                // A User gets a zone-id-to-permission map built from zonePermissions. An
                // Administrator is sent with null permissions.
                if (user.role == Role.User) {
                    if (zonePermissions != null) {
                        HashMap<Integer, ZonePermissionType> permissions = new HashMap<>();
                        for (ZonePermission p : zonePermissions)
                            permissions.put(p.getId(), p.getPermissionType());
                        user.permissions = permissions;
                    }
                } else {
                    user.permissions = null;
                }

                // Filled from the user object after the edits, so the request carries the new
                // name, role and permissions together with the unchanged email and accounts.
                UpdateUserParams updateUserParams = new UpdateUserParams();
                updateUserParams.accounts = user.accounts;
                updateUserParams.email = user.email;
                updateUserParams.name = user.name;
                updateUserParams.role = user.role;
                updateUserParams.permissions = user.permissions;

                CuInterface.updateUser(updateUserParams, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object object, boolean error) {
                        // On failure the old values are restored and the fragment stays in edit
                        // mode, keeping the typed values in the fields.
                        if (error)
                        {
                            user.name = oldName;
                            user.role = oldRole;
                            user.permissions = oldPermissions;
                        }
                        Activity activity = getActivity();
                        // Return back to view mode, ON SUCCESS only
                        if (error == false && activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // exitEditMode reloads the role toggle and name from the
                                    // just-updated user object.
                                    exitEditMode();
                                }
                            });
                        }
                        // The progress indicator is hidden whether the update succeeded or failed.
                        hideProgress();
                    }
                });
            }
        });

        deleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert's OK does nothing here, so a blocked delete is simply abandoned.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                };
                // Because deleting is true, a count of exactly one blocks, whatever role is
                // chosen.
                if (!checkAdminLeft(okListener, true)) {
                    return;
                }
                // Deletion continues through a PIN dialog in USER_DELETE mode for the selected
                // user. This fragment does not send the delete itself.
                new PINCodeDialog(getActivity(), NorriZoApp.app.userForActions, PINCodeDialog.DialogMode.USER_DELETE).show();
            }
        });

        // Keeps the soft keyboard from opening when the screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return rootView;
    }

    /**
     * Returns false and shows an alert when the change would leave no administrator. Admins are
     * counted only when the edited user is the signed-in user (emails compared ignoring case).
     * Only Administrators in UsersFragment.userListData with getDeviceCount() > 0 count. For
     * example, two such admins give a count of 2, so the change is allowed. When another user is
     * edited the count is 0, so the result is always true. With a count of 1 a delete is always
     * blocked, while a save reads the combo tag, so it blocks only while User is chosen.
     */
    public boolean checkAdminLeft(DialogInterface.OnClickListener okListener, boolean deleting) {
        int adminCount = 0;

        if (Globals.currentUser.email.equalsIgnoreCase(NorriZoApp.app.userForActions.email)) {
            for (NorriZoUser user : UsersFragment.userListData) {
                if (user.role == Role.Administrator && user.getDeviceCount() > 0) {
                    adminCount++;
                }
            }
        } else {
            adminCount = 0;
        }

        // The || short-circuits on a delete, so the combo tag is read only when saving.
        if (adminCount == 1 && (deleting || (Role)comboTypes.getTag() == Role.User)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.title_last_admin_alert));
            builder.setMessage(getString(R.string.msg_last_admin));
            builder.setPositiveButton(getString(R.string.ok), okListener);
            builder.show();
            return false;
        }

        return true;
    }

    private void initZonesPermissions()
    {
        // Cleared first so that repeated onCreateView calls do not append duplicate zones.
        zonePermissions.clear();

        // Called before the zones are read from Globals.cuData.place.zones. Its return value is
        // not used here.
        CuData.getZoneList();

        NorriZoUser user = NorriZoApp.app.userForActions;

        boolean isUser = user.role == Role.User;

        for (NorriZoZone zone : Globals.cuData.place.zones) {
            // An Administrator gets Operate for every zone. A User gets the stored per-zone value
            // from getZonePermission.
            ZonePermissionType permessionType = ZonePermissionType.Operate;

            if (isUser) {
                permessionType = user.getZonePermission(zone.id);
            }

            zonePermissions.add(new ZonePermission(zone.id, zone.name, permessionType));
        }
    }

    private void updatePermissionsButtonState()
    {
        // Visible only when the feature is supported, the signed-in user is not a User, the toggle
        // is on User and edit mode is on. For example, an admin editing a User account sees it,
        // and switching the toggle to Administrator hides it.
        if (CuVersion.isCuSupportZonesPermissions()) {
            if (Globals.currentUser.role == Role.User ||
                comboTypes.getTag() == Role.Administrator ||
                editMode == false) {
                permissionsButton.setVisibility(View.GONE);
            } else {
                permissionsButton.setVisibility(View.VISIBLE);
            }
        } else {
            permissionsButton.setVisibility(View.GONE);
        }
    }

    /**
     * The email field stays disabled in edit mode. Only its text color turns blue along with the
     * other fields.
     */
    private void enterEditMode()
    {
        editMode = true;
        editUserInfoButton.setText(getString(R.string.btn_cancel));
        editUserInfoButton.setTag("edit");
        saveButton.setVisibility(View.VISIBLE);
        deleteUserButton.setVisibility(View.VISIBLE);

        comboTypes.setEnabled(true);
        userNameEditText.setEnabled(true);

        userNameEditTextContainer.setBackgroundResource(R.drawable.name_edittext_background);
        comboTypesContainer.setBackgroundResource(R.drawable.name_edittext_background);

        comboTypesArrow.setVisibility(View.VISIBLE);

        userEmailEditText.setTextColor(getResources().getColor(R.color.blue_01));
        userNameEditText.setTextColor(getResources().getColor(R.color.blue_01));
        comboTypes.setTextColor(getResources().getColor(R.color.blue_01));

        // The password container appears only for a signed-in Administrator when password support
        // is reported.
        if (Globals.currentUser.role == Role.Administrator && CuVersion.isCuSupportPassword())
            passwordContainer.setVisibility(View.VISIBLE);

        updatePermissionsButtonState();
    }

    /**
     * Used both for Cancel and after a successful save. Any unsaved typing is discarded because
     * name and role are reloaded from userForActions.
     */
    private void exitEditMode()
    {
        editMode = false;
        editUserInfoButton.setText(getString(R.string.btn_edit_capital));
        editUserInfoButton.setTag("view");
        passwordContainer.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        deleteUserButton.setVisibility(View.GONE);

        comboTypes.setEnabled(false);
        userNameEditText.setEnabled(false);

        userNameEditTextContainer.setBackgroundResource(R.drawable.disabled_edittext_background);
        userEmailEditTextContainer.setBackgroundResource(R.drawable.disabled_edittext_background);
        comboTypesContainer.setBackgroundResource(R.drawable.disabled_edittext_background);

        userEmailEditText.setTextColor(getResources().getColor(R.color.black));
        userNameEditText.setTextColor(getResources().getColor(R.color.black));
        comboTypes.setTextColor(getResources().getColor(R.color.black));

        comboTypesArrow.setVisibility(View.INVISIBLE);

        // Applies the same signed-in-role rule as onCreateView.
        if (Globals.currentUser.role == Role.Administrator)
            editUserInfoButton.setVisibility(View.VISIBLE);
        else
            editUserInfoButton.setVisibility(View.INVISIBLE);

        if (NorriZoApp.app.userForActions.role == Role.Administrator) {
            comboTypes.setText(getString(R.string.user_role_administrator));
            comboTypes.setTag(Role.Administrator);
        } else {
            comboTypes.setText(getString(R.string.user_role_user));
            comboTypes.setTag(Role.User);
        }

        userNameEditText.setText(NorriZoApp.app.userForActions.name);
        updatePermissionsButtonState();
    }

    /**
     * Refreshes only the name and email text from userForActions. The role toggle and the current
     * mode are left as they are.
     */
    public void notifyDataSetChanged()
    {
        userNameEditText.setText(NorriZoApp.app.userForActions.name);
        userEmailEditText.setText(NorriZoApp.app.userForActions.email);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
