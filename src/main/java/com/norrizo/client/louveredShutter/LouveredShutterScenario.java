package com.norrizo.client.louveredShutter;

import com.norrizo.data.UnitItem;

/**
 * Target position of a louvered shutter for a scenario or timer. Unit value layout: the low byte
 * is the shutter percentage and the high byte the absolute louver percentage (0 to 100), unlike
 * the live dialog's step commands in LouveredShutterInteractive.
 */
public class LouveredShutterScenario {

	private static final int LOUVERED_SHIFT = 8;
	private static final int BYTE_MASK = 0xff;
	private static final int MAX_PERCENTAGE = 100;

	private UnitItem unitItem;
	private int shutterPercentage;
	private int louveredPercentage;

	public LouveredShutterScenario(UnitItem unitItem) {
		this.unitItem = unitItem;
		// Reading does not rewrite unitItem.value; only the setters do.
		this.shutterPercentage = extractShutterPercentage(unitItem.value);
		this.louveredPercentage = extractLouveredPercentage(unitItem.value);
	}

	/**
	 * Bytes above 100 (for example the live dialog's 0xff "don't care") read as 100.
	 */
	public static int extractShutterPercentage(int value) {
		return Math.min(value & BYTE_MASK, MAX_PERCENTAGE);
	}

	public static int extractLouveredPercentage(int value) {
		return Math.min((value >> LOUVERED_SHIFT) & BYTE_MASK, MAX_PERCENTAGE);
	}

	public UnitItem getUnitItem() {
		return unitItem;
	}

	public int getShutterPercentage() {
		return shutterPercentage;
	}

	public void setShutterPercentage(int value) {
		this.shutterPercentage = Math.max(0, Math.min(MAX_PERCENTAGE, value));
		updateUnitItemValue();
	}

	public int getLouveredPercentage() {
		return louveredPercentage;
	}

	/**
	 * Moves the louver by delta percentage points, staying between 0 and 100.
	 */
	public void incrementLouveredPercentage(int delta) {
		this.louveredPercentage = Math.max(0, Math.min(MAX_PERCENTAGE, louveredPercentage + delta));
		updateUnitItemValue();
	}

	private void updateUnitItemValue() {
		// For example 40% shutter with the louver at 70% gives 0x4628.
		unitItem.value = (louveredPercentage << LOUVERED_SHIFT) | shutterPercentage;
	}
}
