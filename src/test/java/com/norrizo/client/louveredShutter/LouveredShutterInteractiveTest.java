/*
 * Checks how LouveredShutterInteractive builds the UnitItem value it sends: the low byte holds the
 * position and the high byte the tilt. Reading the position leaves the value alone. Setting a
 * position writes 0xFF to the high byte above the new position, so 40 gives 0xFF28. A tilt step
 * replaces the whole value with a command in the high byte and zero below it.
 */
package com.norrizo.client.louveredShutter;

import static org.junit.Assert.*;

import com.norrizo.data.UnitItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LouveredShutterInteractiveTest {
    private static LouveredShutterInteractive shutter(int value) {
        UnitItem item = new UnitItem();
        item.unitId = 3;
        item.value = value;
        return new LouveredShutterInteractive(item);
    }

    @Test
    public void positionIsTheLowByteAndIsSentWithATiltLeftAsItIs() {
        // 0x2850 splits into a high byte of 0x28 (40) and a low byte of 0x50 (80).
        LouveredShutterInteractive s = shutter(0x2850);    // tilt 40, position 80
        assertEquals(80, s.getShutterPercentage());
        assertEquals(0x2850, s.getUnitItem().value);      // reading sends nothing
        s.setShutterPercentage(40);
        // Position 40 is 0x28 in the low byte, with 0xFF above it.
        assertEquals(0xFF28, s.getUnitItem().value);
        s.setShutterPercentage(0);
        assertEquals(0xFF00, s.getUnitItem().value);
    }

    @Test
    public void aTiltStepIsACommandInTheHighByteAlone() {
        LouveredShutterInteractive s = shutter(0x2850);
        s.incrementLouvered(true);
        assertEquals(147 << 8, s.getUnitItem().value);
        s.incrementLouvered(false);
        assertEquals(153 << 8, s.getUnitItem().value);
        // The position still reads 80 although the low byte of the value is now 0, so the object
        // keeps the position apart from the value it sends.
        assertEquals(80, s.getShutterPercentage());
        s.setShutterPercentage(s.getShutterPercentage());
        // Re-sending the kept position gives 0xFF above 0x50, which is 80.
        assertEquals(0xFF50, s.getUnitItem().value);
    }
}
