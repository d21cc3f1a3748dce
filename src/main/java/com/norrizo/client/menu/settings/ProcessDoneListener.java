package com.norrizo.client.menu.settings;

/**
 * Told when a settings process (backup, restore) has ended, whatever its outcome.
 */
public interface ProcessDoneListener {
    void onDone();
}
