package com.norrizo.client;

/**
 * Moves the zone with the given id to a new position.
 */
public interface OnMoveZoneClickListener {
    void moveZone(int zoneId, int newPosition);
}
