/*
 * Draws a bulletin as a rounded pill whose width, height, background alpha and content alpha come
 * from four progress fields. Those fields are written by the transition animator and read in
 * dispatchDraw. The content is painted through a blur drawable whose callback draws the content
 * child into an alpha layer, so faded frames can show a blurred snapshot. onMeasure fixes the
 * height and caps the width, optionally shrinking it to fit the text. Enter and exit share one
 * animator whose animated value counts milliseconds.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.quickforward.BlurVisibilityDrawable;

import unnamed.BlendModes;

public class PillBulletinLayout extends Bulletin.Layout {

    private final LinearLayout content;
    private final RLottieImageView image;
    private final TextView textView;
    /**
     * Takes drawContentInLayer as its painter and is recycled at every transition start and on
     * detach.
     */
    private final BlurVisibilityDrawable blurred;

    /**
     * The rect and path are reused each frame rather than allocated in dispatchDraw.
     */
    private final RectF pill = new RectF();
    private final Path clip = new Path();

    private float wProg = 1f; // 0=collapsed, 1=full width
    private float hProg = 1f; // 0=collapsed, 1=full height
    private float content_a = 1f; // 0=invisible, 1=visible
    private float bgAlpha = 1f;
    /**
     * Non-null only while a transition runs; the end listener clears it.
     */
    private ValueAnimator animator;
    private boolean hugContent;
    
    public PillBulletinLayout(Context context, Theme.ResourcesProvider resourcesProvider, int raw, CharSequence text) {
        // A null drawable is passed, so the Lottie animation set next is the only image.
        this(context, resourcesProvider, null, text);
        image.setAnimation(raw, 24, 24);
    }

    public PillBulletinLayout(Context context, Theme.ResourcesProvider resourcesProvider, Drawable drawable, CharSequence text) {
        super(context, resourcesProvider);
        setPadding(dp(4), dp(4), dp(4), dp(4));
        setBackground(Integer.MIN_VALUE, 24);

        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(16), 0, dp(16), 0);

        image = new RLottieImageView(context);
        image.setImageDrawable(drawable);
        image.setColorFilter(Color.WHITE);
        content.addView(image, LayoutHelper.createLinear(24, 24));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        content.addView(textView, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 1f, 12, 0, 0, 0));

        // The 48dp row sits centred in the 56dp height set by onMeasure, leaving room for the
        // pill's height overshoot.
        addView(content, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 48, Gravity.CENTER));

        blurred = new BlurVisibilityDrawable(this::drawContentInLayer);
    }

    @Override
    public CharSequence getAccessibilityText() {
        return textView.getText();
    }

    @Override
    public void onShow() {
        super.onShow();
        image.playAnimation();
    }
    /**
     * Turning hugging on tightens the left padding and text margin; onMeasure and the enter
     * transition both read the flag.
     */
    public PillBulletinLayout setHugContent(boolean hug) {
        hugContent = hug;
        if (hugContent) {
            content.setPadding(dp(14), 0, dp(16), 0);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = dp(10);
        }
        requestLayout();
        return this;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxWidth = dp(304);
        final int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The width is the container width less 24dp, floored at 0 and capped at 304dp. A 360dp
        // container gives 336, then 304.
        int w = Math.min(maxWidth, Math.max(0, containerWidth - dp(24)));
        if (hugContent) {
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(
                textView.getText(),
                textView.getPaint()
            ));
            // With the tightened spacing this is 8 + 30 + 24 + 10 + text width in dp, so 100dp of
            // text gives 172dp. Longer text falls back to the capped width and wraps or
            // ellipsizes.
            int hugged = getPaddingLeft() + getPaddingRight() +
                content.getPaddingLeft() + content.getPaddingRight() +
                dp(24 /* icon */) +
                ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin +
                textWidth;
            w = Math.min(w, hugged);
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY)
        );
    }

    private void drawContentInLayer(Canvas canvas, int alpha) {
        // The saved layer applies the blur drawable's alpha to the whole content at once instead
        // of to each child.
        int wrap = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);
        drawChild(canvas, content, getDrawingTime());
        canvas.restoreToCount(wrap);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The 8dp removed from the width matches the 4dp padding on each side, so at wProg 1 the
        // pill fills the padded area. Values above 1 overshoot into that padding.
        final float pw = wProg * (getWidth() - dp(8));
        final float ph = hProg * dp(48);

        pill.set((getWidth() - pw) / 2f, (getHeight() - ph) / 2f, (getWidth() + pw) / 2f, (getHeight() + ph) / 2f);

        background.setBounds(Math.round(pill.left), Math.round(pill.top), Math.round(pill.right), Math.round(pill.bottom));
        background.setAlpha(Math.round(bgAlpha * 255));

        background.draw(canvas);
        // Alpha is put back to full after drawing, so the background is left at full alpha when
        // the frame is done.
        background.setAlpha(255);

        if (content_a > 0f) {
            canvas.save();
            clip.rewind();
            // The corner radius is half the current height, which keeps the ends round as the
            // height animates.
            clip.addRoundRect(pill, ph / 2f, ph / 2f, Path.Direction.CW);
            canvas.clipPath(clip);

            // The snapshot is rendered only on partial-alpha frames when none is cached. Because
            // the cache is recycled at each transition start, every fade renders a fresh bitmap
            // once.
            if (content_a < 1f && !blurred.hasBitmap()) {
                blurred.render(getWidth(), getHeight(), dp(3), 2f);
            }
            blurred.setBounds(0, 0, getWidth(), getHeight());
            blurred.setAlpha(Math.round(content_a * 255));
            blurred.draw(canvas);

            canvas.restore();
        }
    }

    @Override
    public Transition createTransition() {
        return new Transition() {

            @Override
            public void animateEnter(Bulletin.Layout layout, Runnable before, Runnable after, Consumer<Float> onProgress, int width) {
                startAnimation(true, before, after, onProgress, width);
            }

            @Override
            public void animateExit(Bulletin.Layout layout, Runnable before, Runnable after, Consumer<Float> onProgress, int width) {
                startAnimation(false, before, after, onProgress, width);
            }
        };
    }

    private void startAnimation(boolean enter, Runnable before, Runnable after, Consumer<Float> onProgress, int width) {
        if (animator != null) {
            // Listeners are removed before cancelling so the old end callback neither runs its
            // after action nor clears the new animator field.
            animator.removeAllListeners();
            animator.cancel();
            transitionRunningEnter = false;
        }
        blurred.recycle();
        IN_OUT_OFFSET_Y.setValue(this, 0f);

        if (before != null) {
            before.run();
        }

        final boolean hugged = enter && hugContent;
        // The animated value runs from 0 to the same number of milliseconds as the duration, with
        // a linear interpolator, so t is elapsed time in ms.
        final float duration = hugged ? 220f : enter ? 320f : 180f;
        animator = ValueAnimator.ofFloat(0f, duration);
        animator.setDuration(hugged ? 220 : enter ? 320 : 180);
        animator.setInterpolator(null);
        animator.addUpdateListener(a -> {
            final float t = (float) a.getAnimatedValue();

            if (hugged) {
                // A cubic ease-out drives alpha and a scale from 0.92 to 1, while the pill itself
                // stays at full size throughout.
                final float reveal = 1f - (float) Math.pow(1f - clamp(t / 220f), 3.0);
                wProg = hProg = content_a = bgAlpha = 1f;
                setAlpha(reveal);
                setScaleX(0.92f + 0.08f * reveal);
                setScaleY(0.92f + 0.08f * reveal);
                if (onProgress != null) {
                    onProgress.accept(0f);
                }
                invalidate();
                return;
            }

            if (enter) {
                // Width eases out to a peak just above 1 at t=200, then eases back to exactly 1 by
                // t=320.
                if (t <= 200f) {
                    final float uu = 1f - clamp(t / 200f); // 1→0
                    final float ease = 1f - uu * uu;       // 0→1 ease out quad
                    wProg = 1.027027027027027f * ease;
                } else {
                    final float uu = 1f - clamp((t - 200f) / 120f); // 1→0
                    wProg = 1f + uu * 0.027027027027027027f * uu;
                }
                // Height reaches 1 at t=160, then bulges by up to 1/48 at t=240 and returns to 1
                // at t=320.
                hProg       = (t < 160f) ? 1f - (float) Math.pow(1f - t / 160f, 3.0) : (1f + (float) Math.sin(clamp((t - 160f) / 160f) * Math.PI) / 48f);
                // Content fades in between 130 and 200ms, after the background has mostly appeared
                // (full at 160ms).
                content_a   = clamp((t - 130f) / 70f);
                bgAlpha     = clamp(t / 160f);
            } else {
                // On exit the content is gone by 60ms. Over 150ms the width shrinks to about 12%
                // and the height to 0.625. The background reaches 0.85 at 150ms and then falls to
                // 0 by 180ms.
                content_a = 1f - clamp(t / 60f);
                
                final float u   = clamp(t / 150f);
                final float uu  = 1f - clamp((t - 150f) / 30f);
                wProg       = 1f - 0.8783783783783784f * (float) Math.pow(u, 0.7);
                hProg       = 0.625f + 0.375f * (1f - u * u);
                bgAlpha     = uu * (1f - 0.15f * u);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final float blurRadius;
                if (enter) {
                    // The enter blur falls from 6dp to none by 160ms; the exit blur grows from 3dp
                    // to 6dp over 180ms.
                    blurRadius = dp(6) * (1f - clamp(t / 160f));
                } else {
                    blurRadius = dp(3) * (1f + clamp(t / 180f));
                }
                setRenderEffect(
                    blurRadius > 0.01f
                        ? RenderEffect.createBlurEffect(blurRadius, blurRadius, BlendModes.c())
                        : null
                );
            }

            if (onProgress != null) {
                // Progress is always reported as 0, so the transition asks for no vertical offset.
                onProgress.accept(0f);
            }
            invalidate();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (after != null) {
                    after.run();
                }
            }
        });

        if (hugged) {
            wProg = hProg = content_a = bgAlpha = 1f;
            setAlpha(0f);
            setScaleX(0.92f);
            setScaleY(0.92f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRenderEffect(null);
            }
        } else if (enter) {
            // Zeroing every field before start means the first enter frame draws nothing.
            wProg = hProg = content_a = bgAlpha = 0f;
        } else {
            // Resets alpha and scale that a hugged enter may have left behind.
            setAlpha(1f);
            setScaleX(1f);
            setScaleY(1f);
        }

        animator.start();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator is cancelled without its listeners, so after is not run on detach.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        blurred.recycle();
    }
}
