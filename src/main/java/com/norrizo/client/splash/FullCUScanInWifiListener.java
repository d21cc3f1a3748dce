package com.norrizo.client.splash;

/**
 * Told by FullCUScanInWifi when a scan has ended, with the number of different units found.
 */
public interface FullCUScanInWifiListener {

	void onSearchFinished(int count);
}
