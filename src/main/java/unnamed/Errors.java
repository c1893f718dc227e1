package unnamed;

import android.util.Log;

/** Logs a caught failure with the text that says where it happened. */
public final class Errors {
    public static void log(Throwable error, String prefix) {
        Log.e("Errors", prefix + error, error);
    }
}
