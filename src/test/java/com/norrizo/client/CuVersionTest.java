/*
 * Tests how CU version text becomes a number, and how that number decides which editor features a
 * unit reports. The number is read from Globals.cuData, or from Globals.currentCentralUnit when
 * cuData is null. Each test sets the global state it needs, and the after-method or a finally
 * block clears it again, because the globals outlive a single test.
 */
package com.norrizo.client;

import static org.junit.Assert.*;

import com.norrizo.data.CuData;
import com.norrizo.data.UnitItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CU version checks that show or hide the editor's controls. */
@RunWith(RobolectricTestRunner.class)
public class CuVersionTest {

    @After
    public void noUnit() {
        Globals.cuData = null;
    }

    /**
     * Replaces Globals.cuData with a fresh CuData that holds only the given version text.
     */
    private static void cu(String version) {
        Globals.cuData = new CuData();
        Globals.cuData.CUVersion = version;
    }

    @Test
    public void versionTextIsReadAsMajorAndMinor() {
        // Major goes in the high byte and minor in the low byte: "1.10.3" gives 1 and 10, so
        // 0x010A, and the third part is dropped; text with no number gives 0.
        assertEquals(0x0107, CuVersion.parseVersion("v1.7"));
        assertEquals(0x0200, CuVersion.parseVersion("2"));
        assertEquals(0x010A, CuVersion.parseVersion("1.10.3"));
        assertEquals(0, CuVersion.parseVersion("beta"));
        assertEquals(0, CuVersion.parseVersion(null));
    }

    @Test
    public void repeatersCanBeLockedFromStampLockVersionOn() {
        UnitItem repeater = new UnitItem();
        repeater.type = 46;
        cu("1.4");
        assertFalse(repeater.isLockable());
        cu("1.5");
        assertTrue(repeater.isLockable());
        UnitItem sensor = new UnitItem();
        sensor.type = 60;
        assertFalse(sensor.isLockable());
    }

    @Test
    public void ledColoursNeedBothTheUnitAndTheCu() {
        UnitItem light = new UnitItem();
        light.type = 13;
        light.pv = 0x0107;
        cu("1.8");
        assertFalse(light.isColorChangingSupported());
        cu("1.9");
        assertTrue(light.isColorChangingSupported());
        light.pv = 0x0106;
        assertFalse(light.isColorChangingSupported());
    }

    @Test
    public void theStoredPlaceAnswersBeforeAnyDataArrived() {
        Globals.cuData = null;
        com.norrizo.client.menu.places.CentralUnitLocal place = new com.norrizo.client.menu.places.CentralUnitLocal(new CuData());
        // By the same rule "1.12" reads as 0x010C, so this checks the version taken from the
        // stored place while Globals.cuData is null.
        place.CUVersion = "1.12";
        Globals.currentCentralUnit = place;
        try {
            assertTrue(CuVersion.isCuSupportSensor());
            assertFalse(CuVersion.isCuSupportCamera());
        } finally {
            Globals.currentCentralUnit = null;
        }
    }
}
