/*
 * Subtracts the scaled drag distance from pivotX: pivot 100, drag 10→30 and scale 2 give 60.
 */
package org.telegram.messenger;

public abstract class TurboScaling {
    public static float offsetByScaledDelta(
        float absoluteX,
        float gestureStartX,
        float scale,
        float pivotX
    ) {
        return pivotX - (absoluteX - gestureStartX) * scale;
    }
}
