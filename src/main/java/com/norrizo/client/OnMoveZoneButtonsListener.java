package com.norrizo.client;

import com.norrizo.data.NorriZoZone;

/**
 * A zone header's up or down button was pressed.
 */
public interface OnMoveZoneButtonsListener {
    void onClick(NorriZoZone zone, boolean moveUp);
}
