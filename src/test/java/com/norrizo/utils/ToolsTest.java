/*
 * Checks the time-zone helpers in Tools, Globals and CuData, where offsets are minutes east of
 * GMT.
 */
package com.norrizo.utils;

import static org.junit.Assert.*;

import com.norrizo.client.Globals;
import com.norrizo.data.CuData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The time zone and clock strings of the settings screen (SET-01, SET-03, SET-04). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * The phone's default zone is kept here and restored after each test, so a zone one test sets
     * does not leak into the next.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void phoneZoneBack() {
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void offsetsAreMinutesFromGmtAndWrittenAsHoursAndMinutes() {
        // Kolkata is 5 h 30 ahead, which is 330 minutes; an unknown zone name yields 0.
        assertEquals(330, Tools.getTimeZoneOffsetByName("Asia/Kolkata"));
        assertEquals(0, Tools.getTimeZoneOffsetByName("Nowhere/Unknown"));
        assertEquals("GMT+05:30", Globals.formatTimeZone(330));
        // -210 minutes is 3 h 30 behind, written with a sign and two-digit hours and minutes.
        assertEquals("GMT-03:30", Globals.formatTimeZone(-210));
        assertEquals("GMT+00:00", Globals.formatTimeZone(0));
        String tokyo = Tools.getTimeStringFromTimeZone(RuntimeEnvironment.getApplication(), TimeZone.getTimeZone("Asia/Tokyo"));
        assertTrue(tokyo, tokyo.endsWith(" GMT+09:00"));
    }

    @Test
    public void theUnitsZoneDiffersWhenItsOffsetIsNotThePhones() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        CuData unit = new CuData();
        // With the phone in Tokyo (540 minutes), a unit at 540 does not differ, and a unit at 60
        // does.
        unit.timeZone = 540;
        assertFalse(unit.isCuTimeZoneDifferent());
        assertEquals(540, Tools.getLocalTimeZoneOffset());
        unit.timeZone = 60;
        assertTrue(unit.isCuTimeZoneDifferent());
    }
}
