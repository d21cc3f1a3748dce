/*
 * Shows and edits the alarm system's settings: the arming delay, the trigger delay, the
 * notification message and which users are notified. On creation it fires two independent
 * requests, one for the user list and one for the settings. Whichever answers second builds the
 * user adapter through refreshFragmentData, because that needs both. Saving copies the form into
 * the loaded AlarmSettings object, converts seconds to milliseconds and sends it back, and a
 * successful save closes the host activity. View updates from responses are posted to the UI
 * thread of the app's current activity.
 */
package com.norrizo.client.sensors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.data.alarm.AlarmSettings;
import com.norrizo.data.users.NorriZoUser;

import java.util.ArrayList;
import java.util.HashSet;

public class AlarmSettingsFragment extends Fragment {

    private LinearLayout listNotificationLayout;
    private EditText notificationMessageEditText;
    private ListView userListView;
    private EditText activationDelayEditText;
    private EditText alarmTriggerDelayEditText;
    private Button saveButton;
    private UsersAdapter usersAdapter;


    /**
     * Stays null until getUsers succeeds; refreshFragmentData uses the null to skip building the
     * adapter.
     */
    private ArrayList<NorriZoUser> users = null;
    /**
     * Null until the server's settings arrive; the save button and getUsers both check it, and
     * saving changes this same object before sending it.
     */
    public AlarmSettings alarmSettings = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_alarm_settings, container, false);

        listNotificationLayout = (LinearLayout) v.findViewById(R.id.listNotificationLayout);
        notificationMessageEditText = (EditText)v.findViewById(R.id.notificationMessageText);
        userListView = (ListView)listNotificationLayout.findViewById(R.id.usersListView);


        activationDelayEditText = (EditText) v.findViewById(R.id.activationDelay);
        alarmTriggerDelayEditText = (EditText) v.findViewById(R.id.alarmTriggerDelay);
        saveButton= (Button)v.findViewById(R.id.saveButton);

        // Sets the app-wide switchForAction to the alarm system's unit item.
        NorriZoApp.app.switchForAction = Globals.cuData.getAlarmSystem().getUnitItem();

        saveButton.setOnClickListener(view -> {
            // Nothing is saved before the settings have loaded; a failed load has said so.
            if (alarmSettings == null)
                return;

            // The sensor timeout is always sent as 10000 ms, whatever value the server held.
            alarmSettings.sensorTimeout = 10 * 1000;

            // The fields show seconds but the settings hold milliseconds, e.g. 30 becomes 30000.
            // Empty or non-numeric text is not saved.
            try {
                int delay = Integer.parseInt(activationDelayEditText.getText().toString());
                alarmSettings.activationTimeout = delay * 1000;
                // If this second parse fails, activationTimeout has already been changed in
                // alarmSettings, though nothing is sent.
                delay = Integer.parseInt(alarmTriggerDelayEditText.getText().toString());
                alarmSettings.alarmTriggerDelay = delay * 1000;
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Enter the delays in seconds!", Toast.LENGTH_LONG).show();
                return;
            }

            alarmSettings.alarmMessage = notificationMessageEditText.getText().toString();
            // Without an adapter, because the user list has not loaded, the subscribers the server
            // returned are sent back unchanged.
            if (usersAdapter != null) {
                alarmSettings.subscribers = usersAdapter.getSelectedUserIds();
            }


            // The response is handled on the UI thread before any toast is shown or the activity
            // is closed.
            CuInterface.updateAlarmSettings(alarmSettings, (cuResponse, hasError) -> {
                NorriZoApp.app.getCurrentActivity().runOnUiThread(() -> {
                    if (hasError) {
                        Toast.makeText(getContext(), "Failed to save alarm settings!", Toast.LENGTH_LONG).show();
                    } else {
                        // getActivity is null once the fragment is detached while the request was
                        // pending, and then nothing is closed.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
            });

        });

        // Both requests run at once and the order of their answers is not fixed, so each response
        // path checks whether the other's data is already there.
        getUsers();
        getAlarmSettings();
        return v;
    }

    private void getAlarmSettings() {
        CuInterface.getAlarmSettings((cuResponse, hasError) -> {
            NorriZoApp.app.getCurrentActivity().runOnUiThread(() -> {
                // A null response counts as a failure too, so alarmSettings stays null and the
                // save button does nothing.
                if (hasError || cuResponse == null) {
                    Toast.makeText(getContext(), "Failed to read alarm settings!", Toast.LENGTH_LONG).show();
                }
                else {
                    alarmSettings = (AlarmSettings)cuResponse;
                    refreshFragmentData();
                }
            });
        });
    }

    private void refreshFragmentData() {
        // Converts milliseconds back to seconds for display, e.g. 30000 shows as 30.
        int delay = Math.round(alarmSettings.activationTimeout / 1000);
        String delayValue = delay + "";
        activationDelayEditText.setText(delayValue);

        delay = Math.round(alarmSettings.alarmTriggerDelay / 1000);
        delayValue = delay + "";
        alarmTriggerDelayEditText.setText(delayValue);

        notificationMessageEditText.setText(alarmSettings.alarmMessage);
        // The adapter is rebuilt on every refresh from the latest users and the server's
        // subscribers. Any checks not yet saved are replaced. Without users yet, getUsers builds it.
        if (users == null)
            return;
        usersAdapter = new UsersAdapter(getContext(), users,  alarmSettings.subscribers);
        userListView.setAdapter(usersAdapter);
    }

    /**
     * Copies the returned array into a new list and stores it. If the settings are already loaded,
     * it rebuilds the adapter on the UI thread; otherwise the later settings response does so.
     */
    public void getUsers() {
        CuInterface.getUserList((cuResponse, hasError) -> {
            // Any response that is not a NorriZoUser array is treated as a failure.
            if (hasError || !(cuResponse instanceof NorriZoUser[])) {
                NorriZoApp.app.getCurrentActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "Failed to read users list!", Toast.LENGTH_LONG).show();
                });
            }
            else {
                ArrayList<NorriZoUser>list = new ArrayList<NorriZoUser>();
                NorriZoUser[] u = (NorriZoUser[])cuResponse;
                for (NorriZoUser user: u) {
                    list.add(user);
                }
                users = list;

                if (alarmSettings != null)
                {
                    NorriZoApp.app.getCurrentActivity().runOnUiThread(() -> {
                        refreshFragmentData();
                    });
                }
            }
        });
    }

    /**
     * Lists users with one checkbox each and keeps the checked set keyed by user email, seeded
     * from the server's subscriber list.
     */
    protected static class UsersAdapter extends ArrayAdapter<NorriZoUser> {

        /**
         * Starts empty, so a null subscriber list means nobody is checked.
         */
        HashSet<String> subscribers = new HashSet<>();

        public UsersAdapter(Context context, ArrayList<NorriZoUser> users, ArrayList<String> subscribers) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, users);
            if (subscribers != null) {
                this.subscribers = new HashSet<String>(subscribers);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final NorriZoUser user = getItem(position);

            if (convertView == null)
            {
                // Rows are recycled, so a view is inflated only when none is handed in.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_table_user_notification, parent, false);
            }

            TextView nameLabel = (TextView) convertView.findViewById(R.id.nameTextView);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            nameLabel.setText(user.name);
            // The old listener is cleared before setChecked. Otherwise a recycled row would fire
            // the previous user's listener and change that user's subscription.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(subscribers.contains(user.email));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    subscribers.add(user.email);
                }
                else {
                    subscribers.remove(user.email);
                }
            });

            return convertView;
        }

        /**
         * Returns a new list of the checked emails, in HashSet order rather than user-list order.
         */
        public ArrayList<String> getSelectedUserIds() {
            return new ArrayList<>(subscribers);
        }

    }
}
