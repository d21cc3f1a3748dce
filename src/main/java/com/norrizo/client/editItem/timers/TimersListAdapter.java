/*
 * Shows a list of timers, one row per TimerListItem, and lets the user switch a timer on or off
 * from its row. getView picks one of four row layouts from two flags: whether switch info is shown
 * and whether the unit is timed with a value. It then gathers the row's views into a
 * TimerItemHolder, whose update method fills them in from the timer's operations and the unit's
 * configured type. In edit mode a tap on the status panel flips the timer's active flag, sends the
 * timer through CuInterface.updateTimer and redraws the row, undoing the flip if the reply reports
 * an error. updateList swaps in a new list and asks the list view to redraw.
 */
package com.norrizo.client.editItem.timers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.louveredShutter.LouveredShutterScenario;
import com.norrizo.client.widgets.SwitchViewForList;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.IRCommand;
import com.norrizo.data.TimedOperation;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.utils.StringTools;

import java.util.Vector;

public class TimersListAdapter extends BaseAdapter {
    /**
     * Rows come from this vector in order; it starts empty, so getCount is 0 until updateList is
     * called.
     */
    private Vector<TimerListItem>   mTimersList = new Vector<TimerListItem>();
    private LayoutInflater          mLayoutInflater;
    private Context                 mContext;
    /**
     * mShowSwitchInfo and showSwitchInfo hold the same constructor value: getView reads
     * showSwitchInfo to choose a "full" layout, and the holder reads mShowSwitchInfo before
     * handing the unit to the switch view.
     */
    private boolean                 mShowSwitchInfo;
    private boolean                 showSwitchInfo;
    /**
     * The error toast text and the "run" and "on" labels are read from resources once here rather
     * than for each row.
     */
    private String                  mChangeTimerStatusErrorMessage;
    private String                  mRunString;
    private String                  mOnString;
    /**
     * Only when true does a row's status panel get a click listener; otherwise rows are
     * display-only.
     */
    private boolean                 editMode;

