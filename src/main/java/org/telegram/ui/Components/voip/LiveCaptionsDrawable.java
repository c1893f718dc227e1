/*
 * Draws a 24×24-unit captions icon: a rounded frame holding four text lines, struck through by a
 * diagonal slash while the icon is off. A single `progress` value from 0 (off) to 1 (on) drives
 * the whole picture. `setOn` moves it, either instantly or through a `ValueAnimator`, and `draw`
 * redraws from it on each invalidation.
 */
package org.telegram.ui.Components.voip;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.Components.CubicBezierInterpolator;

public class LiveCaptionsDrawable extends Drawable {
	/**
	 * Each row is {startX, endX, y} on the 24-unit grid.
	 */
	private static final float[][] ROWS = {{7, 9.5f, 10.25f}, {12, 17, 10.25f}, {7, 13, 13.75f}, {15.5f, 17, 13.75f}};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF frame = new RectF();
	private ValueAnimator animator;
	private float progress;
	private boolean on;
	private int alpha = 255;

	public LiveCaptionsDrawable(boolean on) {
		this.on = on;
		progress = on ? 1 : 0;
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		clearPaint.setStyle(Paint.Style.STROKE);
		clearPaint.setStrokeCap(Paint.Cap.ROUND);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Example: 48×36 bounds give unit = 36 / 24 = 1.5. The translate then centres a 36×36
		// square. The stroke stays at `dp(1.33)` and does not scale with `unit`.
		float unit = Math.min(bounds.width(), bounds.height()) / 24f;
		float stroke = dp(1.33f);
		paint.setStrokeWidth(stroke);
		paint.setAlpha(alpha);
		clearPaint.setStrokeWidth(stroke * 1.5f);
		// The drawing goes into its own layer so that the CLEAR stroke erases only this icon's
		// pixels, not what lies beneath it on the canvas.
		int save = canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, 255);
		canvas.translate(bounds.centerX() - 12 * unit, bounds.centerY() - 12 * unit);

		float t = on ? progress : 1 - progress;
		// Shrinks the icon only while an animation is in flight, dipping to 0.9 at its midpoint.
		// At progress 0 or 1 the factor is zero, so the scale is 1.
		float scale = 1 - 0.1f * (float) Math.sin(Math.PI * t) * (progress > 0 && progress < 1 ? 1 : 0);
		canvas.save();
		canvas.scale(scale, scale, 12 * unit, 12 * unit);
		frame.set(3.5f * unit, 5.5f * unit, 20.5f * unit, 18.5f * unit);
		canvas.drawRoundRect(frame, 3.5f * unit, 3.5f * unit, paint);
		for (int i = 0; i < ROWS.length; i++) {
			float[] row = ROWS[i];
			// Only while switching on do the rows grow in staggered order. Row i starts at
			// progress 0.12·i and takes 0.5 to fill, so at 0.5 row 1 reaches 12 + 5·0.76 = 15.8.
			float localProgress = on && progress < 1 ? Math.max(0, Math.min(1, (progress - i * 0.12f) / 0.5f)) : 1;
			if (localProgress <= 0) {
				continue;
			}
			float startX = row[0];
			float endX = row[0] + (row[1] - row[0]) * localProgress;
			float y = row[2] * unit;
			canvas.drawLine(startX * unit, y, endX * unit, y, paint);
		}
		canvas.restore();

		// The slash is full length when progress is 0 and shrinks to nothing at 1. Just above it,
		// a wider CLEAR stroke offset up and to the right cuts a gap into the frame and rows.
		if (progress < 1) {
			float p = 1 - progress;
			float from = 3.75f * unit;
			float to = from + (16.5f * unit - from) * p;
			float offset = stroke * 0.8f;
			canvas.drawLine(from + offset, from - offset, to + offset, to - offset, clearPaint);
			canvas.drawLine(from, from, to, to, paint);
		}
		canvas.restoreToCount(save);
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// Applies only to `paint`. The CLEAR stroke is unaffected.
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return dp(24);
	}

	@Override
	public int getIntrinsicHeight() {
		return dp(24);
	}

	public void setOn(boolean on, boolean animated) {
		// A repeated state is skipped if an animator exists or progress already sits at the
		// target. Otherwise a reversal starts from the current progress, so a half-finished
		// animation turns back smoothly instead of jumping.
		if (this.on == on && (animator != null || progress == (on ? 1 : 0))) {
			return;
		}
		this.on = on;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (!animated) {
			progress = on ? 1 : 0;
			invalidateSelf();
			return;
		}
		animator = ValueAnimator.ofFloat(progress, on ? 1 : 0);
		animator.setDuration(on ? 420 : 340);
		animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
		animator.addUpdateListener(animation -> {
			progress = (float) animation.getAnimatedValue();
			invalidateSelf();
		});
		animator.start();
	}

	public boolean isOn() {
		return on;
	}
}
