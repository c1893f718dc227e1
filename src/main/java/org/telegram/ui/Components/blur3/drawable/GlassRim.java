/*
 * Describes an immutable glass edge style with a top and a bottom highlight, a ring weighted per
 * side with an exponent, and an optional stroke. Constructors and static factories fill the final
 * fields; the QR presets convert dp sizes and percent alphas into pixels and colors. Callers ask
 * the has methods which layers to draw, and withLightAngle yields a copy with only the angle
 * changed.
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Color;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

public final class GlassRim {
	public final float lightAngle;
	
	@Px public final float topWidth;
	@Px public final float bottomWidth;
	
	@ColorInt public final int topColor;
	@ColorInt public final int bottomColor;
	
	@Px public final float ringWidth;
	
	@ColorInt public final int ringColor;
	
	public final float ringTop, ringBottom, ringSides, ringExp;
	
	@Px public final float strokeWidth;
	
	@ColorInt public final int strokeColor;
	
	public static final float LIGHT_TOP = 0;
	public static final float LIGHT_TOP_LEFT = 45;
	
	public GlassRim(
		final float lightAngle,
		final float topWidth, @ColorInt final int topColor,
		final float bottomWidth, @ColorInt final int bottomColor,
		final float ringWidth, @ColorInt final int ringColor,
		final float ringTop, final float ringBottom, final float ringSides, final float ringExp,
		final float strokeWidth, @ColorInt final int strokeColor
	) {
		this.lightAngle = lightAngle;
		this.topWidth = topWidth;
		this.topColor = topColor;
		this.bottomWidth = bottomWidth;
		this.bottomColor = bottomColor;
		this.ringWidth = ringWidth;
		this.ringColor = ringColor;
		this.ringTop = ringTop;
		this.ringBottom = ringBottom;
		this.ringSides = ringSides;
		this.ringExp = ringExp;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}
	
	/**
	 * Leaves stroke width and color at 0, so hasStroke is false for rims built here.
	 */
	public GlassRim(
		final float lightAngle,
		final float topWidth, @ColorInt final int topColor,
		final float bottomWidth, @ColorInt final int bottomColor,
		final float ringWidth, @ColorInt final int ringColor,
		final float ringTop, final float ringBottom, final float ringSides, final float ringExp
	) {
		this(lightAngle, topWidth, topColor, bottomWidth, bottomColor, ringWidth, ringColor, ringTop, ringBottom, ringSides, ringExp, 0, 0);
	}
	
	public static GlassRim of(
		final float lightAngle,
		final float topWidth, @ColorInt final int topColor,
		final float bottomWidth, @ColorInt final int bottomColor,
		final float ringWidth, @ColorInt final int ringColor
	) {
		// Weights every ring side at 1 with exponent 0, so isEvenRing holds.
		return new GlassRim(lightAngle, topWidth, topColor, bottomWidth, bottomColor, ringWidth, ringColor, 1, 1, 1, 0);
	}
	
	public static GlassRim evenOf(
		final @Px float topWidth, @ColorInt final int topColor,
		final @Px float bottomWidth, @ColorInt final int bottomColor,
		final @Px float ringWidth, @ColorInt final int ringColor
	) {
		// Drops both highlights and folds them into the stroke: top 2 px and bottom 4 px give a 3
		// px stroke whose color is the halfway blend of both colors.
		return new GlassRim(0, 0, 0, 0, 0, ringWidth, ringColor, 1, 1, 1, 0, (topWidth + bottomWidth) / 2, ColorUtils.blendARGB(topColor, bottomColor, 0.5f));
	}
	
	public static GlassRim qrBig()   { return createQr(1.10f, 27, 1.05f, 23, 1.15f, 33, 2 ,3); }
	public static GlassRim qrSmall() { return createQr(0.83f, 27, 0.79f, 23, 0.86f, 33, 2 ,3); }
	public static GlassRim qrSwatch(){ return createQr(0.83f, 13, 0.79f, 11, 0.86f, 16, 1f, 1.5f); }
	public static GlassRim qrSheet() { return createQr(1.10f, 27, 1.05f, 23, 1.15f, 18, 2 ,3); }
	
	@NonNull private static GlassRim createQr(
		final float topDp, @IntRange(from = 0, to = 100) final int topAlpha,
		final float bottomDp, @IntRange(from = 0, to = 100) final int bottomAlpha,
		final float ringDp, @IntRange(from = 0, to = 100) final int ringAlpha,
		final float ringT, final float ringB
	) {
		// The ring is always black. Ring arguments become fractions, so ringT 2 gives ringTop
		// 0.02, and ringAlpha 33 gives ringSides 0.33.
		return new GlassRim(LIGHT_TOP, AndroidUtilities.dp(topDp), white(topAlpha), AndroidUtilities.dp(bottomDp), white(bottomAlpha), AndroidUtilities.dp(ringDp), Color.BLACK, ringT / 100, ringB / 100, ringAlpha / 100f, 3.8f);
	}
	
	/** White with the given alpha in percent. */
	private static int white(@IntRange(from = 0, to = 100) final int alpha) {
		// Scales percent to an 8-bit alpha before placing it in the top byte: 27 gives 27 * 255 /
		// 100 = 68.85, rounded to 69.
		return Math.round(alpha * 255 / 100f) << 24 | 0xFF_FFFF;
	}
	
	/**
	 * True only when all three ring weights are exactly equal.
	 */
	@CallSuper public boolean isEvenRing() {return ringTop == ringSides && ringBottom == ringSides;}
	
	@CheckResult
	@NonNull
	public GlassRim withLightAngle(final float lightAngle) {
		// Returns this same instance when the angle is unchanged.
		return this.lightAngle == lightAngle ? this : new GlassRim(lightAngle, topWidth, topColor, bottomWidth, bottomColor, ringWidth, ringColor, ringTop, ringBottom, ringSides, ringExp, strokeWidth, strokeColor);
	}
	
	/**
	 * The shift binds before the mask, so this tests the alpha byte (0xFF000000). A layer counts
	 * only if wider than 0.05 px and not fully transparent.
	 */
	@CallSuper public boolean hasTop() { return topWidth > 0.05f && (topColor & 0xFF << 24) != 0; }
	@CallSuper public boolean hasBottom() { return bottomWidth > 0.05f && (bottomColor & 0xFF << 24) != 0; }
	/**
	 * Also needs at least one ring weight above 0, since all-zero weights leave nothing to draw.
	 */
	@CallSuper public boolean hasRing() { return ringWidth > 0.05f && (ringColor & 0xFF << 24) != 0 && (ringTop > 0 || ringBottom > 0 || ringSides > 0); }
	@CallSuper public boolean hasStroke() { return strokeWidth > 0.05f && (strokeColor & 0xFF << 24) != 0; }
}
