/*
 * Sends debug lines to logcat under one fixed tag for the whole SDK.
 */
package com.garvevio.opensdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "GarveVio";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
