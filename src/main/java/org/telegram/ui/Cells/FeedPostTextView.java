/*
 * Renders post text in a link-aware TextView and adds boxed code blocks with copy buttons, tinted
 * quote blocks and tap-to-reveal spoilers. setPostText wraps every code and quote span in a layout
 * span that pads its lines, keeps the result as source and applies it. onMeasure rebuilds the text
 * from source with hard breaks for the current width. onDraw recomputes block positions whenever
 * the Layout object changes, paints quote and code backgrounds under the text, then draws the text
 * clipped around spoilers and the spoiler particles. onTouchEvent lets links claim a touch first,
 * then looks for a spoiler, copy button or mono span, and acts on release unless the finger moves
 * past touch slop.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.rectTmp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.URLSpanMono;
import org.telegram.ui.Components.spoilers.SpoilerEffect;

import unnamed.CodeHighlighter;
import unnamed.CodeMarkSpan;

public class FeedPostTextView extends LinkSpanDrawable.LinksTextView {

    /**
     * resourcesProvider is kept for the theme color lookups in drawQuotes and onDraw.
     */
    public FeedPostTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        this.resourcesProvider = resourcesProvider;
    }

    /**
     * Kinds of element a touch can press. findTarget sets one on ACTION_DOWN and performTarget
     * acts on it at ACTION_UP.
     */
    private static final int TARGET_NONE = 0;
    private static final int TARGET_SPOILER = 1;
    private static final int TARGET_COPY = 2;
    private static final int TARGET_MONO = 3;

    /**
     * onMeasure passes QUOTE_RIGHT through dp() to narrow the width that quote text wraps to. This
     * leaves the right-hand space where drawQuotes places the icon.
     */
    private static final int QUOTE_LINE = 3;
    private static final int QUOTE_OUTER = 4;
    private static final int QUOTE_INNER = 6;
    private static final int QUOTE_RIGHT = 26;

    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Text as given to setPostText, with layout spans added but no wrap breaks. onMeasure always
     * works on a copy of it, so breaks inserted for one width never carry over to another width.
     */
    private SpannableStringBuilder source;
    private boolean noforwards;

    /**
     * spoilersRevealed becomes true once a reveal ripple ends and stays true until setPostText.
     * revealing stops a second ripple from starting while one is already running.
     */
    private boolean spoilersRevealed;
    private boolean revealing;

    /**
     * codeCards is rebuilt by updateBlocks for each new layout. spoilersPool collects old effects
     * so that invalidateSpoilers can reuse them instead of allocating new ones.
     */
    private final ArrayList<CodeCard> codeCards = new ArrayList<>();
    private final List<SpoilerEffect> spoilers = new ArrayList<>();
    private final Stack<SpoilerEffect> spoilersPool = new Stack<>();
    private final Path clipPath = new Path();

    private final Paint quotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path quotePath = new Path();
    private final float[] quoteRadii = new float[8];
    /**
     * quoteBlocks is derived from the layout in updateBlocks and passed to
     * SpoilerEffect.addSpoilers.
     */
    private ArrayList<QuoteSpan.Block> quoteBlocks;
    private Drawable quoteIcon;
    /**
     * quoteIconColor holds the tint last applied to the icon, so the color filter is rebuilt only
     * when the color changes. An accentColor of 0 means the theme's reply-line color is used.
     */
    private int quoteIconColor;
    private int accentColor;
    /**
     * The Layout instance that blocks were last computed for. onSizeChanged and onTextChanged set
     * it to null to force a recompute on the next draw.
     */
    private Layout lastLayout;

    private int target = TARGET_NONE;
    /**
     * pressedCopy and pressedMono are filled by findTarget. downX and downY feed the slop check.
     * linkDown is true when the base view handled the ACTION_DOWN. wrappedWidth is the content
     * width last wrapped for; 0 forces a rewrap.
     */
    private CodeCard pressedCopy;
    private URLSpanMono pressedMono;
    private float downX;
    private float downY;
    private boolean linkDown;
    private MonoCopier monoCopier;
    private int wrappedWidth;

    /**
     * Receives the tapped mono span. While no copier is set, findTarget never returns TARGET_MONO.
     */
    public interface MonoCopier {
        void copy(URLSpanMono span);
    }

    /**
     * Vertical extent of one code block in layout coordinates. codeTop is the first line's top
     * plus the block's top padding, and codeBottom is the last line's bottom minus its bottom
     * padding.
     */
    private static class CodeCard {
        CodeBlockSpan span;
        int codeTop;
        int codeBottom;
    }

    /**
     * Draws its range in monospace at the font size minus the code's sizeOffset and indents it by
     * 14dp. It also grows the first and last lines so the card's header and bottom margin sit
     * outside the text.
     */
    private static class CodeBlockSpan extends MetricAffectingSpan implements LeadingMarginSpan, LineHeightSpan {

        final CodeMarkSpan code;
        final boolean first;
        final boolean last;
        final MessageObject.TextLayoutBlock card = new MessageObject.TextLayoutBlock();

        public CodeBlockSpan(CodeMarkSpan code, boolean first, boolean last, boolean noforwards, TextPaint paint) {
            this.code = code;
            this.first = first;
            this.last = last;

            // card is the block that onDraw later asks to draw the background and copy button. It
            // is laid out here with the code's language and the noforwards flag.
            this.card.layoutCompactCode(code.language, noforwards);

            // A copy is used so the monospace size is not written into the paint passed in, which
            // is the view's own paint from getPaint().
            final TextPaint sizePaint = new TextPaint(paint);
            apply(sizePaint);

            // A one-character layout gives the card a text layout in the code's own size and
            // typeface. The 100dp width is only a wrap limit for that single character.
            this.card.textLayout = StaticLayout.Builder.obtain("M", 0, 1, sizePaint, dp(100))
                .setIncludePad(false)
                .build();
        }

        private void apply(TextPaint paint) {
            // Example: with fontSize 16 and sizeOffset 2 the code is drawn at dp(14).
            paint.setTextSize(dp(SharedConfig.fontSize - code.sizeOffset));
            paint.setTypeface(Typeface.MONOSPACE);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            apply(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            apply(textPaint);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                if (start <= spanned.getSpanStart(this)) {
                    fm.ascent -= padTop();
                    fm.top -= padTop();
                }
                if (end >= spanned.getSpanEnd(this)) {
                    fm.descent += padBottom();
                    fm.bottom += padBottom();
                }
            }
        }

        /**
         * The card's header height, plus an 8dp gap when the block does not start the text.
         * Example at density 2: a 30px header at text start gives 30, and elsewhere 46.
         */
        public int padTop() {
            return card.compactCodeTop() + (first ? 0 : dp(8));
        }

        /**
         * Always 12dp, plus 8dp more unless the block ends the text. At density 2 that is 24 or 40
         * px.
         */
        public int padBottom() {
            return dp(12) + (last ? 0 : dp(8));
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {}

        @Override
        public int getLeadingMargin(boolean first) {
            return dp(14);
        }
    }

    /**
     * Sets a fixed text size for quote text, indents it 2dp, and adds 10dp above the first line
     * and below the last. This leaves room for drawQuotes' rectangle, which is inset 4dp from
     * those lines.
     */
    private static class QuoteBlockSpan extends MetricAffectingSpan implements LeadingMarginSpan, LineHeightSpan {

        final float size;

        public QuoteBlockSpan(float size) {
            this.size = size;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setTextSize(size);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTextSize(size);
            paint.setTextScaleX(1f);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                if (start <= spanned.getSpanStart(this)) {
                    fm.ascent -= dp(10);
                    fm.top -= dp(10);
                }
                if (end >= spanned.getSpanEnd(this)) {
                    fm.descent += dp(10);
                    fm.bottom += dp(10);
                }
            }
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {}

        @Override
        public int getLeadingMargin(boolean first) {
            return dp(2);
        }
    }

    // Sets the text and highlights every code block that has a language.
    private void applyText(SpannableStringBuilder text) {
        setText(text, BufferType.SPANNABLE);
        if (getText() instanceof Spannable) {
            Spannable spannable = (Spannable) getText();
            int length = spannable.length();
            CodeBlockSpan[] spans = spannable.getSpans(0, length, CodeBlockSpan.class);
            for (CodeBlockSpan span : spans) {
                if (TextUtils.isEmpty(span.code.language)) {
                    continue;
                }
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                try {
                    CodeHighlighter.highlight(span.code.language, start, end, spannable);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For each QuoteSpan, builds a 5dp-rounded box across the full layout width, from 4dp below
     * its first line's top to 4dp above its last line's bottom. The box is filled at 10% alpha
     * with a 3dp solid bar on the left, clipped to the rounding, and the icon is placed 4dp in
     * from the top-right corner.
     */
    private void drawQuotes(Canvas canvas, Layout layout) {
        if (!(layout.getText() instanceof Spanned)) return;
        Spanned spanned = (Spanned) layout.getText();
        final QuoteSpan[] spans = spanned.getSpans(0, spanned.length(), QuoteSpan.class);
        if (spans.length == 0) return;

        int color = this.accentColor != 0 ? this.accentColor : Theme.getColor(Theme.key_chat_inReplyLine, resourcesProvider);
        Drawable icon = this.quoteIcon;
        if (icon == null) {
            // The drawable is mutated so that tinting it does not change other users of the same
            // resource.
            icon = this.quoteIcon = getContext().getResources().getDrawable(R.drawable.mini_quote).mutate();
        }
        if (quoteIconColor != color) {
            this.quoteIconColor = color;
            icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        final float r = layout.getWidth();
        final float radius = dp(5);
        for (QuoteSpan span : spans) {
            int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
            if (start < 0 || end <= start) continue;
            int startLine = layout.getLineForOffset(start),
                endLine = layout.getLineForOffset(Math.max(start, end - 1));

            float t = layout.getLineTop(startLine) + dp(4), b = layout.getLineBottom(endLine) - dp(4);
            rectTmp.set(0, t, r, b);
            for (int i = 0; i < 8; i++) {
                quoteRadii[i] = radius;
            }

            quotePath.rewind();
            quotePath.addRoundRect(rectTmp, quoteRadii, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(quotePath);
            quotePaint.setColor(Theme.multAlpha(color, .1f));
            canvas.drawRect(rectTmp, quotePaint);
            quotePaint.setColor(color);
            canvas.drawRect(0, t, dp(3), b, quotePaint);
            canvas.restore();

            // quoteIcon is non-null here because the lazy load above assigned it together with
            // icon.
            int iconWidth = quoteIcon.getIntrinsicWidth(), iconHeight = quoteIcon.getIntrinsicHeight();
            quoteIcon.setBounds(
                (int) (r - dp(4) - iconWidth), (int) (t + dp(4)),
                (int) (r - dp(4)), (int) (t + dp(4) + iconHeight)
            );
            quoteIcon.draw(canvas);
        }
    }

    /**
     * Only a pressed copy button has a pressed look, so a redraw is needed only when one is
     * cleared.
     */
    private void clearPress() {
        linkDown = false;
        target = TARGET_NONE;
        pressedMono = null;
        if (pressedCopy != null) {
            pressedCopy = null;
            invalidate();
        }
    }

    // Finds what a touch at the given view coordinates hits: a spoiler, a code copy button or a mono span.
    private int findTarget(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) return TARGET_NONE;
        x = x - getTotalPaddingLeft() + getScrollX();
        y = y - getTotalPaddingTop() + getScrollY();
        for (SpoilerEffect spoiler : spoilers) {
            if (spoiler.getBounds().contains((int) x, (int) y)) {
                return TARGET_SPOILER;
            }
        }
        for (CodeCard card : codeCards) {
            if (card.span.card.isCompactCopyHit(x, y - card.codeTop, layout.getWidth())) {
                pressedCopy = card;
                return TARGET_COPY;
            }
        }
        // getLineForVertical clamps out-of-range values to the first or last line, so without this
        // check a tap in the padding would hit text.
        if (y < 0 || y > layout.getHeight()) return TARGET_NONE;
        int line = layout.getLineForVertical((int) y);
        // A tap past the end of a short line would otherwise map to that line's last offset.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return TARGET_NONE;
        int offset = layout.getOffsetForHorizontal(line, x);
        if (layout.getText() instanceof Spanned) {
            URLSpanMono[] monos = ((Spanned) layout.getText()).getSpans(offset, offset, URLSpanMono.class);
            if (monos.length > 0 && monoCopier != null) {
                pressedMono = monos[0];
                return TARGET_MONO;
            }
        }
        return TARGET_NONE;
    }

    /**
     * All current effects go back to the pool. Effects are rebuilt from the layout only while the
     * text is unrevealed, so after a reveal the list stays empty and onDraw takes the plain path.
     */
    private void invalidateSpoilers() {
        if (spoilers == null) return;
        spoilersPool.addAll(spoilers);
        spoilers.clear();
        if (!spoilersRevealed && getLayout() != null && getText() instanceof Spanned) {
            SpoilerEffect.addSpoilers(this, spoilersPool, spoilers, quoteBlocks);
        }
        invalidate();
    }

    private void endReveal() {
        // Called once the ripple has finished. Setting spoilersRevealed before invalidateSpoilers
        // is what leaves the spoiler list empty.
        revealing = false;
        spoilersRevealed = true;
        invalidateSpoilers();
    }

    private void schedulePostReveal() {
        // endReveal runs on a later turn of the UI thread's message queue, not inside the
        // ripple-end callback itself.
        post(this::endReveal);
    }

    private void performTarget(float x, float y) {
        switch (target) {
            case TARGET_SPOILER:
                // The same conversion as in findTarget, so the ripple starts under the finger in
                // layout coordinates.
                reveal(
                    x - getTotalPaddingLeft() + getScrollX(),
                    y - getTotalPaddingTop() + getScrollY()
                );
                break;
            case TARGET_COPY:
                if (pressedCopy != null && pressedCopy.span.code.text != null) {
                    AndroidUtilities.addToClipboard(pressedCopy.span.code.text);
                    BulletinFactory.global().createCopyBulletin(LocaleController.getString(R.string.CodeCopied)).show();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                break;
            case TARGET_MONO:
                if (pressedMono != null && monoCopier != null) {
                    monoCopier.copy(pressedMono);
                }
                break;
        }
    }

    /**
     * Ripples every spoiler from the touch point, with a radius equal to the view's diagonal so it
     * can reach every corner. Example: 1080x600 gives about 1235. Only the first spoiler gets the
     * end callback, so endReveal runs once.
     */
    private void reveal(float x, float y) {
        if (spoilersRevealed || revealing || spoilers.isEmpty()) return;
        revealing = true;
        spoilers.get(0).setOnRippleEndCallback(this::schedulePostReveal);
        float radius = (float) Math.hypot(getWidth(), getHeight());
        for (SpoilerEffect spoiler : spoilers) {
            spoiler.startRipple(x, y, radius);
        }
    }

    // Recomputes quote blocks and code card positions when the layout has changed.
    private void updateBlocks() {
        Layout layout = getLayout();
        if (layout == lastLayout) return;
        lastLayout = layout;
        quoteBlocks = QuoteSpan.updateQuoteBlocksSpanned(layout, quoteBlocks);
        codeCards.clear();
        if (layout != null && layout.getText() instanceof Spanned) {
            Spanned spanned = (Spanned) layout.getText();
            CodeBlockSpan[] spans = spanned.getSpans(0, spanned.length(), CodeBlockSpan.class);
            for (CodeBlockSpan span : spans) {
                int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
                if (start < 0 || end <= start) continue;

                CodeCard card = new CodeCard();
                card.span = span;
                int startLine = layout.getLineForOffset(start), endLine = layout.getLineForOffset(Math.max(start, end - 1));
                card.codeTop = layout.getLineTop(startLine) + span.padTop();
                card.codeBottom = layout.getLineBottom(endLine) - span.padBottom();
                // The card uses this height when drawing; it is clamped at zero.
                span.card.height = Math.max(0, card.codeBottom - card.codeTop);
                codeCards.add(card);
            }
        }
        // Spoiler bounds depend on the same layout, so they are rebuilt along with the blocks.
        invalidateSpoilers();
    }

    // Inserts hard line breaks where spans of the given type soft-wrap at the given width; returns whether any were inserted.
    private boolean wrapShort(SpannableStringBuilder builder, Class<?> type, int width) {
        Object[] spans = builder.getSpans(0, builder.length(), type);
        if (spans.length == 0 || width <= 0) return false;

        Layout layout = StaticLayout.Builder.obtain(builder, 0, builder.length(), getPaint(), width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
            .setIncludePad(getIncludeFontPadding())
            .setBreakStrategy(getBreakStrategy())
            .setHyphenationFrequency(getHyphenationFrequency())
            .build();

        ArrayList<Integer> breaks = new ArrayList<>();
        for (Object span : spans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            if (start < 0 || end <= start) continue;
            for (int i = layout.getLineForOffset(start), endLine = layout.getLineForOffset(end - 1); i < endLine; i++) {
                int point = layout.getLineEnd(i);
                if (point > start && point < end && builder.charAt(point - 1) != '\n') {
                    breaks.add(point);
                }
            }
        }
        if (breaks.isEmpty()) return false;
        Collections.sort(breaks);
        // Breaks are inserted from last to first so earlier offsets stay valid. Because each point
        // lies strictly inside its span, the span grows to cover the new newline.
        for (int i = breaks.size() - 1; i >= 0; --i) {
            builder.insert(breaks.get(i), "\n");
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Backgrounds are drawn before super.onDraw so the text lands on top of them.
        updateBlocks();

        float x = getTotalPaddingLeft() - getScrollX(), y = getTotalPaddingTop() - getScrollY();
        Layout layout = getLayout();
        // The translate/save pass is skipped entirely when there are no quotes or code cards.
        if (layout != null && ((quoteBlocks != null && !quoteBlocks.isEmpty()) || !codeCards.isEmpty())) {
            canvas.save();
            canvas.translate(x, y);

            drawQuotes(canvas, layout);

            int backgroundColor = Theme.getColor(Theme.key_chat_inArticleCodeBackground, resourcesProvider);
            int copyPillColor = Theme.multAlpha(Theme.getColor(Theme.key_chat_messageTextIn, resourcesProvider), .5f);
            for (CodeCard card : codeCards) {
                canvas.save();
                canvas.translate(0, card.codeTop);
                card.span.card.drawCompactCode(canvas, layout.getWidth(), backgroundColor, copyPillColor, pressedCopy == card, 1f);
                canvas.restore();
            }
            canvas.restore();
        }

        if (spoilers.isEmpty()) {
            super.onDraw(canvas);
            return;
        }

        canvas.save();

        clipPath.rewind();
        for (SpoilerEffect spoiler : spoilers) {
            Rect bounds = spoiler.getBounds();
            clipPath.addRect(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y, Path.Direction.CW);
        }

        // DIFFERENCE draws the text everywhere except inside the spoiler rectangles.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        super.onDraw(canvas);

        canvas.restore();
        if (spoilers.get(0).hasRipplePath()) {
            canvas.save();
            // The clip is applied before clipPath is reused, so the result is the spoiler
            // rectangles intersected with the ripple path. Text appears inside them as the ripple
            // spreads.
            canvas.clipPath(clipPath);

            clipPath.rewind();
            spoilers.get(0).getRipplePath(clipPath);
            clipPath.offset(x, y);
            canvas.clipPath(clipPath);

            super.onDraw(canvas);

            canvas.restore();
        }

        // A ripple progress other than -1 selects the layered path.
        final boolean layered = spoilers.get(0).getRippleProgress() != -1;
        if (layered) {
            // In a separate layer, the later pass with Theme.PAINT_CLEAR over the ripple path acts
            // on the particles alone, not on the text and backgrounds already on the canvas.
            canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), null, Canvas.ALL_SAVE_FLAG);
        } else {
            canvas.save();
        }

        // Particles are drawn in layout coordinates and shifted down 2dp.
        canvas.translate(x, y + dp(2));
        for (SpoilerEffect spoiler : spoilers) {
            spoiler.setColor(getPaint().getColor());
            spoiler.draw(canvas);
        }

        if (layered) {
            clipPath.rewind();
            spoilers.get(0).getRipplePath(clipPath);
            canvas.drawPath(clipPath, Theme.PAINT_CLEAR);
        }

        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rewraps only when the content width changes. Quotes wrap 26dp short and code 14dp short.
        // Example at density 3 and width 1080: quotes wrap at 1002 and code at 1038.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (source != null && width > 0 && width != wrappedWidth) {
            wrappedWidth = width;
            SpannableStringBuilder next = new SpannableStringBuilder(source);
            boolean changed = wrapShort(next, QuoteSpan.class, width - dp(QUOTE_RIGHT));
            // The wrap call comes before "|| changed" so both span types are always wrapped.
            changed = wrapShort(next, CodeBlockSpan.class, width - dp(4 + 10)) || changed;
            // If no breaks were needed and the shown text has the same length as source, it has no
            // breaks from an earlier width, so setText is skipped.
            if (!changed && getText() != null && getText().length() == source.length()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The fresh copy replaces any breaks from an earlier width. The resulting text change
            // also resets lastLayout.
            applyText(next);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Setting null forces updateBlocks to recompute even if the same Layout object survives
        // the resize.
        lastLayout = null;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        lastLayout = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        // Once something is pressed, moving past touch slop gives up the press. A synthetic CANCEL
        // clears a link press in the base view, and returning false while re-allowing interception
        // lets the parent take over, for example to scroll.
        if (linkDown || target != TARGET_NONE) {
            if (action == MotionEvent.ACTION_MOVE) {
                float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    if (linkDown) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    clearPress();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        }

        // An own target takes every event until release, and it acts only on ACTION_UP.
        if (target != TARGET_NONE) {
            if (action == MotionEvent.ACTION_UP) {
                performTarget(ev.getX(), ev.getY());
                clearPress();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                clearPress();
            }
            return true;
        }

        boolean result = super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // Own targets are only looked up when no link took the touch.
            linkDown = result;
            if (!linkDown) {
                target = findTarget(ev.getX(), ev.getY());
                // Claiming the touch only when a target was hit lets taps on plain text fall
                // through to the parent.
                result = target != TARGET_NONE;
                if (target == TARGET_COPY) {
                    invalidate();
                }
            }
            if (result) {
                // Stops the parent from intercepting while a link or target is pressed; the slop
                // check above undoes this.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return result;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            linkDown = false;
        }
        return result;
    }

    public void setMonoCopier(MonoCopier monoCopier) {
        this.monoCopier = monoCopier;
    }

    public void setAccentColor(int accentColor) {
        // Setting 0 returns the quotes to the theme's reply-line color.
        if (this.accentColor != accentColor) {
            this.accentColor = accentColor;
            invalidate();
        }
    }

    // Adds layout spans for code blocks and quotes, then applies the text.
    public void setPostText(CharSequence text, boolean noforwards) {
        // Resets the reveal state, and setting wrappedWidth to 0 makes the next measure rewrap. A
        // passed SpannableStringBuilder is modified in place rather than copied.
        this.noforwards = noforwards;
        spoilersRevealed = false;
        revealing = false;
        wrappedWidth = 0;
        if (text == null) {
            source = null;
            setText(null);
            return;
        }
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        CodeMarkSpan[] codeBlocks = builder.getSpans(0, builder.length(), CodeMarkSpan.class);
        for (CodeMarkSpan code : codeBlocks) {
            int start = builder.getSpanStart(code), end = builder.getSpanEnd(code);
            if (start < 0 || end <= start) continue;
            // first is true at offset 0. last is true when the span reaches the end or stops one
            // character short of it. Example: in a text of length 100, a span ending at 99 counts
            // as last.
            builder.setSpan(new CodeBlockSpan(code, start == 0, end >= builder.length() || end + 1 >= builder.length(), noforwards, getPaint()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        QuoteSpan[] quotes = builder.getSpans(0, builder.length(), QuoteSpan.class);
        for (QuoteSpan span : quotes) {
            int start = builder.getSpanStart(span), end = builder.getSpanEnd(span);
            if (start < 0 || end <= start) continue;
            // adaptLineHeight is cleared on the QuoteSpan; QuoteBlockSpan supplies the quote's
            // extra line height here.
            span.adaptLineHeight = false;
            builder.setSpan(new QuoteBlockSpan(dp(SharedConfig.fontSize - 2)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        source = builder;
        applyText(builder);
        // wrappedWidth is 0, so the measure pass requested here wraps the text for the real width.
        requestLayout();
    }
}