    public TimersListAdapter(Context context, boolean showSwitchInfo, boolean editMode) {
        this.mContext = context;
        this.mShowSwitchInfo = showSwitchInfo;
        this.showSwitchInfo = mShowSwitchInfo;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mChangeTimerStatusErrorMessage = mContext.getString(R.string.change_timer_status_error_message);
        this.mRunString = mContext.getString(R.string.run_lower);
        this.mOnString = mContext.getString(R.string.on_lower);
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        return mTimersList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTimersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id names a different timer after updateList
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is overwritten, so every row gets a
        // fresh holder and no view state carries over from another timer.
        TimerListItem timerListItem = mTimersList.elementAt(position);
        UnitItem unitItem = timerListItem.unitItem;

        // For example, with switch info shown and a unit timed with a value,
        // timers_list_item_full_value is used; with switch info hidden and a unit without a value,
        // timers_list_item is used.
        if (showSwitchInfo) {
            if (unitItem.isTimedWithValue())
                convertView = mLayoutInflater.inflate(R.layout.timers_list_item_full_value, parent, false);
            else
                convertView = mLayoutInflater.inflate(R.layout.timers_list_item_full, parent, false);
        } else {
            if (unitItem.isTimedWithValue())
                convertView = mLayoutInflater.inflate(R.layout.timers_list_item_value, parent, false);
            else
                convertView = mLayoutInflater.inflate(R.layout.timers_list_item, parent, false);
        }

        final TimerItemHolder holder = new TimerItemHolder();
        holder.switchViewForList = (SwitchViewForList) convertView.findViewById(R.id.listSwitchView);
        holder.daysText = (TextView) convertView.findViewById(R.id.daysString);
        holder.isAstronomical = (ImageView) convertView.findViewById(R.id.isAstronomical);
        holder.onTimeLabel = (TextView) convertView.findViewById(R.id.onLabel);
        holder.onTimeText = (TextView) convertView.findViewById(R.id.onData);
        // Value layouts carry state and value text views, the others an off-time label and text;
        // the fields of the other kind stay null, so update may only touch the fields that match
        // isTimedWithValue.
        if (unitItem.isTimedWithValue()) {
            holder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
            holder.valueTextView = (TextView) convertView.findViewById(R.id.valueTextView);
        } else {
            holder.offTimeLabel = (TextView) convertView.findViewById(R.id.offLabel);
            holder.offTimeText = (TextView) convertView.findViewById(R.id.offData);
        }

        // mode 0 is a plain time; 1 is sunrise, any other mode sunset
        if (holder.isAstronomical != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout for plain-time rows.
            holder.isAstronomical.setVisibility((timerListItem.mode != 0) ? View.VISIBLE : View.INVISIBLE);
            if (timerListItem.mode != 0) {
                holder.isAstronomical.setImageResource((timerListItem.mode == 1) ?
                        R.drawable.sunrize_blue : R.drawable.sunset_blue);
            }
        }
        holder.statusButton = (ImageButton) convertView.findViewById(R.id.timerStatus);
        // The button is made non-clickable so it does not consume taps; they reach the status
        // panel, which carries the listener.
        holder.statusButton.setClickable(false);
        holder.statusPanel = (RelativeLayout) convertView.findViewById(R.id.timerStatusPanel);

        if (editMode) {
            holder.statusPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    OrLogger.debug("OnClickTimer " + timerListItem.active);

                    if (timerListItem != null) {
                        // The active flag is flipped and the row redrawn before the reply arrives.
                        // On error a toast is shown, the flag is flipped back and the row redrawn.
                        timerListItem.active = !timerListItem.active;
                        // The request carries the already flipped flag, so the control unit is
                        // asked for the new state.
                        CuInterface.updateTimer(timerListItem, new CuResponseHandler() {
                            @Override
                            public void onReceive(final Object object, final boolean error) {
                                // The reply is handled through view.post so the toast and the
                                // rollback redraw run on the UI thread; on success nothing is
                                // done, because the row already shows the new state.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (error) {
                                            Toast.makeText(mContext, mChangeTimerStatusErrorMessage, Toast.LENGTH_LONG).show();
                                            timerListItem.active = !timerListItem.active;
                                            holder.update(timerListItem, unitItem);
                                        }
                                    }
                                });
                            }
                        });

                        // This redraw runs right after the request is sent, without waiting for
                        // the reply.
                        holder.update(timerListItem, unitItem);
                    }
                }
            });
        }

        // Fills the fresh row once; the click path above calls update again on this same holder.
        holder.update(timerListItem, unitItem);

        return convertView;
    }

    /**
     * The caller's Vector is kept by reference, so the caller and the adapter share it from here
     * on.
     */
    public void updateList(Vector<TimerListItem> timersList) {
        mTimersList = timersList;
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views; fields whose views are absent from the inflated layout stay null.
     */
    public class TimerItemHolder {
        ImageButton statusButton;
        RelativeLayout statusPanel;
        TextView daysText;
        TextView onTimeText;
        TextView offTimeText;
        TextView stateTextView;
        TextView valueTextView;

        TextView    onTimeLabel;
        TextView    offTimeLabel;

        ImageView isAstronomical;
        SwitchViewForList switchViewForList;

        /**
         * Sets the type-specific value text and labels first, then the active state, the days and
         * the times; it returns without change when timerListItem is null.
         */
        public void update(TimerListItem timerListItem, UnitItem unitItem) {
            if (timerListItem == null) {
                return;
            }

            if (unitItem != null) {
                // Value text comes only from the first operation; a value unit without operations
                // skips both this switch and the else-if below, so the layout's default labels
                // stay.
                if (unitItem.isTimedWithValue() && timerListItem.operations.size() > 0) {
                    EndUnitType.ConfiguredType cType = unitItem.getConfiguredType();

                    TimedOperation op = timerListItem.operations.get(0);
                    // Configured types without a case leave the value and state views as inflated.
                    switch (cType) {
                        case BOILER_TIMED:
                            // The product is truncated to whole minutes; anything that truncates
                            // to 0 or below shows "off" and hides the state text.
                            int amount = (int) (op.value * Globals.BOILER_VALUE_FACTOR);
                            if (amount > 0) {
                                valueTextView.setText(StringTools.minutesToHoursOneLine(NorriZoApp.app, amount));
                                stateTextView.setText(NorriZoApp.app.getString(R.string.state_on_for));
                            } else {
                                valueTextView.setText(NorriZoApp.app.getString(R.string.off));
                                stateTextView.setVisibility(View.GONE);
                            }
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            break;
                        case IR_DEVICE:
                            OrLogger.debug("Update : " + op.value);

                            try {
                                IRDevice irDevice = (IRDevice)unitItem;
                                // When op.value matches a known command, its name is shown and its
                                // code is written back into op.value, changing the operation
                                // itself; no match shows "--".
                                IRCommand irCommand = irDevice.getIRCommand(op.value);
                                if (irCommand != null) {
                                    op.value = irCommand.code;
                                    valueTextView.setText(irCommand.name);
                                } else {
                                    valueTextView.setText("--");
                                }
                            } catch (Exception e) {
                                // A unit that is not an IRDevice is only logged and the value text
                                // keeps its layout default; the state and time labels below are
                                // still set.
                                OrLogger.debug("IR Device Casting Error : ");
                            }
                            stateTextView.setText(NorriZoApp.app.getString(R.string.state_label));
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            break;
                        case DIMMER:
                            // Example: value 0 shows "off" and hides the state label, while value
                            // 45 shows "45%".
                            if (op.value == 0) {
                                stateTextView.setVisibility(View.GONE);
                                valueTextView.setText(NorriZoApp.app.getString(R.string.off));
                            } else {
                                stateTextView.setText(NorriZoApp.app.getString(R.string.state_label));
                                valueTextView.setText(op.value + "%");
                            }
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            break;
                        case SHUTTER:
                            // The shown figure is the closed share: value 30 shows "70%" closed,
                            // while 100 or more shows opened with the state label hidden.
                            if (op.value < 100) {
                                valueTextView.setText((100 - op.value) + "%");
                                stateTextView.setText(NorriZoApp.app.getString(R.string.state_closed));
                            } else {
                                valueTextView.setText(NorriZoApp.app.getString(R.string.state_opened));
                                stateTextView.setVisibility(View.GONE);
                            }
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            break;
                        case LOUVERED_SHUTTER:
                            // The shutter percentage is extracted from op.value by
                            // LouveredShutterScenario and then shown as for a plain shutter.
                            int shutterPercentage = LouveredShutterScenario.extractShutterPercentage(op.value);
                            if (shutterPercentage < 100) {
                                valueTextView.setText((100 - shutterPercentage) + "%");
                                stateTextView.setText(NorriZoApp.app.getString(R.string.state_closed));
                            } else {
                                valueTextView.setText(NorriZoApp.app.getString(R.string.state_opened));
                                stateTextView.setVisibility(View.GONE);
                            }
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            break;
                        case SOMFY:
                            // Somfy and thermostat values go unchanged to Globals helpers for
                            // their text, with the state label hidden.
                            int somfyState = op.value;
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            stateTextView.setVisibility(View.GONE);
                            valueTextView.setText(Globals.getSomfyValueText(somfyState));
                            break;
                        case THERMOSTAT:
                            int thermostatValue = op.value;
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            stateTextView.setVisibility(View.GONE);
                            valueTextView.setText(Globals.getThermostatValueText(thermostatValue));
                            break;
                        case ALARM_SYSTEM:
                            onTimeLabel.setText(NorriZoApp.app.getString(R.string.state_time));
                            stateTextView.setVisibility(View.GONE);
                            // op.value is used as an index into AlarmMode.values(), so it must be
                            // a valid ordinal; the shown name comes from the current alarm system
                            // data.
                            AlarmMode alarmMode = AlarmMode.values()[op.value];
                            String text = Globals.cuData.getAlarmSystem().getAlarmModeName(alarmMode);
                            valueTextView.setText(text);
                            break;
                    }
                } else if (!unitItem.isTimedWithValue()) {
                    // LOGIC units hide the off time and label their single time "run"; other units
                    // without a value show both times with an "on" label.
                    if (unitItem.getConfiguredType() == EndUnitType.ConfiguredType.LOGIC) {
                        offTimeLabel.setVisibility(View.GONE);
                        offTimeText.setVisibility(View.GONE);
                        onTimeLabel.setText(mRunString);
                    } else {
                        offTimeLabel.setVisibility(View.VISIBLE);
                        offTimeText.setVisibility(View.VISIBLE);
                        onTimeLabel.setText(mOnString);
                    }
                }
                if (mShowSwitchInfo)
                    switchViewForList.setItem(unitItem);
            }

            // The selected state mirrors the active flag, so both the click path's flip and its
            // rollback show up here.
            statusButton.setSelected(timerListItem.active);

            TimedOperation onItem = null;
            TimedOperation offItem = null;
            String daysString = null;

            // The days text comes from the first operation; an operation with value 0 counts as
            // off and any other as on, and a later match replaces an earlier one. Example: an
            // operation at 07:00 with value 1 and one at 22:00 with value 0 give 07:00 as on and
            // 22:00 as off; two nonzero operations keep only the second as on.
            for (int n = 0; n < timerListItem.operations.size(); n++) {
                TimedOperation oi = timerListItem.operations.elementAt(n);
                if (daysString == null) {
                    daysString = oi.getDaysString();
                }
                if (oi.value == 0) {
                    offItem = oi;
                } else {
                    onItem = oi;
                }
            }

            // A timer without operations gets empty days text and "--:--" for its times.
            if (daysString != null) {
                daysText.setText(daysString);
            } else {
                daysText.setText("");
            }
            if (onItem != null) {
                onTimeText.setText(onItem.getTimeString());
            } else {
                onTimeText.setText("--:--");
            }

            // Value layouts have no off views. They show one time: the on operation's, or the off
            // operation's when every value is 0 (a timer without operations keeps "--:--").
            if (!unitItem.isTimedWithValue()) {
                if (offItem != null) {
                    offTimeText.setText(offItem.getTimeString());
                } else {
                    offTimeText.setText("--:--");
                }
            } else {
                if (onItem != null) {
                    onTimeText.setText(onItem.getTimeString());
                } else if (offItem != null) {
                    onTimeText.setText(offItem.getTimeString());
                }
            }
        }
    }
}
