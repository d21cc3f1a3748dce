/*
 * Screen for adding, editing or deleting an on/off timer for the unit held by
 * EditItemBaseActivity. onCreate inflates the form into the base container, then reads
 * NorriZoApp.app.addTimerFlag. When adding, it preselects today; otherwise it fills the times,
 * days and mode from NorriZoApp.app.timerForAction and closes at once if there is none. Saving
 * builds an on operation with value 100 and an off operation with value 0 from the two time
 * labels, sharing one day mask, and sends them with CuInterface.addTimer or updateTimer. The
 * shared mExitHandler shows a toast on failure; on success it updates the unit's timers for add
 * and delete and closes the screen.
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
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.AddTimerResponse;
import com.norrizo.client.editItem.EditItemBaseActivity;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.TimedOperation;
import com.norrizo.data.TimerItem;
import com.norrizo.data.TimerListItem;

import java.util.Calendar;

public class EditTimerActivity extends EditItemBaseActivity {
    /**
     * Records which request mExitHandler is answering, since one handler serves add, update and
     * delete.
     */
    private enum Operation {ADD, UPDATE, DELETE}

    private LinearLayout timerTypeContainer;

    private ImageButton mOnClear;
    private TextView mOnLabel;
    private LinearLayout mOnLayout;
    private ImageButton mOffClear;
    private TextView mOffLabel;
    private LinearLayout mOffLayout;
    private TextView mOnTime;
    private TextView mOffTime;
    /**
     * Taken from the tapped label's tag: true for the on label, false for the off label.
     */
    private boolean mPickOnTime = true;
    private DaysButtonPanel daysButtonPanel;
    private Context mContext;
    private Button mDeleteButton;
    private Button mSaveButton;
    private Button mCancelButton;

    public static final String TIMEPICKER_TAG = "timepicker";

    private CuResponseHandler mExitHandler;
    private Operation mOperation;
    private TimerItem mTimerItem;
    private int timerMode = 0;

    AstronomicHandler astronomicHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        FrameLayout content = (FrameLayout) findViewById(R.id.container);
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_edit_timer, content, false);
        content.addView(layout);

        daysButtonPanel = new DaysButtonPanel(this);

        //Time picker
        TimePickerDialog tpd = null;

        mOnLayout = (LinearLayout) findViewById(R.id.timerOnOperation);
        mOnLabel = (TextView) mOnLayout.findViewById(R.id.onStateLabel);
        mOnTime = (TextView) mOnLayout.findViewById(R.id.onTimeText);
        // The shared click listener reads this tag to know which label opened the picker.
        mOnTime.setTag(true);

        mOnClear = (ImageButton) mOnLayout.findViewById(R.id.onClearTimer);
        // Clearing restores the placeholder text, which the picker listener does not parse as a
        // time.
        mOnClear.setOnClickListener(view -> mOnTime.setText(getString(R.string.set_time)));

        mOffLayout = (LinearLayout) findViewById(R.id.timerOffOperation);
        mOffLabel = (TextView) mOffLayout.findViewById(R.id.offStateLabel);
        mOffTime = (TextView) mOffLayout.findViewById(R.id.offTimeText);
        mOffTime.setTag(false);
        mOffClear = (ImageButton) mOffLayout.findViewById(R.id.offClearTimer);
        mOffClear.setOnClickListener(view -> mOffTime.setText(getString(R.string.set_time)));

        mSaveButton = (Button) findViewById(R.id.saveButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);

        mDeleteButton = (Button) findViewById(R.id.delTimerButton);

        timerTypeContainer = (LinearLayout) findViewById(R.id.timerTypeContainer);
        // timerMode is still 0 here; the edit path later loads the stored mode with setTimerMode.
        astronomicHandler = new AstronomicHandler(timerTypeContainer, timerMode);

        // LOGIC units have a single run time, so the off row is hidden and its text is reset to
        // the placeholder.
        if (mUnitItem.getConfiguredType() == EndUnitType.ConfiguredType.LOGIC) {
            mOffLayout.setVisibility(View.GONE);
            mOnLabel.setText(getString(R.string.run));
            mOffTime.setText(getString(R.string.set_time));
        } else {
            mOffLayout.setVisibility(View.VISIBLE);
            mOnLabel.setText(getString(R.string.on));
        }

        if (NorriZoApp.app.addTimerFlag) {
            mTitleTextView.setText(getString(R.string.add_timer_title));
            mDeleteButton.setVisibility(View.GONE);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so, for example, Wednesday gives 4 and bit 1
            // << 3 = 8, which selects button 3.
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // preselect today's day bit
            daysButtonPanel.init(CuVersion.isCuSupportHoliday(), 1 << (currentDay - 1));
        } else {
            if (NorriZoApp.app.timerForAction == null) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return;
            }
            TimerItem timerItem = NorriZoApp.app.timerForAction;
            timerMode = timerItem.mode;
            astronomicHandler.setTimerMode(timerMode);
            TimedOperation onOperation = null;
            TimedOperation offOperation = null;
            int daysFlag = 0;
            // Value 0 marks the off operation and any other value the on one; when several exist,
            // the last of each kind wins. The day mask also comes from the last operation, which
            // is enough when all operations share one mask, as save writes them.
            for (int i = 0; i < timerItem.operations.size(); i++) {
                TimedOperation operation = timerItem.operations.elementAt(i);
                daysFlag = operation.days;
                if (operation.value == 0) {
                    offOperation = operation;
                } else {
                    onOperation = operation;
                }
            }
            mTitleTextView.setText(getString(R.string.edit_timer_title));
            daysButtonPanel.init(CuVersion.isCuSupportHoliday(), daysFlag);
            if (onOperation != null) {
                mOnTime.setText(onOperation.getTimeString());
            }
            if (offOperation != null) {
                mOffTime.setText(offOperation.getTimeString());
            }
        }

        // The picker starts at 0:00, but every tap sets its start time before showing it.
        tpd = TimePickerDialog.newInstance((v, h, m) -> {
            TimedOperation operation = new TimedOperation();
            operation.hour = h;
            operation.min = m;
            if (mPickOnTime) {
                mOnTime.setText(operation.getTimeString());
            } else {
                mOffTime.setText(operation.getTimeString());
            }
        }, 0, 0, true, false);

        final TimePickerDialog finalTpd = tpd;

        View.OnClickListener onOffTimeLayoutOnClickListener = view -> {
            mPickOnTime = (Boolean) (view.getTag());
            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            String timeStr = (mPickOnTime) ? mOnTime.getText().toString() : mOffTime.getText().toString();
            // For example, "07:30" splits into hour 7 and minute 30; text that does not split into
            // two parts leaves the current time as the start.
            String[] parts = timeStr.split(":");
            if (parts.length == 2) {
                h = Integer.parseInt(parts[0]);
                m = Integer.parseInt(parts[1]);
            }
            finalTpd.setStartTime(h, m);
            finalTpd.show(getFragmentManager(), TIMEPICKER_TAG);
        };

        mOnTime.setOnClickListener(onOffTimeLayoutOnClickListener);
        mOffTime.setOnClickListener(onOffTimeLayoutOnClickListener);

        mCancelButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        // The response may arrive off the UI thread, so the handling is posted to it. On failure
        // the screen stays open. An update needs no list change, because the save path edited the
        // timerForAction object in place.
        mExitHandler = (response, failed) -> runOnUiThread(() -> {
            if (failed) {
                Toast.makeText(mContext, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            } else {
                // update timersList
                if (mOperation == Operation.ADD) {
                    // The id assigned in the response is stored on the new timer before it is
                    // added to the unit's list.
                    AddTimerResponse res = (AddTimerResponse) response;
                    mTimerItem.timerId = res.timerId;
                    mUnitItem.timers.add(mTimerItem);
                } else if (mOperation == Operation.DELETE) {
                    mUnitItem.deleteTimer(mTimerItem.timerId);
                }

                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        mSaveButton.setOnClickListener(view -> {
            TimerItem timerItem;

            if (NorriZoApp.app.addTimerFlag) {
                timerItem = new TimerItem();
                timerItem.active = true;
                timerItem.unitId = mUnitItem.unitId;
                timerItem.type = mUnitItem.type;
            } else {
                timerItem = NorriZoApp.app.timerForAction;
                // Edits the chosen timer object itself and drops its old operations before
                // rebuilding them, so the local object changes before the request succeeds.
                timerItem.operations.clear();
            }

            timerItem.mode = astronomicHandler.getTimerMode();

            int daysMask = daysButtonPanel.getSelectedDaysMask();

            TimedOperation operation = new TimedOperation();
            // 100 marks the on operation; the edit path treats any nonzero value as on.
            operation.value = 100;
            operation.days = daysMask;
            if (!operation.fromTimeString(mOnTime.getText().toString())) {
                timerItem.operations.add(operation);
            }

            operation = new TimedOperation();
            operation.value = 0;
            operation.days = daysMask;
            if (!operation.fromTimeString(mOffTime.getText().toString())) {
                timerItem.operations.add(operation);
            }

            if (NorriZoApp.app.addTimerFlag) {
                mOperation = Operation.ADD;
                mTimerItem = timerItem;
                CuInterface.addTimer(timerItem, mExitHandler);
            } else {
                mOperation = Operation.UPDATE;
                CuInterface.updateTimer(timerItem, mExitHandler);
            }
        });

        mDeleteButton.setOnClickListener(view -> {
            TimerListItem timerSelected = NorriZoApp.app.timerForAction;
            if (timerSelected == null) {
                Toast.makeText(mContext, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            } else {
                mOperation = Operation.DELETE;
                // Stored so that, on success, the handler removes the timer with this id from the
                // unit.
                mTimerItem = timerSelected;
                CuInterface.deleteTimer(timerSelected, mExitHandler);
            }
        });
    }
}
