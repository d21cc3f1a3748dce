package com.norrizo.client.unitItem;

import android.util.Log;

import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.data.UnitItem;

/**
 * Sends a unit's current value to the central unit. The dialogs set the value first (a Somfy
 * command, a colour, a louver turn, a packed thermostat state, ...), then call this.
 */
public class UnitItemService {

	private static final String TAG = "UnitItemService";

	private UnitItemService() {
	}

	public static void updateUnitItem(UnitItem unitItem) {
		UnitItemOperation unitItemOperation = new UnitItemOperation(unitItem.unitId, unitItem.type, unitItem.value);

		// The callers update their views at once, so a failure is only logged.
		CuInterface.performUnitOperation(unitItemOperation, (response, error) -> {
			if (error) {
				Log.d(TAG, "updateUnitItem failed for unit " + unitItem.unitId + ": " + response);
			}
		});
	}
}
