/*
 * Reads the switch from the shared NorriZoApp.app.switchForAction when the view is built, then
 * asks the CU for its stored period and fills the keypad when the reply arrives. The two buttons
 * send either a set-default request or a one-shot operation. Each CU reply arrives through a
 * CuResponseHandler callback, and every UI change it causes is posted to the UI thread through the
 * host activity. A reply that arrives after the fragment lost its activity is dropped.
 * setOnceButtonVisibility must be called before the view is created to have any effect, while the
 * listener is read only when a reply comes in.
 */
package com.norrizo.client.editItem.switches;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.UnitItemValue;
import com.norrizo.client.cuInterface.protocol.UnitItemValueResponse;
import com.norrizo.client.widgets.KeyboardView;
import com.norrizo.data.UnitItem;

/**
 * Options of the timed switch in NorriZoApp.app.switchForAction: the period it stays on, typed as
 * HH:MM:SS and stored in the CU as its default, and a button that runs it once now. The host
 * learns what was done through OnOperateListener: OPERATE_ONCE after the run, OPERATE_SET_DEFAULT
 * after the period was stored.
 */
public class TimedSwitchOptionsFragment extends Fragment {

    /**
     * Operation codes handed to OnOperateListener.onOperate; they are not sent to the CU.
     */
    public static final int OPERATE_ONCE = 0;
    public static final int OPERATE_SET_DEFAULT = 1;

    /**
     * The keypad takes at most 8:59:59.
     */
    private static final int MAX_PERIOD_IN_SECONDS = 9 * 3600 - 1;

    /**
     * May stay null; then successes go unreported and only failures are shown.
     */
    private OnOperateListener mOnOperateListener;
    /**
     * Read only in onCreateView, so changing it after the view exists shows nothing until the view
     * is rebuilt.
     */
    private boolean onceButtonVisible = true;
    /**
     * Set in onCreateView; every request below uses its unitId and type.
     */
    private UnitItem mUnitItem;
    private KeyboardView mKeyboardView;
    private Button mSetDefaultButton;

    public interface OnOperateListener {
        void onOperate(int operation);
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public TimedSwitchOptionsFragment setOnceButtonVisibility(boolean visible) {
        this.onceButtonVisible = visible;
        return this;
    }

    public void setOnOperateListener(OnOperateListener onOperateListener) {
        this.mOnOperateListener = onOperateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timed_switch_options, container, false);

        // Captured once per view, so later changes to switchForAction do not retarget this screen.
        mUnitItem = NorriZoApp.app.switchForAction;

        mSetDefaultButton = (Button) rootView.findViewById(R.id.setDefaultButton);
        Button onceButton = (Button) rootView.findViewById(R.id.onceButton);
        onceButton.setVisibility(onceButtonVisible ? View.VISIBLE : View.GONE);

        mKeyboardView = (KeyboardView) rootView.findViewById(R.id.timedSwitchKeyboard);
        // A period of zero never enables Set default: 0:00:00 keeps it off, while 0:01:30 (90
        // seconds) turns it on if the keypad calls it valid.
        mKeyboardView.setOnDataChangedListener((valid, timeInSeconds) -> mSetDefaultButton.setEnabled(valid && timeInSeconds > 0));
        // 9 * 3600 - 1 is 32399 seconds, which is 8:59:59.
        mKeyboardView.setMaxValueInSeconds(MAX_PERIOD_IN_SECONDS);
        mKeyboardView.setMaximumValueLabelVisibility(View.VISIBLE);
        // The keypad starts at zero and Set default starts disabled; only the CU reply or the
        // user's entry changes that.
        mKeyboardView.setValue(0);
        mKeyboardView.setEnableState(true);
        mSetDefaultButton.setEnabled(false);

        // The request is asynchronous, so the keypad may already be edited when the reply
        // overwrites it.
        loadDefaultPeriod();

        // Sends whatever the keypad holds at click time, in seconds.
        mSetDefaultButton.setOnClickListener(v -> setDefaultPeriod(mKeyboardView.getTimerInSeconds()));
        onceButton.setOnClickListener(v -> operateOnce());

        return rootView;
    }

    /**
     * Shows the period the CU holds now. On failure the keypad stays at zero.
     */
    private void loadDefaultPeriod() {
        CuInterface.getDefaultPeriodTimedSwitch(new UnitItemValue(mUnitItem.unitId, mUnitItem.type, 0), new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                Activity activity = getActivity();
                // Drops the reply on an error, on a detached fragment, or on a reply of another
                // type.
                if (error || activity == null || !(response instanceof UnitItemValueResponse)) {
                    return;
                }
                // Read on the reply thread and captured for the UI-thread block.
                final int period = ((UnitItemValueResponse) response).value;
                activity.runOnUiThread(() -> {
                    // Periods outside 1..32399 are ignored; for example 0 or 36000 leave the
                    // keypad at zero and the button disabled.
                    if (period > 0 && period <= MAX_PERIOD_IN_SECONDS) {
                        mKeyboardView.setValue(period);
                        mSetDefaultButton.setEnabled(true);
                    }
                });
            }
        });
    }

    private void setDefaultPeriod(int periodInSeconds) {
        // After a success the host receives OPERATE_SET_DEFAULT; the keypad is not re-read from
        // the CU.
        CuInterface.setDefaultPeriodTimedSwitch(new UnitItemValue(mUnitItem.unitId, mUnitItem.type, periodInSeconds), new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                reportResult(error, OPERATE_SET_DEFAULT);
            }
        });
    }

    /**
     * Turns the switch on; it goes off by itself when its period ends.
     */
    private void operateOnce() {
        UnitItemOperation operation = new UnitItemOperation();
        operation.unitId = mUnitItem.unitId;
        operation.type = mUnitItem.type;
        operation.newState = 100;
        CuInterface.performUnitOperation(operation, new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                reportResult(error, OPERATE_ONCE);
            }
        });
    }

    /**
     * A failure is shown and not reported; a success goes to the listener on the UI thread.
     */
    private void reportResult(boolean error, int operation) {
        // A null activity means the fragment is detached; then even a failure is not shown.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The toast and the listener must run on the UI thread, while onReceive may not.
        activity.runOnUiThread(() -> {
            if (error) {
                Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            } else if (mOnOperateListener != null) {
                mOnOperateListener.onOperate(operation);
            }
        });
    }
}
