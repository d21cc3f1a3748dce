/*
 * Checks how a TimedOperation names the days in its mask and writes its hour and minute as a
 * string. It also checks how an HH:MM string is parsed back, and how TimerItem matches a day
 * against its operations' masks.
 */
package com.norrizo.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The days mask as the timer rows name it, and the time strings the editors write and read back. */
@RunWith(RobolectricTestRunner.class)
public class TimedOperationTest {

    static TimedOperation days(int mask) {
        TimedOperation operation = new TimedOperation();
        operation.days = mask;
        return operation;
    }

    @Test
    public void theDaysMaskNamesItsDays() {
        // Bit 0 is Sunday, up to bit 6 for Saturday, and bit 7 is the holiday. So 0x0A (bits 1 and
        // 3) is Mon and Wed, 0xC1 is bits 0, 6 and 7, and 0x7F, exactly the seven days, reads as
        // Every day.
        assertEquals("Every day", days(0x7F).getDaysString());
        assertEquals("Mon, Wed", days(0x0A).getDaysString());
        assertEquals("Sun, Sat, Holiday", days(0xC1).getDaysString());
        // the holiday bit with all seven days is not "every day"
        assertEquals("Sun, Mon, Tue, Wed, Thu, Fri, Sat, Holiday", days(0xFF).getDaysString());
        // An empty mask names no day and gives an empty string.
        assertEquals("", days(0).getDaysString());
    }

    @Test
    public void timesAreWrittenWithTwoDigitsAndReadBack() {
        TimedOperation operation = new TimedOperation();
        operation.hour = 9;
        operation.min = 5;
        assertEquals("09:05", operation.getTimeString());
        operation.hour = 23;
        operation.min = 45;
        assertEquals("23:45", operation.getTimeString());

        TimedOperation read = new TimedOperation();
        // fromTimeString returns false when it read a time, so false here means the string was
        // taken.
        assertFalse(read.fromTimeString("07:05"));
        assertEquals(7, read.hour);
        assertEquals(5, read.min);
    }

    @Test
    public void aFieldWithoutATimeIsNotRead() {
        TimedOperation read = new TimedOperation();
        read.hour = 6;
        // Text that holds no time returns true and leaves the fields as they were, so the hour
        // stays 6.
        assertTrue(read.fromTimeString("Set time"));
        assertTrue(read.fromTimeString("--:--:--"));
        assertEquals(6, read.hour);
    }

    @Test
    public void aTimerIsInADayWhenAnyOperationSharesItsBit() {
        TimerItem timer = new TimerItem();
        // A timer with no operations is in no day. With masks 0x0A and 0x40 it matches Monday
        // (0x02) and Saturday (0x40), but not Sunday (0x01).
        assertFalse(timer.isInDay(0x7F));
        timer.operations.add(days(0x0A));
        timer.operations.add(days(0x40));
        assertTrue(timer.isInDay(0x40));
        assertTrue(timer.isInDay(0x02));
        assertFalse(timer.isInDay(0x01));
    }
}
