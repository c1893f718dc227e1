/*
 * Keeps a fixed-capacity pool of dust particles in parallel arrays, then advances and paints them
 * once per draw call. Spawn methods claim the next ring-buffer slot through slot(), overwriting
 * the oldest particle when the pool is full, and set a motion mode in conv: 0 ambient, 1 converge,
 * 2 suck. setLastPuff, setLastThrow and the indexed spawnSuck overload adjust the slot that was
 * just spawned, so they must follow the spawn call directly. Each draw steps every live slot,
 * gives it a bucket key, sorts the points by bucket into one shared array and paints each bucket,
 * then the sparkle lists.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Fade;
import org.telegram.messenger.PushDecay;
import org.telegram.messenger.Throw;
import org.telegram.ui.Cells.Lerp;

import unnamed.BlendModes;
import unnamed.ColorKeys;
import unnamed.LightBlendModes;

/**
 * A pool of glowing dust particles: free-drifting ambient motes, motes that converge onto a
 * target point, and motes that are sucked along a curve toward a moving landing point.
 * Particles are drawn in buckets of size, hue and alpha so each bucket is a single
 * {@code drawPoints} call.
 */
public class Stardust {

	/**
	 * Drawing is quantised into 3 sizes, 8 palette hues and 3 alpha levels, giving 72 buckets that
	 * each become at most one drawPoints call per paint.
	 */
	private static final int SIZES = 3;
	private static final int HUES = 8;
	private static final int ALPHAS = 3;
	private static final int BUCKETS = SIZES * HUES * ALPHAS;

	/** Dark-mode tones. */
	private static final int[] DARK = {
		0xFF5FB4FF, 0xFF38C6FF, 0xFF6FE0FF, 0xFFA6DCFF,
		0xFF4FD8F0, 0xFF8FA6FF, 0xFF7EC8FF, 0xFFC4EEFF
	};

	/** Light-mode tones. */
	private static final int[] LIGHT = {
		0xFF178FE5, 0xFF298ACF, 0xFF1E88F0, 0xFF2196F0,
		0xFF178FE5, 0xFF1B7FD6, 0xFF2A9CF2, 0xFF4FB2F5
	};

	/** Palette used while plain-blue is on. */
	public static final int[] PLAIN_BLUE = {
		0xFF3D9BFF, 0xFF2F86FF, 0xFF4FB0FF, 0xFF2E7BFF,
		0xFF5AB8FF, 0xFF3A8FF5, 0xFF2A74E8, 0xFF62C0FF
	};

	/** Last result of {@link #tonesOf}: eight tones, then the base colour and the brightening flag. */
	private static int[] tonesCache;

	/**
	 * Capacity of every per-particle array; the pool never grows, so spawning past it recycles
	 * slots.
	 */
	private final int cap;

	/**
	 * In suck mode vx and vy hold the curve's control point rather than a velocity; converge mode
	 * zeroes them.
	 */
	private final float[] x, y, vx, vy;
	private final float[] age, life;
	private final float[] phase, hue;
	// Destination of converging and sucked particles.
	private final float[] tx, ty;
	// Start point of converging and sucked particles.
	private final float[] sx, sy;
	/**
	 * size is a step from 0 to 2, glint a 0/1 sparkle flag, and conv the motion mode: 0 ambient, 1
	 * converge, 2 suck.
	 */
	private final byte[] size, glint, conv;
	/** Whether this particle keeps the hue given at spawn instead of cycling through the palette. */
	private final boolean[] fixedHue;

