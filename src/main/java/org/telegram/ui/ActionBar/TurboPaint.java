/*
 * Sets a paint to the given color with its alpha scaled by alpha * multiplier, e.g. 0.5 and 0.5
 * give 0.25.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Paint;

public abstract class TurboPaint {
    public static void applyAlphaColor(float alpha, float multiplier, int color, Paint paint) {
        paint.setColor(
                Theme.multAlpha(
                        color,
                        alpha * multiplier
                )
        );
    }
}
