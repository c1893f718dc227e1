/*
 * Draws a light along the outline of a rounded rectangle plus a spray of point grains, both driven
 * by a smoothed voice level. update eases an amplitude into level with fast attack and slow
 * release. draw uploads geometry, time, intensity, level and button position as shader uniforms,
 * paints a padded rect with the runtime shader, then steps and draws the grains. Grains live in
 * fixed parallel arrays reused every frame and are drawn in batches by colour, alpha tier and
 * size. Shader time counts from the moment passed to reset, which also clears level and all
 * grains.
 */
package org.telegram.ui.Components.voice;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.os.Build;

import java.util.Random;

import org.telegram.messenger.AndroidUtilities;

import unnamed.BlendModes;
import unnamed.Diagnostics;
import unnamed.ShaderFactory;
import unnamed.ShaderWrapper;

/**
 * Light along the outline of the voice recording island. A {@link RuntimeShader} draws a glowing rim
 * that is brightest at the button and fades along the outline away from it, with a hue drifting along
 * the path ({@code pal}); a spray of grains is drawn as points on top. All time dependence of the
 * shader is the {@code uTime} uniform. Below API 33 {@link #supported()} says {@code false} and
 * nothing is drawn.
 */
public final class VoiceRimWaves {

    /**
     * Per pixel, d is the signed distance to the rounded rect, s0 the arclength from the right
     * end's midpoint (top and bottom mirrored through abs(p.y)), and s the distance from the
     * button's arclength sb, tripled on the far side of the button so the light fades three times
     * faster there. Core and glow fall off exponentially with |d|, fade out over fadeLen along s
     * (0.55 of the width when quiet, 0.7 at full level), and are boosted near the button by pn. A
     * Gaussian halo around the button is added, and alpha is capped so no channel of col*a exceeds
     * 0.85.
     */
    private static final String SHADER =
        "uniform float2 uSize;\n" +
        "uniform float2 uOrigin;\n" +
        "uniform float uRadius;\n" +
        "uniform float uDp;\n" +
        "uniform float uTime;\n" +
        "uniform float uK;\n" +
        "uniform float uLv;\n" +
        "uniform float uB;  // [VOICE-RIM-FOLLOW] the button's x (island centre = 0): the light follows it on a slide\n" +
        "uniform float3 uC0;\n" +
        "uniform float3 uC1;\n" +
        "uniform float3 uC2;\n" +
        "float sdRound(float2 p, float2 b, float r) {\n" +
        "    float2 q = abs(p) - b + r;\n" +
        "    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n" +
        "}\n" +
        "// blue \u2194 cyan along the path, a short violet accent drifting through\n" +
        "float3 pal(float x) {\n" +
        "    float3 c = mix(uC0, uC1, 0.5 + 0.5 * sin(6.2832 * x));\n" +
        "    float v = fract(x * 0.37 + uTime * 0.03) - 0.5;\n" +
        "    return mix(c, uC2, 0.8 * exp(-v * v / 0.0072));\n" +
        "}\n" +
        "half4 main(float2 fc) {\n" +
        "    float2 hs = uSize * 0.5;\n" +
        "    float2 p = fc - (uOrigin + hs);\n" +
        "    float R = min(uRadius, hs.y);\n" +
        "    float d = sdRound(p, hs, R);  // > 0 outside\n" +
        "    if (abs(d) > 24.0 * uDp) return half4(0.0);  // [VOICE-RIM-NEAR-GLOW] the wider glow fits\n" +
        "    float cr = hs.x - R;\n" +
        "    float s0 = p.x > cr ? R * atan(abs(p.y), p.x - cr) : R * 1.5708 + (cr - p.x);\n" +
        "    // [VOICE-RIM-FOLLOW] user 11-25: sliding the button left bared the right end's hot cap (it sits under the button\n" +
        "    // at rest): distances are measured from the button; right of it the light dies fast\n" +
        "    float sb = uB >= cr ? 0.0 : R * 1.5708 + (cr - uB);\n" +
        "    float s = s0 >= sb ? s0 - sb : (sb - s0) * 3.0;\n" +
        "    float L = uSize.x;\n" +
        "    float fadeLen = (0.55 + 0.15 * uLv) * L;\n" +
        "    float decay = 1.0 - smoothstep(0.0, fadeLen, s);\n" +
        "    // [VOICE-RIM-NEAR] proximity to the button: 1 at the right end \u2192 0 at 30 % of the length; the far part is unchanged\n" +
        "    float pn = 1.0 - smoothstep(0.0, 0.4 * L, s);  // [VOICE-RIM-NEAR-GLOW] 0.3 \u2192 0.4 of the length\n" +
        "    float2 hp = p - float2(min(uB, hs.x), 0.0);\n" +
        "    float halo = (0.18 + 0.4 * uLv) * exp(-dot(hp, hp) / (196.0 * uDp * uDp));  // [VOICE-RIM-NEAR-GLOW] 14 dp halo, present even when quiet (was 0.25\u00b7lv, 10 dp)   // 10 dp soft halo on the button side\n" +
        "    if (decay <= 0.0 && halo < 0.002) return half4(0.0);\n" +
        "    float ad = abs(d);\n" +
        "    float core = exp(-ad / ((0.75 + 0.35 * pn) * uDp));  // 1.5 \u2192 2.2 dp core near the button\n" +
        "    float glow = (0.3 + 0.45 * pn) * exp(-ad / ((2.0 + 3.0 * pn) * uDp));  // [VOICE-RIM-NEAR-GLOW] 4 \u2192 10 dp, 0.3 \u2192 0.75 near the button // 4 \u2192 7 dp glow, 0.3 \u2192 0.5\n" +
        "    float a = min(1.0, core + glow) * max(decay, 0.0) * (0.2 + 0.25 * pn + (0.8 - 0.25 * pn) * uLv) * (1.0 + 0.9 * pn) * uK;  // [VOICE-RIM-NEAR-GLOW] near the button it glows even at a quiet level\n" +
        "    a += halo * uK;\n" +
        "    float3 col = pal(s / max(fadeLen, 1.0) * 0.6 + uTime * 0.04);\n" +
        "    // no white-out: the added light's brightest channel stays \u2264 0.85, so a clip keeps the palette hue\n" +
        "    a = min(a, 0.85 / max(max(col.r, col.g), max(col.b, 0.001)));\n" +
        "    return half4(half3(col * a), half(a));\n" +
        "}\n";
    // flame palette as android colours, uploaded as uC0, uC1 and uC2
    private static final int[] PAL = {0xFF2F6BFF, 0xFF33C2FF, 0xFF4A9BFF};
    /**
     * Carries the runtime shader; it has no shader when building one failed.
     */
    private final Paint paint = new Paint();
    /**
     * Held as Object and turned back into a RuntimeShader through ShaderWrapper when drawing; null
     * makes draw return at once.
     */
    private Object shader;
    /**
     * Island width, at least 1, refreshed on every grain pass; near() takes 30 % of it as its
     * window.
     */
    private float fieldLen = 1f;


