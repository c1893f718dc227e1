package org.telegram.messenger;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

/** Screen measures and small helpers of the app. */
public class AndroidUtilities {
    public static float density;
    public static Point displaySize = new Point();

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    /** Density-independent pixels to whole pixels, rounded up; 0 stays 0. */
    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /** Runs the task on the main thread, always posted. */
    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
