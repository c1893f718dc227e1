/*
 * Sends debug and error messages to Android's log under one tag.
 */
package org.telegram.messenger;

import android.util.Log;

/** The app's log. */
public class FileLog {
    private static final String TAG = "tmessages";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable error) {
        // Empty message; the throwable's stack trace carries the detail.
        Log.e(TAG, "", error);
    }
}
