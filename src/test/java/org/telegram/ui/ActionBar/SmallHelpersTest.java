/*
 * Checks several small drawing helpers against hand-worked values: float clamps and scaled
 * offsets, a canvas translation, a drawable's scaled height and a span that fades text alpha.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.TurboScaling;
import org.telegram.ui.Cells.DrawableSizes;
import org.telegram.ui.Wallet.FadedTextSpan;

/** The small drawing helpers, on the rules their comments give. */
@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    @Test
    public void arithmeticHelpers() {
        assertEquals(60, TurboScaling.offsetByScaledDelta(30, 10, 2, 100), 0);
        assertEquals(6, TurboMath.clampFloat(5, 2, 6, 0), 0);
        assertEquals(1, TurboMath.clampFloat(-5, 2, 6, 1), 0);
    }

    @Test
    public void canvasDrawableAndSpanHelpers() {
        float[] moved = new float[2];
        // The anonymous Canvas records the translation instead of applying it, so the test can
        // read the two arguments that were passed.
        TurboCanvas.translateCanvasOffset(new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                moved[0] = dx;
                moved[1] = dy;
            }
        }, 30, 3, 50, 7);
        assertEquals(7, moved[0], 0);
        assertEquals(40, moved[1], 0);

        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicHeight(25);
        assertEquals(15, DrawableSizes.scaledHeight(drawable, 2, 3));

        TextPaint paint = new TextPaint();
        paint.setAlpha(255);
        // Each call scales the paint's current alpha by about 0.65. 255 becomes 165, then 165
        // becomes 107, so applying the span twice compounds the fade.
        new FadedTextSpan().updateDrawState(paint);
        assertEquals(165, paint.getAlpha());
        new FadedTextSpan().updateDrawState(paint);
        assertEquals(107, paint.getAlpha());
    }
}
