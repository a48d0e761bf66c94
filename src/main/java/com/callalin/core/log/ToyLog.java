/*
 * Static helpers; d and dd both log under the single ToyLog tag, so one Logcat filter on that tag
 * shows every message from either.
 */
package com.callalin.core.log;

import android.util.Log;

/**
 * SDK log: both levels write to android.util.Log at debug level.
 */
public class ToyLog {
    private static final String TAG = "ToyLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void dd(String msg) {
        Log.d(TAG, msg);
    }
}
