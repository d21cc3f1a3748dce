package com.norrizo.client.thermostat;

import com.norrizo.data.UnitItem;

/**
 * Reads and writes a thermostat's state, packed into its unit's value. Every setter writes the
 * value at once, so getUnitItem() always holds what is to be sent.
 * <p>
 * Layout of the value:
 * <ul>
 * <li>bits 0-6: set-point; half degrees in Celsius (44 = 22.0), whole degrees in Fahrenheit</li>
 * <li>bit 7: turned on</li>
 * <li>bits 8-9: mode, the Mode ordinal (3 reads as HEAT)</li>
 * <li>bits 10-11: fan power, the FanPower ordinal</li>
 * <li>bit 12: Celsius (clear = Fahrenheit)</li>
 * <li>bits 13, 14, 15: cool, heat and fan modes enabled</li>
 * <li>bits 24-31: room temperature, same scale as the set-point; the unit status places the
 * thermostat's sensor byte there</li>
 * </ul>
 * A set-point outside the range of the current scale reads as the nearest end of the range.
 */
public class Thermostat {

    public enum Mode {HEAT, COOL, FAN}

    public enum FanPower {AUTO, LOW, MED, HIGH}

    private static final int SET_POINT_MASK = 0x7F;
    private static final int TURNED_ON_BIT = 1 << 7;
    private static final int MODE_SHIFT = 8;
    private static final int FAN_SHIFT = 10;
    private static final int TWO_BITS_MASK = 0x3;
    private static final int CELSIUS_BIT = 1 << 12;
    private static final int ENABLE_COOL_BIT = 1 << 13;
    private static final int ENABLE_HEAT_BIT = 1 << 14;
    private static final int ENABLE_FAN_BIT = 1 << 15;
    private static final int ROOM_TEMPERATURE_SHIFT = 24;

    private static final double MIN_CELSIUS = 16;
    private static final double MAX_CELSIUS = 30;
    private static final double STEP_CELSIUS = 0.5;
    private static final double MIN_FAHRENHEIT = 60;
    private static final double MAX_FAHRENHEIT = 86;
    private static final double STEP_FAHRENHEIT = 1;

    private final UnitItem unitItem;

    public Thermostat(UnitItem unitItem) {
        this.unitItem = unitItem;
    }

    public UnitItem getUnitItem() {
        return unitItem;
    }

    public boolean isTurnedOn() {
        return isSet(TURNED_ON_BIT);
    }

    public void setTurnedOn(boolean turnedOn) {
        setBit(TURNED_ON_BIT, turnedOn);
    }

    public Mode getMode() {
        int ordinal = (unitItem.value >> MODE_SHIFT) & TWO_BITS_MASK;
        return ordinal < Mode.values().length ? Mode.values()[ordinal] : Mode.HEAT;
    }

    public void setMode(Mode mode) {
        setField(MODE_SHIFT, mode.ordinal());
    }

    public FanPower getFan() {
        return FanPower.values()[(unitItem.value >> FAN_SHIFT) & TWO_BITS_MASK];
    }

    public void setFan(FanPower fan) {
        setField(FAN_SHIFT, fan.ordinal());
    }

    /**
     * The set-point in the thermostat's own scale, e.g. 22.5 (Celsius) or 72.0 (Fahrenheit).
     */
    public double getTemperature() {
        return clamp(codeToTemperature(unitItem.value & SET_POINT_MASK));
    }

    private void setTemperature(double temperature) {
        int code = temperatureToCode(clamp(temperature));
        unitItem.value = (unitItem.value & ~SET_POINT_MASK) | code;
    }

    public double getRoomTemperature() {
        return codeToTemperature((unitItem.value >>> ROOM_TEMPERATURE_SHIFT) & 0xFF);
    }

    /**
     * Where the set-point lies between the lowest (0) and highest (100) set-point of the scale.
     */
    public double getTemperatureAsPercentage() {
        return (getTemperature() - getMin()) * 100 / (getMax() - getMin());
    }

