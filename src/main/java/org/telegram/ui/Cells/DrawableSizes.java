/*
 * Gives a drawable's intrinsic height after integer division plus offset; for example 25, 2 and 3
 * give 15.
 */
package org.telegram.ui.Cells;

import android.graphics.drawable.Drawable;

public abstract class DrawableSizes {
    public static int scaledHeight(Drawable drawable, int divisor, int offset) {
        // Integer division truncates, and a divisor of zero throws ArithmeticException.
        return drawable.getIntrinsicHeight() / divisor + offset;
    }
}
