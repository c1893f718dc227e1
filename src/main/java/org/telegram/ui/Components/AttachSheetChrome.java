/*
 * Paints the attach sheet's chrome from AttachSheetMetrics: the background drawable, the handle
 * bar, and a clip for content. The round value blends rounded top corners with square ones. The
 * clip radius scales with round, while drawBackground paints corner squares whose alpha grows as
 * round falls. With a floating card, the background is drawn as four clipped strips around it so
 * the card's rect stays unpainted. The clip path is cached and rebuilt only when one of its five
 * inputs changes; rect is shared scratch for the clip and the handle.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * Draws the sheet background and handle, and clips content to the sheet body.
 */
final class AttachSheetChrome {

  /**
   * Full top-corner radius in dp, reached when round is 1.
   */
  static final int CORNER_DP = 12;
  static final int CORNER_EXTENT_DP = 24;

  private final Drawable background;
  private final int backgroundPaddingTop;
  private final Paint cornerPaint = new Paint();
  private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();
  private final Path clipPath = new Path();
  private final float[] clipRadii = new float[8];
  /**
   * NaN equals nothing, so the first clipToBody always builds the path.
   */
  private float clipPathTop = Float.NaN, clipPathRadius, clipPathLeft, clipPathRight, clipPathBottom;

  public AttachSheetChrome (Drawable background, int backgroundPaddingTop) {
    this.background = background;
    this.backgroundPaddingTop = backgroundPaddingTop;
  }

  /**
   * Clips to the sheet's rect with rounded top corners whose radius
   * scales with round.
   */
  public void clipToBody (Canvas canvas, AttachSheetMetrics st) {
    // Round 0.5 gives half the radius, 6dp.
    final float radius = AndroidUtilities.dp(CORNER_DP) * st.round;
    // Same bottom edge as the background bounds minus the padding: 45dp below containerHeight.
    final float bottom = AndroidUtilities.dp(45f) + st.containerHeight;

    // Below one pixel the rounding is invisible.
    if (radius < 1f) {
      // Radius too small to matter: clip to a plain rectangle.
      canvas.clipRect(st.columnLeft, st.sheetTop, st.columnRight, bottom);
      return;
    }

    if (clipPathTop != st.sheetTop ||
      clipPathRadius != radius ||
      clipPathLeft != st.columnLeft ||
      clipPathRight != st.columnRight ||
      clipPathBottom != bottom) {
      clipPathTop = st.sheetTop;
      clipPathRadius = radius;
      clipPathLeft = st.columnLeft;
      clipPathRight = st.columnRight;
      clipPathBottom = bottom;
      clipPath.rewind();
      rect.set(st.columnLeft, st.sheetTop, st.columnRight, bottom);
      // Only the first four radii, the top-left and top-right x and y, are set; the rest keep the
      // array's zeroes, so the bottom corners stay square.
      clipRadii[0] = clipRadii[1] = clipRadii[2] = clipRadii[3] = radius;
      clipPath.addRoundRect(rect, clipRadii, Path.Direction.CW);
    }
    canvas.clipPath(clipPath);
  }

  /**
   * The sheet background plus the handle, clipped around a floating card
   * when there is one.
   */
  public void drawBehind (Canvas canvas, AttachSheetMetrics st, int width, float alpha, int contentColor, RectF floatingCard) {
    // Rounded because the drawable bounds take ints.
    final int sheetTop = Math.round(st.sheetTop);
    if (floatingCard == null) {
      drawBackground(canvas, st, width, sheetTop);
    } else {
      final int bottom = AndroidUtilities.dp(45f) + st.containerHeight;
      // Strips above, below, left of and right of the card; the top and bottom strips reach the
      // background's padded edges.
      drawBackgroundPart(canvas, st, width, sheetTop, 0, sheetTop - backgroundPaddingTop, width, floatingCard.top);
      drawBackgroundPart(canvas, st, width, sheetTop, 0, floatingCard.bottom, width, bottom + backgroundPaddingTop);
      drawBackgroundPart(canvas, st, width, sheetTop, 0, floatingCard.top, floatingCard.left, floatingCard.bottom);
      drawBackgroundPart(canvas, st, width, sheetTop, floatingCard.right, floatingCard.top, width, floatingCard.bottom);
    }

    // The handle fades with round as well as alpha: content alpha 255, alpha 1 and round 0.5 give
    // 127.
    final int alpha2 = (int) (Color.alpha(contentColor) * alpha * st.round);
    if (alpha2 > 0) {
      // Handle: 20dp below the background's top, 36dp wide, 4dp tall, centred, with 2dp corners.
      final float top = sheetTop - backgroundPaddingTop + AndroidUtilities.dp(20f);
      final int handleWidth = AndroidUtilities.dp(36f);
      rect.set((width - handleWidth) / 2f, top, (width + handleWidth) / 2f, top + AndroidUtilities.dp(4f));
      handlePaint.setColor(contentColor);
      handlePaint.setAlpha(alpha2);
      canvas.drawRoundRect(rect, AndroidUtilities.dp(2f), AndroidUtilities.dp(2f), handlePaint);
    }
  }

  private void drawBackgroundPart (Canvas canvas, AttachSheetMetrics st, int width, int sheetTop, float left, float top, float right, float bottom) {
    // Skips empty strips, such as the left one when the card touches the left edge.
    if (right <= left || bottom <= top) return;
    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    drawBackground(canvas, st, width, sheetTop);
    canvas.restore();
  }

  private void drawBackground (Canvas canvas, AttachSheetMetrics st, int width, int sheetTop) {
    // Alpha is reset on every draw.
    background.setAlpha(255);
    background.setBounds(0, sheetTop - backgroundPaddingTop, width, AndroidUtilities.dp(45f) + st.containerHeight + backgroundPaddingTop);
    background.draw(canvas);
    // Fill the top corners of the column to square them off while round is below 1.
    if (st.round < 1f) {
      cornerPaint.setColor(st.backgroundColor);
      cornerPaint.setAlpha((int) (Color.alpha(st.backgroundColor) * (1f - st.round)));
      // Twice CORNER_DP, so the squares cover the full corner; with an opaque color and round
      // 0.25, their alpha is 191.
      final int radius = AndroidUtilities.dp(CORNER_DP * 2f);
      canvas.drawRect(st.columnLeft, sheetTop, st.columnLeft + radius, sheetTop + radius, cornerPaint);
      canvas.drawRect(st.columnRight - radius, sheetTop, st.columnRight, sheetTop + radius, cornerPaint);
    }
  }
}
