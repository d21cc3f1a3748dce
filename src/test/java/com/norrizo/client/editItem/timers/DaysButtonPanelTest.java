/*
 * Checks DaysButtonPanel on the timer editor layout. Each day button maps to one bit of a mask,
 * day0 to bit 0 through day6 to bit 6. The holiday button dayH maps to bit 7 and is shown only
 * when the first argument to init is true. init takes either an explicit mask or true for all
 * days, and the listener passed at construction counts taps. A tap toggles one bit; a first long
 * press keeps only that day, and a second long press keeps every other day.
 */
package com.norrizo.client.editItem.timers;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;

import com.norrizo.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day buttons of the timer editors and the days mask they make. */
@RunWith(RobolectricTestRunner.class)
public class DaysButtonPanelTest {
    private View screen;
    private DaysButtonPanel panel;
    /**
     * Counts listener calls; init is not counted.
     */
    private int changes;

    @Before
    public void inflate() {
        screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_edit_timer, null);
        panel = new DaysButtonPanel(screen, v -> changes++);
    }

    @Test
    public void theMaskSelectsItsDaysAndTapsToggleThem() {
        panel.init(false, 0x0A);
        assertTrue(screen.findViewById(R.id.day1).isSelected());
        assertEquals(0x0A, panel.getSelectedDaysMask());
        screen.findViewById(R.id.day0).performClick();
        screen.findViewById(R.id.day3).performClick();
        // 0x0A has bits 1 and 3; turning day0 on and day3 off gives 0x03.
        assertEquals(0x03, panel.getSelectedDaysMask());
        // Only the two taps count; init(false, 0x0A) calls no listener.
        assertEquals(2, changes);
        // The holiday button stays hidden when holidays are not supported.
        assertEquals(View.GONE, screen.findViewById(R.id.dayH).getVisibility());
    }

    @Test
    public void allDaysIncludeTheHolidayOnlyWhereItIsSupported() {
        panel.init(false, true);
        assertEquals(0x7F, panel.getSelectedDaysMask());
        // A fresh layout and panel are built so that the second init starts clean.
        inflate();
        panel.init(true, true);
        assertEquals(0xFF, panel.getSelectedDaysMask());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dayH).getVisibility());
    }

    @Test
    public void aLongPressPicksOnlyThatDayOrAllTheOthers() {
        panel.init(false, 0x0A);
        screen.findViewById(R.id.day2).performLongClick();
        // A long press on day2 keeps only bit 2, which is 0x04.
        assertEquals(0x04, panel.getSelectedDaysMask());
        screen.findViewById(R.id.day2).performLongClick();
        // A long press on the sole selected day selects all the others: 0x7F without bit 2 is
        // 0x7B.
        assertEquals(0x7B, panel.getSelectedDaysMask());
        assertEquals(2, changes);

        inflate();
        panel.init(true, 0x04);
        screen.findViewById(R.id.day2).performLongClick();
        // With holidays supported, all days but day2 is 0xFF without bit 2, which is 0xFB.
        assertEquals(0xFB, panel.getSelectedDaysMask());
    }
}
