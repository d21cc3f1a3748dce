package com.norrizo.client.widgets;

import android.widget.GridView;

import com.norrizo.data.UnitItem;

/**
 * The unit being dragged between zone grids, with the grid it currently belongs to. The drop
 * handlers move the item out of originZone's list and update the zone as it travels.
 */
public class DraggedItem {
    public UnitItem unitItem;
    public GridView originZone;

    public DraggedItem(GridView originZone, UnitItem item) {
        this.originZone = originZone;
        this.unitItem = item;
    }
}
