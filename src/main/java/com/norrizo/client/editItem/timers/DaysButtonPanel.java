/*
 * Holds eight toggle buttons as a bitmask of days: button i owns bit 1 << i, and index 7 is the
 * holiday button. After building the panel from an activity or a view, callers must call one of
 * the init overloads, which attach the listeners and preselect days. Selections are read back with
 * getSelectedDaysMask or getSelectedDays. A tap flips one button, a long press picks either that
 * day alone or every day but it, and both then notify the optional parent listener.
 */
package com.norrizo.client.editItem.timers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.norrizo.client.R;

import java.util.ArrayList;
import java.util.List;

public class DaysButtonPanel {
    private Button[] mDaysButton = new Button[8];
    private boolean holidaySupport;

    /**
     * All eight bits including holiday; 127 covers bits 0 to 6 only.
     */
    private static final int FULL_MASK = 255;
    private static final int NO_HOLIDAY_FULL_MASK = 127;

    View.OnClickListener updateParentClickListener;

    private View.OnClickListener daysOnClickListener = v -> {
        v.setSelected(!v.isSelected());
        if (updateParentClickListener != null) {
            updateParentClickListener.onClick(v);
        }
    };

    /**
     * If the pressed day was unselected, it becomes the only one selected; if it was selected, it
     * is cleared and every other day is selected.
     */
    private View.OnLongClickListener dayOnLongClickListener = v -> {
        boolean isTargetDaySelected = v.isSelected();

        for (Button button : mDaysButton) {
            button.setSelected(!((button == v) == isTargetDaySelected));
        }

        // The loop may have selected the holiday button, so it is cleared when holidays are
        // unsupported.
        if (!holidaySupport) {
            mDaysButton[7].setSelected(false);
        }

        if (updateParentClickListener != null) {
            updateParentClickListener.onClick(v);
        }

        return true;
    };

    /**
     * No parent listener here, so taps only toggle buttons.
     */
    public DaysButtonPanel(Activity activity) {
        mDaysButton[0] = (Button) activity.findViewById(R.id.day0);
        mDaysButton[1] = (Button) activity.findViewById(R.id.day1);
        mDaysButton[2] = (Button) activity.findViewById(R.id.day2);
        mDaysButton[3] = (Button) activity.findViewById(R.id.day3);
        mDaysButton[4] = (Button) activity.findViewById(R.id.day4);
        mDaysButton[5] = (Button) activity.findViewById(R.id.day5);
        mDaysButton[6] = (Button) activity.findViewById(R.id.day6);
        mDaysButton[7] = (Button) activity.findViewById(R.id.dayH);
    }

    public DaysButtonPanel(View view, View.OnClickListener updateParentClickListener) {
        mDaysButton[0] = (Button) view.findViewById(R.id.day0);
        mDaysButton[1] = (Button) view.findViewById(R.id.day1);
        mDaysButton[2] = (Button) view.findViewById(R.id.day2);
        mDaysButton[3] = (Button) view.findViewById(R.id.day3);
        mDaysButton[4] = (Button) view.findViewById(R.id.day4);
        mDaysButton[5] = (Button) view.findViewById(R.id.day5);
        mDaysButton[6] = (Button) view.findViewById(R.id.day6);
        mDaysButton[7] = (Button) view.findViewById(R.id.dayH);
        this.updateParentClickListener = updateParentClickListener;
    }

    public void init(boolean holidaySupport, int daysFlag) {
        initBase(holidaySupport);
        selectDaysByMask(daysFlag);
    }

    public void init(boolean holidaySupport, boolean selectAllDays) {
        initBase(holidaySupport);

        int daysFlag = 0;

        if (selectAllDays) {
            daysFlag = holidaySupport ? FULL_MASK : NO_HOLIDAY_FULL_MASK;
        }

        selectDaysByMask(daysFlag);
    }

    private void initBase(boolean holidaySupport) {
        if (holidaySupport) {
            // The holiday button is only ever shown here; without support its visibility stays as
            // the layout defines it.
            mDaysButton[7].setVisibility(View.VISIBLE);
        }

        this.holidaySupport = holidaySupport;

        for (int i = 0; i < mDaysButton.length; i++) {
            mDaysButton[i].setOnClickListener(daysOnClickListener);
            mDaysButton[i].setOnLongClickListener(dayOnLongClickListener);
        }
    }

    /**
     * Day is 1-based: day 1 selects button 0, and 0 or values above 8 are out of range for the
     * array.
     */
    public void selectSingleDay(int day) {
        mDaysButton[day - 1].setSelected(true);
    }

    /**
     * Only sets selections and never clears them, so it assumes a fresh panel; for example, mask 5
     * (binary 101) selects buttons 0 and 2.
     */
    private void selectDaysByMask(int daysFlag) {
        for (int i = 0; i < mDaysButton.length; i++) {
            int dayFlag = 1 << i;
            if ((daysFlag & dayFlag) != 0) {
                mDaysButton[i].setSelected(true);
            }
        }
    }

    /**
     * Returns bit values, not indices: buttons 0 and 2 give [1, 4].
     */
    public List<Integer> getSelectedDays() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < mDaysButton.length; i++) {
            if (mDaysButton[i].isSelected()) {
                int dayFlag = 1 << i;
                list.add(dayFlag);
            }
        }
        return list;
    }

    public int getSelectedDaysMask() {
        int daysMask = 0;
        for (int i = 0; i < mDaysButton.length; i++) {
            if (mDaysButton[i].isSelected()) {
                // Each bit is added at most once, so the sum equals a bitwise OR; for example,
                // buttons 0, 1 and 7 give 1 + 2 + 128 = 131.
                daysMask += (1 << i);
            }
        }
        return daysMask;
    }
}
