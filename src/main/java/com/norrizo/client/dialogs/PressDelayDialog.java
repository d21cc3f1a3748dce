/*
 * Offers a list of choices for one unit; picking row which sends CuInterface a UnitItemOperation
 * with the unit's id and type and newState baseDeviceState + which, so base 10 and row 2 give
 * state 12, with no completion callback passed.
 */
package com.norrizo.client.dialogs;

import android.content.Context;

import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;

public class PressDelayDialog extends ListSelectionDialog{

    public PressDelayDialog(final Context context, int state, final UnitItem unitItem, ArrayList<ListSelectionItem> items, int baseDeviceState) {

        super(context, state, items, which -> {
            UnitItemOperation performUnitItem = new UnitItemOperation();
            performUnitItem.unitId = unitItem.unitId;
            performUnitItem.type = unitItem.type;
            performUnitItem.newState = baseDeviceState + which;
            CuInterface.performUnitOperation(performUnitItem, null);
        });
    }
}
