package com.norrizo.client;

import com.norrizo.data.UnitItem;

/**
 * A dragged unit was dropped at a new position, or the drag ended without a drop.
 */
public interface OnUnitItemDropListener {
    void onDrop(UnitItem unitItem, int newPosition);

    void onDismiss();
}
