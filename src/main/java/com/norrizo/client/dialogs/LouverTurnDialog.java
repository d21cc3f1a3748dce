/*
 * A list selection dialog for a louver maps the chosen turn label to one of ten command values and
 * stores it in unitItem.value. It then passes the item to UnitItemService.updateUnitItem. The base
 * class still dismisses the dialog 250 ms later.
 */
package com.norrizo.client.dialogs;

import android.content.Context;

import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;

public class LouverTurnDialog extends ListSelectionDialog{
    public LouverTurnDialog(Context context, int themeResId, ArrayList<ListSelectionItem> items, UnitItem unitItem) {
        super(context, themeResId, items, value -> {

            // map the selected turn label to its louver command value
            String selectedValue = items.get(value).label;
            // Labels map in order to 140 through 149; for example, "2.5" gives 143. Any other
            // label gives 144, the same as "3".
            switch (selectedValue) {
                case "1":
                    unitItem.value = 140;
                    break;
                case "1.5":
                    unitItem.value = 141;
                    break;
                case "2":
                    unitItem.value = 142;
                    break;
                case "2.5":
                    unitItem.value = 143;
                    break;
                case "3":
                    unitItem.value = 144;
                    break;
                case "3.5":
                    unitItem.value = 145;
                    break;
                case "4":
                    unitItem.value = 146;
                    break;
                case "5":
                    unitItem.value = 147;
                    break;
                case "6":
                    unitItem.value = 148;
                    break;
                case "8":
                    unitItem.value = 149;
                    break;
                default:
                    unitItem.value = 144;
                    break;
            }
            UnitItemService.updateUnitItem(unitItem);
        });
    }
}
