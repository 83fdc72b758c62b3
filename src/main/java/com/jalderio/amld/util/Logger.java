/*
 * Writes to the Android log under the tag amld. Forced messages go out at error level and the rest
 * at debug level. The three-argument form drops an unforced message unless show is set.
 */
package com.jalderio.amld.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "amld";

    /**
     * Always logs. force marks an error.
     */
    public static void d(String msg, boolean force) {
        if (force) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    /**
     * Logs only when show is set, or when force asks for it.
     */
    public static void d(String msg, boolean force, boolean show) {
        if (show || force) {
            d(msg, force);
        }
    }
}
