/*
 * A text view that animates text changes. On an animated change it records the current rendering
 * into a Picture, then each frame draws that snapshot fading out and rising while the new text
 * fades in and rises from below. The animator's factor drives both halves; its callbacks
 * invalidate the view and, once the factor reaches 1, drop the snapshot. While a snapshot is held,
 * layer-type requests are stored instead of applied, and are applied when the change finishes.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import unnamed.FactorAnimatorListener;
import unnamed.FactorAnimation;

public class AnimatedClickableSmallTextView extends LinkSpanDrawable.ClickableSmallTextView implements FactorAnimatorListener {
  private static final long DURATION = 320L;

  public AnimatedClickableSmallTextView(Context context) {
    super(context);
  }

  public AnimatedClickableSmallTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
    super(context, resourcesProvider);
  }

  /**
   * Factor 0 means the change has just started and 1 means it is done; onDraw ignores it whenever
   * no snapshot is held.
   */
  private final FactorAnimation changeAnimator = new FactorAnimation(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, 1f);

  /**
   * Non-null only while a change animation is running; this is the old text's rendering.
   */
  @Nullable
  private Picture outPicture;
  /**
   * The view's translationX when the snapshot was taken. onDraw shifts by this minus the current
   * value, so moving the view during the animation does not move the old text: snapshot at 10, now
   * 30, shift -20.
   */
  private float outTranslationX;

  private Paint requestedLayerPaint;
  private int requestedLayerType = LAYER_TYPE_NONE;

  /**
   * Plain draw when fully opaque and unshifted; otherwise the layer alpha is contentAlpha scaled
   * to 0..255 (0.5 gives 127), and the two restores match save and saveLayerAlpha.
   */
  private void drawContent (Canvas c, float contentAlpha, float contentTranslationY) {
    if (contentAlpha >= 1f && contentTranslationY == 0f) {
      super.onDraw(c);
      return;
    }

    c.save();
    c.translate(0, contentTranslationY);
    c.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255f * contentAlpha));
    super.onDraw(c);
    c.restore();
    c.restore();
  }

  /**
   * The stored layer type is applied only if a snapshot was active, because only then was it
   * withheld.
   */
  private void finishChange () {
    if (outPicture != null) {
      outPicture = null;
      super.setLayerType(requestedLayerType, requestedLayerPaint);
    }
    invalidate();
  }

  @Override
  public void onFactorChangeFinished (int id, float finalFactor, FactorAnimation callee) {
    // Only a finish at 1 ends the change; any other final factor keeps the snapshot.
    if (finalFactor == 1f) {
      finishChange();
    }
  }

  @Override
  public void onFactorChanged (int id, float factor, float fraction, FactorAnimation callee) {
    invalidate();
  }

  @Override
  public void onDraw (Canvas canvas) {
    if (outPicture == null) {
      super.onDraw(canvas);
      return;
    }
    float factor = changeAnimator.factor;
    // t is the travel distance. Old text moves from 0 to -t and new text from +t to 0: at factor
    // 0.5 both are half transparent, at -3dp and +3dp.
    int t = AndroidUtilities.dp(6f);
    canvas.save();
    canvas.translate(outTranslationX - getTranslationX(), -t * factor);
    canvas.saveLayerAlpha(0, 0, outPicture.getWidth(), outPicture.getHeight(), (int) (255f * (1f - factor)));
    canvas.drawPicture(outPicture);
    canvas.restore();
    canvas.restore();
    drawContent(canvas, factor, t * (1f - factor));
  }

  @Override
  public void setLayerType (int layerType, @Nullable Paint paint) {
    this.requestedLayerType = layerType;
    this.requestedLayerPaint = paint;
    if (outPicture == null) {
      super.setLayerType(layerType, paint);
    }
  }

  @Override
  public int getLayerType () {
    return requestedLayerType;
  }

  /**
   * Sets a new text with optional fade-out effect
   * @param text new text
   * @param animated whether the fade-out (and translate-y) should be performed
   */
  public boolean setTextAnimated (CharSequence text, boolean animated) {
    CharSequence oldText = getText();
    // Unchanged text skips the animation but still returns setText's result.
    if (TextUtils.equals(oldText, text)) {
      return setText(text);
    }
    if (animated && isAttachedToWindow() && isLaidOut() && getVisibility() == VISIBLE && getAlpha() > 0f && getWidth() > 0 && getHeight() > 0 && !TextUtils.isEmpty(oldText)) {
      Picture picture = new Picture();
      Canvas c = picture.beginRecording(getWidth(), getHeight());
      // Records the old text, which is still set, fully opaque and unshifted.
      drawContent(c, 1f, 0);
      picture.endRecording();
      // The factor is reset before the snapshot is stored, so the first frame shows the old text
      // whole.
      changeAnimator.setFactor(0f);
      this.outPicture = picture;
      this.outTranslationX = getTranslationX();
      super.setLayerType(LAYER_TYPE_NONE, null);
      changeAnimator.animateTo(1f);
    } else {
      // Jumping to 1 also discards a snapshot left over from an animation still in flight.
      changeAnimator.setFactor(1f);
      finishChange();
    }
    invalidate();
    return setText(text);
  }
}
