/*
 * Builds the settings screen for the connected central unit and sends each edit to the unit
 * through CuInterface, using Globals.cuData as the shared copy of the unit's state. onCreateView
 * inflates the layout and fills it from cuData. It wires edit toggles and save buttons and starts
 * a getAll refresh. It then shows or hides panels by unit capability (CuVersion) and by the
 * current user's EDIT_SETTINGS access. Reply handlers post view changes through runOnUiThread,
 * guarded by a null check on the activity, because the fragment may be detached when a reply
 * arrives. Saving remote access stores the place, sends CommunicationParams, reconnects and
 * reloads everything before refreshing the spinner and address views. setSelectedTimeZoneName and
 * setPinCodeMessage write into views bound in onCreateView, so onCreateView must have run first.
 */
package com.norrizo.client.menu.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.connection.ConnectionErrorType;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.protocol.CommunicationParams;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.SetAutoHolidayParams;
import com.norrizo.client.cuInterface.protocol.SetHolidayParams;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.dialogs.TimeZonesDialog;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.CuData;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.utils.LocationUtil;
import com.norrizo.utils.Tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Most view fields are bound in onCreateView and are also written later by reply handlers and by
 * setSelectedTimeZoneName, so they must refer to the current screen's views.
 */
public class SettingsFragment extends BaseSlideAnimatedFragment implements MainActivity.MainActivityTopFragment
{
    public static final int              PORT_MAPPING_AUTO                               = 0;
    /**
     * Port value sent when remote access is Disabled; setConnectionTypeParamsVisability treats a
     * cuData.port of -1 as having no usable port and offers DEFAULT_TCPS_PORT instead.
     */
    public static final int              PORT_MAPPING_INACTIVE                           = -1;
    /**
     * Last name known to be on the unit. It is set from cuData at creation and again after a
     * confirmed rename, and it is compared case-insensitively to skip sending an unchanged name.
     */
    String                               backUpName;
    Spinner                              enableAccessSpinner;
    TextView                             cuIPExternalTextView;
    Switch                               upnpStateSwitch;
    TextView                             textViewRemoteAccessTitle;
    TextView                             upnpStateTextView;
    EditText                             placeIPAddressEditText;
    EditText                             placePortEditText;
    LinearLayout                         toolBarLayoutRemoteControl;
    LinearLayout                         advancedModeContainer;
    LinearLayout                         additionalInfoContainer;
    TextView                             pinCodeMessageTextView;
    /**
     * Offset of the zone picked through setSelectedTimeZoneName, from
     * Tools.getTimeZoneOffsetByName; it is compared with Tools.getLocalTimeZoneOffset to decide
     * whether the time alert shows.
     */
    int                                  selectedOffsetMinutes;
    /**
     * Zone picked through setSelectedTimeZoneName. It stays null until then, and in that case the
     * save button parses the zone from zoneNameTextView's text instead.
     */
    TimeZone                             selectedTimeZone;
    TextView                             remoteSettingsChangeExternalDisabled;
    Button                               editRemoteControlButton;
    TextView                             zoneNameTextView;
    TextView                             timeTextView;
    TextView                             timePhoneTextView;
    LinearLayout                         alertContainer;
    LinearLayout                         holidayPanelLinearLayout;
    Switch                               holidayModeSwitch;
    LinearLayout                         autoholidayPanelLinearLayout;
    Switch                               autoholidayModeSwitch;
    LinearLayout                         alarmSystemLinearLayout;
    Switch                               alarmSystemSwitch;

    /**
     * Writes into pinCodeMessageTextView, which exists only after onCreateView has bound it.
     */
    public void setPinCodeMessage(String msg)
    {
        pinCodeMessageTextView.setText(msg);
    }

    /**
     * Does nothing for a null name. Otherwise it shows the name, stores the zone and its offset,
     * and toggles the alert by comparing that offset with the phone's. It then shows the current
     * time in that zone with the formatted offset appended.
     */
    public void setSelectedTimeZoneName(String name)
    {
        if (null != name)
        {
            zoneNameTextView.setText(name);

            // java.util.TimeZone returns GMT for an unknown ID, so a bad name still yields a zone
            // here while the label shows the raw name.
            selectedTimeZone = TimeZone.getTimeZone(name);
            Calendar cal = Calendar.getInstance(selectedTimeZone);
            selectedOffsetMinutes = Tools.getTimeZoneOffsetByName(name);
            // Example: a phone at offset 60 and a chosen zone at offset 120 differ, so the alert
            // shows. Picking a different zone ID that has the phone's own offset hides it.
            if (Tools.getLocalTimeZoneOffset() != selectedOffsetMinutes)
            {
                alertContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                alertContainer.setVisibility(View.GONE);
            }

            DateFormat localDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            DateFormat localTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

            // Date and time use the device's locale formats but the calendar of the chosen zone,
            // so the text is the wall-clock time in that zone.
            String currentTimeAndDate = localDateFormat.format(cal.getTime()) + " " + localTimeFormat.format(cal.getTime());

            currentTimeAndDate += " " + Globals.formatTimeZone(selectedOffsetMinutes);

            timeTextView.setText(currentTimeAndDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The zone row opens the picker with this fragment passed in. The row is made
        // non-clickable below, and only the time zone edit toggle enables it.
        final LinearLayout selectTimeZoneLayout = (LinearLayout) view.findViewById(R.id.selectTimeZoneLayout);
        final LinearLayout resetCUAreaLayout = (LinearLayout) view.findViewById(R.id.resetCUAreaLayout);
        selectTimeZoneLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new TimeZonesDialog(getActivity(), SettingsFragment.this).show();
            }
        });