	/** Packed bucket key per particle, -1 when it is not drawn this frame. */
	private final short[] key;
	/**
	 * bucketN first counts points per bucket, then is reset and reused as the write cursor while
	 * points are copied; bucketOff holds each bucket's start index in pts, counted in floats.
	 */
	private final int[] bucketN = new int[BUCKETS];
	private final int[] bucketOff = new int[BUCKETS];
	/**
	 * Each holds x,y pairs, hence twice the capacity: pts is the bucket-sorted point list, gpts
	 * the sparkle points and spts the sparkling sucked points.
	 */
	private final float[] pts, gpts, spts;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Explicit palette for drawing. When null, {@link #PLAIN_BLUE} is used while plain-blue is on,
	 * then the custom palette, then the theme default.
	 */
	public int[] tones;

	/** Sucked particles keep their colour and may flash white as they travel. */
	public boolean keepSuckColour;
	/** Fraction of sucked particles that get a white core while {@link #keepSuckColour} is on. */
	public float suckSparkle;
	/** Offset added to the destination of sucked particles. */
	public float suckDx, suckDy;

	/** Animation-clock time of a throw; used to size the first frame step after a pause. 0 when unset. */
	public long throwT0;

	/** Upward acceleration applied to ambient particles. */
	public float lift = AndroidUtilities.dp(16.0f);
	public boolean plainBlue;
	/**
	 * Seconds accumulated by draw; drives the palette cycling of hues.
	 */
	private float clock;
	/**
	 * Live count, recomputed on every draw and raised by slot() only when it claims an empty slot.
	 */
	private int alive;
	private int next;
	/**
	 * Seed of the xorshift generator behind rand(); xorshift maps a non-zero state to a non-zero
	 * state, so the sequence never sticks at zero.
	 */
	private int rng = 49734321;
	private int glintCount;
	private int suckCount;
	private boolean dark;

	/** Middle control point of a thrown particle's curve — see {@link #setLastThrow}. */
	private final float[] mx, my;
	private final boolean[] thrown;

	/**
	 * All buffers are sized up front so draw never allocates; capacity must be positive because
	 * slot() takes the index modulo it. Round caps make each point a dot instead of a square.
	 */
	public Stardust(int capacity) {
		cap = capacity;
		x = new float[capacity]; y = new float[capacity];
		vx = new float[capacity]; vy = new float[capacity];
		age = new float[capacity]; life = new float[capacity];
		phase = new float[capacity]; hue = new float[capacity];
		tx = new float[capacity]; ty = new float[capacity];
		sx = new float[capacity]; sy = new float[capacity];
		size = new byte[capacity]; glint = new byte[capacity]; conv = new byte[capacity];
		fixedHue = new boolean[capacity];
		key = new short[capacity];
		pts = new float[capacity * 2];
		gpts = new float[capacity * 2];
		spts = new float[capacity * 2];
		pdx = new float[capacity]; pdy = new float[capacity];
		mx = new float[capacity]; my = new float[capacity];
		thrown = new boolean[capacity];
		paint.setStrokeCap(Paint.Cap.ROUND);
		halo.setStrokeCap(Paint.Cap.ROUND);
	}

	public static int[] darkPalette() {
		return DARK.clone();
	}

	private void init(int i, float dur, float seed) {
		// Lifetime is floored at 0.05 s so t = age / life stays finite; a negative age delays the
		// start, e.g. seed 0.2 keeps the particle counted alive but hidden for 0.2 s.
		life[i] = Math.max(0.05f, dur);
		age[i] = -seed;
		phase[i] = rand() * 6.2832f;
		hue[i] = rand() * HUES;
		fixedHue[i] = false;
		float s = rand();
		// About 50% of particles get size 0, 36% size 1 and 14% size 2; 7% get the sparkle flag.
		size[i] = (byte) (s < 0.5f ? 0 : (s < 0.86f ? 1 : 2));
		glint[i] = (byte) (rand() < 0.07f ? 1 : 0);
	}

	public static int[] lightPalette() {
		return LIGHT.clone();
	}

	/**
	 * Eight tones derived from one colour by blending toward white (positive shift) or black
	 * (negative shift). The last result is cached.
	 */
	public static int[] tonesOf(int color, boolean brighter) {
		// Alpha is forced to full, so colours differing only in alpha share one cache entry.
		int opaque = color | 0xFF000000;
		int[] cache = tonesCache;
		// The cache holds ten ints: eight tones, the opaque base at index 8 and the flag at index
		// 9; a hit needs both to match.
		if (cache != null && cache[8] == opaque && (cache[9] != 0) == brighter) {
			return Arrays.copyOf(cache, 8);
		}
		// A positive shift blends that fraction toward white and a negative one toward black, e.g.
		// 0.22 moves the base 22% of the way to white.
		float[] shifts = new float[8];
		if (brighter) {
			shifts[0] = 0f;
			shifts[1] = 0.1f;
			shifts[2] = 0.22f;
			shifts[3] = -0.06f;
			shifts[4] = 0.3f;
			shifts[5] = 0.14f;
			shifts[6] = -0.03f;
			shifts[7] = 0.4f;
		} else {
			shifts[0] = 0f;
			shifts[1] = -0.08f;
			shifts[2] = 0.1f;
			shifts[3] = -0.04f;
			shifts[4] = 0.18f;
			shifts[5] = -0.12f;
			shifts[6] = 0.05f;
			shifts[7] = 0.28f;
		}
		int[] result = new int[10];
		for (int i = 0; i < 8; i++) {
			float s = shifts[i];
			result[i] = s >= 0f
					? ColorUtils.blendARGB(opaque, 0xFFFFFFFF, s)
					: ColorUtils.blendARGB(opaque, 0xFF000000, -s);
		}
		result[8] = opaque;
		result[9] = brighter ? 1 : 0;
		tonesCache = result;
		// Callers get copies, so changing a returned palette never alters the cache; the single
		// cache is replaced on every miss, so alternating two colours recomputes each time.
		return Arrays.copyOf(result, 8);
	}

	public int aliveCount() {
		return alive;
	}

	public void clear() {
		// Zeroing life marks every slot empty; next is left as is, and lastMs = 0 makes the next
		// draw use a first-frame step.
		for (int i = 0; i < cap; i++) life[i] = 0f;
		alive = 0;
		lastMs = 0;
	}

	private long lastMs;

	/**
	 * Advance the pool by elapsed time and draw it.
	 *
	 * <p>The step is capped at 50 ms. The first frame after a pause uses one frame's step, or,
	 * when {@link #throwT0} is set, a step derived from the time since the throw.
	 *
	 * @param intensity overall alpha multiplier
	 * @return whether any particle is still alive
	 */
	public boolean draw(Canvas canvas, float intensity) {
		// With nothing alive, lastMs is reset so a later resume does not treat the idle gap as one
		// huge step.
		if (alive <= 0) { lastMs = 0; return false; }
		long now = SystemClock.uptimeMillis();
		float dt;
		// First frame after a pause or clear: 16 ms, or a step from FrameTiming.clampSeconds on
		// the time since throwT0.
		if (lastMs == 0) {
			dt = throwT0 != 0
					? FrameTiming.clampSeconds(AnimationUtils.currentAnimationTimeMillis() - throwT0, 1000f, 0.1f, 0.016f)
					: 0.016f;
		} else dt = Math.min(0.05f, (now - lastMs) / 1000f);
		// throwT0 affects one frame only.
		throwT0 = 0;
		lastMs = now;

		clock += dt;
		float density = AndroidUtilities.density;
		// Damping depends only on elapsed time: at dt = 0.016, 0.35^0.016 ≈ 0.983 per frame, and
		// over any one second velocities scale by 0.35 whatever the frame rate.
		float drag = (float) Math.pow(0.35, dt);

		// Counters restart each frame; gpts and spts are rebuilt from scratch.
		java.util.Arrays.fill(bucketN, 0);
		glintCount = 0;
		suckCount = 0;
		int live = 0;
		for (int i = 0; i < cap; i++) {
			// Dead or expired slots get key -1 so the copy pass skips them.
			if (life[i] <= 0f) { key[i] = -1; continue; }
			age[i] += dt;
			if (age[i] >= life[i]) { life[i] = 0f; key[i] = -1; continue; }
			live++;
			// Not started yet: counted as alive but not drawn.
			if (age[i] < 0f) { key[i] = -1; continue; }

			// Normalised progress, 0 to 1, through the particle's life.
			float t = age[i] / life[i];
			float wobble = phase[i];
			int szStep = size[i];
			float alpha;
			boolean hot;

			if (conv[i] == 2 && thrown[i]) {
				// Thrown suck: cubic Bezier from (sx, sy) through (mx, my) and (vx, vy) to the landing point.
				float a = androidx.recyclerview.widget.TurboF.a(t, 1f, 0.8f * t * t, t);
				// The four weights are the cubic Bernstein polynomials of a and sum to 1, so at a
				// = 0 the point is (sx, sy) and the mx/my and vx/vy terms shape the middle of the
				// path.
				float inv = 1f - a;
				float w0 = inv * inv * inv;
				float w1 = inv * 3f * inv * a;
				float w2 = inv * 3f * a * a;
				float w3 = a * a * a;
				x[i] = Lerp.lerp(tx[i], suckDx, w3, vx[i] * w2 + (mx[i] * w1 + sx[i] * w0));
				y[i] = Lerp.lerp(ty[i], suckDy, w3, vy[i] * w2 + (my[i] * w1 + w0 * sy[i]));
				// pdx and pdy are read only in the suck branches, and spawnSuck zeroes them, so a
				// push left by an earlier occupant of the slot never leaks in.
				if (pdx[i] != 0 || pdy[i] != 0) {
					float fade = PushDecay.tail(1f, (float) Math.exp(-age[i] / 0.045f), inv, inv);
					x[i] += pdx[i] * fade;
					y[i] += pdy[i] * fade;
				}
				// The particle shrinks one size step after 60% of its path and reaches the
				// smallest step after 85%.
				if (a > 0.6f) szStep = Math.max(0, szStep - 1);
				if (a > 0.85f) szStep = 0;
				hot = false;
				// Fades in over the first 5% of life and fades out linearly over the last 10% of
				// the path, e.g. a = 0.95 halves alpha.
				alpha = Math.min(1f, t / 0.05f) * (a > 0.9f ? inv / 0.1f : 1f);
			} else if (conv[i] != 2) {
				if (conv[i] != 0) {
					// Converge: eased from (sx, sy) to (tx, ty) with a shrinking wobble.
					float inv = 1f - t;
					float e = EaseCurves.easeOut(inv, inv, inv, 1f);
					// Wobble amplitude shrinks linearly with remaining life, from 2.2 dp at spawn
					// to zero on arrival.
					float amp = inv * 2.2f * density;
					x[i] = (float) Math.sin(age[i] * 17f + wobble) * amp
							+ androidx.recyclerview.widget.TurboF.a(tx[i], sx[i], e, sx[i]);
					y[i] = amp * (float) Math.cos(age[i] * 15f + 1.3f * wobble)
							+ androidx.recyclerview.widget.TurboF.a(ty[i], sy[i], e, sy[i]);
					alpha = Fade.fade(t, t, 1f, Math.min(1f, t / 0.15f));
				} else {
					// Ambient: damped velocity, constant lift and a small wobble.
					vx[i] *= drag;
					// Subtracting lift from vy every step accelerates the mote toward smaller y,
					// which is up the screen.
					vy[i] = vy[i] * drag - lift * dt;
					x[i] = Spring.step(9f * density, (float) Math.sin(age[i] * 6.5f + wobble), vx[i], dt, x[i]);
					y[i] = Spring.step(7f * density, (float) Math.cos(age[i] * 5.5f + 1.7f * wobble), vy[i], dt, y[i]);
					alpha = Fade.fade(t, 0.35f, 1f, (1f - t) * Math.min(1f, t / 0.07f));
				}
				hot = false;
			} else {
				// Suck: quadratic Bezier from (sx, sy) through (vx, vy) to the landing point.
				float f = (float) Math.pow(t, 2.1);
				// f = t^2.1 starts slowly and speeds up: t = 0.5 gives f ≈ 0.233, so the particle
				// is still near its start halfway through its life.
				float inv = 1f - f;
				// The three weights are the quadratic Bernstein polynomials of f and sum to 1.
				float w0 = inv * inv;
				float w1 = inv * 2f * f;
				float w2 = f * f;
				x[i] = Lerp.lerp(tx[i], suckDx, w2, vx[i] * w1 + sx[i] * w0);
				y[i] = Lerp.lerp(ty[i], suckDy, w2, w1 * vy[i] + w0 * sy[i]);
				if (pdx[i] != 0 || pdy[i] != 0) {
					float fade = PushDecay.tail(1f, (float) Math.exp(-age[i] / 0.045f), inv, inv);
					x[i] += pdx[i] * fade;
					y[i] += pdy[i] * fade;
				}
				if (f > 0.55f) szStep = Math.max(0, szStep - 1);
				if (f > 0.8f) szStep = 0;
				// f passes 0.72 at t ≈ 0.855, so the last roughly 15% of the trip puts the
				// particle on the sparkle list unless colours are kept.
				hot = f > 0.72f && !keepSuckColour;
				alpha = Math.min(1f, t / 0.07f) * (f > 0.9f ? inv / 0.1f : 1f);
			}

			// Twinkle scales alpha by a factor between 0.56 and 1.0.
			float twink = (float) Math.sin(age[i] * 11f + wobble * 2f) * 0.22f + 0.78f;
			alpha = twink * alpha * intensity;
			// Near-invisible points are left out of every bucket, e.g. twink 0.56 with intensity
			// 0.05 gives 0.028.
			if (alpha < 0.03f) { key[i] = -1; continue; }

			// Alpha is quantised to three levels; a particle at 0.5 lands in level 1 and is
			// painted at that level's fixed alpha, not its exact value.
			int bri = alpha > 0.66f ? 2 : (alpha > 0.33f ? 1 : 0);
			int hueBin;
			if (fixedHue[i]) {
				hueBin = (int) hue[i];
			} else {
				// Hues that are not fixed cycle through five palette bins per second: clock 2.0
				// with hue 3.4 gives 13 % 8 = 5.
				hueBin = (int) (clock * 5f + hue[i]) % HUES;
			}
			int bucket = ColorKeys.pack(szStep << 3, hueBin, 3, bri);
			key[i] = (short) bucket;
			bucketN[bucket]++;
			// With plain blue on, no sparkles are collected. Sucked particles with kept colour go
			// to spts only while their sparkle flag is set and a sine gate is open; the rest go to
			// gpts when hot or when their glint gate passes.
			if (!plainBlue) {
				boolean bright = keepSuckColour && conv[i] == 2;
				if (bright) {
					if (glint[i] != 0 && alpha > 0.2f
							&& (float) Math.sin(age[i] * 13f + wobble * 3f) > -0.1f) {
						spts[suckCount++] = x[i]; spts[suckCount++] = y[i];
					}
				} else if (hot && alpha > 0.3f
						|| glint[i] != 0 && (float) Math.sin(age[i] * 24f + wobble * 3f) > 0.35f && alpha > 0.3f) {
					gpts[glintCount++] = x[i]; gpts[glintCount++] = y[i];
				}
			}
		}
		alive = live;

		int acc = 0;
		// Prefix sum of bucket sizes in floats: buckets holding 2 and 3 points start at 0 and 4.
		// Zeroing bucketN lets the next loop use it as a cursor.
		for (int b = 0; b < BUCKETS; b++) { bucketOff[b] = acc; acc += bucketN[b] << 1; bucketN[b] = 0; }
		// The second pass copies each drawn particle into its bucket's slice, so every bucket is
		// one contiguous run of pts.
		for (int i = 0; i < cap; i++) {
			short k = key[i];
			if (k < 0 || life[i] <= 0f) continue;
			int w = bucketOff[k] + (bucketN[k] << 1);
			pts[w] = x[i]; pts[w + 1] = y[i];
			bucketN[k]++;
		}

		// Precedence is explicit tones, then PLAIN_BLUE, then the custom palette, then the dark or
		// light default; any palette needs at least eight entries because hue bins index 0 to 7.
		final int[] tones = this.tones != null
				? this.tones
				: (plainBlue ? PLAIN_BLUE : (customPalette != null ? customPalette : (dark ? DARK : LIGHT)));
		for (int sz = 0; sz < SIZES; sz++) {
			// Stroke widths of 0.6, 1 and 1.5 dp, never below one pixel; at density 2 that is 1.2,
			// 2 and 3 px.
			float width = Math.max(1f, (sz == 0 ? 0.6f : (sz == 1 ? 1.0f : 1.5f)) * density);
			for (int hi = 0; hi < HUES; hi++)
				for (int b = 0; b < ALPHAS; b++) {
					int bucket = ColorKeys.pack(sz << 3, hi, 3, b);
					int n = bucketN[bucket];
					if (n == 0) continue;
					// Painted alpha is fixed per level: 0.3, 0.65 or 1.0.
					float a = 0.3f + b * 0.35f;
					// Dark mode only: a soft halo behind the largest motes.
					if (dark && sz == 2 && !plainBlue) {
						halo.setColor(tones[hi]);
						halo.setAlpha((int) (a * 255 * 0.14f));
						halo.setStrokeWidth(2.6f * width);
						canvas.drawPoints(pts, bucketOff[bucket], n << 1, halo);
					}
					// The light-mode factor of 1.15 turns level 1 into alpha 0.7475, i.e. 190 of
					// 255, and is capped at 255 for level 2.
					paint.setColor(tones[hi]);
					// Light mode boosts alpha a little.
					paint.setAlpha((int) (Math.min(1f, a * (dark ? 1f : 1.15f)) * 255));
					paint.setStrokeWidth(width);
					canvas.drawPoints(pts, bucketOff[bucket], n << 1, paint);
				}
		}
		// Sparkles: a tinted halo with a white core.
		if (glintCount > 0) {
			// Sparkle halos take the eighth tone of an explicit palette, otherwise a fixed colour
			// per theme; glintCount counts floats, which is the count drawPoints expects.
			halo.setColor(this.tones != null ? this.tones[7] : (dark ? 0xFF8FE2FF : 0xFF5CB8F5));
			halo.setAlpha(dark ? 90 : 100);
			halo.setStrokeWidth(density * (dark ? 2.4f : 2f));
			canvas.drawPoints(gpts, 0, glintCount, halo);
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(255);
			paint.setStrokeWidth(Math.max(1f, density * 0.9f));
			canvas.drawPoints(gpts, 0, glintCount, paint);
		}
		// Sparkling sucked particles: a halo in the palette's last tone plus a white core.
		if (suckCount > 0) {
			halo.setColor(tones[7]);
			halo.setAlpha(dark ? 80 : 90);
			halo.setStrokeWidth(1.9f * density);
			canvas.drawPoints(spts, 0, suckCount, halo);
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(dark ? 235 : 255);
			paint.setStrokeWidth(Math.max(1f, density * 0.75f));
			canvas.drawPoints(spts, 0, suckCount, paint);
		}
		return true;
	}

	public boolean isAlive() {
		return alive > 0;
	}

	public float rand() {
		// xorshift32 step with shifts 13, 17 and 5; keeping the top 24 bits and dividing by 2^24
		// yields a value in [0, 1).
		rng ^= rng << 13;
		rng ^= rng >>> 17;
		rng ^= rng << 5;
		return (rng >>> 8) / 16777216f;
	}

	public void setDark(boolean dark) {
		this.dark = dark;
		// Paint blend modes need API 29, so older devices draw halos with the default mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			halo.setBlendMode(dark ? BlendModes.darkMode() : LightBlendModes.lightMode());
		}
	}

