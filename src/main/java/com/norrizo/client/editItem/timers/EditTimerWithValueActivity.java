/*
 * Shows a screen for adding, editing or deleting one timer of the current unit, where a timer
 * pairs a start time and a weekday mask with a device value such as a dimmer level, shutter
 * position or alarm mode. The shared app object picks the mode: addTimerFlag starts a new
 * TimedOperation with a per-type default value, otherwise timerForAction supplies the timer whose
 * operation is loaded. Picked time, days, astronomic mode and value all collect into onOperation,
 * and save or delete sends the timer through CuInterface. One response handler serves every
 * request and reads mOperation and mTimerItem, so both are set before each call; on success it
 * updates the unit's timer list and closes the screen.
 */
package com.norrizo.client.editItem.timers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddTimerResponse;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.dialogs.ListSelectionDialog;
import com.norrizo.client.editItem.EditItemBaseActivity;
import com.norrizo.client.louveredShutter.LouveredShutterScenario;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.IRCommand;
import com.norrizo.data.TimedOperation;
import com.norrizo.data.TimerItem;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.data.alarm.AlarmSystem;
import com.norrizo.utils.StringTools;

import java.util.ArrayList;
import java.util.Calendar;

public class EditTimerWithValueActivity extends EditItemBaseActivity {
    /**
     * Records which request is in flight so the shared response handler knows whether to store a
     * new timer id, remove a timer, or just close.
     */
    private enum Operation {ADD, UPDATE, DELETE}

    /**
     * The single operation being edited; every value dialog writes into its value field, and save
     * fills in its days and time before sending.
     */
    TimedOperation onOperation = null;
    TextView valueTextView;

    private TextView value2TextView;

    private LinearLayout timerTypeContainer;
    private CuResponseHandler mExitHandler;
    private Operation mOperation;
    private TimerItem mTimerItem;
    private Context mContext;
    private DaysButtonPanel daysButtonPanel;
    AstronomicHandler astronomicHandler;

