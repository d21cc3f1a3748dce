package com.norrizo.client.widgets;

import android.widget.GridView;

import com.norrizo.data.UnitItem;

/**
 * The unit being dragged between zone grids, with the grid it currently belongs to. The drop
 * handlers move the item out of DraggedItemOriginZone's list and update the zone as it travels.
 */
public class DraggedItem {
    public UnitItem DraggedItem;
    public GridView DraggedItemOriginZone;

    public DraggedItem(GridView originZone, UnitItem item) {
        this.DraggedItemOriginZone = originZone;
        this.DraggedItem = item;
    }
}
