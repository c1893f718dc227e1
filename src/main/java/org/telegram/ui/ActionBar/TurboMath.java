/*
 * Adds offset to value and clamps the sum to [min, max]; 5 + 2 with max 6 gives 6.
 */
package org.telegram.ui.ActionBar;

public abstract class TurboMath {
    public static float clampFloat(float value, float offset, float max, float min) {
        return Math.max(
                min,
                Math.min(max, value + offset)
        );
    }
}