    // time picker
    public static final String TIMEPICKER_TAG = "timepicker";
    private boolean mPickOnTime = true;
    /**
     * Starting mode handed to AstronomicHandler; in edit mode it is replaced by the stored timer's
     * mode right after the handler is built.
     */
    private int timerMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        FrameLayout containerFrame = findViewById(R.id.container);
        // Inflates the timer layout into the base activity's container frame, so the base title
        // and unit fields stay usable.
        RelativeLayout mainLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_edit_timer_with_value, containerFrame, false);
        containerFrame.addView(mainLayout);

        daysButtonPanel = new DaysButtonPanel(this);

        // Only louvered shutters show the second value row; for every other type value2TextView
        // stays null, which the click wiring at the end checks.
        if(mUnitItem.getConfiguredType() == ConfiguredType.LOUVERED_SHUTTER) {
            findViewById(R.id.louveredStateLayout).setVisibility(View.VISIBLE);
            value2TextView = (TextView) findViewById(R.id.value2TextView);
        }

        TextView titleTextView = findViewById(R.id.titleForValueTextView);
        valueTextView = findViewById(R.id.valueTextView);
        TextView onTimeTextView = findViewById(R.id.onTimeText);
        // The tag marks this view as the start-time field; the click listener reads it into
        // mPickOnTime, which decides whether a picked time is written back here.
        onTimeTextView.setTag(true);

        ImageButton onClearTimer = findViewById(R.id.onClearTimer);
        onClearTimer.setOnClickListener(v -> onTimeTextView.setText(getString(R.string.set_time)));

        timerTypeContainer = findViewById(R.id.timerTypeContainer);
        // The handler builds the timer-type controls in this container; its getTimerMode result is
        // what save stores in the timer.
        astronomicHandler = new AstronomicHandler(timerTypeContainer,timerMode);

        Button saveButton = findViewById(R.id.saveButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        Button deleteTimer = findViewById(R.id.delTimerButton);

        // Add mode: no existing timer is read, and defaults are chosen per unit type.
        if (NorriZoApp.app.addTimerFlag == true) {
            int todayDay;
            Calendar todayCalendar = Calendar.getInstance();
            todayDay = todayCalendar.get(Calendar.DAY_OF_WEEK);
            // Calendar.DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so shifting 1 by day
            // minus one preselects today: Sunday gives 0x01, Monday 0x02, Saturday 0x40.
            daysButtonPanel.init(CuVersion.isCuSupportHoliday(), 0x01 << (todayDay - 1) );

            mTitleTextView.setText(getString(R.string.add_timer_title));
            deleteTimer.setVisibility(View.GONE);
            onOperation = new TimedOperation();
            // Default value for types without their own case below.
            onOperation.value = 100;
            if (mUnitItem.getConfiguredType() == ConfiguredType.THERMOSTAT) {
                // For a thermostat the unit value is cleared, the Thermostat wrapper is turned
                // off, and the resulting encoded value is read back, so the default is whatever
                // that class uses for the off state.
                onOperation.value = 0;
                mUnitItem.value = 0;
                Thermostat thermostat = new Thermostat(mUnitItem);
                thermostat.setTurnedOn(false);
                onOperation.value = thermostat.getUnitItem().value;
            } else if (mUnitItem.getConfiguredType() ==  ConfiguredType.ALARM_SYSTEM) {
                // Alarm values are stored as AlarmMode ordinals, and the display code later turns
                // them back with AlarmMode.values().
                onOperation.value = AlarmMode.DISARMED.ordinal();
            }
        } else
        {
            // Lets pick the timer to edit according to previous selection
            if (NorriZoApp.app.timerForAction == null) {
                // Without a selected timer there is nothing to edit, so the screen closes at once
                // with the same fade used by every other exit.
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                return;
            }

            TimerItem timer = NorriZoApp.app.timerForAction;
            astronomicHandler.setTimerMode(timer.mode);
            mTitleTextView.setText(getString(R.string.edit_timer_title));

            int timerDays = 0;

            // currently we support only 1 timed operation per timer !
            {
                // Each pass overwrites both variables, so when several operations exist the last
                // one supplies the days and becomes the edited operation.
                for (int i=0; i < timer.operations.size(); i++)
                {
                    TimedOperation operation = timer.operations.elementAt(i);
                    timerDays = operation.days;
                    onOperation = operation;
                }
            }
            daysButtonPanel.init(CuVersion.isCuSupportHoliday(), timerDays);

            // Shows the stored start time; the click listener below parses this text back to seed
            // the picker.
            onTimeTextView.setText(onOperation.getTimeString());
        }

        // The callback builds a throwaway TimedOperation only to format hour and minute the same
        // way stored operations format their time.
        TimePickerDialog tpd = TimePickerDialog.newInstance((radialPickerLayout, hour, minute) -> {
            TimedOperation to = new TimedOperation();
            to.hour = hour;
            to.min = minute;

            // mPickOnTime is always true here because it comes from the tag set on the start-time
            // field.
            if (mPickOnTime) {
                onTimeTextView.setText(to.getTimeString());
            }
        },0,0,true,false);

        onTimeTextView.setOnClickListener(v -> {
            mPickOnTime = (Boolean)v.getTag();
            Calendar currentTime = Calendar.getInstance();
            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentTime.get(Calendar.MINUTE);

            // Text of the form "07:30" splits into two parts and seeds the picker with 7 and 30;
            // any text that does not give exactly two parts leaves the current time as the start.
            String catchTime = onTimeTextView.getText().toString();
            String []parsedTime = catchTime.split(":");
            if (parsedTime.length == 2) {
                hour = Integer.parseInt(parsedTime[0]);
                minute = Integer.parseInt(parsedTime[1]);
            }
            tpd.setStartTime(hour,minute);
            tpd.show(getFragmentManager(),TIMEPICKER_TAG);
        });

        cancelButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        });

        // Callbacks from CuInterface are moved onto the UI thread before touching views or showing
        // a Toast.
        mExitHandler = (response, error) -> runOnUiThread(() -> {
            if (error) {
                // On error the screen stays open so the user can retry; nothing in the unit's
                // timer list changes.
                Toast.makeText(mContext,getString(R.string.operation_failed),Toast.LENGTH_LONG).show();
            } else {
                if (mOperation == Operation.ADD)
                {
                    AddTimerResponse atr = (AddTimerResponse)response;
                    // A new timer has no id until the response returns one, and only then is it
                    // added to the unit's list.
                    mTimerItem.timerId = atr.timerId;

                    mUnitItem.timers.add(mTimerItem);
                }
                else if (mOperation == Operation.DELETE) {
                    mUnitItem.deleteTimer(mTimerItem.timerId);
                }
                // Update needs no list change because save edits the selected timer object in
                // place.
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        });

        saveButton.setOnClickListener(v -> {
            TimerItem ti;
            // Add mode builds a fresh active timer tied to the unit; edit mode reuses the selected
            // timer and empties its operations so the edited one is the only one added back.
            if (NorriZoApp.app.addTimerFlag == true) {
                ti = new TimerItem();
                ti.active = true;
                ti.unitId = mUnitItem.unitId;
                ti.type = mUnitItem.type;
            }
            else {
                ti = NorriZoApp.app.timerForAction;
                ti.operations.clear();
            }
            // Handle the astronomic timer settings.
            ti.mode = astronomicHandler.getTimerMode();

            // Day buttons are read only at save time, so toggling them before saving changes
            // nothing elsewhere.
            onOperation.days = daysButtonPanel.getSelectedDaysMask();

            // The operation is added to the timer only when fromTimeString returns false for the
            // shown start-time text.
            if (onOperation.fromTimeString(onTimeTextView.getText().toString()) == false) {
                ti.operations.add(onOperation);
            }
            if (NorriZoApp.app.addTimerFlag == true) {
                // mOperation and mTimerItem are set before the request so the response handler
                // sees the right action and timer.
                mOperation = Operation.ADD;
                mTimerItem = ti;
                CuInterface.addTimer(ti,mExitHandler);
            }
            else {
                mOperation = Operation.UPDATE;
                CuInterface.updateTimer(ti,mExitHandler);
            }
        });

        // Delete uses the same response handler; on success the timer is removed from the unit by
        // its id.
        deleteTimer.setOnClickListener(v -> {
            TimerListItem ti = NorriZoApp.app.timerForAction;
            if (ti == null)
            {
                Toast.makeText(mContext,getString(R.string.operation_failed),Toast.LENGTH_LONG).show();
                return;
            }
            mOperation = Operation.DELETE;
            mTimerItem = ti;
            CuInterface.deleteTimer(ti,mExitHandler);
        });

        // Fills the value field from the loaded or default value, using the same formatting the
        // value dialogs use after a change.
        switch (mUnitItem.getConfiguredType()) {
            case THERMOSTAT:
                titleTextView.setText(getString(R.string.thermostat_state));
                valueTextView.setText(Globals.getThermostatValueText(onOperation.value));
                break;
            case SOMFY:
                titleTextView.setText(getString(R.string.somfy_state));
                valueTextView.setText(Globals.getSomfyValueText(onOperation.value));
                break;
            case DIMMER:
                titleTextView.setText(getString(R.string.dimmer_state));
                if (onOperation.value == 0) {
                    valueTextView.setText(getString(R.string.off));
                } else {
                    valueTextView.setText(onOperation.value + "%");
                }
                break;
            case BOILER_TIMED:
                titleTextView.setText(getString(R.string.boiler_state));
                // Boiler values scale to minutes through BOILER_VALUE_FACTOR and are truncated to
                // int; zero or less shows the off text.
                int minutes = (int)(onOperation.value*Globals.BOILER_VALUE_FACTOR);
                if (minutes > 0) {
                    valueTextView.setText(StringTools.minutesToHours(NorriZoApp.app,minutes));
                } else {
                    valueTextView.setText(NorriZoApp.app.getString(R.string.off));
                }
                break;
            case SHUTTER:
                titleTextView.setText(getString(R.string.shutter_state));
                // Shutter value is the open percentage, so 30 shows the closed label in upper case
                // followed by 70%, while 100 shows the opened label.
                if (onOperation.value < 100) {
                    valueTextView.setText(getString(R.string.state_closed).toUpperCase() +" " +  (100-onOperation.value) + "%");
                } else {
                    valueTextView.setText(getString(R.string.state_opened).toUpperCase());
                }
                break;
            case LOUVERED_SHUTTER:
                titleTextView.setText(getString(R.string.shutter_state));

                // A louvered shutter value holds both the shutter and slat percentages, split
                // apart by LouveredShutterScenario.
                int shutterPercentage = LouveredShutterScenario.extractShutterPercentage(onOperation.value);
                if (shutterPercentage < 100) {
                    valueTextView.setText(getString(R.string.state_closed).toUpperCase() +" " +  (100-shutterPercentage) + "%");
                } else {
                    valueTextView.setText(getString(R.string.state_opened).toUpperCase());
                }

                int louveredPercentage = LouveredShutterScenario.extractLouveredPercentage(onOperation.value);
                value2TextView.setText(louveredPercentage+"%");
                break;
            case IR_DEVICE:
                titleTextView.setText(getString(R.string.ir_command));

                IRDevice irDevice = (IRDevice)mUnitItem;
                // When the stored value matches a command it is replaced by that command's code
                // and its name is shown; otherwise a prompt text is shown.
                IRCommand irCommand = irDevice.getIRCommand(onOperation.value);
                if (irCommand != null) {
                    onOperation.value = irCommand.code;
                    valueTextView.setText(irCommand.name);
                } else {
                    valueTextView.setText("Select IR Action");
                }
                break;
            case ALARM_SYSTEM:
                // Converts the stored ordinal back to an AlarmMode; the name comes from the
                // current alarm system's settings.
                AlarmMode mode = AlarmMode.values()[onOperation.value];
                String value = Globals.cuData.getAlarmSystem().getAlarmModeName(mode);
                valueTextView.setText(value);
                break;
        }

        View.OnClickListener onValueClick = v -> {
            ConfiguredType configuredType = mUnitItem.getConfiguredType();
            // The dialogs get a new UnitItem built from the unit with the current operation value,
            // so they open at the value already chosen.
            UnitItem ui = new UnitItem(mUnitItem);
            ui.value = onOperation.value;
            if (onOperation == null) {
                onOperation = new TimedOperation();
            }

            switch (configuredType) {
                case THERMOSTAT:
                    // The dialog item also gets the enabled modes copied from the switch selected
                    // in the app; a null result means the dialog was dismissed and the value is
                    // kept.
                    DialogHelper.getInstance().showThermostatDialog(mContext, new Thermostat(ui).copyEnableModes(NorriZoApp.app.switchForAction).getUnitItem(), false, unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;
                            valueTextView.setText(Globals.getThermostatValueText(unitItem.value));
                        }
                    }).setShowRoomTemperature(false).show();
                    break;
                case DIMMER:
                    DialogHelper.getInstance().showDimmerDialog(mContext,ui, unitItem -> {
                        if (unitItem.value == 0) {
                            valueTextView.setText(getString(R.string.off));
                        } else {
                            valueTextView.setText(unitItem.value + "%");
                        }
                        onOperation.value = unitItem.value;
                    });
                    break;
                case BOILER_TIMED:
                    // Same minute scaling and off text as the initial display, so both views show
                    // a boiler value the same way.
                    DialogHelper.getInstance().showTimerDelayDialog(mContext,ui,unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;
                            int minutes = (int) (onOperation.value*Globals.BOILER_VALUE_FACTOR);
                            if (minutes > 0) {
                                valueTextView.setText(StringTools.minutesToHours(NorriZoApp.app,minutes));
                            } else {
                                valueTextView.setText(NorriZoApp.app.getString(R.string.off));
                            }
                        }
                    });
                    break;
                case SHUTTER:
                    DialogHelper.getInstance().showShutterDialog(mContext, ui, unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;
                            if (onOperation.value < 100) {
                                valueTextView.setText(getString(R.string.state_closed).toUpperCase() + " " + (100 - onOperation.value) + "%");
                            } else {
                                valueTextView.setText(getString(R.string.state_opened).toUpperCase());
                            }
                        }
                    });
                    break;
                case LOUVERED_SHUTTER:
                    DialogHelper.getInstance().showLouveredShutterScenarioDialog(mContext, ui, unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;

                            int shutterPercentage = LouveredShutterScenario.extractShutterPercentage(onOperation.value);
                            if (shutterPercentage < 100) {
                                valueTextView.setText(getString(R.string.state_closed).toUpperCase() + " " + (100 - shutterPercentage) + "%");
                            } else {
                                valueTextView.setText(getString(R.string.state_opened).toUpperCase());
                            }

                            int louveredPercentage = LouveredShutterScenario.extractLouveredPercentage(onOperation.value);
                            value2TextView.setText(louveredPercentage+"%");
                        }
                    });
                    break;
                case SOMFY:
                    DialogHelper.getInstance().showSomfyInteractiveDialog(mContext, ui, false, unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;
                            valueTextView.setText(Globals.getSomfyValueText(unitItem.value));
                        }
                    });
                    break;
                case IR_DEVICE:
                    DialogHelper.getInstance().showIRDeviceDialog(mContext, ui, unitItem -> {
                        if (unitItem != null) {
                            onOperation.value = unitItem.value;
                            // A value of 0 shows the prompt; any other value is looked up as a
                            // command to show its name.
                            if (onOperation.value == 0) valueTextView.setText("Select IR Action");
                            else {
                                IRDevice irDevice = (IRDevice)mUnitItem;
                                String irCommandName = irDevice.getIRCommand(onOperation.value).name;
                                valueTextView.setText(irCommandName);
                            }
                        }
                    });
                    break;
                case ALARM_SYSTEM:

                    // Only these three alarm modes are offered, each stored by its ordinal so the
                    // display code can map it back.
                    ArrayList<ListSelectionDialog.ListSelectionItem> items = new ArrayList<>();
                    AlarmSystem as = Globals.cuData.getAlarmSystem();

                    items.add(new ListSelectionDialog.ListSelectionItem(as.getAlarmModeName(AlarmMode.DISARMED), AlarmMode.DISARMED.ordinal()));
                    items.add(new ListSelectionDialog.ListSelectionItem(as.getAlarmModeName(AlarmMode.ARMED_AWAY), AlarmMode.ARMED_AWAY.ordinal()));
                    items.add(new ListSelectionDialog.ListSelectionItem(as.getAlarmModeName(AlarmMode.ARMED_HOME), AlarmMode.ARMED_HOME.ordinal()));

                    // The selection callback hops to the UI thread before updating onOperation and
                    // the text.
                    new ListSelectionDialog(this, R.style.switchDialog, items, selection -> runOnUiThread(() -> {
                        onOperation.value = selection;
                        AlarmMode mode = AlarmMode.values()[onOperation.value];
                        String value = Globals.cuData.getAlarmSystem().getAlarmModeName(mode);
                        valueTextView.setText(value);
                    })).show();

                    break;
            }
        };

        valueTextView.setOnClickListener(onValueClick);
        // Both value rows open the same dialog, so tapping the slat percentage on a louvered
        // shutter edits the whole combined value.
        if (value2TextView != null) value2TextView.setOnClickListener(onValueClick);
    }
}
