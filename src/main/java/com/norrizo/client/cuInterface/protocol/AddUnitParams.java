package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;
import com.norrizo.data.UnitItem;

/**
 * A unit to add or update, copied from a UnitItem, so clearing its controlledItems leaves the
 * source alone. newPosition is the index inside the unit's zone after a move, -1 to keep it;
 * pdid is the physical IR unit an IR device sends through.
 */
public class AddUnitParams extends UnitItem {
    @Expose
    public int newPosition = -1;

    @Expose
    public int pdid = 0;

    /**
     * UnitItem's copy skips isGroup, isTwoWaySelected and oldType, so they are taken here.
     */
    public AddUnitParams(UnitItem unitItem) {
        super(unitItem);
        this.isGroup = unitItem.isGroup;
        this.isTwoWaySelected = unitItem.isTwoWaySelected;
        this.oldType = unitItem.oldType;
    }
}