        // Units with astronomical timer support get a GPS button that asks LocationUtil for the
        // phone's location; for other units the whole location block is removed.
        if (CuVersion.isCuSupportAstronomicalTimers())
        {
            view.findViewById(R.id.gpsButton).setOnClickListener(v -> LocationUtil.getLocation(getActivity()));
        }
        else
        {
            view.findViewById(R.id.setLocationContainer).setVisibility(View.GONE);
        }

        selectTimeZoneLayout.setClickable(false);

        final Button editNameButton = (Button) view.findViewById(R.id.editNameButton);
        final Button editTimeZoneButton = (Button) view.findViewById(R.id.editTimeZoneButton);
        editRemoteControlButton = (Button) view.findViewById(R.id.editRemoteControlButton);
        final LinearLayout toolBarLayoutName = (LinearLayout) view.findViewById(R.id.toolBarLayoutName);
        final LinearLayout toolBarLayoutTimeZone = (LinearLayout) view.findViewById(R.id.toolBarLayoutTimeZone);
        toolBarLayoutRemoteControl = (LinearLayout) view.findViewById(R.id.toolBarLayoutRemoteControl);
        additionalInfoContainer = (LinearLayout) view.findViewById(R.id.additionalInfoContainer);

        Button mUpdateCUButton = (Button) view.findViewById(R.id.updateCUButton);
        Button mResetCUButton = (Button) view.findViewById(R.id.resetCUButton);
        final EditText centralUnitNameEditText = (EditText) view.findViewById(R.id.centralUnitNameEditText);
        enableAccessSpinner = (Spinner) view.findViewById(R.id.enableAccessSpinner);
        // This first adapter lists every RemoteConnectionType, and refreshConnectionTypeParamsGUI
        // replaces it later. Spinner positions are turned back into types by indexing
        // RemoteConnectionType.values(), so adapter order has to follow the enum's declaration
        // order.
        enableAccessSpinner.setAdapter(new ArrayAdapter<RemoteConnectionType>(getActivity(), android.R.layout.simple_spinner_dropdown_item, RemoteConnectionType.values()));

        advancedModeContainer = (LinearLayout) view.findViewById(R.id.advancedModeContainer);
        upnpStateSwitch = (Switch) view.findViewById(R.id.upnpStateSwitch);
        final LinearLayout backUpCUAreaLayout = (LinearLayout) view.findViewById(R.id.backUpCUAreaLayout);
        Button mBackUpCUButton = (Button) view.findViewById(R.id.backUpCUButton);
        Button mRestoreCUButton = (Button) view.findViewById(R.id.restoreCUButton);

        placeIPAddressEditText = (EditText) view.findViewById(R.id.placeIPAddressEditText);
        placePortEditText = (EditText) view.findViewById(R.id.placePortEditText);

        final Button saveRemoteAccessAdvancedButton = (Button) view.findViewById(R.id.saveRemoteAccessAdvancedButton);
        final TextView cuIPInternalTextView = (TextView) view.findViewById(R.id.cuIPInternalTextView);
        cuIPExternalTextView = (TextView) view.findViewById(R.id.cuIPExternalTextView);
        textViewRemoteAccessTitle = (TextView) view.findViewById(R.id.textViewRemoteAccessTitle);
        remoteSettingsChangeExternalDisabled = (TextView) view.findViewById(R.id.remoteSettingsChangeExternalDisabled);

        upnpStateTextView = (TextView) view.findViewById(R.id.upnpStateTextView);

        // time sync
        final Button syncTimeZonesButton = (Button) view.findViewById(R.id.syncTimeZonesButton);
        final Button saveTimeZoneButton = (Button) view.findViewById(R.id.saveTimeZoneButton);

        // pin code
        final Button editPinCodeButton = (Button) view.findViewById(R.id.editPinCodeButton);
        pinCodeMessageTextView = (TextView) view.findViewById(R.id.pinCodeMessageTextView);

