/*
 * Implements the app's logger interface on Android's Log class, with one Log call per level from
 * verbose for trace through wtf for fatal, all under the tag NorriZo.
 */
package com.norrizo;

import android.util.Log;

import com.vallerix.logger.OrLoggerInterface;

/**
 * Sends every level to the Android log under one tag; close has nothing to release.
 */
public class OrLogCat implements OrLoggerInterface {
    private static final String TAG = "NorriZo";

    @Override
    public void trace(String message) {
        Log.v(TAG, message);
    }

    @Override
    public void debug(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void info(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void warn(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void fatal(String message) {
        Log.wtf(TAG, message);
    }

    @Override
    public void exception(Exception e) {
        // The exception is passed as the throwable, so its stack trace is logged too; a null
        // message shows as "Exception! : null".
        Log.e(TAG, "Exception! : " + e.getMessage(), e);
    }

    @Override
    public void close() {
    }
}
