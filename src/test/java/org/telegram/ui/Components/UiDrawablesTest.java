/*
 * Renders drawables into ARGB bitmaps and compares them pixel for pixel to check a captions icon,
 * a multiline text drawable and a sheet chrome. Animations are stepped by pausing the
 * Choreographer with a fixed 16 ms frame and advancing the main looper. A bitmap taken partway
 * through should differ from both end states, and one taken after enough time should match a still
 * image of the final state. The chrome check uses a Canvas subclass that records calls as text
 * instead of drawing them.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.voip.LiveCaptionsDrawable;

/** The drawables draw onto a bitmap and animate from one text or state to the other over time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiDrawablesTest {

    /**
     * Bounds are set to the whole bitmap before drawing, so each render covers width by height
     * from the origin.
     */
    private static Bitmap draw(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Before
    public void frameByFrame() {
        // Runs before each test: with the Choreographer paused, frames fire only as looper time
        // advances, 16 ms apart.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void theCaptionsIconAnimatesBetweenOffAndOn() {
        // dp depends on the test display's density, so sizes are computed through it rather than
        // written as pixels.
        int size = AndroidUtilities.dp(24);
        assertEquals(size, new LiveCaptionsDrawable(false).getIntrinsicWidth());
        Bitmap off = draw(new LiveCaptionsDrawable(false), size, size);
        Bitmap on = draw(new LiveCaptionsDrawable(true), size, size);
        assertFalse(off.sameAs(on));
        // Drawing the same state twice gives identical pixels, so sameAs differences come only
        // from state changes.
        assertTrue(off.sameAs(draw(new LiveCaptionsDrawable(false), size, size)));

        LiveCaptionsDrawable icon = new LiveCaptionsDrawable(false);
        // Animates from off to on; 60 ms in, the frame should match neither end.
        icon.setOn(true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Bitmap midway = draw(icon, size, size);
        assertFalse(midway.sameAs(off));
        assertFalse(midway.sameAs(on));
        // 500 ms more must be enough to finish: the state reads on and the pixels equal a freshly
        // drawn on-icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(icon.isOn());
        assertTrue(draw(icon, size, size).sameAs(on));
    }

    @Test
    public void multilineTextAnimatesFromOneTextToTheNext() {
        AnimatedMultilineTextDrawable text = new AnimatedMultilineTextDrawable();
        text.setTextColor(Color.BLACK);
        text.setText("Hello there", 0, false);
        // With a width of 0, the layout width is expected to fall back to the shorter side of the
        // display.
        assertEquals(Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y), text.getLayout().getWidth());

        // Set without animation, this drawable gives the image the animated one should end on.
        AnimatedMultilineTextDrawable still = new AnimatedMultilineTextDrawable();
        still.setTextColor(Color.BLACK);
        still.setText("Hello world", 300, false);
        Bitmap target = draw(still, 300, 100);

        text.setText("Hello world", 300, true);
        // 30 ms, about two frames, is too early to match; after 800 ms more the match must be
        // exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertFalse(draw(text, 300, 100).sameAs(target));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(draw(text, 300, 100).sameAs(target));
    }

    /**
     * Returns the highest alpha over all pixels; 255 means something was drawn fully opaque.
     */
    private static int maxAlpha(Bitmap bitmap) {
        int max = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                max = Math.max(max, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
        return max;
    }

    @Test
    public void aWordKeptAfterAnInsertedOneSlidesInsteadOfFading() {
        AnimatedMultilineTextDrawable text = new AnimatedMultilineTextDrawable();
        text.setTextColor(Color.BLACK);
        text.setText("world", 300, false);
        text.setText("big world", 300, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // "big" has only begun to fade in, while "world" moves over at full opacity.
        assertEquals(255, maxAlpha(draw(text, 300, 100)));
    }

    /** Records the shapes that the chrome draws. */
    private static final class Recorder extends Canvas {
        /**
         * Each recorded call is one line: round rects as handle with their rectangle, rects as
         * rect with their width cast to int, both followed by the paint alpha.
         */
        final StringBuilder calls = new StringBuilder();

        Recorder() {
            // The 1x1 bitmap only gives Canvas a target; the overridden calls draw nothing on it.
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            calls.append("handle ").append(rect.toShortString()).append(" a").append(paint.getAlpha()).append('\n');
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            calls.append("rect ").append((int) (right - left)).append(" a").append(paint.getAlpha()).append('\n');
        }
    }

    @Test
    public void theSheetChromeDrawsItsHandleAndCornersAtTheirSizes() {
        android.graphics.drawable.ColorDrawable background = new android.graphics.drawable.ColorDrawable(Color.WHITE);
        AttachSheetChrome chrome = new AttachSheetChrome(background, 10);
        AttachSheetMetrics metrics = new AttachSheetMetrics();
        metrics.sheetTop = 100;
        metrics.containerHeight = 500;
        metrics.columnLeft = 0;
        metrics.columnRight = 400;
        metrics.round = 0.25f;
        metrics.backgroundColor = Color.WHITE;
        Recorder canvas = new Recorder();

        chrome.drawBehind(canvas, metrics, 400, 1f, Color.BLACK, null);

        int dp = AndroidUtilities.dp(1);
        // The background starts 10 above sheetTop (100 - 10 = 90) and reaches dp(45) below the 500
        // container height plus that 10.
        assertEquals(90, background.getBounds().top);
        assertEquals(AndroidUtilities.dp(45) + 500 + 10, background.getBounds().bottom);
        // The handle sits dp(20) below the background top, dp(36) wide, centred on 200 (half of
        // 400) and 4 dp tall. The corner alpha 191 and handle alpha 63 match 255 times 0.75 and
        // times 0.25, truncated.
        float top = 90 + AndroidUtilities.dp(20);
        float half = AndroidUtilities.dp(36) / 2f;
        String corner = "rect " + AndroidUtilities.dp(24) + " a191\n";
        assertEquals("rect 400 a255\n" + corner + corner + "handle " + new RectF(200 - half, top, 200 + half, top + 4 * dp).toShortString() + " a63\n",
                canvas.calls.toString());

        // With round at 1 only the full-width background rect is recorded, with no corners and no
        // handle.
        metrics.round = 1f;
        canvas.calls.setLength(0);
        chrome.drawBehind(canvas, metrics, 400, 1f, 0, null);
        assertEquals("rect 400 a255\n", canvas.calls.toString());
    }
}
