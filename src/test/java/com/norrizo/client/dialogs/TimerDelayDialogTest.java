/*
 * Opens the timer-delay dialog through DialogHelper, enters a time on its keypad and checks the
 * value passed to the callback. Typed digits fill an hours:minutes:seconds field. set() types the
 * digits, presses Set and returns the committed value, which counts three-minute steps. The tests
 * cover rounding to the nearest step, a minimum of one step for any nonzero time, a cap of 100
 * steps (five hours), and an opening value outside the run range showing as zero.
 */
package com.norrizo.client.dialogs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerDelayDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private UnitItem chosen;

    @After
    public void closeTheDialog() {
        DialogHelper.getInstance().hideDialog();
    }

    private TimerDelayDialog open(int value) {
        UnitItem item = new UnitItem();
        item.unitId = 7;
        item.type = 35;
        item.value = value;
        DialogHelper.getInstance().showTimerDelayDialog(activity, item, unit -> chosen = unit);
        return (TimerDelayDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(TimerDelayDialog dialog, String digits) {
        View keypad = dialog.findViewById(R.id.timerDelayKeyboard);
        // Each digit is pressed on the key whose id name is "t9_key_" plus that digit, looked up
        // by name at run time.
        for (char c : digits.toCharArray())
            keypad.findViewById(dialog.getContext().getResources().getIdentifier("t9_key_" + c, "id", dialog.getContext().getPackageName())).performClick();
    }

    private static String field(TimerDelayDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.timer_string_field)).getText().toString();
    }

    private int set(String digits) {
        TimerDelayDialog dialog = open(0);
        type(dialog, digits);
        dialog.findViewById(R.id.timerDelaySetButton).performClick();
        assertFalse(dialog.isShowing());
        // Each call opens a fresh dialog at value 0, and chosen holds whatever the callback last
        // received.
        return chosen.value;
    }

    @Test
    public void theTypedTimeIsRoundedToThreeMinuteSteps() {
        assertEquals(3, set("1000"));      // 10 min = 3.3 steps
        assertEquals(4, set("1100"));      // 11 min = 3.7 steps
        assertEquals(1, set("30"));        // 30 s: at least one step
        assertEquals(100, set("50000"));   // 5 h, the longest run
        // An empty entry commits 0, not the one-step minimum.
        assertEquals(0, set(""));
    }

    @Test
    public void theKeypadStartsAtTheRunTimeAndRefusesMoreThanTheLongest() {
        // 10 steps of 3 minutes is 30 minutes, shown as "00:30:00".
        assertEquals("00:30:00", field(open(10)));
        assertEquals("00:00:00", field(open(150)));    // a status code, not a run time
        TimerDelayDialog dialog = open(0);
        type(dialog, "50300");
        // "50300" means 5 h 03 min, past the five-hour cap, so Set is disabled.
        assertFalse(dialog.findViewById(R.id.timerDelaySetButton).isEnabled());
        // chosen is cleared so the next check proves that the Off button itself called back.
        chosen = null;
        // Off commits 0 whatever digits were typed.
        dialog.findViewById(R.id.timerDelayOffButton).performClick();
        assertEquals(0, chosen.value);
    }
}
