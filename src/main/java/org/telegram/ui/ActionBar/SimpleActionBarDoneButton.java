/*
 * Draws a round action bar "done" button as a check icon or a bold text label, in a GLASS or
 * ACCENT style. It can cross-fade to a circular progress spinner. Three FactorAnimators track
 * active, loading and shown. Changes to active and shown are reported to the parent
 * SimpleActionBar, which lays out and draws around the button's visible factor. Loading only
 * changes this view's own drawing. Clicks reach the parent bar through onItemClick with the button
 * id, and only while the button is shown, not loading and active.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MeasureUtils;
import org.telegram.messenger.R;
import org.telegram.ui.Components.CircularProgressDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;

import unnamed.ButtonDefaults;
import unnamed.FactorAnimation;
import unnamed.FactorAnimator;
import unnamed.FactorAnimatorListener;

public class SimpleActionBarDoneButton extends View implements FactorAnimatorListener {

    public enum Style {
        GLASS, ACCENT
    }

    public enum Shape {
        ICON, TEXT
    }

    /**
     * Animator ids; onFactorChanged uses them to tell which state moved, and only active and shown
     * are reported to the parent bar.
     */
    private static final int ANIMATOR_ACTIVE  = 0;
    private static final int ANIMATOR_LOADING = 1;
    private static final int ANIMATOR_SHOWN   = 2;

    private final SimpleActionBar parentBar;

    private final int id;

    private final Style style;

    private final Shape shape;

    private CharSequence text;

    private float textWidth;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    private int accentColor, contentColor, inactiveColor;
    private int glassContentColor;

    private final Drawable checkDrawable;

    private final CircularProgressDrawable progressDrawable;

    public SimpleActionBarDoneButton(
            Context context,
            SimpleActionBar parentBar,
            int id,
            CharSequence text
    ) {
        this(
                context,
                parentBar,
                id,
                text,

                (Style) ButtonDefaults.style.get(),
                (Shape) ButtonDefaults.shape.get()
        );
    }

    public SimpleActionBarDoneButton(
            Context context,
            SimpleActionBar parentBar,
            int id,
            CharSequence text,

            Style style,
            Shape shape
    ) {
        super(context);

        this.parentBar = parentBar;
        this.id = id;
        this.style = style;
        this.shape = shape;
        this.text = text;
        // The drawable is mutated so that the colour filter and alpha set here do not affect other
        // users of the same resource.
        this.checkDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_done).mutate();
        this.progressDrawable = new CircularProgressDrawable(
                AndroidUtilities.dp(18),
                AndroidUtilities.dp(2),
                Color.WHITE
        );
        // Together with verifyDrawable, this lets the spinner's own invalidations redraw this
        // view.
        progressDrawable.setCallback(this);

        textPaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextSize(AndroidUtilities.dp(15));

        updateColors();
        updateTextWidth();

        setContentDescription(text);

        setOnClickListener((v) -> onClick());
    }

    private void onClick() {
        // Clicks are ignored while loading or hidden. An inactive ACCENT button shakes instead of
        // firing, and an inactive GLASS button does nothing.
        if (!loadingAnimator.value && shownAnimator.value) {
            if (activeAnimator.value) {
                parentBar.onItemClick(id);
            } else if (style == Style.ACCENT) {
                AndroidUtilities.shakeViewSpring(this, 4);
            }
        }
    }

    private final FactorAnimator activeAnimator = new FactorAnimator(
            ANIMATOR_ACTIVE, this,
            CubicBezierInterpolator.EASE_OUT_QUINT, 380, true
    );

    private final FactorAnimator loadingAnimator = new FactorAnimator(
            ANIMATOR_LOADING, this,
            CubicBezierInterpolator.EASE_OUT_QUINT, 250, false
    );

    private final FactorAnimator shownAnimator = new FactorAnimator(
            ANIMATOR_SHOWN, this,
            CubicBezierInterpolator.EASE_OUT_QUINT, 380, true
    );

    public int getButtonId() {
        return id;
    }

    public Style getStyle() {
        return style;
    }

    public Shape getShape() {
        return shape;
    }

    private void updateTextWidth() {
        this.textWidth = text != null ? textPaint.measureText(text, 0, text.length()) : 0;
    }

    public void updateColors() {
        var resourcesProvider = parentBar.resourcesProvider;

        accentColor = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        // Inactive ACCENT fill is a 50/50 blend of the gray window background and the accent
        // colour; onDraw blends from it to the accent as the active factor rises.
        inactiveColor = ColorUtils.blendARGB(
                Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider),
                accentColor, 0.5f
        );
        contentColor = Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider);
        glassContentColor = parentBar.getItemsColor(false);

        // Check, spinner and text share one tint: the accent button text colour on ACCENT, the
        // parent bar's item colour on GLASS.
        var color = style == Style.ACCENT ? contentColor : glassContentColor;
        checkDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        progressDrawable.setColor(color);
        textPaint.setColor(color);

        setBackground(Theme.createRadSelectorDrawable(
                style == Style.ACCENT
                        ? Theme.multAlpha(contentColor, .2f)
                        : parentBar.getItemsBackgroundColor(false),
                AndroidUtilities.dp(23), AndroidUtilities.dp(23)
        ));

        invalidate();
    }

    public boolean drawsGlass() {
        return style == Style.GLASS;
    }

    public int getButtonWidth() {
        // Icon shape and empty text both give a fixed 46dp square; otherwise the width comes from
        // the rounded-up text width through MeasureUtils.withPadding.
        return shape == Shape.ICON || TextUtils.isEmpty(text)
                ? AndroidUtilities.dp(46)
                : MeasureUtils.withPadding(32, (int) Math.ceil(textWidth), AndroidUtilities.dp(46));
    }

    public float getVisibleFactor() {
        // ACCENT stays visible when inactive and only fades with shown, while GLASS also fades
        // with active: shown 1 and active 0.5 give 0.5 for GLASS and 1 for ACCENT.
        return shownAnimator.factor * (style == Style.ACCENT ? 1f : activeAnimator.factor);
    }

    public float getTargetVisibleFactor() {
        // The value getVisibleFactor settles at once running animations end, computed from target
        // values rather than current factors.
        return (shownAnimator.value && (style == Style.ACCENT || activeAnimator.value)) ? 1f : 0f;
    }

    public float getShownFactor() {
        return shownAnimator.factor;
    }

    public boolean isActive() {
        return activeAnimator.value;
    }

    public boolean isLoading() {
        return loadingAnimator.value;
    }

    @Override
    public boolean isShown() {
        return shownAnimator.value;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();

        // ACCENT draws its own fully rounded pill, with radius half the height, tinted from
        // inactive to accent by the active factor; GLASS draws no fill here.
        if (style == Style.ACCENT) {
            float state = activeAnimator.factor;
            fillPaint.setColor(ColorUtils.blendARGB(inactiveColor, accentColor, state));
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, h / 2, h / 2, fillPaint);
        }

        float loadingFactor = loadingAnimator.factor;
        // Content and spinner cross-fade. At loading factor 0.25 the content is drawn at scale 0.9
        // and alpha 191, and the spinner at scale 0.7 and alpha 63. Each part is skipped at the
        // end where it would be invisible.
        if (loadingFactor < 1f) {
            float scale = AndroidUtilities.lerp(1f, .6f, loadingFactor);
            canvas.save();
            canvas.scale(scale, scale, w / 2f, h / 2f);
            int alpha = (int) (255f * (1f - loadingFactor));

            if (shape != Shape.ICON && !TextUtils.isEmpty(text)) {
                int textAlpha = textPaint.getAlpha();
                // The existing paint alpha is scaled and restored afterwards, so repeated frames
                // do not compound the fade.
                textPaint.setAlpha((int) (textAlpha * (1f - loadingFactor)));
                canvas.drawText(
                        text, 0, text.length(),
                        (w - textWidth) / 2f,
                        (h - textPaint.descent() - textPaint.ascent()) / 2f,
                        textPaint
                );
                textPaint.setAlpha(textAlpha);
            } else {
                int drawableWidth = checkDrawable.getIntrinsicWidth();
                int drawableHeight = checkDrawable.getIntrinsicHeight();
                checkDrawable.setBounds(
                        (int) ((w - drawableWidth) / 2f), (int) ((h - drawableHeight) / 2f),
                        (int) ((w + drawableWidth) / 2f), (int) ((h + drawableHeight) / 2f)
                );
                checkDrawable.setAlpha(alpha);
                checkDrawable.draw(canvas);
            }

            canvas.restore();
        }

        if (loadingFactor > 0f) {
            float scale = AndroidUtilities.lerp(.6f, 1f, loadingFactor);
            canvas.save();
            canvas.scale(scale, scale, w / 2f, h / 2f);
            progressDrawable.setBounds(0, 0, (int) w, (int) h);
            progressDrawable.setAlpha((int) (255f * loadingFactor));
            progressDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimation callee) {
        // Active and shown change the visible factor the parent bar depends on, so it is notified;
        // every change redraws this view.
        if (id == ANIMATOR_ACTIVE || id == ANIMATOR_SHOWN) {
            parentBar.onDoneButtonFactorChanged();
        }

        invalidate();
    }

    @Override
    public void onFactorChangeFinished(
            int id, float finalFactor, FactorAnimation callee
    ) {
    }

    public void setActive(boolean active, boolean animated) {
        // an instant update also applies while an animation is still running
        if (activeAnimator.value != active || (!animated && activeAnimator.animation != null && activeAnimator.animation.running)) {
            // Animation runs only when both the caller and the parent bar allow it. The change is
            // reported straight away, and a parent layout is requested because visibility affects
            // the bar's arrangement.
            activeAnimator.setValue(active, animated && parentBar.isAnimationsAllowed());
            onFactorChanged(ANIMATOR_ACTIVE, activeAnimator.factor, 0f, null);
            parentBar.requestLayout();
        }
    }

    public void setLoading(boolean loading, boolean animated) {
        // Unlike setActive and setShown, this has no early return, and the parent bar is not
        // notified because loading does not change size or visibility.
        loadingAnimator.setValue(loading, animated && parentBar.isAnimationsAllowed());
        invalidate();
    }

    public void setShown(boolean shown, boolean animated) {
        // Same rule as setActive: acts on a real change, or on a non-animated call that must cut
        // short a running animation.
        if (shownAnimator.value != shown || (!animated && shownAnimator.animation != null && shownAnimator.animation.running)) {
            shownAnimator.setValue(shown, animated && parentBar.isAnimationsAllowed());
            onFactorChanged(ANIMATOR_SHOWN, shownAnimator.factor, 0f, null);
            parentBar.requestLayout();
        }
    }

    public void setText(CharSequence text) {
        // Identical text returns early. Otherwise both this view and the parent bar are re-laid
        // out, because the text width decides the button width.
        if (TextUtils.equals(this.text, text)) return;
        this.text = text;
        setContentDescription(text);
        updateTextWidth();
        requestLayout();
        parentBar.requestLayout();
    }

    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
        // The parent bar is redrawn on every horizontal shift, not just this view.
        parentBar.invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored: width comes from getButtonWidth and height is always 46dp.
        setMeasuredDimension(getButtonWidth(), AndroidUtilities.dp(46));
    }

    @Override
    public boolean verifyDrawable(@NonNull Drawable who) {
        return who == progressDrawable || super.verifyDrawable(who);
    }
}
