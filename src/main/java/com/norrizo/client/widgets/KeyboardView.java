/*
 * Numeric keypad that edits a timer value held in a TimerCounterItem and shows it in a text field.
 * The inflated keyboard layout supplies the digit, clear and backspace keys. onClick sends each
 * press to the counter, colors the field black or red by the returned validity, rewrites its text
 * and reports the validity and the seconds to the OnChangedListener. Presses are ignored until
 * setEnableState(true) is called, and the host sets the value and the limit through setValue and
 * setMaxValueInSeconds.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrizo.client.R;

public class KeyboardView extends FrameLayout implements View.OnClickListener {

    private EditText mTimerStringField;
    private OnChangedListener onChangedListener;
    /**
     * Validity from the last counter edit, or true after setValue; it decides the field's color
     * and is passed to the listener.
     */
    private boolean valid;

    private TimerCounterItem timerCounterItem;
    private TimerCounterItem maxTimerCounterItem;
    private LinearLayout maximumValueLabel;
    private TextView maximumValueTextView;

    /**
     * Starts false, so onClick drops every key press until the host enables the view.
     */
    private boolean mEnableState = false;

    public interface OnChangedListener {
        void onChanged(boolean valid, int timeInSeconds);
    }

    public KeyboardView(Context context) {
        super(context);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private KeyboardView setValid(boolean b) {
        this.valid = b;
        return this;
    }

    public void setOnDataChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    private void init() {
        inflate(getContext(), R.layout.keyboard, this);

        // Both counters start from the string "000000". initViews reads the field's first text
        // from timerCounterItem, so these must be created before it runs.
        timerCounterItem = new TimerCounterItem("000000");
        maxTimerCounterItem = new TimerCounterItem("000000");

        initViews();
    }

    private void initViews() {
        mTimerStringField = $(R.id.timer_string_field);
        mTimerStringField.setText(timerCounterItem.getTimerString());
        $(R.id.t9_key_0).setOnClickListener(this);
        $(R.id.t9_key_1).setOnClickListener(this);
        $(R.id.t9_key_2).setOnClickListener(this);
        $(R.id.t9_key_3).setOnClickListener(this);
        $(R.id.t9_key_4).setOnClickListener(this);
        $(R.id.t9_key_5).setOnClickListener(this);
        $(R.id.t9_key_6).setOnClickListener(this);
        $(R.id.t9_key_7).setOnClickListener(this);
        $(R.id.t9_key_8).setOnClickListener(this);
        $(R.id.t9_key_9).setOnClickListener(this);
        $(R.id.t9_key_clear).setOnClickListener(this);
        $(R.id.t9_key_backspace).setOnClickListener(this);

        maximumValueLabel = $(R.id.max_value_label);
        maximumValueTextView = $(R.id.maximum_value);
    }


    @Override
    public void onClick(View v) {

        if (!mEnableState) {
            return;
        }

        // Digit keys are recognised by their tag rather than their id, and the key's own label is
        // the digit pushed into the counter.
        if (v.getTag() != null && "number_button".equals(v.getTag())) {
            TextView symbol = (TextView) v;
            setValid(timerCounterItem.pushDigit(symbol.getText()));
            mTimerStringField.setTextColor(valid ? Color.BLACK : Color.RED);

            mTimerStringField.setText(timerCounterItem.getTimerString());
            // The digit path reports here and returns, so the listener is called once per press
            // and not again at the end.
            onChangedListener.onChanged(valid, timerCounterItem.getTimeInSeconds());
            return;
        }

        // An untagged view with any other id changes nothing here but still triggers the report
        // below.
        switch (v.getId()) {
            case R.id.t9_key_clear:
                // Clear goes through setValue(0), which also marks the value valid before the
                // listener is told.
                setValue(0);
                break;
            case R.id.t9_key_backspace:
                setValid(timerCounterItem.deleteChar());
                mTimerStringField.setTextColor(valid ? Color.BLACK : Color.RED);
                mTimerStringField.setText(timerCounterItem.getTimerString());
        }

        onChangedListener.onChanged(valid, timerCounterItem.getTimeInSeconds());
    }

    public String getInputText() {
        return mTimerStringField.getText().toString();
    }

    public int getTimerInSeconds() {
        return timerCounterItem.getTimeInSeconds();
    }

    /**
     * Sets the value and forces it valid without calling the listener; the clear key in onClick
     * reports the change itself afterwards.
     */
    public void setValue(int value) {
        timerCounterItem.setValueInSeconds(value);

        valid = true;
        mTimerStringField.setTextColor(valid ? Color.BLACK : Color.RED);
        mTimerStringField.setText(timerCounterItem.getTimerString());
    }


    /**
     * Unchecked cast whose type is inferred from the assignment target, so a mismatched view type
     * fails with ClassCastException at the caller.
     */
    protected <T extends View> T $(int id) {
        return (T) super.findViewById(id);
    }

    /**
     * The limit goes only to timerCounterItem, the counter the keys edit, and the label shows that
     * counter's formatted text for it.
     */
    public void setMaxValueInSeconds(int maxValueInSeconds) {
        timerCounterItem.setMaxValueInSeconds(maxValueInSeconds);
        maximumValueTextView.setText(timerCounterItem.getTimerMaxString());
    }

    public void setMaximumValueLabelVisibility(int visibility) {
        maximumValueLabel.setVisibility(visibility);
    }

    /**
     * Alpha and clickability only affect this container; the key views keep their own listeners,
     * so the mEnableState check in onClick is what makes them ignore presses.
     */
    public void setEnableState(boolean state) {
        setAlpha(state ? 1f : 0.5f);
        setClickable(state);
        mEnableState = state;
    }
}
