/*
 * Inflates the timer editor layout and drives AstronomicHandler on its timer-type row. The unit
 * version is written to Globals.cuData before the handler is built, because visibility is checked
 * right after construction. With "v1.7" the row shows and each tap moves the mode 0, 1, 2, then
 * back to 0. With "v1.6" the row is hidden, a starting mode of 2 reads as 0, and taps change
 * nothing.
 */
package com.norrizo.client.editItem.timers;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.norrizo.client.Globals;
import com.norrizo.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timer-type button: plain, sunrise and sunset, where the central unit supports them. */
@RunWith(RobolectricTestRunner.class)
public class AstronomicHandlerTest {

    static LinearLayout row() {
        View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_edit_timer, null);
        // Package-visible so other timer tests can reuse the same row.
        return screen.findViewById(R.id.timerTypeContainer);
    }

    @Test
    public void theButtonCyclesPlainSunriseSunset() {
        Globals.cuData.CUVersion = "v1.7";
        LinearLayout row = row();
        AstronomicHandler handler = new AstronomicHandler(row, 0);
        assertEquals(View.VISIBLE, row.getVisibility());
        View button = row.findViewById(R.id.timerTypeButton);
        int[] modes = new int[4];
        for (int i = 0; i < 4; i++) {
            button.performClick();
            modes[i] = handler.getTimerMode();
        }
        // Starting from 0, four taps give 1, 2, 0, 1: the cycle wraps after sunset.
        assertArrayEquals(new int[]{1, 2, 0, 1}, modes);
        // setTimerMode also sets where the cycle is, so from 2 the next tap wraps to 0.
        handler.setTimerMode(2);
        button.performClick();
        assertEquals(0, handler.getTimerMode());
    }

    @Test
    public void anOlderUnitGetsPlainTimersOnly() {
        Globals.cuData.CUVersion = "v1.6";
        LinearLayout row = row();
        AstronomicHandler handler = new AstronomicHandler(row, 2);
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(0, handler.getTimerMode());
        row.findViewById(R.id.timerTypeButton).performClick();
        assertEquals(0, handler.getTimerMode());
    }
}
