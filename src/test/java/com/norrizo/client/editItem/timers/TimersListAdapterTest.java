/*
 * Builds one TimersListAdapter row for a timer on a unit of a given EndUnitType and reads back its
 * text views. row() wraps the timer and its unit in a TimerListItem and asks the adapter for view
 * 0. text() returns null for any view that is not visible, so tests can tell a hidden field from
 * an empty one. value() builds a one-operation timer at 06:30 and joins the visible state label
 * and value text, as the row reads them.
 */
package com.norrizo.client.editItem.timers;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrizo.client.R;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.TimedOperation;
import com.norrizo.data.TimerItem;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.TimerMode;
import com.norrizo.data.UnitItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** A timer row: its times, and the value the timer carries as each device type reads it. */
@RunWith(RobolectricTestRunner.class)
public class TimersListAdapterTest {

    /** The row of a timer of the given unit type with operations {value, hour, min} on Mon..Fri. */
    static View row(EndUnitType type, int mode, int[]... operations) {
        UnitItem unit = new UnitItem();
        unit.type = type.getValue();
        TimerItem timer = new TimerItem();
        timer.mode = mode;
        for (int[] o : operations) {
            TimedOperation operation = new TimedOperation();
            operation.value = o[0];
            operation.hour = o[1];
            operation.min = o[2];
            // 0x3E is binary 0111110: bits 1 to 5 are set, and bits 0 and 6 are clear.
            operation.days = 0x3E;
            timer.operations.add(operation);
        }
        Vector<TimerListItem> list = new Vector<>();
        list.add(new TimerListItem(timer, unit));
        TimersListAdapter adapter = new TimersListAdapter(RuntimeEnvironment.getApplication(), false, true);
        adapter.updateList(list);
        // A null convertView makes the adapter inflate a new row; the FrameLayout only serves as
        // its parent.
        return adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String value(EndUnitType type, int value) {
        View row = row(type, TimerMode.NORMAL, new int[]{value, 6, 30});
        String state = text(row, R.id.stateTextView);
        // For example, the state "Closed" and the value "70%" join to "Closed 70%".
        return (state == null ? "" : state + " ") + text(row, R.id.valueTextView);
    }

    @Test
    public void anOnOffTimerShowsBothTimes() {
        // On at 18:30 with value 100, off at 23:00 with value 0.
        View row = row(EndUnitType.SWITCH_RELAY1, TimerMode.NORMAL, new int[]{100, 18, 30}, new int[]{0, 23, 0});
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(row, R.id.daysString));
        assertEquals("18:30", text(row, R.id.onData));
        assertEquals("23:00", text(row, R.id.offData));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.isAstronomical).getVisibility());

        // A sunset timer with a single operation has no off time and shows the astronomical
        // marker.
        View onOnly = row(EndUnitType.SWITCH_RELAY1, TimerMode.SUNSET, new int[]{100, 18, 30});
        assertEquals("--:--", text(onOnly, R.id.offData));
        assertEquals(View.VISIBLE, onOnly.findViewById(R.id.isAstronomical).getVisibility());
    }

    @Test
    public void aScenarioTimerHasOneRunTime() {
        View row = row(EndUnitType.VIRTUAL_LOGIC, TimerMode.NORMAL, new int[]{100, 23, 0});
        // A VIRTUAL_LOGIC row labels its single time "run" and hides the off time.
        assertEquals("run", text(row, R.id.onLabel));
        assertEquals("23:00", text(row, R.id.onData));
        assertNull(text(row, R.id.offData));
    }

    @Test
    public void eachDeviceTypeReadsItsTimersValue() {
        assertEquals("State 40%", value(EndUnitType.DIMMER_TRIAC1, 40));
        assertEquals("Off", value(EndUnitType.DIMMER_TRIAC1, 0));
        // A shutter's value is the open percentage, while the row shows how far it is closed: 100
        // - 30 = 70.
        assertEquals("Closed 70%", value(EndUnitType.SHUTTER, 30));
        assertEquals("Opened", value(EndUnitType.SHUTTER, 100));
        // position in the low byte, louver in the next: 40% open reads as 60% closed
        assertEquals("Closed 60%", value(EndUnitType.LOUVERED_SHUTTER, (70 << 8) | 40));
        // a boiler counts steps of three minutes
        assertEquals("On for 30 min", value(EndUnitType.BOILER_TIMED, 10));
        // 30 steps of 3 minutes is 90 minutes, shown as "01:30 hours", while 10 steps show as "30
        // min".
        assertEquals("On for 01:30 hours", value(EndUnitType.BOILER_TIMED, 30));
        assertEquals("Up", value(EndUnitType.SOMFY, 2));
        assertEquals("Down", value(EndUnitType.SOMFY, 4));
        assertEquals("Off", value(EndUnitType.THERMOSTAT, 0));
    }

    @Test
    public void aValueTimerShowsItsOneTime() {
        // A shutter timer has one time, so its single operation fills the on field.
        assertEquals("06:30", text(row(EndUnitType.SHUTTER, TimerMode.NORMAL, new int[]{0, 6, 30}), R.id.onData));
    }

    @Test
    public void aValueTimerWithoutOperationsShowsNoTime() {
        // A timer with no operations shows "--:--" in place of a time.
        assertEquals("--:--", text(row(EndUnitType.DIMMER_TRIAC1, TimerMode.NORMAL), R.id.onData));
    }
}
