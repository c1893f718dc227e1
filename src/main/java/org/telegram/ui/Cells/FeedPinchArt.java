/*
 * Draws a looping pinch-gesture illustration in a fixed 143×86 dp view, with coordinates in design
 * units that scaledDp shrinks by K before dp conversion. onDraw paints a tinted rounded
 * background, then drawLoop renders one LOOP-long cycle: rows of rounded bars morph between a
 * "together" and an "apart" layout, and two dots slide between the TOGETHER and APART points.
 * setPinchOut flips the direction and restarts the cycle, optionally cross-fading from the old
 * cycle over SWITCH ms. The alpha field is shared state that onDraw sets before each drawLoop
 * call.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.ScaleMath;
import org.telegram.ui.ActionBar.PaintColors;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;

// Looping pinch-gesture illustration: rounded bars morph while two dots move together or apart.
public class FeedPinchArt extends View {
    public static final int WIDTH = 143;
    public static final int HEIGHT = 86;

    /**
     * Timings in ms; the first HALF of each LOOP carries the dot gesture, and the rest only plays
     * the reverse bar morph.
     */
    private static final long HALF = 1500, BACK = 1700, BACK_START = 440, BACK_DURATION = 250;
    private static final long LOOP = 3200;

    private static final float K = 0.9f;
    private static final float DOT_R = 9.6f;

    private static final CubicBezierInterpolator MORPH = new CubicBezierInterpolator(.4, 0, .2, 1);

    /**
     * Dot centres as {x1, y1, x2, y2} in design units.
     */
    private static final float[] TOGETHER = {69.1f, 53.9f,  89.5f, 41.6f};
    private static final float[] APART = {35f, 74.4f,  123.7f, 21.1f};

    private static final long SWITCH = 250;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), trail = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private final Theme.ResourcesProvider resourcesProvider;
    private long start = SystemClock.uptimeMillis();
    private boolean pinchOut;
    private long prevStart;
    private boolean prevPinchOut;
    /**
     * Start time of the direction cross-fade; -1 means none is running.
     */
    private long switchedAt = -1;
    /**
     * Opacity multiplier read by drawLoop and bar; onDraw sets it per pass and resets it to 1.
     */
    private float alpha = 1f;

    public FeedPinchArt(Context context, boolean pinchOut, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.pinchOut = pinchOut;
        this.resourcesProvider = resourcesProvider;
        setLayoutParams(new ViewGroup.LayoutParams(dp(WIDTH), dp(HEIGHT)));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void bar(Canvas canvas, int color, float alpha, float bx, float by, float w, float h, float rr) {
        // Skips fully transparent or zero-sized bars.
        if (alpha <= 0 || w <= 0 || h <= 0) return;
        fill.setColor(Theme.multAlpha(color, alpha));
        rect.set(scaledDp(bx), scaledDp(by), scaledDp(bx + w), scaledDp(by + h));
        canvas.drawRoundRect(rect, scaledDp(rr), scaledDp(rr), fill);
    }

    private static float scaledDp(float value) {
        return dpf2(value * K);
    }

    private void drawLoop(Canvas canvas, boolean pinchOut, long start, long now) {
        // Position in the current cycle, 0 to 3199 ms.
        final float e = (now - start) % LOOP;
        final boolean p1 = e < HALF;
        // With pinchOut true, the first half plays apart and the second half together; with false,
        // the two are swapped.
        final boolean apart = p1 == pinchOut;
        // Offsets the first-half clock by 567, so e = 0 gives back = 567, the start of the sw
        // segment.
        final float back = (p1 ? e : e - HALF) + 567f;
        final float rt = e - HALF;

        final int c = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);

        final float w = getWidth();
        final float h = getHeight();
        rect.set(0, 0, w, h);
        final float aa = alpha;
        final float morph = MORPH.getInterpolation(p1 ? segmentProgress(back, 1033f, 633f) : segmentProgress(rt, BACK_START, BACK_DURATION));
        // morph progress oriented by direction: 1 means fully apart
        final float tt = apart ? morph : 1f - morph;
        canvas.save();
        clip.rewind();
        // Clips the bars to the same rounded rectangle as the background.
        clip.addRoundRect(rect, scaledDp(18), scaledDp(18), Path.Direction.CW);
        canvas.clipPath(clip);


        if (aa > 0f) {

        // Example tt = 0.5: the outer rows move 30 units off the edges and draw at half of aa.
        final float shift = 60f * tt;
        final float fade = (1f - tt) * aa;

        bar(canvas, c, fade * .47f, 9.7f, 10.3f - shift, 7.3f, 7.3f, 7.3f / 2f);
        bar(canvas, c, fade * .35f, 19.7f, 12f - shift, 34.3f, 4.3f, 4.3f / 2f);
        bar(canvas, c, fade * .2f, 10f, 20f - shift, 107.3f, 3.3f, 3.3f / 2f);
        bar(canvas, c, fade * .2f, 10f, 26f - shift, 83.7f, 3.3f, 3.3f / 2f);
        bar(canvas, c, fade * .275f, 127.3f, 10f - shift, 22f, 22f, 5.3f);
        bar(canvas, c, fade * .153f, 10f, 35f - shift, 139f, .5f, 0f);
        bar(canvas, c, fade * .153f, 10f, 62.7f + shift, 139f, .5f, 0f);

        bar(canvas, c, fade * .47f, 9.7f, 66f + shift, 7.3f, 7.3f, 7.3f / 2f);
        bar(canvas, c, fade * .35f, 19.7f, 67.7f + shift, 40.3f, 4.3f, 4.3f / 2f);
        bar(canvas, c, fade * .2f, 10f, 75.7f + shift, 129.3f, 3.7f, 3.7f / 2f);
        bar(canvas, c, fade * .2f, 10f, 81.7f + shift, 99.7f, 3.3f, 3.3f / 2f);

        final float bigW = lerp(7.3f, 14.3f, tt);
        bar(canvas, c, aa * .47f, 9.7f, lerp(38f, 7.7f, tt), bigW, bigW, bigW / 2f);

        final float midH = lerp(4.3f, 5.3f, tt);
        bar(canvas, c, aa * .35f, lerp(19.7f, 29.7f, tt), lerp(39.7f, 10.7f, tt), lerp(34.3f, 46f, tt), midH, midH / 2f);

        final float dash = lerp(3.7f, 4.7f, tt);
        bar(canvas, c, aa * .2f, lerp(10f, 30f, tt), lerp(47.7f, 21f, tt), lerp(107.7f, 117.3f, tt), dash, dash / 2f);
        bar(canvas, c, aa * .2f, lerp(10f, 30f, tt), lerp(53.7f, 28.7f, tt), lerp(83.7f, 111.3f, tt), dash, dash / 2f);
        // This extra dash is scaled by tt, so it appears only as the layout spreads apart.
        bar(canvas, c, aa * .2f * tt, lerp(10f, 30f, tt), lerp(53.7f, 36.7f, tt), lerp(83.7f, 79.7f, tt), dash, dash / 2f);

        bar(canvas, c, aa * .275f, lerp(127.3f, 29.7f, tt), lerp(37.7f, 46.7f, tt), lerp(22f, 100f, tt), lerp(22f, 41f, tt), lerp(5.3f, 7.3f, tt));

        }
        canvas.restore();

        final float sw = CubicBezierInterpolator.EASE_OUT.getInterpolation(segmentProgress(back, 567f, 200f));
        final float dotSplit = segmentProgress(back, 600f, 400f);
        final float dotJoin = segmentProgress(back, 1733f, 150f);

        final float dotVisible = 1f - segmentProgress(back, 1733f, 233f);
        // Dots exist only in the first half, once sw has started and before dotJoin completes.
        if (p1 && sw > 0 && dotJoin < 1f) {
            final float[] from = apart ? TOGETHER : APART;
            final float[] to = apart ? APART : TOGETHER;
            for (int i = 0; i < 2; ++i) {
                final int o = i * 2;
                final float ax = from[o], ay = from[o + 1];
                // Both dots interpolate with the same morph as the bars, so they stay in step.
                final float x = lerp(ax, to[o], morph), y = lerp(ay, to[o + 1], morph);
                final float r = ScaleMath.scaled(dotJoin, .15f, 1f, lerp(6.7f, DOT_R, sw));
                // Expanding ring while the dots split; for example dotSplit 0.5 gives alpha 0.11
                // and radius 1.425 × 9.6 ≈ 13.7 units.
                if (dotSplit > 0 && dotSplit < 1) {
                    PaintColors.setAlphaColor(.22f * (1f - dotSplit), alpha, c, fill);
                    canvas.drawCircle(scaledDp(x), scaledDp(y), scaledDp(lerp(1.2f, 1.65f, dotSplit) * DOT_R), fill);
                }
                final float sa = (1f - dotJoin) * sw * alpha;
                if (sa <= 0) continue;
                final float dx = x - ax, dy = y - ay;
                final float dist = (float) Math.hypot(dx, dy);
                // Layer bounds enclose both the start point and the current dot plus radius and a
                // 1-unit margin, so trail and dot fade together at alpha sa.
                rect.set(scaledDp(Math.min(ax, x) - r - 1), scaledDp(Math.min(ay, y) - r - 1), scaledDp(Math.max(ax, x) + r + 1), scaledDp(Math.max(ay, y) + r + 1));
                final int L = canvas.saveLayerAlpha(rect, Math.round(255f * sa));
                // Very short distances skip the trail, which keeps the divisions by dist away from
                // near zero.
                if (dist > 0.5f && dotVisible > 0) {
                    final float ux = dx / dist, uy = dy / dist;
                    // The gradient runs along +x from transparent at the start point; the rotation
                    // below turns it to the direction of travel.
                    trail.setShader(new LinearGradient(scaledDp(ax), scaledDp(ay), scaledDp(ax + dist), scaledDp(ay), Theme.multAlpha(c, 0f), Theme.multAlpha(c, .45f * dotVisible), Shader.TileMode.CLAMP));
                    canvas.save();
                    canvas.rotate((float) Math.toDegrees(Math.atan2(uy, ux)), scaledDp(ax), scaledDp(ay));
                    rect.set(scaledDp(ax), scaledDp(ay - r), scaledDp(ax + dist), scaledDp(ay + r));
                    canvas.drawRoundRect(rect, scaledDp(r), scaledDp(r), trail);
                    canvas.restore();
                }
                fill.setColor(c);
                canvas.drawCircle(scaledDp(x), scaledDp(y), scaledDp(r), fill);
                canvas.restoreToCount(L);
            }
        }
    }

    private static float lerp(float a, float b, float t) {
        return androidx.recyclerview.widget.TurboF.a(b, a, t, a);
    }

    private static float segmentProgress(float value, float from, float duration) {
        return ProgressMath.clampedProgress(value, from, duration, 1.0f, 0.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {

        final long now = SystemClock.uptimeMillis();
        boolean finished = switchedAt < 0;
        // Example: 125 ms after a switch, progress 0.5 draws both cycles at half opacity.
        float progress = finished ? 1 : Math.min(1f, (now - switchedAt) / (float) SWITCH);
        if (progress >= 1) {
            switchedAt = -1;
        }
        final int c = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        rect.set(0, 0, getWidth(), getHeight());
        fill.setColor(Theme.multAlpha(c, .106f));
        canvas.drawRoundRect(rect, scaledDp(18), scaledDp(18), fill);
        if (progress < 1) {
            alpha = 1f - progress;
            // The old cycle keeps its own start time, so it keeps animating while it fades out.
            drawLoop(canvas, prevPinchOut, prevStart, now);
        }
        alpha = progress;
        drawLoop(canvas, pinchOut, start, now);
        alpha = 1;

        // Requests the next frame every time, which keeps the loop running.
        invalidate();
    }

    public void setPinchOut(boolean pinchOut, boolean animate) {
        // Same direction is a no-op, so the running cycle is not restarted.
        if (pinchOut == this.pinchOut) return;
        final long now = SystemClock.uptimeMillis();
        // Cross-fades only when attached; otherwise the switch is instant and any running fade is
        // cancelled.
        if (animate && isAttachedToWindow()) {
            prevPinchOut = this.pinchOut;
            prevStart = start;
            switchedAt = now;
        } else {
            switchedAt = -1;
        }
        this.pinchOut = pinchOut;
        // Restarts the cycle from its beginning in the new direction.
        start = now;
        invalidate();
    }
}