        // openPinCodeDialog
        editPinCodeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the PIN dialog in define mode; its outcome is not handled here.
                PINCodeDialog dlg = new PINCodeDialog(getActivity(), PINCodeDialog.DialogMode.DEFINE_PIN_CODE);
                dlg.show();
            }
        });

        saveTimeZoneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The progress shown here is hidden inside the reply's UI-thread runnable.
                Globals.showProgress(getActivity());
                TimeZone tz = TimeZone.getTimeZone(zoneNameTextView.getText().toString());
                // Prefers the zone stored by setSelectedTimeZoneName; if none was picked, the
                // label's text is parsed as a zone ID. Either way the label text is sent as the
                // zone name.
                CuInterface.setTimeIntervalSince1970(selectedTimeZone != null ? selectedTimeZone : tz, zoneNameTextView.getText().toString(), new CuResponseHandler()
                {
                    @Override
                    public void onReceive(Object object, final boolean errorFlag)
                    {
                        Activity activity = getActivity();
                        if (activity != null)
                        {
                            activity.runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    if (!errorFlag)
                                    {
                                        // On success the alert follows cuData's own time and zone
                                        // difference checks, not the offsets computed in
                                        // setSelectedTimeZoneName. On failure the alert is forced
                                        // visible.
                                        if (Globals.cuData.isCuTimeDifferent() || Globals.cuData.isCuTimeZoneDifferent())
                                        {

                                            alertContainer.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            alertContainer.setVisibility(View.GONE);
                                        }
                                        Toast.makeText(getActivity(), getString(R.string.toast_time_updated), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        alertContainer.setVisibility(View.VISIBLE);
                                        Toast.makeText(getActivity(), getString(R.string.toast_error_time_not_updated), Toast.LENGTH_LONG).show();
                                    }
                                    Globals.hideProgress();
                                }
                            });
                        }

                    }
                });

            }
        });

        final TextView drillDownMarkerTextView = (TextView) view.findViewById(R.id.drillDownMarkerTextView);
        // The marker stays hidden until the time zone edit toggle switches on.
        drillDownMarkerTextView.setVisibility(View.INVISIBLE);

        enableAccessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Every selection change re-evaluates which IP, port and UPnP controls apply to
                // the chosen type.
                setConnectionTypeParamsVisability();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        editNameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button's tag holds its mode. "edit" unlocks the name field and shows its
                // toolbar, and any other tag locks it again. No tag is assigned to this button
                // here, so the starting mode comes from the view as inflated.
                final String tag = (String) view.getTag();
                if (tag.equalsIgnoreCase("edit"))
                {
                    centralUnitNameEditText.setEnabled(true);
                    ((Button) view).setText(getString(R.string.btn_done));
                    view.setTag("done");
                    toolBarLayoutName.setVisibility(View.VISIBLE);
                }
                else
                {
                    centralUnitNameEditText.setEnabled(false);
                    ((Button) view).setText(getString(R.string.btn_edit));
                    view.setTag("edit");
                    toolBarLayoutName.setVisibility(View.GONE);
                }
            }
        });

        editTimeZoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String tag = (String) view.getTag();
                if (tag.equalsIgnoreCase("edit"))
                {
                    // Edit mode makes the zone row clickable, so it opens the picker, and shows
                    // the drill-down marker; leaving edit mode undoes both. Leaving edit mode
                    // sends nothing, because only saveTimeZoneButton sends the zone.
                    selectTimeZoneLayout.setClickable(true);
                    drillDownMarkerTextView.setVisibility(View.VISIBLE);
                    ((Button) view).setText(getString(R.string.btn_done));
                    view.setTag("done");
                    toolBarLayoutTimeZone.setVisibility(View.VISIBLE);
                }
                else
                {
                    drillDownMarkerTextView.setVisibility(View.INVISIBLE);
                    selectTimeZoneLayout.setClickable(false);
                    ((Button) view).setText(getString(R.string.btn_edit));
                    view.setTag("edit");
                    toolBarLayoutTimeZone.setVisibility(View.GONE);
                }
            }
        });

        // The tag is set here so the first click enters edit mode.
        editRemoteControlButton.setTag("edit");
        editRemoteControlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String tag = (String) view.getTag();
                if (tag.equalsIgnoreCase("edit"))
                {
                    ((Button) view).setText(getString(R.string.btn_done));
                    view.setTag("done");
                    toolBarLayoutRemoteControl.setVisibility(View.VISIBLE);
                    // Remote settings can be changed only over an internal connection. When the
                    // connection is external, the save button and spinner are disabled and a
                    // notice is shown. Field visibility is refreshed for the current spinner
                    // selection in both cases.
                    if (Globals.connectionManager.isInternal())
                    {
                        saveRemoteAccessAdvancedButton.setEnabled(true);
                        enableAccessSpinner.setEnabled(true);
                        remoteSettingsChangeExternalDisabled.setVisibility(View.GONE);
                    }
                    else
                    {
                        saveRemoteAccessAdvancedButton.setEnabled(false);
                        enableAccessSpinner.setEnabled(false);
                        remoteSettingsChangeExternalDisabled.setVisibility(View.VISIBLE);
                    }
                    setConnectionTypeParamsVisability();

                }
                else
                {
                    ((Button) view).setText(getString(R.string.btn_edit));
                    view.setTag("edit");
                    toolBarLayoutRemoteControl.setVisibility(View.GONE);
                }
            }
        });

        // The fields start from cuData's stored ip and port, and cuIPInternalTextView shows
        // cuData.CUIP.
        placeIPAddressEditText.setText(Globals.cuData.ip);
        placePortEditText.setText(String.valueOf(Globals.cuData.port));
        cuIPInternalTextView.setText(Globals.cuData.CUIP);

        // The filters from Tools.getIpAddressFilter limit what can be typed into the IP field; the
        // count of dotted parts is still checked on save.
        InputFilter[] filtersForIpAddressEditText = Tools.getIpAddressFilter();

        placeIPAddressEditText.setFilters(filtersForIpAddressEditText);

        saveRemoteAccessAdvancedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The chosen type comes from the spinner position indexed into
                // RemoteConnectionType.values().
                final RemoteConnectionType selectedType = RemoteConnectionType.values()[enableAccessSpinner.getSelectedItemPosition()];
                switch (selectedType)
                {
                    case StaticIp:
                        if ((!placeIPAddressEditText.getText().toString().isEmpty() && placeIPAddressEditText.getText().toString().split("[.]").length != 4) || placeIPAddressEditText.getText().toString().isEmpty())
                        {
                            placeIPAddressEditText.setError("Wrong IP Address!");
                            return;
                        }
                        // falls through: a static IP also needs a port
                    case DynamicIp:
                        // Both IP types need a port, which is parsed below.
                        if (placePortEditText.getText().toString().isEmpty())
                        {
                            placePortEditText.setError("Wrong Port!");
                            return;
                        }

                        break;
                    // Server and Disabled skip the field checks.
                    case Server:
                    case Disabled:
                    default:
                        break;
                }
                // A new CentralUnitLocal built from cuData becomes the app's action unit, carrying
                // the typed port and IP, and is then added to or updated in the known places.
                NorriZoApp.app.centralUnitForAction = new CentralUnitLocal(Globals.cuData);
                NorriZoApp.app.centralUnitForAction.port = Integer.valueOf(placePortEditText.getText().toString());
                NorriZoApp.app.centralUnitForAction.ip = placeIPAddressEditText.getText().toString();
                Globals.showProgress(getActivity());

                // isCUKnown returns -1 for a unit not in the known list, and that unit is added;
                // any other result means the existing entry is updated.
                if (NorriZoApp.app.isCUKnown(NorriZoApp.app.centralUnitForAction) == -1)
                {
                    NorriZoApp.app.addAsKnown(NorriZoApp.app.centralUnitForAction);
                }
                else
                {
                    NorriZoApp.app.updateKnownPlace(NorriZoApp.app.centralUnitForAction);
                }

                CommunicationParams params;
                // For Disabled, the port becomes PORT_MAPPING_INACTIVE only after the place has
                // been stored above, and that -1 is what the request carries. Example: Disabled
                // with 5000 in the field sends the typed IP with port -1.
                if (selectedType.equals(RemoteConnectionType.Disabled))
                {
                    NorriZoApp.app.centralUnitForAction.port = PORT_MAPPING_INACTIVE;
                }

                params = new CommunicationParams();
                params.ip = NorriZoApp.app.centralUnitForAction.ip;
                params.port = NorriZoApp.app.centralUnitForAction.port;
                // pnpe carries the UPnP switch state and rct carries the chosen type.
                params.pnpe = upnpStateSwitch.isChecked();
                params.rct = selectedType;
                CuInterface.setCommunicationParams(params, new CuResponseHandler(){

                    @Override
                    public void onReceive(final Object responseStatus, boolean isError)
                    {
                        // Only an accepted request leads to the pause and the reconnect to
                        // Globals.currentCentralUnit. A rejected one goes straight to the error
                        // dialog with the unit's reply.
                        if (!isError)
                        {
                            Globals.wait(2000);


                            Globals.connectionManager.initiateConnectionProcess(Globals.currentCentralUnit, new CuConnectionManager.CuConnectionListener()
                            {

                                @Override
                                public void onConnect(CuConnectionManager.ConnectionMode mode)
                                {
                                    // Places are saved in a new thread, so onConnect goes on to
                                    // getAll without waiting; getAll reloads cuData before the
                                    // views are refreshed.
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            NorriZoApp.app.savePlacesArray();
                                        }
                                    }).start();

                                    CuInterface.getAll(new CuResponseHandler()
                                    {
                                        @Override
                                        public void onReceive(Object response, boolean errorFlag)
                                        {
                                            Activity activity = getActivity();
                                            // If the fragment has been detached, only the progress
                                            // indicator is cleared and no views are touched.
                                            if (activity == null)
                                            {
                                                Globals.hideProgress();
                                                return;
                                            }
                                            activity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Redraws the spinner, UPnP switch and address line
                                                    // from the freshly loaded cuData.
                                                    refreshConnectionTypeParamsGUI(CuVersion.isCuSupportRct());
                                                    Globals.hideProgress();
                                                }
                                            });
                                        }
                                    });

                                }

                                @Override
                                public void onFailed(ConnectionErrorType connectionErrorType)
                                {
                                    Globals.hideProgress();
                                    // A failed reconnect reports with the earlier
                                    // setCommunicationParams reply; connectionErrorType is not
                                    // used.
                                    connectionErrorDialog(responseStatus);
                                }
                            });
                        }
                        else
                        {
                            Globals.hideProgress();
                            connectionErrorDialog(responseStatus);
                        }
                    }});
            }
        });

        zoneNameTextView = (TextView) view.findViewById(R.id.zoneNameTextView);
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);

        TextView zoneNamePhoneTextView = (TextView) view.findViewById(R.id.zoneNamePhoneTextView);
        timePhoneTextView = (TextView) view.findViewById(R.id.timePhoneTextView);

        // The phone's own zone and time are shown at creation; the getAll reply further down
        // rewrites the phone time line.
        TimeZone tz = TimeZone.getDefault();
        timePhoneTextView.setText(Tools.getTimeStringFromTimeZone(getActivity(), tz));
        zoneNamePhoneTextView.setText(tz.getID());

        // Pushes the phone's default zone to the unit. On success, the label, the time and
        // cuData's zone name, offset and time string are set from the phone's values without
        // another getAll. On failure the alert is shown.
        syncTimeZonesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Globals.showProgress(getActivity());
                TimeZone tz = TimeZone.getDefault();
                CuInterface.setTimeIntervalSince1970(tz, tz.getID(), (Object response, final boolean isError) ->
                {
                    Activity activity = getActivity();

                    if (activity != null)
                    {
                        activity.runOnUiThread(() ->
                        {
                            if (!isError)
                            {
                                alertContainer.setVisibility(View.GONE);
                                Toast.makeText(activity, getString(R.string.toast_time_updated), Toast.LENGTH_LONG).show();
                                Calendar cal = Calendar.getInstance(tz);

                                // The stored cuData.timeZone becomes the phone's local offset,
                                // since the unit was just given the phone's zone.
                                final int cuTimeZoneOffset = Tools.getLocalTimeZoneOffset();

                                zoneNameTextView.setText(tz.getID());
                                timeTextView.setText(Tools.getTimeStringFromTimeZone(activity, tz));

                                Globals.cuData.timeZoneName = tz.getID();
                                Globals.cuData.timeZone = cuTimeZoneOffset;
                                Globals.cuData.timeStr = Globals.DATE_FORMAT.format(cal.getTime());
                            }
                            else
                            {
                                alertContainer.setVisibility(View.VISIBLE);
                                Toast.makeText(activity, getString(R.string.toast_error_time_not_updated), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // hideProgress runs outside the UI runnable, so it is reached even when the
                    // activity is gone.
                    Globals.hideProgress();
                });
            }
        });

        // alertContainer is bound only here, after the click handlers above are installed. Those
        // handlers reach it only on later clicks, by which point it is set.
        alertContainer = (LinearLayout) view.findViewById(R.id.alertContainer);

        CuData cuData = Globals.cuData;
        // Without a unit version, the view returns with only the listeners above wired. The name,
        // time, backup, access, holiday and alarm sections are left as inflated, no getAll is
        // started, and the spinner keeps its first adapter.
        if (cuData.CUVersion == null)
        {
            return view;
        }

        // The alert shows when either of cuData's time or time zone difference checks is true.
        if (cuData.isCuTimeDifferent() || cuData.isCuTimeZoneDifferent())
        {
            alertContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            alertContainer.setVisibility(View.GONE);
        }

        backUpName = cuData.name;
        zoneNameTextView.setText(Globals.cuData.timeZoneName);
        DateFormat localDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        DateFormat localTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        // cuData.time is passed to Date as milliseconds. The zone suffix comes from
        // cuData.timeZone, not from the formatter's zone.
        String currentTimeAndDate = localDateFormat.format(new Date(Globals.cuData.time)) + " " + localTimeFormat.format(new Date(Globals.cuData.time));

        currentTimeAndDate += " " + Globals.formatTimeZone(cuData.timeZone);

        timeTextView.setText(currentTimeAndDate);

        centralUnitNameEditText.setText(Globals.cuData.name);

        mUpdateCUButton.setOnClickListener(v -> {
            // A rename is sent only for a non-empty name that differs from backUpName, ignoring
            // case. Changing "Garage" to "garage" sends nothing and shows nothing, and an empty
            // field shows the input hint error instead.
            if (centralUnitNameEditText.getText().toString().length() > 0 && !backUpName.equalsIgnoreCase(centralUnitNameEditText.getText().toString()))
            {
                showProgress();
                CuInterface.defineCentralUnitName(centralUnitNameEditText.getText().toString(), (object, errorFlag) ->
                {
                    if (!errorFlag)
                    {
                        // backUpName advances only after the unit confirms. getAll then reloads
                        // cuData, and on success the current place is updated and written into the
                        // places list; the success toast appears even if that getAll fails.
                        backUpName = centralUnitNameEditText.getText().toString();
                        CuInterface.getAll((getAllResponse, getAllErrorFlag) ->
                        {
                            if (!getAllErrorFlag)
                            {
                                Globals.currentCentralUnit.updateWithCentralUnitInfo(Globals.cuData, true);
                                NorriZoApp.app.addOrUpdatePlace(Globals.currentCentralUnit);
                            }

                            hideProgress();
                            if (null != activity)
                            {
                                activity.runOnUiThread(() ->
                                {
                                    String msg = getString(R.string.toast_name_updated);
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                });
                            }
                        });
                    }
                    else
                    {
                        hideProgress();

                        if (null != activity)
                        {
                            activity.runOnUiThread(() ->
                            {
                                String msg = getString(R.string.toast_error_name_not_updated);
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            });
                        }
                    }
                });
            }
            else if (centralUnitNameEditText.getText().toString().length() == 0)
            {
                centralUnitNameEditText.setError(getString(R.string.hint_error_input_name));
            }
        });
        // Reset goes through the PIN dialog in format mode; nothing is sent to the unit from here.
        mResetCUButton.setOnClickListener(v -> new PINCodeDialog(getActivity(), PINCodeDialog.DialogMode.CENTRAL_UNIT_FORMAT).show());

        // Refreshes cuData on every creation. On success, the current place is updated from it,
        // the alert is recomputed, and both the phone and unit time lines are rewritten; on error
        // only the progress is hidden.
        showProgress();
        CuInterface.getAll((object, errorFlag) ->
        {
            if (activity != null)
            {
                activity.runOnUiThread(() ->
                {
                    if (!errorFlag)
                    {
                        Globals.currentCentralUnit.updateWithCentralUnitInfo(Globals.cuData, true);
                        NorriZoApp.app.addOrUpdatePlace(Globals.currentCentralUnit);
                        if (Globals.cuData.isCuTimeDifferent() || Globals.cuData.isCuTimeZoneDifferent())
                        {
                            alertContainer.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            alertContainer.setVisibility(View.GONE);
                        }

                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        final int phoneTimeZoneOffset = Tools.getLocalTimeZoneOffset();
                        String timeAndDate = localDateFormat.format(cal.getTime()) + " " + localTimeFormat.format(cal.getTime());
                        timeAndDate += " " + Globals.formatTimeZone(phoneTimeZoneOffset);

                        timePhoneTextView.setText(timeAndDate);

                        timeAndDate = localDateFormat.format(new Date(Globals.cuData.time)) + " " + localTimeFormat.format(new Date(Globals.cuData.time));
                        timeAndDate += " " + Globals.formatTimeZone(Globals.cuData.timeZone);
                        timeTextView.setText(timeAndDate);
                    }
                    hideProgress();
                });
            }

        });

        // Multi-backup support is read once here, so backup and restore use the value from when
        // the view was created.
        final boolean mMultiBackupsSupport = CuVersion.isCuSupportMultiBackups();

        mBackUpCUButton.setOnClickListener(v -> {
            showProgress();
            // The callback passed to the process hides the progress shown just before.
            new BackupProcess(getActivity(), mMultiBackupsSupport, () -> hideProgress()).startProcess();
        });

        mRestoreCUButton.setOnClickListener(v -> {
            showProgress();
            new RestoreProcess(getActivity(), mMultiBackupsSupport, () -> hideProgress()).startProcess();
        });
        // Users with EDIT_SETTINGS see the edit controls. For other users those controls are
        // INVISIBLE, keeping their layout space, while the backup area is GONE and reset is
        // disabled. The backup area also requires CuVersion.isCuSupportBackups.
        if (UserAccessManager.isAccessEnable(Globals.currentUser, UserAccessManager.NorriZoCriticalFeatures.EDIT_SETTINGS))
        {
            mResetCUButton.setEnabled(true);
            backUpCUAreaLayout.setVisibility(CuVersion.isCuSupportBackups() ? View.VISIBLE : View.GONE);
            editNameButton.setVisibility(View.VISIBLE);

            mUpdateCUButton.setVisibility(View.VISIBLE);
            syncTimeZonesButton.setVisibility(View.VISIBLE);
            editRemoteControlButton.setVisibility(View.VISIBLE);
            editTimeZoneButton.setVisibility(View.VISIBLE);
            editPinCodeButton.setVisibility(View.VISIBLE);
            resetCUAreaLayout.setVisibility(View.VISIBLE);
            centralUnitNameEditText.setBackgroundResource(R.drawable.name_edittext_background);
            centralUnitNameEditText.setTextColor(getResources().getColor(R.color.blue_01));

        }
        else
        {
            mResetCUButton.setEnabled(false);
            backUpCUAreaLayout.setVisibility(View.GONE);
            editNameButton.setVisibility(View.INVISIBLE);
            mUpdateCUButton.setVisibility(View.INVISIBLE);
            syncTimeZonesButton.setVisibility(View.INVISIBLE);
            editRemoteControlButton.setVisibility(View.INVISIBLE);
            editTimeZoneButton.setVisibility(View.INVISIBLE);
            editPinCodeButton.setVisibility(View.INVISIBLE);
            resetCUAreaLayout.setVisibility(View.INVISIBLE);
            centralUnitNameEditText.setBackgroundResource(R.drawable.disabled_edittext_background);
            centralUnitNameEditText.setTextColor(getResources().getColor(R.color.black));
        }

        // Swaps the spinner adapter according to rct support and syncs the title, address and UPnP
        // views with cuData.
        refreshConnectionTypeParamsGUI(CuVersion.isCuSupportRct());
        holidayPanelLinearLayout = (LinearLayout) view.findViewById(R.id.holidayAreaLayout);
        holidayModeSwitch = (Switch) view.findViewById(R.id.holiday_mode_switch);
        autoholidayPanelLinearLayout = (LinearLayout) view.findViewById(R.id.autoholidayAreaLayout);
        autoholidayModeSwitch = (Switch) view.findViewById(R.id.auto_holiday_mode_switch);

        holidayPanelLinearLayout.setVisibility(CuVersion.isCuSupportHoliday() ? View.VISIBLE : View.GONE);
        // The checked state is set before the listener is attached, so loading the stored value
        // sends no request.
        holidayModeSwitch.setChecked(Globals.cuData.holiday);

        holidayModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Each toggle sends the new state; cuData.holiday changes only when the reply
                // reports no error.
                CuInterface.setHoliday(new SetHolidayParams(isChecked), new CuResponseHandler()
                {

                    @Override
                    public void onReceive(Object object, boolean errorFlag)
                    {
                        if (!errorFlag)
                        {
                            Globals.cuData.holiday = isChecked;
                        }
                    }
                });
            }
        });

        // Same pattern for auto-holiday: the panel shows only with unit support, the state loads
        // before the listener exists, and cuData.autoHolidayMode follows only a confirmed reply.
        autoholidayPanelLinearLayout.setVisibility(CuVersion.isCuSupportAutoHoliday() ? View.VISIBLE : View.GONE);
        autoholidayModeSwitch.setChecked(Globals.cuData.autoHolidayMode);

        autoholidayModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                CuInterface.setAutoHoliday(new SetAutoHolidayParams(isChecked), new CuResponseHandler()
                {

                    @Override
                    public void onReceive(Object object, boolean errorFlag)
                    {
                        if (!errorFlag)
                        {
                            Globals.cuData.autoHolidayMode = isChecked;
                        }
                    }
                });
            }
        });

        alarmSystemLinearLayout = (LinearLayout) view.findViewById(R.id.alarmSystemAreaLayout);

        // The alarm switch is bound only for units with sensor support; otherwise its whole area
        // is hidden and alarmSystemSwitch stays null.
        if (CuVersion.isCuSupportSensor())
        {
            alarmSystemSwitch = (Switch) view.findViewById(R.id.alarm_system_switch);
            alarmSystemSwitch.setChecked(Globals.cuData.getAlarmSystem().show);
            // getAlarmSystem().show changes only when setShowAlarmSystem succeeds.
            alarmSystemSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                CuInterface.setShowAlarmSystem(isChecked, (object, errorFlag) ->
                {
                    if (!errorFlag)
                    {
                        Globals.cuData.getAlarmSystem().show = isChecked;
                    }
                });
            });
        }
        else
        {
            alarmSystemLinearLayout.setVisibility(View.GONE);
        }
        return view;
    }

    private void setNewNetworkManager(RemoteConnectionType rctTypeNew)
    {
        CentralUnitLocal openedPlace = Globals.currentCentralUnit;
        if (CuConnectionManager.isDemoMode())
        {
            return;
        }
        if (openedPlace.rct == rctTypeNew)
        {
            return;
        }

        switch (rctTypeNew)
        {
            case DynamicIp:
            case StaticIp:
                Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.TCP2Way, CuConnectionManager.ConnectionMode.External);
                break;
            case Disabled:
                Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.TCP2Way, CuConnectionManager.ConnectionMode.Internal);
                break;
            case Server:
                Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.TCPSwitch, CuConnectionManager.ConnectionMode.External);
                break;
        }

    }

    /**
     * Syncs the remote access section with cuData. The UPnP label is first set from the switch's
     * current state; at the end both the switch and the label are reset from cuData.pnpe, so
     * cuData decides the final state.
     */
    private void refreshConnectionTypeParamsGUI(boolean isRctEnabled)
    {
        if (upnpStateSwitch.isChecked())
        {
            upnpStateTextView.setText(getString(R.string.str_upnp_enable));
        }
        else
        {
            upnpStateTextView.setText(getString(R.string.str_upnp_disable));
        }
        textViewRemoteAccessTitle.setText(String.format(getString(R.string.setup_address_hint), getRctLabel(Globals.cuData.rct)));
        cuIPExternalTextView.setText(String.format("%s:%d", Globals.cuData.ip, Globals.cuData.port));

        // Units without rct support get a two-entry list. The selection below is
        // cuData.rct.ordinal(), and setConnectionTypeParamsVisability maps positions back through
        // RemoteConnectionType.values(), so these two labels must sit at the positions of their
        // enum constants.
        if (isRctEnabled)
        {
            enableAccessSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, RemoteConnectionType.values()));
        }
        else
        {
            String[] rctLabels = new String[]{"Disabled", "Dynamic IP"};
            enableAccessSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, rctLabels));
        }

        // The selection is set after the adapter swap because installing a new adapter discards
        // the old selection.
        enableAccessSpinner.setSelection(Globals.cuData.rct.ordinal());

        if (Globals.cuData.pnpe == true)
        {
            upnpStateSwitch.setChecked(true);
            upnpStateTextView.setText(getString(R.string.str_upnp_enable));
        }
        else
        {
            upnpStateSwitch.setChecked(false);
            upnpStateTextView.setText(getString(R.string.str_upnp_disable));
        }
    }

    /**
     * Shows the controls the selected type uses: none for Disabled and Server, the UPnP switch and
     * port for DynamicIp, and the IP and port for StaticIp.
     */
    private void setConnectionTypeParamsVisability()
    {
        RemoteConnectionType type = RemoteConnectionType.values()[enableAccessSpinner.getSelectedItemPosition()];

        switch (type)
        {
            case Disabled:
            case Server:
                upnpStateSwitch.setVisibility(View.GONE);
                placeIPAddressEditText.setVisibility(View.GONE);
                placePortEditText.setVisibility(View.GONE);
                break;
            case DynamicIp:
                upnpStateSwitch.setVisibility(View.VISIBLE);
                placeIPAddressEditText.setVisibility(View.GONE);
                placePortEditText.setVisibility(View.VISIBLE);
                // A stored port of PORT_MAPPING_INACTIVE means remote access was saved as
                // Disabled, so the port field is filled with DEFAULT_TCPS_PORT rather than -1.
                if (Globals.cuData.port == PORT_MAPPING_INACTIVE)
                {
                    placePortEditText.setText(String.valueOf(Globals.DEFAULT_TCPS_PORT));
                }
                break;
            case StaticIp:
                upnpStateSwitch.setVisibility(View.GONE);
                placeIPAddressEditText.setVisibility(View.VISIBLE);
                placePortEditText.setVisibility(View.VISIBLE);

                if (Globals.cuData.port == PORT_MAPPING_INACTIVE)
                {
                    placePortEditText.setText(String.valueOf(Globals.DEFAULT_TCPS_PORT));
                }
                break;
        }
    }

    /**
     * Returns the localized name of a type; a type outside the four cases yields an empty string.
     */
    private String getRctLabel(RemoteConnectionType type)
    {
        String label = "";

        switch (type)
        {
            case Disabled:
                label = getString(R.string.word_disabled);
                break;
            case Server:
                label = getString(R.string.word_server);
                break;
            case DynamicIp:
                label = getString(R.string.dynamic_ip);
                break;
            case StaticIp:
                label = getString(R.string.fixed_ip);
                break;

        }

        return label;
    }

    /**
     * Posts an error alert on the UI thread, and shows nothing when the fragment has no activity.
     */
    private void connectionErrorDialog(final Object response)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.title_error_alert));
                // A CuStatusResponse with PermissionError gets the not-permitted message. Any
                // other status, any other object, or null (which fails instanceof) gets the
                // generic message.
                if (response instanceof CuStatusResponse)
                {
                    if (((CuStatusResponse) response).status == CuStatusResponse.OperationStatus.PermissionError)
                    {
                        alertDialog.setMessage(getString(R.string.msg_error_not_permitted_alert));
                    }
                    else
                    {
                        alertDialog.setMessage(getString(R.string.msg_error_alert));
                    }
                }
                else
                {
                    alertDialog.setMessage(getString(R.string.msg_error_alert));
                }
                // The OK listener has no body; pressing the dialog button simply dismisses the
                // dialog.
                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alertDialog.show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == 200)
        {
            int grantResult = grantResults[0];
        }
    }
}
