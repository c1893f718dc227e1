/*
 * Translates the canvas by x horizontally and by y - offset / divisor vertically; divisor must be
 * nonzero.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;

public abstract class TurboCanvas {
    public static void translateCanvasOffset(Canvas canvas, float offset, float divisor, float y, float x) {
        canvas.translate(
                x,
                y - offset / divisor
        );
    }
}
