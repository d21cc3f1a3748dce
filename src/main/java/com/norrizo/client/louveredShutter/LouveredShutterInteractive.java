/*
 * Keeps a shutter percentage in step with a UnitItem's integer value and writes device commands
 * into that value. The constructor reads the percentage from the low byte without touching the
 * value. setShutterPercentage stores the percentage with 0xff00 in the high byte.
 * incrementLouvered overwrites the whole value with a louver step command in the high byte.
 */
package com.norrizo.client.louveredShutter;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrizo.client.NorriZoApp;
import com.norrizo.data.UnitItem;

public class LouveredShutterInteractive {

	private final int LOUVERED_DONT_CARE = 0xff00;
	private final int LOUVERED_BASE_CODE = 150;
	private int LOUVERED_INCREMENT_UNIT = 3;

	private UnitItem unitItem;
	private int shutterPercentage = 0;

	public LouveredShutterInteractive(UnitItem unitItem) {
		this.unitItem = unitItem;
		setShutterPercentage(unitItem.value & 0xff, false);
	}

	public UnitItem getUnitItem() {
		return unitItem;
	}

	public int getShutterPercentage() {
		return shutterPercentage;
	}

	public void setShutterPercentage(final int value) {
		setShutterPercentage(value, true);
	}

	private void setShutterPercentage(final int value, final boolean fireStateChange) {

		this.shutterPercentage = value;

		if (fireStateChange) {
			updateUnitItemValue();
		}
	}

	private void updateUnitItemValue() {
		// For example, 40 percent becomes 0xff28; the stored percentage is not range-checked, so
		// values above 255 spill into the high byte.
		unitItem.value = (shutterPercentage | LOUVERED_DONT_CARE);
	}

	// Puts a louvered step command (base code minus or plus one increment unit) in the high byte
	public void incrementLouvered(boolean increase) {

		SharedPreferences sharedPref = NorriZoApp.app.getApplicationContext().getSharedPreferences("com.norrizo.client.LOUVERTURN", Context.MODE_PRIVATE);

		sharedPref.getFloat("turn:" + unitItem.unitId, 4);

		// increase=true gives (150-3)<<8 = 37632 (147 in the high byte) and false gives 153<<8 =
		// 39168; the low byte becomes zero and the stored percentage is unchanged.
		unitItem.value = ((increase ? -1 : 1) * LOUVERED_INCREMENT_UNIT + LOUVERED_BASE_CODE) << 8;
	}
}