	/** Push offset of each particle, decaying with age; set by {@link #setLastPuff}. */
	private final float[] pdx, pdy;

	/** Give the most recently spawned particle a push offset. */
	public void setLastPuff(float dx, float dy) {
		// Index of the slot returned by the last slot() call, e.g. next 0 with cap 4 gives 3;
		// before any spawn this is slot cap - 1.
		int idx = (next + cap - 1) % cap;
		pdx[idx] = dx;
		pdy[idx] = dy;
	}

	/**
	 * Mark the most recently spawned particle as thrown and derive the middle control point of its
	 * curve from the given velocity and its lifetime.
	 */
	public void setLastThrow(float vx, float vy) {
		// Reads life and sx/sy, and spawnSuck clears thrown again, so this must come after a
		// spawnSuck call.
		int idx = (next + cap - 1) % cap;
		thrown[idx] = true;
		mx[idx] = Throw.momentum(vx, life[idx], 3f, sx[idx]);
		my[idx] = Throw.momentum(vy, life[idx], 3f, sy[idx]);
	}

	/** Palette used when {@link #tones} is null and plain-blue is off; null means the theme default. */
	private int[] customPalette;

	public void setPalette(int[] tones) {
		customPalette = tones;
	}

	/** Ambient dust. */
	public void spawn(float px, float py, float vx, float vy, float dur, float seed) {
		// Ambient particles start with the given velocity, which draw damps and lifts every frame.
		int i = slot();
		x[i] = px; y[i] = py; this.vx[i] = vx; this.vy[i] = vy;
		conv[i] = 0;
		init(i, dur, seed);
	}

