/*
 * Writes the app's developer messages to the Android log under one shared tag: log and
 * logWithPrefix at debug level, warn at warning level, error at error level.
 */
package unnamed;

import android.util.Log;

/** Developer log lines of the app. */
public final class DevLog {
    private static final String TAG = "DevLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithPrefix(String message, String prefix) {
        Log.d(TAG, prefix + message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