    /**
     * The set-point nearest to the given place between the lowest (0) and highest (100) set-point.
     */
    public void setTemperatureFromPercentage(int percentage) {
        setTemperature(getMin() + (getMax() - getMin()) * percentage / 100);
    }

    public void increaseTemperature() {
        setTemperature(getTemperature() + getStep());
    }

    public void decreaseTemperature() {
        setTemperature(getTemperature() - getStep());
    }

    public boolean isCelsius() {
        return isSet(CELSIUS_BIT);
    }

    /**
     * Changing the scale converts the set-point, so the same temperature stays set (rounded to the
     * new scale's step).
     */
    public void setCelsius(boolean celsius) {
        if (celsius == isCelsius()) {
            return;
        }
        double temperature = getTemperature();
        double converted = celsius ? (temperature - 32) * 5 / 9 : temperature * 9 / 5 + 32;
        setBit(CELSIUS_BIT, celsius);
        setTemperature(converted);
    }

    public boolean isEnableCool() {
        return isSet(ENABLE_COOL_BIT);
    }

    public void setEnableCool(boolean enable) {
        setBit(ENABLE_COOL_BIT, enable);
    }

    public boolean isEnableHeat() {
        return isSet(ENABLE_HEAT_BIT);
    }

    public void setEnableHeat(boolean enable) {
        setBit(ENABLE_HEAT_BIT, enable);
    }

    public boolean isEnableFan() {
        return isSet(ENABLE_FAN_BIT);
    }

    public void setEnableFan(boolean enable) {
        setBit(ENABLE_FAN_BIT, enable);
    }

    public boolean areAllModesOff() {
        return !isEnableCool() && !isEnableHeat() && !isEnableFan();
    }

    /**
     * When the current mode is not enabled, switches to the first enabled one (heat, cool, fan).
     * With no mode enabled the mode is left as it is.
     */
    public void setToEnableMode() {
        if (isModeEnabled(getMode())) {
            return;
        }
        for (Mode mode : Mode.values()) {
            if (isModeEnabled(mode)) {
                setMode(mode);
                return;
            }
        }
    }

    /**
     * Takes the device settings (enabled modes and the scale) from another item of the same
     * thermostat, e.g. when the value being edited belongs to a timer or a scenario. A null source
     * changes nothing.
     */
    public Thermostat copyEnableModes(UnitItem source) {
        if (source == null) {
            return this;
        }
        Thermostat sourceThermostat = new Thermostat(source);
        setEnableCool(sourceThermostat.isEnableCool());
        setEnableHeat(sourceThermostat.isEnableHeat());
        setEnableFan(sourceThermostat.isEnableFan());
        setCelsius(sourceThermostat.isCelsius());
        return this;
    }

    private boolean isModeEnabled(Mode mode) {
        switch (mode) {
            case COOL:
                return isEnableCool();
            case FAN:
                return isEnableFan();
            default:
                return isEnableHeat();
        }
    }

    private double getMin() {
        return isCelsius() ? MIN_CELSIUS : MIN_FAHRENHEIT;
    }

    private double getMax() {
        return isCelsius() ? MAX_CELSIUS : MAX_FAHRENHEIT;
    }

    private double getStep() {
        return isCelsius() ? STEP_CELSIUS : STEP_FAHRENHEIT;
    }

    private double clamp(double temperature) {
        return Math.max(getMin(), Math.min(getMax(), temperature));
    }

    private double codeToTemperature(int code) {
        return code * getStep();
    }

    private int temperatureToCode(double temperature) {
        return (int) Math.round(temperature / getStep());
    }

    private boolean isSet(int bit) {
        return (unitItem.value & bit) != 0;
    }

    private void setBit(int bit, boolean set) {
        unitItem.value = set ? (unitItem.value | bit) : (unitItem.value & ~bit);
    }

    private void setField(int shift, int fieldValue) {
        unitItem.value = (unitItem.value & ~(TWO_BITS_MASK << shift)) | ((fieldValue & TWO_BITS_MASK) << shift);
    }
}