	/** Particle eased from (px, py) to (destX, destY). */
	public void spawnConverge(float px, float py, float destX, float destY, float dur, float seed) {
		int i = slot();
		x[i] = px;
		sx[i] = px;
		sy[i] = py;
		y[i] = py;
		tx[i] = destX;
		ty[i] = destY;
		vy[i] = 0f;
		vx[i] = 0f;
		conv[i] = 1;
		init(i, dur, seed);
	}

	/**
	 * Ring-buffer allocation: when the pool is full the oldest slot is overwritten and alive stays
	 * the same, since only an empty slot adds to it.
	 */
	private int slot() {
		int i = next;
		next = (next + 1) % cap;
		if (life[i] <= 0f) alive++;
		return i;
	}

	/**
	 * Particle sucked from (cursorX, cursorY) along a curve through (flickX, flickY) to
	 * (selX, selY) plus the current {@link #suckDx}/{@link #suckDy}.
	 */
	public void spawnSuck(float cursorX, float cursorY, float flickX, float flickY, float selX, float selY, float life, float age) {
		int i = slot();
		x[i] = cursorX;
		sx[i] = cursorX;
		y[i] = cursorY;
		sy[i] = cursorY;
		tx[i] = selX;
		ty[i] = selY;
		vx[i] = flickX;
		vy[i] = flickY;
		conv[i] = 2;
		init(i, life, age);
		// Push and throw state are read only in suck mode and are reset on every suck spawn, after
		// init.
		pdy[i] = 0f;
		pdx[i] = 0f;
		thrown[i] = false;
		// With kept colours the sparkle flag is redrawn with probability suckSparkle, and
		// sparkling particles take the smallest size.
		if (keepSuckColour) {
			glint[i] = (byte) (rand() < suckSparkle ? 1 : 0);
			if (glint[i] != 0) {
				size[i] = 0;
			}
		}
	}

	/** Like the other overload, with a fixed palette index {@code b}, clamped to the palette. */
	public void spawnSuck(float cursorX, float cursorY, float flickX, float flickY, float selX, float selY, float life, float age, int b) {
		spawnSuck(cursorX, cursorY, flickX, flickY, selX, selY, life, age);
		int idx = (next + cap - 1) % cap;
		// Out-of-range indexes are clamped, e.g. 12 becomes 7 and -1 becomes 0; fixedHue makes
		// draw use this bin instead of cycling.
		hue[idx] = Math.max(0, Math.min(HUES - 1, b));
		fixedHue[idx] = true;
	}
}
