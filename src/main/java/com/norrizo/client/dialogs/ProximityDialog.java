/*
 * Turns a list pick into a proximity value for a unit: the item whose label equals the current
 * activity's "disabled" string sets PROXIMITY_DISABLE, any other label sets PROXIMITY_ENABLE, and
 * the changed unit then goes to UnitItemService.updateUnitItem.
 */
package com.norrizo.client.dialogs;

import android.content.Context;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.EndUnitValue;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;

public class ProximityDialog extends ListSelectionDialog{

    public ProximityDialog(Context context, int state, final UnitItem unitItem, ArrayList<ListSelectionItem> items) {

        super(context, state, items, which -> {
            if(items.get(which).label.equals(NorriZoApp.app.getCurrentActivity().getResources().getString(R.string.word_disabled))) {
                unitItem.value = EndUnitValue.PROXIMITY_DISABLE.getValue();
            }
            else{
                unitItem.value = EndUnitValue.PROXIMITY_ENABLE.getValue();
            }
            UnitItemService.updateUnitItem(unitItem);
        });


    }
}