    public VoiceRimWaves() {
        grainPaint.setStrokeCap(Paint.Cap.ROUND);
        if (Build.VERSION.SDK_INT >= 29) grainPaint.setBlendMode(BlendModes.additive());
        // Any failure while building the shader or setting its colours leaves shader null, which
        // switches drawing off.
        if (Build.VERSION.SDK_INT >= 33) try {
            ShaderFactory.prepare();
            RuntimeShader sh = new RuntimeShader(SHADER);
            for (int i = 0; i < PAL.length; i++) {
                // The ARGB int is unpacked into 0..1 channels with alpha dropped; uC0..uC2 are set
                // only here.
                float r = ((PAL[i] >> 16) & 0xFF) / 255f, g = ((PAL[i] >> 8) & 0xFF) / 255f, b = (PAL[i] & 0xFF) / 255f;
                sh.setFloatUniform("uC" + i, r, g, b);
            }
            shader = sh;
            paint.setShader(sh);
            paint.setBlendMode(BlendModes.additive());
        } catch (Throwable ignore) {shader = null;}
    }

    /**
     * Draws the rim light and its grains. {@code offset} is the button's horizontal shift; only a
     * leftward (negative) shift moves the light. {@code lerpLeft} is not used.
     */
    public void draw(Canvas canvas, RectF island, float cornerPx, float intensity, float lerpLeft,
                     long timeMs, float offset) {
        // A frame skipped here does not update lastGrainMs, so the next drawn frame's grain step
        // hits the 0.05 s cap.
        if (shader == null || Build.VERSION.SDK_INT < 33 || intensity <= 0.003f || island.width() <= 0) return;
        // without a hardware pipeline nothing is drawn
        if (!canvas.isHardwareAccelerated()) return;
        float dp = AndroidUtilities.density;
        // Seconds since reset, wrapped every hour to keep the float small.
        float tSec = ((timeMs - startMs) % 3_600_000L) / 1000f;
        RuntimeShader sh = ShaderWrapper.asRuntimeShader(shader);
        sh.setFloatUniform("uSize", island.width(), island.height());
        sh.setFloatUniform("uOrigin", island.left, island.top);
        // Radius is clamped to half the height so the ends are at most semicircles; drawGrains
        // gets the same clamp.
        sh.setFloatUniform("uRadius", Math.min(cornerPx, island.height() / 2f));
        sh.setFloatUniform("uDp", dp);
        sh.setFloatUniform("uTime", tSec);
        sh.setFloatUniform("uK", intensity);
        sh.setFloatUniform("uLv", level);
        // the button's x relative to the island centre; the light is measured from there
        sh.setFloatUniform("uB", island.width() / 2f + Math.min(0f, offset));
        // The rect reaches 24 dp past the island, the same distance beyond which the shader
        // returns transparent, so the outer glow is not cut off.
        float pad = 24f * dp;
        canvas.drawRect(island.left - pad, island.top - pad, island.right + pad, island.bottom + pad, paint);
        drawGrains(canvas, island, Math.min(cornerPx, island.height() / 2f), intensity, timeMs, dp);
    }

