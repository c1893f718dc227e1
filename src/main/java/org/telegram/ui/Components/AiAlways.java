/*
 * Keeps a per-account, per-chat AI compose preference (proofread, emojify, target language, tone,
 * display label), sends text to the AI compose request, and draws the animated effects for the
 * send button while that feature is active or a request is running. Preferences that are
 * proofread-only or belong to encrypted chats live only on the device, in a memory cache backed by
 * Base64-encoded SerializedData in SharedPreferences; all others are handed to MediaDataController
 * as a chat style and read back through fromStyle. get and set are the only entry points and pick
 * the store, so both stores are never filled for the same chat at once. SendFx is independent
 * state owned by one view: the three draw methods advance shared AnimatedFloats and must be called
 * every frame for the timing and sparkle slots to progress.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;

import unnamed.TextFormat;

public class AiAlways {

    /**
     * Parsed local settings by cacheKey; a null value means the chat was looked up and has no
     * local setting.
     */
    private static final LongSparseArray<Setting> cache = new LongSparseArray<>();

    /**
     * Marks keys already read from prefs, so a stored absence (null in cache) is not re-read from
     * disk on every get.
     */
    private static final LongSparseArray<Boolean> cacheLoaded = new LongSparseArray<>();

    /**
     * Hands a finished compose response to the caller's callback; request routes its network reply
     * through here.
     */
    public static void deliver(Utilities.Callback2 callback, TLRPC.TL_composedMessageWithAI res, TLRPC.TL_error error) {
        deliverResult(callback, res, error);
    }

    // account index is packed into the low 3 bits
    private static long cacheKey(int currentAccount, long dialogId) {
        // Example: account 2, dialog 100 gives 100 * 8 + 2 = 802.
        return dialogId * 8 + currentAccount;
    }

    /**
     * Scans this account's tone list for the tone an input refers to: by numeric id, by slug, or
     * by the default-tone string, each only against the matching tone class. Returns null for null
     * input or when nothing matches, so callers must handle a missing title.
     */
    public static TL_aicompose.AiComposeTone findTone(int currentAccount, TL_aicompose.InputAiComposeTone input) {
        if (input == null) return null;
        ArrayList<TL_aicompose.AiComposeTone> tones = MessagesController.getInstance(currentAccount).getTonesController().tones;
        for (TL_aicompose.AiComposeTone tone : tones) {
            if (
                input instanceof TL_aicompose.inputAiComposeToneID && tone instanceof TL_aicompose.TL_aiComposeTone &&
                ((TL_aicompose.TL_aiComposeTone) tone).id == ((TL_aicompose.inputAiComposeToneID) input).id ||
                input instanceof TL_aicompose.inputAiComposeToneSlug && tone instanceof TL_aicompose.TL_aiComposeTone &&
                TextUtils.equals(((TL_aicompose.inputAiComposeToneSlug) input).slug, ((TL_aicompose.TL_aiComposeTone) tone).slug) ||
                input instanceof TL_aicompose.inputAiComposeToneDefault && tone instanceof TL_aicompose.TL_aiComposeToneDefault &&
                TextUtils.equals(((TL_aicompose.inputAiComposeToneDefault) input).tone, ((TL_aicompose.TL_aiComposeToneDefault) tone).tone)
            ) {
                return tone;
            }
        }
        return null;
    }

    /**
     * Builds a Setting from a server-side chat style; proofread stays false because the style
     * carries no such flag. tab is 0 when a language is set, else 1. The label is the tone title,
     * then the capitalised language name if translating, otherwise the AIEditorTabStyle string
     * when no titled tone is found, with " + Emoji" appended when emojify is on.
     */
    private static Setting fromStyle(int currentAccount, TL_aicompose.inputAiComposeStyle style) {
        Setting setting = new Setting();
        setting.lang = TextUtils.isEmpty(style.to_lang) ? null : style.to_lang;
        setting.tone = normalizeTone(style.tone);
        setting.emojify = style.emojify;
        setting.tab = setting.lang != null ? 0 : 1;
        String toneLabel = null;
        final TL_aicompose.AiComposeTone tone = findTone(currentAccount, setting.tone);
        if (tone != null && !TextUtils.isEmpty(tone.title)) {
            toneLabel = tone.title;
        }
        if (setting.lang != null) {
            String translateLabel = TranslateAlert2.capitalFirst(TranslateAlert2.languageName(setting.lang));
            setting.label = toneLabel != null ? toneLabel + " " + translateLabel : translateLabel;
        } else {
            setting.label = toneLabel != null ? toneLabel : LocaleController.getString(R.string.AIEditorTabStyle);
        }
        if (setting.emojify) {
            setting.label += " + Emoji";
        }
        return setting;
    }

    /**
     * Mutable value passed between the editor and this class; same compares everything but label,
     * and the label is only stored for display.
     */
    public static class Setting {
        public int tab;
        public boolean proofread;
        public boolean emojify;
        public String lang;
        public TL_aicompose.InputAiComposeTone tone;
        public String label;
    }

    /**
     * Server style wins for normal chats; the local copy is returned only when it is proofread or
     * the chat is encrypted, matching the rule set uses to decide where to write. Dialog id 0
     * always yields null.
     */
    public static Setting get(int currentAccount, long dialogId) {
        if (dialogId == 0L) return null;
        if (!localOnly(dialogId)) {
            TL_aicompose.inputAiComposeStyle style = MediaDataController.getInstance(currentAccount).getAiChatStyle(dialogId);
            if (style != null) {
                return fromStyle(currentAccount, style);
            }
        }
        Setting local = getLocal(currentAccount, dialogId);
        // A local record without proofread in a normal chat is ignored here, since set would have
        // sent such a setting to the server style instead.
        if (local != null && (local.proofread || localOnly(dialogId))) {
            return local;
        }
        return null;
    }

    /**
     * Reads once per key and caches the outcome, including a null for missing or undecodable data,
     * so later calls never touch prefs again.
     */
    private static Setting getLocal(int currentAccount, long dialogId) {
        final long ck = cacheKey(currentAccount, dialogId);
        if (cacheLoaded.get(ck) != null) {
            return cache.get(ck);
        }
        Setting result = null;
        final SharedPreferences prefs = prefs();
        final String raw = prefs.getString(key(currentAccount, dialogId), null);
        if (raw != null) {
            try {
                final SerializedData data = new SerializedData(Base64.decode(raw, Base64.NO_WRAP));
                final Setting setting = new Setting();
                // Leading format version written by setLocal; read only to advance past it.
                data.readInt32(false);
                setting.tab = data.readInt32(false);
                setting.proofread = data.readBool(false);
                setting.emojify = data.readBool(false);
                // Language is preceded by a presence flag, so a stored null language comes back as
                // null rather than an empty string.
                setting.lang = data.readBool(false) ? data.readString(false) : null;
                setting.label = data.readString(false);
                if (data.readBool(false)) {
                    // Tone is written by serializeToStream, so its constructor id is read first to
                    // pick the class.
                    setting.tone = TL_aicompose.InputAiComposeTone.TLdeserialize(data, data.readInt32(false), false);
                }
                data.cleanup();
                // Any decode failure above skips this line, leaving result null, which is then
                // cached like a missing entry.
                result = setting;
            } catch (Throwable ignore) {

            }
        }
        cache.put(ck, result);
        cacheLoaded.put(ck, true);
        return result;
    }

    private static String key(int currentAccount, long dialogId) {
        return currentAccount + "_" + dialogId;
    }

    /**
     * Per-view animation helper: sparkles drawn over the button while idle, and a glow, moving
     * wave, falling streaks and an orbiting comet while busy. Extra mirror views are invalidated
     * together with the owner view so copies of the button stay animated.
     */
    public static class SendFx {

        private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star = new Path();

        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path clip = new Path();

        private final RectF arcRect = new RectF();

        private final Matrix matrix = new Matrix();

        private LinearGradient waveShader;

        private SweepGradient cometShader;

        private RadialGradient glowShader;

        /**
         * Radius the shaders were last built for; -1 forces the first build.
         */
        private float builtR = -1;

        private int builtFill;

        /**
         * Rebuilds the three shaders only when radius or fill colour changes, so per-frame calls
         * normally return at once. The glow is a ring: with radius 40 and dp(1) = 1 px, stops fall
         * at 39/44 ≈ 0.886 (transparent), 40.5/44 ≈ 0.920 (peak, half alpha) and 1.0
         * (transparent), so it shows just outside the button edge.
         */
        private void build(float radius, int fillColor) {
            if (builtR == radius && builtFill == fillColor) return;
            builtR = radius;
            builtFill = fillColor;
            // Gradient spans 2.2 radii and repeats, which drawUnder relies on when sliding it by
            // exactly that distance per cycle.
            waveShader = new LinearGradient(
                0, 0, radius * 2.2f, 0,
                new int[] { 0x00FFFFFF, 0x00FFFFFF, 0x38FFFFFF, 0x00FFFFFF, 0x00FFFFFF },
                new float[] {0f, 0.30f, 0.50f, 0.70f, 1f},
                Shader.TileMode.REPEAT
            );
            wavePaint.setShader(waveShader);
            cometShader = new SweepGradient(
                0, 0,
                new int[] { 0x0090ECFF, 0x0090ECFF, 0x8C9CF0FF, 0xE6D8F8FF, 0xFFFFFFFF },
                new float[] {0f, 0.55f, 0.80f, 0.95f, 1f}
            );
            cometPaint.setShader(cometShader);
            // Glow colour is the button fill mixed 55% toward a fixed light colour, so it follows
            // the button's theme.
            int blend = ColorUtils.blendARGB(fillColor, 0xFF9FE8FF, 0.55f);
            glowShader = new RadialGradient(
                0, 0,
                radius + dp(4),
                new int[] { blend & 0x00FFFFFF, (blend & 0x00FFFFFF) | 0x80000000, blend & 0x00FFFFFF },
                new float[] {
                (radius - dp(1)) / (radius + dp(4)),
                (radius + dp(0.5f)) / (radius + dp(4)),
                1f
            },
                Shader.TileMode.CLAMP
            );
            glowPaint.setShader(glowShader);
        }

        private static final float FLY_STAR_K = 0.5f;
        /**
         * SVG path data in a 72-unit box; buildCandidates centres and scales it to dp(24) to know
         * where sparkles must not land.
         */
        private static final String PLANE = "M6.232,35.046C22.115,28.147 32.706,23.599 38.006,21.401C53.136,15.126 56.28,14.036 58.329,14C58.78,13.992 59.788,14.104 60.441,14.632C60.992,15.078 61.143,15.68 61.216,16.103C61.289,16.526 61.379,17.489 61.307,18.241C60.487,26.831 56.939,47.675 55.134,57.295C54.371,61.366 52.867,62.731 51.411,62.865C48.247,63.155 45.844,60.78 42.78,58.777C37.985,55.643 35.276,53.692 30.621,50.634C25.242,47.1 28.729,45.157 31.795,41.983C32.597,41.152 46.537,28.51 46.807,27.363C46.841,27.22 46.872,26.685 46.554,26.403C46.235,26.12 45.765,26.217 45.426,26.294C44.945,26.402 37.284,31.451 22.444,41.438C20.27,42.927 18.3,43.652 16.536,43.614C14.591,43.572 10.849,42.518 8.067,41.616C4.655,40.51 2.448,39.938 2.684,38.06C2.807,37.082 3.99,36.077 6.232,35.046Z";
        /**
         * Up to three sparkles exist at once; the sp* arrays are indexed by slot.
         */
        private static final int SLOTS = 3;
        private final float[] spX = new float[SLOTS];
        private final float[] spY = new float[SLOTS];
        private final float[] spR = new float[SLOTS];
        private final float[] spRot = new float[SLOTS];
        private final long[] spStart = new long[SLOTS];
        private final int[] spLife = new int[SLOTS];
        private final boolean[] spAlive = new boolean[SLOTS];
        private final Random rnd = new Random(5905022L);
        private long nextSpawn;
        private long busyStart;
        /**
         * Count of valid entries in the cand* arrays built by buildCandidates; spawn does nothing
         * while it is 0.
         */
        private int candCount;
        private float[] candX, candY, candMax;
        private static final int TRAILS = 5;
        private final float[] trPhase = new float[TRAILS];
        private final float[] trPeriod = new float[TRAILS];
        private final float[] trOff = new float[TRAILS];
        private final float[] trSize = new float[TRAILS];
        private final float[] trTail = new float[TRAILS];

        private final View view;

        /**
         * Adding the same view twice is ignored; the new mirror is redrawn at once so it picks up
         * the current state.
         */
        public void addMirror(View mirror) {
            if (mirror != null && !mirrors.contains(mirror)) mirrors.add(mirror);
            if (mirror != null) mirror.invalidate();
        }

        public void removeMirror(View mirror) {
            mirrors.remove(mirror);
        }

        private final ArrayList<View> mirrors = new ArrayList<>();

        private void invalidateAll() {
            view.invalidate();
            for (int i = 0; i < mirrors.size(); i++) {
                mirrors.get(i).invalidate();
            }
        }

        // places a sparkle in a free slot at a random candidate point not overlapping live ones
        private void spawn(long now) {
            if (candCount == 0) return;
            if (nextSpawn == 0) nextSpawn = now + 120;
            // The first call only schedules, so a sparkle appears 120 ms after sparkles become
            // visible rather than instantly.
            if (now < nextSpawn) return;
            int slot = -1, alive = 0;
            // A slot is free if never used or if its lifetime has run out, even before drawOver
            // clears its flag; the first free one is taken.
            for (int i = 0; i < SLOTS; i++) {
                if (spAlive[i] && now - spStart[i] < spLife[i])
                    alive++;
                else if (slot < 0)
                    slot = i;
            }
            if (slot < 0) {
                // All slots busy: retry in 200 to 499 ms.
                nextSpawn = now + 200 + rnd.nextInt(300);
                return;
            }
            final float minR = candR * 0.09f;
            final float gap = dp(2f);
            // Up to 24 random tries; a try is rejected if it is within 0.45 radius of the last
            // placed sparkle or overlaps any flagged sparkle plus a dp(2) gap.
            for (int att = 0; att < 24; att++) {
                int ci = rnd.nextInt(candCount);
                float x = candX[ci], y = candY[ci];
                // Size is picked between 9% of the button radius and the largest size that fits at
                // that candidate.
                float rr = minR + rnd.nextFloat() * Math.max(0, candMax[ci] - minR);
                if (!Float.isNaN(lastX) && Math.hypot(x - lastX, y - lastY) < candR * 0.45f)
                    continue;
                boolean ok = true;
                for (int k = 0; k < SLOTS; k++) {
                    if (!spAlive[k]) continue;
                    if (Math.hypot(x - spX[k], y - spY[k]) < spR[k] + rr + gap) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) continue;
                spX[slot] = x; spY[slot] = y; spR[slot] = rr;
                // Turn amount of 10 to 23 degrees in a random direction; drawOver sweeps it from
                // minus half to plus half over the life.
                spRot[slot] = (rnd.nextBoolean() ? 1 : -1) * (10 + rnd.nextInt(14));
                spStart[slot] = now; spLife[slot] = 900 + rnd.nextInt(700);
                spAlive[slot] = true; lastX = x; lastY = y;
                // With nothing alive the next sparkle comes sooner (200 to 449 ms) than when
                // others show (300 to 899 ms).
                nextSpawn = now + (alive == 0 ? 200 + rnd.nextInt(250) : 300 + rnd.nextInt(600));
                return;
            }
            // Same delay when no try fits, so a crowded button is not searched again on every
            // frame.
            nextSpawn = now + (alive == 0 ? 200 + rnd.nextInt(250) : 300 + rnd.nextInt(600));
        }

        /**
         * Seconds since the last setBusy(true); busy animations keep counting from there while
         * fading out.
         */
        private float elapsedSeconds() {
            return (android.os.SystemClock.uptimeMillis() - busyStart) / 1000f;
        }

        private float candR = -1f;

        private float lastX = Float.NaN, lastY = Float.NaN;

        // grid of points inside the circle that keep clear of the plane icon, with the largest fitting sparkle size
        private void buildCandidates(float r) {
            // Only recomputed when the radius changes.
            if (candR == r) return;
            candR = r;
            Path p = PathParser.createPathFromPathData(PLANE);
            Matrix m = new Matrix();
            m.postTranslate(-36f, -36f);
            m.postScale(dp(24) / 72f, dp(24) / 72f);
            p.transform(m);
            int ir = (int) r;
            // Clip square reaches two pixels past the circle so the plane region is never cut
            // short.
            Region clipRgn = new Region(-ir - 2, -ir - 2, ir + 2, ir + 2), poly = new Region();
            poly.setPath(p, clipRgn);
            final int GRID = 13;
            candX = new float[GRID * GRID];
            candY = new float[GRID * GRID];
            candMax = new float[GRID * GRID];
            candCount = 0;
            float minR = r * 0.09f, maxR = r * 0.20f, gap = dp(1.5f);
            for (int gy = 0; gy < GRID; gy++) {
                for (int gx = 0; gx < GRID; gx++) {
                    // Cell centres of a 13 by 13 grid over the bounding square; with r = 39 the
                    // step is 6 and the first centre is -36.
                    float x = -r + (gx + 0.5f) * 2f * r / GRID;
                    float y = -r + (gy + 0.5f) * 2f * r / GRID;
                    if (Math.hypot(x, y) > r - dp(2.5f)) continue;
                    float mx = 0;
                    // Tries five sizes from 20% down to 9% of the radius and keeps the first,
                    // largest, that stays dp(2.5) inside the rim and clear of the plane with a
                    // dp(1.5) margin.
                    for (float d = maxR; d >= minR - 0.01f; d -= (maxR - minR) / 4f) {
                        if (Math.hypot(x, y) + d > r - dp(2.5f)) continue;
                        if (clear(poly, x, y, d + gap)) {
                            mx = d;
                            break;
                        }
                    }
                    if (mx > 0) {
                        candX[candCount] = x;
                        candY[candCount] = y;
                        candMax[candCount] = mx;
                        candCount++;
                    }
                }
            }
        }

        /**
         * Approximate test: the centre plus 24 samples (12 directions at half and full radius) are
         * checked against the region in whole pixels.
         */
        private static boolean clear(Region poly, float cx, float cy, float r) {
            if (poly.contains((int) cx, (int) cy)) return false;
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                for (float f = 0.5f; f <= 1f; f += 0.5f) {
                    if (poly.contains((int) (cx + Math.cos(a) * r * f), (int) (cy + Math.sin(a) * r * f)))
                        return false;
                }
            }
            return true;
        }

        public boolean isBusy() {
            return busy;
        }

        private final AnimatedFloat sparkleT;
        private final AnimatedFloat busyT;

        private boolean hold;
        private boolean sparkles;
        private boolean busy;

        public void setHold(boolean on) {
            if (hold == on) return;
            hold = on;
            invalidateAll();
        }

        public void setSparkles(boolean on) {
            if (sparkles == on) return;
            sparkles = on;
            invalidateAll();
        }

        /**
         * busyStart resets only on turning on; fade-in takes 300 ms and fade-out 560 ms.
         */
        public void setBusy(boolean on) {
            if (busy == on) return;
            busy = on;
            if (on) busyStart = android.os.SystemClock.uptimeMillis();
            busyT.setDuration(on ? 300 : 560);
            invalidateAll();
        }

        /**
         * Draws the pulsing ring from build behind the button; skipped once the busy fade is
         * nearly zero.
         */
        public void drawGlow(Canvas canvas, RectF bounds, int fillColor) {
            final float bt = busyT.set(busy);
            if (bt <= 0.003f) return;
            final float r = bounds.height() / 2f;
            build(r, fillColor);
            canvas.save();
            canvas.translate(bounds.centerX(), bounds.centerY());
            // Breathe runs between 0.25 and 1 with a period of about 1.5 s (2π / 4.2).
            float breathe = 0.25f + 0.75f * (0.5f + 0.5f * (float) Math.sin(elapsedSeconds() * 4.2f));
            glowPaint.setAlpha((int) (255 * bt * breathe));
            canvas.drawCircle(0, 0, r + dp(4), glowPaint);
            canvas.restore();
        }

        /**
         * Draws sparkles and the busy comet above the button; bounds give centre and radius, and
         * all positions are relative to the centre.
         */
        public void drawOver(Canvas canvas, RectF bounds, int textColor, int fillColor) {
            final float bt = busyT.set(busy);
            final float sp = sparkleT.set(sparkles && !busy && !hold);
            final float r = bounds.height() / 2f;
            final float cx = bounds.centerX(), cy = bounds.centerY();
            final long now = android.os.SystemClock.uptimeMillis();
            // Same condition the sparkle fade targets: new sparkles stop at once when busy or
            // held, while existing ones fade out with sp.
            final boolean alive = sparkles && !busy && !hold;

            if (sp > 0.003f) {
                buildCandidates(r);
                if (alive) spawn(now);
                starPaint.setColor(textColor);
                for (int i = 0; i < SLOTS; i++) {
                    if (!spAlive[i]) continue;
                    float t = (float) (now - spStart[i]) / spLife[i];
                    if (t >= 1f) { spAlive[i] = false; continue; }
                    // Growth eases in over the first 30% of the life and the fade eases out over
                    // the last 40%; their product drives alpha and a size between 75% and 100% of
                    // the chosen radius.
                    float grow = CubicBezierInterpolator.EASE_OUT.getInterpolation(Math.min(1f, t / 0.30f));
                    float fadeIn = grow;
                    float fadeOut = CubicBezierInterpolator.EASE_BOTH.getInterpolation(Math.min(1f, (1f - t) / 0.40f));
                    fadeIn *= fadeOut;
                    float s = spR[i] * sp * (0.75f + 0.25f * fadeIn);
                    starPaint.setAlpha((int) (255 * sp * fadeIn));
                    canvas.save();
                    canvas.translate(cx + spX[i], cy + spY[i]);
                    canvas.rotate(spRot[i] * (t - 0.5f));
                    // The star path spans -1 to 1, so scaling by s makes s its radius in pixels.
                    canvas.scale(s, s);
                    canvas.drawPath(star, starPaint);
                    canvas.restore();
                }
            } else {
                // Once fully hidden every slot is cleared and the spawn timer reset, so the next
                // showing starts with the 120 ms delay again.
                for (int i = 0; i < SLOTS; i++) spAlive[i] = false;
                nextSpawn = 0;
            }

            if (bt > 0.003f) {
                build(r, fillColor);
                float t = elapsedSeconds();
                canvas.save();
                canvas.translate(cx, cy);
                float fop = t / 1.1f % 1f;
                // One lap per 1.1 s starting at 90 degrees; the sine term varies speed within a
                // lap while the floor term keeps the angle growing across laps.
                float ang = 90 + (fop - 0.06f * (float) Math.sin(fop * 2 * Math.PI) + (float) Math.floor(t / 1.1f)) * 360;
                matrix.reset();
                // The sweep gradient reaches full white at 360 degrees, so rotating it by the head
                // angle puts the bright end at the head.
                matrix.setRotate(ang + 0 * 180 - 360);
                cometShader.setLocalMatrix(matrix);
                float rr = r - dp(2.2f);
                arcRect.set(-rr, -rr, rr, rr);
                cometPaint.setStrokeWidth(dp(2.6f));
                cometPaint.setAlpha((int) (bt * 255));
                // 160 degree arc ending at the head, inset dp(2.2) so the dp(2.6) stroke stays
                // inside the button.
                canvas.drawArc(arcRect, ang - 160, 160, false, cometPaint);
                double a = Math.toRadians(ang);
                float hx = (float) (Math.cos(a) * rr), hy = (float) (Math.sin(a) * rr);
                headPaint.setColor(Color.argb((int) (110 * bt), 0xC8, 0xF5, 0xFF));
                canvas.drawCircle(hx, hy, dp(3.6f), headPaint);
                headPaint.setColor(Color.argb((int) (255 * bt), 0xFF, 0xFF, 0xFF));
                canvas.drawCircle(hx, hy, dp(1.7f), headPaint);
                canvas.restore();
            }
            // Keeps requesting frames while anything is visible or fading, for the owner view and
            // all mirrors.
            if (sp > 0.003f || bt > 0.003f || sparkleT.isInProgress() || busyT.isInProgress()) invalidateAll();
        }

        /**
         * Vertical bob of up to dp(1.25) scaled by the busy fade; reads busyT without advancing
         * it, so it depends on the draw methods having set it this frame.
         */
        public float planeDy() {
            final float bt = busyT.get();
            if (bt <= 0.001f) return 0;
            double d = elapsedSeconds() * 6.283185307179586;
            return dp(1.25f) * bt * (float) Math.sin(Math.sin(d / 3.1f) * 0.6f + d / 1.3f);
        }

        /**
         * Tilt of up to 3.5 degrees, with a second slow sine varying the phase so the motion does
         * not repeat exactly.
         */
        public float planeRot() {
            final float bt = busyT.get();
            if (bt <= 0.001f) return 0;
            float t = elapsedSeconds();
            return bt * 3.5f * (float) Math.sin(t * (6.283185307f) / 1.7f + 1.1f + 0.5f * Math.sin(t * 6.283185307f / 2.9f));
        }

        /**
         * Draws the busy effects inside the button circle: a sliding light band and five falling
         * streaks with star heads.
         */
        public void drawUnder(Canvas canvas, RectF bounds, int fillColor) {
            final float bt = busyT.set(busy);
            if (bt <= 0.003f) return;
            final float r = bounds.height() / 2f;
            build(r, fillColor);
            float t = elapsedSeconds();
            canvas.save();
            clip.rewind();
            clip.addCircle(bounds.centerX(), bounds.centerY(), r, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.translate(bounds.centerX(), bounds.centerY());
            matrix.reset();
            float cycle = (t / 1.25f) % 1f;
            // Moves the band by 2.2 radii per 1.25 s cycle, one full repeat of the gradient, so
            // the loop has no visible jump.
            matrix.setTranslate(-r * 1.1f + cycle * 2.2f * r, 0);
            matrix.postRotate(-32);
            waveShader.setLocalMatrix(matrix);
            wavePaint.setAlpha((int) (255 * bt));
            canvas.drawRect(-r, -r, r, r, wavePaint);
            for (int i = 0; i < TRAILS; i++) {
                // li counts passes of trail i and f is progress through the current pass, from 0
                // to 1.
                float lt = (trPhase[i] + t) / trPeriod[i];
                int li = (int) Math.floor(lt);
                float f = lt - li;
                // pseudo-random lateral jitter per trail pass
                float lr = ((li * 7919 + i * 104729) & 1023) / 1023f - 0.5f;
                float lat = trOff[i] + lr * dp(3.0f);
                float along = -r * 1.05f + f * 2.1f * r;
                // The trail direction (-0.848, 0.530) is close to unit length; along runs from
                // -1.05r to 1.05r, so each trail crosses from upper right to lower left, shifted
                // sideways by lat.
                float px = along * -0.848f - lat * 0.530f;
                float py = along * +0.530f + lat * -0.848f;
                // Alpha follows sin(fπ): zero at both ends of a pass and full at the middle.
                float lf = (float) Math.sin(f * Math.PI);
                float a = 0.50f * lf * bt;
                if (a <= 0.01f) continue;
                float sz = trSize[i] * (0.3f + 0.7f * (lr + 0.5f));
                float tail = trTail[i];
                float dx = tail * -0.848f, dy = tail * 0.530f;
                int segs = 4;
                // Tail drawn behind the head in four segments whose width tapers to at least
                // dp(0.5) and whose alpha falls off with the square of distance.
                for (int s = 0; s < segs; s++) {
                    float p0 = s / (float) segs, p1 = (s + 1) / (float) segs;
                    float w = Math.max(dp(0.5f), sz * 0.55f * (1f - p0));
                    streakPaint.setStrokeWidth(w);
                    float sa = 0.55f * (1f - p0) * (1f - p0);
                    streakPaint.setColor(Color.argb((int) (255 * a * sa), 0xFF, 0xFF, 0xFF));
                    canvas.drawLine(px - dx * p0, py - dy * p0, px - dx * p1, py - dy * p1, streakPaint);
                }
                starPaint.setColor(Color.WHITE);
                starPaint.setAlpha((int) (255 * a));
                canvas.save();
                canvas.translate(px, py);
                canvas.rotate(f * 30f);
                canvas.scale(sz, sz);
                canvas.drawPath(star, starPaint);
                canvas.restore();
            }
            canvas.restore();
        }

        /**
         * A fixed seed gives every instance the same trail periods, offsets, sizes and tail
         * lengths; sides spreads the trails across both sides of the path.
         */
        public SendFx(View view) {
            this.view = view;
            Random r = new Random(31249L);
            float[] sides = { -1, 1, -0.6f, 0.7f, -0.85f };
            for (int i = 0; i < TRAILS; i++) {
                trPhase[i] = r.nextFloat() * 2f;
                trPeriod[i] = TextFormat.randomRange(r, 0.55f, 0.75f);
                trOff[i] = sides[i] * dp(9 + r.nextInt(5));
                trSize[i] = dp(1.6f + r.nextFloat() * 1.4f);
                trTail[i] = dp(6 + r.nextInt(6));
            }
            sparkleT = new AnimatedFloat(view, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
            busyT = new AnimatedFloat(view, 0, 360, CubicBezierInterpolator.EASE_OUT);
            // Four-pointed star on a -1 to 1 box with curves pulled toward the centre, shared by
            // sparkles and trail heads.
            star.moveTo(0, -1);
            star.quadTo(0.2f, -0.2f, 1, 0);
            star.quadTo(0.2f, 0.2f, 0, 1);
            star.quadTo(-0.2f, 0.2f, -1, 0);
            star.quadTo(-0.2f, -0.2f, 0, -1);
            star.close();
            cometPaint.setStyle(Paint.Style.STROKE);
            cometPaint.setStrokeCap(Paint.Cap.ROUND);
            streakPaint.setStyle(Paint.Style.STROKE);
            streakPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Encrypted chats never reach the server style; their settings only live on the device.
     */
    private static boolean localOnly(long dialogId) {
        return DialogObject.isEncryptedDialog(dialogId);
    }

    /**
     * Two nulls are equal; one null is not. Tones are compared after normalizing, so an empty
     * default tone, a single-use tone and no tone all match; label is ignored.
     */
    public static boolean same(Setting a, Setting b) {
        if (a == null || b == null) return a == b;
        return a.tab == b.tab
            && a.proofread == b.proofread
            && a.emojify == b.emojify
            && TextUtils.equals(a.lang, b.lang)
            && TL_aicompose.InputAiComposeTone.equals(normalizeTone(a.tone), normalizeTone(b.tone));
    }

    /**
     * Settings with a single-use tone are reported as not storable.
     */
    public static boolean storable(Setting setting) {
        return setting != null && !(setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse);
    }

    /**
     * Maps an empty default tone and any single-use tone to null so neither is persisted or
     * compared as a real choice.
     */
    private static TL_aicompose.InputAiComposeTone normalizeTone(TL_aicompose.InputAiComposeTone tone) {
        if (tone instanceof TL_aicompose.inputAiComposeToneDefault && TextUtils.isEmpty(((TL_aicompose.inputAiComposeToneDefault) tone).tone)) {
            return null;
        }
        if (tone instanceof TL_aicompose.inputAiComposeToneSingleUse) {
            return null;
        }
        return tone;
    }

    /**
     * Proofread settings and all settings of encrypted chats go to the local store and clear the
     * server style; others clear the local copy and become the server style. A null setting clears
     * both.
     */
    public static void set(int currentAccount, long dialogId, Setting setting) {
        if (dialogId == 0L) return;
        final boolean lastLocal = setting != null && (setting.proofread || localOnly(dialogId));
        setLocal(currentAccount, dialogId, lastLocal ? setting : null);
        if (!localOnly(dialogId)) {
            MediaDataController.getInstance(currentAccount).setAiChatStyle(dialogId, setting != null && !lastLocal ? toStyle(setting) : null);
        }
    }

    private static void setLocal(int currentAccount, long dialogId, Setting setting) {
        final long ck = cacheKey(currentAccount, dialogId);
        // Skips the prefs write when clearing a key already known to be empty.
        if (setting == null && cacheLoaded.get(ck) != null && cache.get(ck) == null) return;
        cache.put(ck, setting);
        cacheLoaded.put(ck, true);
        if (setting == null) {
            prefs().edit().remove(key(currentAccount, dialogId)).apply();
        } else {
            // format version 1
            final SerializedData data = new SerializedData();
            data.writeInt32(1);
            data.writeInt32(setting.tab);
            data.writeBool(setting.proofread);
            data.writeBool(setting.emojify);
            data.writeBool(setting.lang != null);
            if (setting.lang != null) data.writeString(setting.lang);
            // Label is always written because getLocal reads it unconditionally; null becomes an
            // empty string.
            data.writeString(setting.label == null ? "" : setting.label);
            final TL_aicompose.InputAiComposeTone tone = normalizeTone(setting.tone);
            data.writeBool(tone != null);
            if (tone != null) {
                tone.serializeToStream(data);
            }
            final String raw = Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
            prefs().edit().putString(key(currentAccount, dialogId), raw).apply();
            data.cleanup();
        }
    }

    private static SharedPreferences prefs() {
        // Every account and chat share this one preferences file, told apart by key.
        return ApplicationLoader.applicationContext.getSharedPreferences("anim_ai_always", Context.MODE_PRIVATE);
    }

    /**
     * setting must be non-null. Unlike storage, a single-use tone is sent as is here. The text is
     * passed to getEntities inside an array and read back from it, and the reply reaches callback
     * on the UI thread. Returns the request id from sendRequestTyped.
     */
    public static int request(int currentAccount, CharSequence text, Setting setting, Utilities.Callback2<CharSequence, TLRPC.TL_error> callback) {
        final TLRPC.TL_textWithEntities text_with_entities = new TLRPC.TL_textWithEntities();
        final CharSequence[] processed_text = new CharSequence[] { text };
        text_with_entities.entities = MediaDataController.getInstance(currentAccount).getEntities(processed_text, true);
        text_with_entities.text = processed_text[0] == null ? "" : processed_text[0].toString();
        final TLRPC.TL_messages_composeMessageWithAI req = new TLRPC.TL_messages_composeMessageWithAI();
        req.text = text_with_entities;
        req.proofread = setting.proofread;
        req.emojify = setting.emojify;
        req.translate_to_lang = setting.lang;
        req.tone = setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse ? setting.tone : normalizeTone(setting.tone);
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> deliver(callback, res, err));
    }

    private static void deliverResult(Utilities.Callback2 callback, TLRPC.TL_composedMessageWithAI res, TLRPC.TL_error error) {
        // On any failure the callback gets null text and a non-null error, creating an empty error
        // when the server gave none.
        if (error != null || res == null || res.result_text == null) {
            callback.run(null, error != null ? error : new TLRPC.TL_error());
            return;
        }
        TLRPC.TL_textWithEntities result = res.result_text;
        callback.run(MessageObject.formatTextWithEntities(result), null);
    }

    /**
     * Only tone, language and emojify carry over; proofread, tab and label are left out, and an
     * empty language is sent as null.
     */
    private static TL_aicompose.inputAiComposeStyle toStyle(Setting setting) {
        TL_aicompose.inputAiComposeStyle style = new TL_aicompose.inputAiComposeStyle();
        style.tone = normalizeTone(setting.tone);
        style.to_lang = TextUtils.isEmpty(setting.lang) ? null : setting.lang;
        style.emojify = setting.emojify;
        return style;
    }
}
