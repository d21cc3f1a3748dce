package com.norrizo.utils;

import android.content.Context;
import android.util.Log;

public class TestTools {
	/**
	 * Start test instrumentation
	 *
	 * @param context Context the context of the caller activity
	 * 
	 */
	public static void startTestSDK(Context context) {
		// Only logs; the context is unused.
		Log.d("production", "Build Flavor");
	}

	/**
	 * The event is ignored.
	 */
	public static void addEvent(String eventName) {
	}
}
