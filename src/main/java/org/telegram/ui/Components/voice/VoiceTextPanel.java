/*
 * Shows a voice message's duration tag with a play/pause icon and, until a transcript arrives, a
 * "Transcribing…" label over a moving shimmer bar; once a transcript is set, an editable
 * multi-line field fades in below the tag. Callers change state through setTranscribing,
 * setTranscript, setModeProgress, setCollapsing and setVisibleHeight, and dispatchDraw reads that
 * state on every frame to lay out and fade each part. The tag, label and editor are all shifted by
 * one vertical anchor offset, which comes from the delegate or from the visible height, so the
 * content stays pinned to the part of the panel that is actually shown. Touches on the tag are
 * claimed and reported through Delegate.onTagClick, while all other touches are passed on.
 */
package org.telegram.ui.Components.voice;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.TurboI;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PlayPauseDrawable;

public class VoiceTextPanel extends FrameLayout {

    /**
     * Host hooks. getVisibleTop may return NaN to fall back on setVisibleHeight, and
     * isAudioPlaying is asked on every frame to choose the pause or play icon. onTagClick fires
     * only on a completed tap of the tag, and onTextChanged fires on every edit of the transcript.
     */
    public interface Delegate {
        float getVisibleTop(View v);
        boolean isAudioPlaying();
        void onTagClick();
        void onTextChanged();
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;

    public final EditTextBoldCursor editText;
    private final AnimatedTextView.AnimatedTextDrawable tagText;
    private final PlayPauseDrawable tagPlay;
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Readiness progress with a 420 ms ease. It moves the tag up, fades the label out and fades
     * the editor in.
     */
    private final AnimatedFloat readyT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);

