/*
 * Checks Thermostat, which works on one packed int in UnitItem.value. Getters read fields from its
 * bits and setters rewrite only their own bits. The set point moves in half-degree steps within a
 * range that depends on the scale. Each test builds a thermostat from a raw value and compares
 * both the fields read back and the packed result.
 */
package com.norrizo.client.thermostat;

import static org.junit.Assert.*;

import com.norrizo.data.UnitItem;

import org.junit.Test;

public class ThermostatTest {
    /** The home's air conditioner: room 24.5, all modes enabled, Celsius, COOL, fan AUTO, on, 22.0. */
    private static final int HOME_VALUE = 0x3100F1AC;

    private static Thermostat thermostat(int value) {
        UnitItem item = new UnitItem();
        item.value = value;
        return new Thermostat(item);
    }

    @Test
    public void unpacksEveryField() {
        Thermostat t = thermostat(HOME_VALUE);
        assertTrue(t.isTurnedOn());
        assertTrue(t.isCelsius());
        assertEquals(Thermostat.Mode.COOL, t.getMode());
        assertEquals(Thermostat.FanPower.AUTO, t.getFan());
        assertEquals(22.0, t.getTemperature(), 0);
        assertEquals(24.5, t.getRoomTemperature(), 0);
        assertTrue(t.isEnableCool() && t.isEnableHeat() && t.isEnableFan());
        // Setting the 0x300 bits on top of COOL reads as HEAT, so those bits carry the mode.
        assertEquals(Thermostat.Mode.HEAT, thermostat(HOME_VALUE | 0x300).getMode());
    }

    @Test
    public void eachSetterChangesOnlyItsField() {
        Thermostat t = thermostat(HOME_VALUE);
        t.setMode(Thermostat.Mode.FAN);
        t.setFan(Thermostat.FanPower.HIGH);
        t.setTurnedOn(false);
        t.setEnableHeat(false);
        assertEquals(Thermostat.Mode.FAN, t.getMode());
        assertEquals(Thermostat.FanPower.HIGH, t.getFan());
        assertFalse(t.isTurnedOn());
        assertFalse(t.isEnableHeat());
        assertTrue(t.isEnableCool() && t.isCelsius());
        assertEquals(22.0, t.getTemperature(), 0);
        // The top byte, which none of these setters touch, stays 0x31.
        assertEquals(0x31, t.getUnitItem().value >>> 24);
        assertEquals(0x3100BE2C, t.getUnitItem().value);
    }

    @Test
    public void setPointStepsAndStaysInRange() {
        Thermostat c = thermostat(HOME_VALUE);
        c.increaseTemperature();
        assertEquals(22.5, c.getTemperature(), 0);
        // The set point sits in the low seven bits as half degrees: 0xAC & 0x7F is 44, read as
        // 22.0, and one step up gives 45, read as 22.5.
        assertEquals(45, c.getUnitItem().value & 0x7F);
        c.setTemperatureFromPercentage(100);
        // At 100 percent the set point is already at the top, so a further step stays at 30.0.
        // Likewise it stays at 16.0 at the bottom.
        c.increaseTemperature();
        assertEquals(30.0, c.getTemperature(), 0);
        c.setTemperatureFromPercentage(0);
        c.decreaseTemperature();
        assertEquals(16.0, c.getTemperature(), 0);
        c.setTemperatureFromPercentage(50);
        // Fifty percent of the Celsius range 16 to 30 is 16 + 7 = 23.0, and reading it back gives
        // 50.
        assertEquals(23.0, c.getTemperature(), 0);
        assertEquals(50, (int) c.getTemperatureAsPercentage());

        // With 0x1000 cleared the scale is Fahrenheit and the low bits hold whole degrees: 72
        // steps down to 71, and a raw 10 is read as 60.0.
        Thermostat f = thermostat(HOME_VALUE & ~0x1000 & ~0x7F | 72);
        f.decreaseTemperature();
        assertEquals(71.0, f.getTemperature(), 0);
        assertEquals(60.0, thermostat(HOME_VALUE & ~0x1000 & ~0x7F | 10).getTemperature(), 0);
    }

    @Test
    public void changingTheScaleKeepsTheTemperature() {
        Thermostat t = thermostat(HOME_VALUE);
        t.setCelsius(false);
        assertFalse(t.isCelsius());
        assertEquals(72.0, t.getTemperature(), 0);    // 71.6 F
        // Switching again to the scale already in use does not convert a second time.
        t.setCelsius(false);
        assertEquals(72.0, t.getTemperature(), 0);
        t.setCelsius(true);
        assertEquals(22.0, t.getTemperature(), 0);    // 22.2 C, to the half degree
        // The round trip restores the exact packed value, not just the same fields.
        assertEquals(HOME_VALUE, t.getUnitItem().value);
    }

    @Test
    public void aModeThatIsNotEnabledGivesWayToTheFirstEnabledOne() {
        Thermostat t = thermostat(HOME_VALUE);
        t.setEnableCool(false);
        t.setToEnableMode();
        assertEquals(Thermostat.Mode.HEAT, t.getMode());
        t.setEnableHeat(false);
        t.setToEnableMode();
        assertEquals(Thermostat.Mode.FAN, t.getMode());
        t.setEnableFan(false);
        assertTrue(t.areAllModesOff());
        t.setToEnableMode();
        // With no mode enabled, setToEnableMode leaves the current mode, FAN, in place.
        assertEquals(Thermostat.Mode.FAN, t.getMode());

        // The source has 0xC000 cleared, so only cool arrives enabled. The Celsius flag, absent
        // from 0x2C, is copied across with the enable flags.
        Thermostat copy = thermostat(0x2C).copyEnableModes(thermostat(HOME_VALUE & ~0xC000).getUnitItem());
        assertTrue(copy.isCelsius() && copy.isEnableCool());
        assertFalse(copy.isEnableHeat() || copy.isEnableFan());
    }
}
