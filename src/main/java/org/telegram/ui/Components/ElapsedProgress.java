package org.telegram.ui.Components;

public abstract class ElapsedProgress {
    /** How far elapsed has come through duration, kept within min..max. */
    public static float progress(long elapsed, long duration, float max, float min) {
        return Math.max(min, Math.min(max, elapsed / (float) duration));
    }
}