    /**
     * Press feedback with a 200 ms ease. At full press the tag is drawn at 94% of its size.
     */
    private final AnimatedFloat tagPressT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_OUT_QUINT);

    private boolean ready, tagPressed;
    /**
     * A visibleHeight of -1 means unset, so anchorOffset falls back to 0. A modeProgress of 1
     * draws the tag and label at full size and opacity.
     */
    private float visibleHeight = -1, modeProgress = 1f;
    /**
     * Text drawn inside the tag. Its measured width sets the tag's width.
     */
    private String tagString = "0:01";
    /**
     * Tag bounds from the last draw, before press and mode scaling. hitTag tests touches against
     * it, so the touch area follows the tag as it moves.
     */
    private final RectF tagRect = new RectF();
    private final TextPaint tagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built lazily on the first shimmer frame from the current text color. updateColors clears it.
     */
    private LinearGradient shimmerGradient;
    private final Matrix shimmerMatrix = new Matrix();
    /**
     * While true, the panel is measured at 44dp and the fades use steeper curves.
     */
    private boolean collapsing;

    public VoiceTextPanel(Context ctx, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(ctx);
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        // duration tag
        tagText = new AnimatedTextView.AnimatedTextDrawable();
        tagText.setAnimationProperties(.35f, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        tagText.setCallback(this);
        tagText.setTextSize(dp(14));
        tagText.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        tagText.setOverrideFullWidth(AndroidUtilities.displaySize.x);
        tagPlay = new PlayPauseDrawable(10);
        tagPlay.setParent(this);
        tagPlay.setCallback(this);
        tagPlay.setDuration(260);

        tagTextPaint.setTextSize(dp(14));
        tagTextPaint.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        labelPaint.setTextSize(dp(15));

        // transcript editor, shown below the tag once the transcript is ready
        editText = new EditTextBoldCursor(ctx) {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                // The delegate may be null, in which case edits are simply not reported.
                if (VoiceTextPanel.this.delegate != null) {
                    VoiceTextPanel.this.delegate.onTextChanged();
                }
            }
        };
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SharedConfig.fontSize);
        editText.setMaxLines(6);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setCursorSize(dp(20));
        editText.setCursorWidth(1.5f);
        editText.setHint("Nothing recognised — type here");
        // Stays hidden and transparent until setTranscript is called. From then on dispatchDraw
        // sets the alpha on every frame.
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        // The 40dp top margin leaves room for the tag row above the text.
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 10, 40, 6, 11));

        updateColors();
        setMinimumHeight(dp(44));
    }

    /**
     * Vertical shift for the content. A non-NaN visible top from the delegate wins. Otherwise the
     * visible height is used: for example, a height of 200 with a visibleHeight of 120 gives 80,
     * so the content sits in the bottom 120 pixels. If the height is unset or not positive, the
     * shift is 0.
     */
    private float anchorOffset() {
        if (delegate != null) {
            float visibleTop = delegate.getVisibleTop(this);
            if (!Float.isNaN(visibleTop))
                return visibleTop;
        }
        if (visibleHeight <= 0)
            return 0;
        return getHeight() - visibleHeight;
    }

    /**
     * Grows the tag bounds by 6dp on each side and 8dp above and below, giving a larger touch
     * target. It uses the shared rectTmp, so the result is consumed immediately.
     */
    private boolean hitTag(MotionEvent ev) {
        final RectF touch = AndroidUtilities.rectTmp;
        touch.set(tagRect);
        touch.inset(-dp(6), -dp(8));
        return touch.contains(ev.getX(), ev.getY());
    }

    /**
     * Keeps the editor on the anchor between frames. It is called after layout and when the
     * visible height changes.
     */
    private void updateAnchor() {
        editText.setTranslationY(anchorOffset());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        final int accent = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        final float readyFac = readyT.set(ready);
        final float offset = anchorOffset();
        final float pressed = tagPressT.set(tagPressed);

        editText.setTranslationY(offset);
        // Height needed to show the editor in full: its bottom plus the 11dp margin, or just the
        // 44dp tag row while the editor is hidden.
        float textH = editText.getVisibility() == VISIBLE ? (editText.getBottom() + dp(11)) : dp(44);

        float collapse = 1f;
        // Fades the editor as the shown height shrinks toward the tag row. For example, with textH
        // 144, height minus offset 94 and a 44 row, (94-44)/(144-44)=0.5, which is squared to 0.25
        // below. The 1px slack skips the division when the editor is no taller than the row.
        if (textH > dp(44) + 1)
            collapse = Math.max(0f, Math.min(1f, (getHeight() - offset - dp(44)) / (float) (textH - dp(44))));
        // While collapsing, the progress is cubed so the editor vanishes sooner; for example, 0.5
        // becomes 0.125.
        float modeA = collapsing ? modeProgress * modeProgress * modeProgress : modeProgress;
        editText.setAlpha(Math.min(readyFac, collapse * collapse) * modeA);

        final float h = dp(26);
        // The 36dp covers the play icon and the padding around the text.
        final float fullW = dp(36) + tagTextPaint.measureText(tagString);
        final float x0 = dp(8);
        final float cyCollapsed = dp(22);
        final float cyReady = dp(8) + h / 2f;
        // The tag centre moves from 22dp, which centres it in the 44dp row, to 21dp, which is 8dp
        // of top space plus half of 26dp, as readiness rises. It then follows the anchor.
        float cy = AndroidUtilities.lerp(cyCollapsed, cyReady, readyFac) + offset;
        float w = fullW;
        tagRect.set(x0, cy - h / 2f, x0 + w, cy + h / 2f);

        // The tag scales from 70% to full size with modeProgress, and a press takes off a further
        // 6%. The scaling pivots on the tag's left edge, so its start stays aligned.
        float ptS = AndroidUtilities.lerp(0.7f, 1f, modeProgress);
        float press = ptS * (1f - pressed * 0.06f);
        canvas.save();
        canvas.scale(press, press, tagRect.left, tagRect.centerY());
        // While collapsing, the tag's alphas use modeProgress squared, so the tag fades faster
        // than it shrinks.
        TurboI.setAlphaColor(collapsing ? modeProgress * modeProgress : modeProgress, 0.12f, accent, tagPaint);
        canvas.drawRoundRect(tagRect, h / 2f, h / 2f, tagPaint);
        float playSize = dp(10);
        tagPlay.setPause(delegate != null && delegate.isAudioPlaying());
        tagPlay.setColor(accent);
        tagPlay.setAlpha((int) (255 * (collapsing ? modeProgress * modeProgress : modeProgress)));
        tagPlay.setBounds((int) (tagRect.left + dp(10)), (int) (cy - playSize / 2f), (int) (tagRect.left + dp(10) + playSize), (int) (cy + playSize / 2f));
        tagPlay.draw(canvas);
        tagTextPaint.setColor(Theme.multAlpha(accent, collapsing ? modeProgress * modeProgress : modeProgress));
        // Subtracting half of the sum of descent and ascent centres the glyphs vertically on cy.
        canvas.drawText(tagString, tagRect.left + dp(26), cy - (tagTextPaint.descent() + tagTextPaint.ascent()) / 2f, tagTextPaint);
        canvas.restore();

        // The label and shimmer show only before the transcript is ready and fade out as readiness
        // rises.
        float labelA = (1f - readyFac) * modeProgress;
        if (labelA > 0) {
            float lx = x0 + w + dp(12);
            float sx0 = lx;
            float sx1 = getWidth() - dp(12);
            // The label and bar rise 6dp as they fade.
            float labelY = offset + dp(19) - dp(6) * readyFac;
            labelPaint.setAlpha((int) (255 * .5f * labelA));
            labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f * labelA));
            canvas.drawText(transcribingText, sx0 + 0, labelY, labelPaint);
            float lineY = offset + dp(28) - dp(6) * readyFac;
            int textCol = Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider);
            TurboI.setAlphaColor(labelA, .08f, textCol, shimmerPaint);
            final float ph = dp(6);
            RectF b = AndroidUtilities.rectTmp;
            b.set(sx0, lineY, sx1, lineY + ph);
            canvas.drawRoundRect(b, dp(3), dp(3), shimmerPaint);
            float full = sx1 - sx0;
            // Skipped when the tag leaves no room before the right edge.
            if (full > 0) {
                if (shimmerGradient == null) {
                    shimmerGradient = new LinearGradient(0, 0, dp(90), 0, new int[]{0, Theme.multAlpha(textCol, .14f), 0}, null, Shader.TileMode.CLAMP);
                    shimmerHighlightPaint.setShader(shimmerGradient);
                }
                float period = 1300f;
                // The phase repeats every 1300 ms and is eased at both ends, so the 90dp gradient
                // slides from just left of the bar to past its right end. For example, t=0.5
                // starts the gradient at sx0 - 90dp + (full + 90dp)/2.
                float t = (SystemClock.elapsedRealtime() % (long) period) / period;
                t = CubicBezierInterpolator.EASE_BOTH.getInterpolation(t);
                shimmerMatrix.setTranslate(sx0 - dp(90) + (full + dp(90)) * t, 0);
                shimmerGradient.setLocalMatrix(shimmerMatrix);
                shimmerHighlightPaint.setAlpha((int) (255 * labelA));
                canvas.drawRoundRect(b, dp(3), dp(3), shimmerHighlightPaint);
                // Requests another frame so the shimmer keeps moving for as long as the label is
                // visible.
                invalidate();
            }
        }

        // Children, meaning the editor, are drawn on top of the tag and shimmer.
        super.dispatchDraw(canvas);
    }

    private final String transcribingText = "Transcribing…";

    public String getText() {
        // Never returns null: a missing Editable yields an empty string.
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // take ownership of the play tag only and let other touches reach the views underneath
        if (ev.getAction() == MotionEvent.ACTION_DOWN && hitTag(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateAnchor();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before the transcript is ready, or while collapsing, the height is forced to the 44dp
        // tag row whatever the editor measured.
        if (collapsing || !ready) {
            setMeasuredDimension(getMeasuredWidth(), dp(44));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // grab the touch only on the play tag; other touches are not consumed here
            if (hitTag(ev)) {
                tagPressed = true;
                invalidate();
                return true;
            }
            // Not consuming DOWN means the rest of this gesture does not come here.
            return false;
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            if (tagPressed) {
                tagPressed = false;
                // Only UP counts as a tap; CANCEL just releases the press.
                if (act == MotionEvent.ACTION_UP && delegate != null) {
                    delegate.onTagClick();
                }
                invalidate();
                return true;
            }
            // tagPressed is false here, so gestures that were not claimed stay unconsumed.
            return tagPressed;
        }
        return tagPressed;
    }

    public void setCollapsing(boolean c) {
        if (collapsing != c) {
            collapsing = c;
            // Triggers a new layout because onMeasure depends on this flag.
            requestLayout();
        }
    }

    public void setDuration(int dur, boolean animated) {
        // Durations below 1 are shown as 1, so the tag never reads zero.
        tagString = AndroidUtilities.formatDuration(Math.max(1, dur), false);
        tagTextPaint.setTextSize(dp(14));
        tagTextPaint.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        invalidate();
    }

    /**
     * Expected in the range 0 to 1. It drives the tag's scale and the opacity of every drawn part.
     */
    public void setModeProgress(float progress) {
        modeProgress = progress;
        invalidate();
    }

    public void setTranscribing() {
        // Returns to the label and shimmer state. dispatchDraw then eases readiness back toward 0
        // and the height back to the tag row.
        ready = false;
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        requestLayout();
        invalidate();
    }

    public void setTranscript(String text, boolean animated) {
        ready = true;
        editText.setText(text);
        // Moves the cursor to the end; any exception from setSelection is ignored.
        try { editText.setSelection(editText.length()); } catch (Exception ignore) {}
        editText.setVisibility(VISIBLE);
        // Without animation, readiness jumps straight to 1, so the tag and editor appear in their
        // final place at once.
        if (!animated)
            readyT.set(1f, true);
        requestLayout();
        invalidate();
    }

    public void setVisibleHeight(float h) {
        // Repeated values are ignored to avoid needless redraws.
        if (visibleHeight != h) {
            visibleHeight = h;
            updateAnchor();
            invalidate();
        }
    }

    /**
     * Call after a theme change; the constructor also calls it once.
     */
    public void updateColors() {
        final int accent = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        editText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider));
        editText.setCursorColor(accent);
        editText.setHandlesColor(accent);
        editText.setHighlightColor(Theme.multAlpha(accent, .25f));
        labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f));
        // Cleared so the next frame rebuilds the shimmer with the new text color.
        shimmerGradient = null;
        invalidate();
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Lets invalidations from the tag drawables redraw this view.
        return who == tagText || who == tagPlay || super.verifyDrawable(who);
    }
}