    // #region grain spray
    private static final int GRAINS    = 160;
    /**
     * A bucket's index is (colour*ALPHA_LEVELS + tier)*SIZE_COUNT + size, which gives 18 batches.
     */
    private static final int COLOR_COUNT = 3, SIZE_COUNT = 2, ALPHA_LEVELS = 3;    // energy tiers (alpha bands)
    /**
     * Fraction of a grain still owed; emission adds rate*dt and spawns one grain per whole unit.
     */
    private float emitAcc;
    /**
     * 0 means there was no earlier grain frame, which makes the first step 0.
     */
    private long  lastGrainMs;

    // per-grain attributes (parallel arrays: zero objects per frame)
    private final float[] grainStart = new float[GRAINS];  // arclength (px from the right end) at birth
    private final float[] gSide  = new float[GRAINS];      // +1 = top edge (up), -1 = bottom edge (down)
    private final float[] grainVelocity  = new float[GRAINS];      // outward speed, px/s
    private final float[] gDrift = new float[GRAINS];      // drift along the outline, px/s
    private final float[] gAge   = new float[GRAINS];
    private final float[] gLife  = new float[GRAINS];
    private final float[] grainAlpha   = new float[GRAINS];
    private final int[] gSize   = new int[GRAINS];         // 0 = tiny spark, 1 = ember
    private final int[] gCol    = new int[GRAINS];         // 0..2 palette index
    private final boolean[] gLive   = new boolean[GRAINS];
    private final Random rnd    = new Random();          // random emitter
    /**
     * Each bucket has room for every grain's x,y pair, so a single frame cannot overflow it.
     */
    private final float[][] bucket  = new float[COLOR_COUNT*ALPHA_LEVELS*SIZE_COUNT][GRAINS*2];  // drawPoints coords by (color,tier,size)
    private final int[]   bucketN   = new int[COLOR_COUNT*ALPHA_LEVELS*SIZE_COUNT];
    private final Paint grainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] point = new float[2];
    /**
     * Smoothed amplitude in 0..1; it feeds uLv, the lit length, the emit rate, grain speed and
     * ember odds.
     */
    private float level;
    private long  startMs;
    private long  lastLevelMs;
    public static boolean supported() {return Build.VERSION.SDK_INT >= 33;}

    /**
     * Offset 0 leaves uB at the island's right end.
     */
    public void draw(Canvas canvas, RectF island, float cornerPx, float intensity, float lerpLeft, long timeMs) {
        draw(canvas, island, cornerPx, intensity, lerpLeft, timeMs, 0f);
    }

    /**
     * lastGrainMs = 0 makes the next grain step zero, so no grains are emitted on that frame.
     */
    public void reset(long now) {startMs = now; level = 0f; lastLevelMs = now; for (int i=0;i<GRAINS;i++) gLive[i] = false; emitAcc = 0; lastGrainMs = 0;}

    /**
     * Clamps the amplitude to 0..1; dt is capped at 0.1 s so a long gap moves level by at most
     * that step's share.
     */
    public void update(float amp01, long now) {amp01 = Math.max(0f, Math.min(1f, amp01));
        float dt = Math.min(0.1f, Math.max(0f, (now - lastLevelMs) / 1000f));
        lastLevelMs = now;
        // With dt 0.016 s, a rise closes 1-exp(-0.4) ≈ 33 % of the gap and a fall about 8.5 %.
        float tau = amp01 > level ? 0.040f : 0.180f;               // fast attack, softer release
        level += (amp01 - level) * (1f - (float) Math.exp(-dt / tau));
    }

    private void drawGrains(Canvas canvas, RectF island, float cornerPx, float intensity, long timeMs, float dp) {
        // Capping the step at 50 ms keeps grains from leaping after a pause.
        float dt = lastGrainMs == 0 ? 0 : Math.min(0.05f, (timeMs - lastGrainMs) / 1000f);   // clamped frame step
        lastGrainMs = timeMs;
        float W = island.width();
        // grains are born within the lit length, as the shader's fadeLen
        float activeLen = W * (0.55f + 0.15f * level);
        fieldLen = Math.max(1f, W);

        // ---- emit: random rate that scales with the voice -----------------------------------
        if (level > 0.06f && dt > 0) { float rate = 110f * level;
            emitAcc += rate * dt;
            while (emitAcc >= 1f) { emitAcc -= 1f; emit(activeLen, dp); }
        } else emitAcc = 0f;
        // ---- update -> bucket to batches -----------------------------------------------------
        for (int i = 0; i < bucketN.length; i++) {
            bucketN[i] = 0; }
        boolean any = false;
        for (int i = 0; i < GRAINS; i++) { if (!gLive[i]) continue;
            // Age advances by dt, and a normalised age of 1 or more frees the slot for reuse.
            float a = (gAge[i] += dt) / gLife[i];
            if (a >= 1f) { gLive[i] = false; continue; }
            any = true;
            float decay = 1f - a;
            // Squared fade: grainAlpha 0.8 at half life gives 0.2.
            float alpha = grainAlpha[i] * decay * decay;                  // fade toward end of life
            // Faint grains stay alive and still set any; they are only left out of the batches.
            if (alpha < 0.02f) continue;
            // outward motion that eases out over the grain's age
            float trav = (1f - (float) Math.exp(-3f * gAge[i])) / 3f;
            // Inward grains have negative velocity; the clamp keeps them within 2 dp inside the
            // outline.
            float travel = Math.max(-2f * dp, grainVelocity[i] * trav);   // inward at most 2 dp
            // Drift increases the arclength over time, so grains slide away from the right end.
            outline(island, cornerPx, grainStart[i] + gDrift[i] * gAge[i], gSide[i], travel);
            // Tier 2 above 0.6 alpha, tier 1 above 0.3, else tier 0.
            int ai = alpha > .6f ? 2 : alpha > .3f ? 1 : 0;
            int bi = (gCol[i] * ALPHA_LEVELS + ai) * SIZE_COUNT + gSize[i];
            int n = bucketN[bi]; float[] buf = bucket[bi];
            buf[n * 2] = point[0]; buf[n * 2 + 1] = point[1]; bucketN[bi] = n + 1;
        }
        // No live grain means every bucket is empty, so the draw loops are skipped.
        if (!any) return;
        for (int ci = 0; ci < COLOR_COUNT; ci++) { for (int ai = 0; ai < ALPHA_LEVELS; ai++) { for (int si = 0; si < SIZE_COUNT; si++) {
            int bi = (ci * ALPHA_LEVELS + ai) * SIZE_COUNT + si;
            if (bucketN[bi] == 0) continue;
            grainPaint.setColor(PAL[ci]);
            // At intensity 1, tier 2 paints with alpha 216, tier 1 with 127 and tier 0 with 56.
            grainPaint.setAlpha((int) (255 * intensity * (ai==2?.85f:ai==1?.5f:.22f)));
            // Embers are 1.8 dp wide and sparks 0.8 dp; the round cap set in the constructor draws
            // them as dots.
            grainPaint.setStrokeWidth((si==1?1.8f:0.8f) * dp);
            canvas.drawPoints(bucket[bi], 0, bucketN[bi] * 2, grainPaint);
        }
        }
        }
    }

    /**
     * Takes the first free slot or drops the grain when none is free. The start is
     * rejection-sampled up to six times, accepted with probability b (1 at the right end, 0 at
     * activeLen), so births cluster near the end; if all six tries are rejected, the last sample
     * is used.
     */
    private void emit(float activeLen, float dp) {
        int slot = -1;
        for (int i = 0; i < GRAINS; i++) if (!gLive[i]) { slot = i; break; }
        if (slot < 0) return;
        float start = 0; float b = 0f;
        for (int tries = 0; tries < 6; tries++) { start = rnd.nextFloat() * activeLen;
            b = 1f - smooth(0f, activeLen, start);             // [1 @ right end -> 0 @ activeLen]
            if (rnd.nextFloat() < b) break; }
        spawn(slot, start, b, dp);
        // A twin within ±2 dp of the first grain, sharing its b, is spawned with chance up to 50 %
        // at the right end; it is skipped when no slot is free.
        if (rnd.nextFloat() < near(start) * 0.5f) {for (int i = 0; i < GRAINS; i++) if (!gLive[i]) { spawn(i, start + (rnd.nextFloat() - 0.5f) * 4f * dp, b, dp); break; }
        }
    }

    // 1 = button end of the field, 0 = far end.
    private float near(float arc) {return 1f - smooth(0f, fieldLen * 0.30f, arc); }

    // Point on the rounded rect's outline at {@code deltaFromRight} px along it from the right end
    // into {@link #point}. {@code up} selects the top vs bottom side.
    // {@code lift} pushes the point outward so grains leave the outline.
    private void outline(RectF r, float cornerPx, float deltaFromRight, float up, float lift) {
        float cy = r.centerY();
        float rightEdge = r.right - cornerPx;            // x of the right end cap's centre
        float cornerLen = cornerPx * 1.5708f;          // one quarter arc
        float[] pointXY = this.point;
        if (deltaFromRight < cornerLen) { // around the right end cap
            // ang is 0 at the cap's midpoint and π/2 where the straight edge starts; max(cornerPx,
            // 1) avoids dividing by zero, and -up puts top-side points above the centre.
            float ang = deltaFromRight / Math.max(cornerPx, 1f);
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang) * -up;
            float rr = cornerPx + lift;
            pointXY[0] = rightEdge + ca * rr;
            pointXY[1] = cy + sa * rr;
        } else { // along the straight edge, nudged outward by lift
            // Past the quarter arc, x moves left one pixel per pixel of arclength.
            pointXY[0] = rightEdge - (deltaFromRight - cornerLen);
            pointXY[1] = up > 0 ? r.top - lift : r.bottom + lift;
        }
    }

    /**
     * Cubic smoothstep clamped to 0..1; halfway between the edges it gives 0.5.
     */
    private static float smooth(float e0, float e1, float x) { x = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0))); return x * x * (3 - 2 * x); }

    private void spawn(int i, float start, float b, float dp) {
        gLive[i] = true;
        // A twin's jittered start can fall below 0, so it is clamped to the right end.
        grainStart[i]  = Math.max(0f, start);
        gSide[i] = rnd.nextBoolean() ? 1f : -1f;                 // top or bottom
        // About 10 % of grains get dir -1 and move inward.
        float dir = rnd.nextFloat() < 0.10f ? -1f : 1f;         // mostly outward; some move inward
        // grains near the button fly out faster
        grainVelocity[i]  = (rnd.nextFloat() * 0.6f + 0.7f) * ((1.0f + 0.30f * near(start)) * ((12f + 48f * level) * dir)) * dp;
        gDrift[i] = (8f + 12f * rnd.nextFloat()) * dp;
        gAge[i] = 0f;
        gLife[i]  = Diagnostics.randomFloat(rnd, 0.5f, 0.5f);
        // Ember odds run from 25 % when silent to 85 % at full level.
        gSize[i]  = rnd.nextFloat() < 0.25f + 0.6f * level ? 1 : 0;
        // weighted palette pick
        float p = rnd.nextFloat();
        // Picks colour 0, 1 or 2 with odds of 60 %, 32 % and 8 %.
        gCol[i]  = p < 0.6f ? 0 : p < 0.92f ? 1 : 2;
        // The 0.25 floor keeps grains born far from the end visible.
        grainAlpha[i]   = Math.max(0.25f, b);
    }
    // #endregion
}
