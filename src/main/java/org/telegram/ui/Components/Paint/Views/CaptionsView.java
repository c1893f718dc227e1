/*
 * Shows timed caption segments as an editable text view. A per-frame tick reads the playback time
 * from the position provider, picks the segment covering it and loads that segment's text and word
 * timings into the edit text. While editing, ticks leave the text alone: typing rewrites the
 * current segment's text and rebuilds its word ranges, and neighbour navigation switches segments
 * and seeks. toMediaEntities measures each segment with a separate edit text to export it as a
 * positioned caption entity.
 */
package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.ui.Components.Paint.Swatch;

import unnamed.CaptionSegment;

public class CaptionsView extends TextPaintView {

    /**
     * Applied both to the live edit text and to the export measuring view, so both wrap to the
     * same line count.
     */
    private static final int MAX_LINES = 3;

    /**
     * Kept in insertion order, and update takes the first segment whose [start, end) holds the
     * position, so where segments overlap the earlier entry wins.
     */
    private final ArrayList<CaptionSegment> segments = new ArrayList<>();
    /**
     * A negative value means unset, and getSelectionWidth then falls back to the superclass width.
     */
    private float selectionWidth = -1;

    /**
     * The segment whose text is shown, set by update from the playback position or by
     * editNeighbour; it is null when no segment covers the position.
     */
    private CaptionSegment current;
    private boolean editing, loading;
    /**
     * Raised around programmatic setText calls so the text watcher does not treat them as user
     * edits.
     */
    private boolean settingText;

    private Utilities.Callback<Boolean> onEditing;
    private Utilities.Callback<Long> onSeek;

    private PositionProvider positionProvider;
    private RangeProvider rangeProvider;
    private PendingProvider pendingProvider;
    private int maxWidth;

    /**
     * Re-posts itself every animation frame while attached so update follows playback, and the
     * chain ends once the view is detached.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!isAttachedToWindow()) return;
            update();
            postOnAnimation(this);
        }
    };

    public CaptionsView(Context context, PointF position, int type, Swatch swatch, int perspectiveRotation) {
        super(context, position, type, "", swatch, perspectiveRotation);
        getEditText().setMaxLines(MAX_LINES);
        getEditText().setTallFrame(true);
        getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores text set by code and any change made outside edit mode.
                if (settingText || !editing) return;
                CaptionSegment segment = current;
                if (segment == null) return;
                segment.text = new SpannableStringBuilder(s);

                // The loop below collects word boundaries as pairs of character start (inclusive)
                // and end (exclusive).
                segment = current;
                ArrayList<Integer> words = new ArrayList<>();
                int wordStart = -1;
                String text = s.toString();
                // Scans one position past the end so a word that runs to the end of the text is
                // closed; for example, "hi there" gives the pairs (0,2) and (3,8).
                for (int i = 0; i <= text.length(); ++i) {
                    if (i == text.length() || Character.isWhitespace(text.charAt(i))) {
                        if (wordStart >= 0) {
                            words.add(wordStart);
                            words.add(i);
                            wordStart = -1;
                        }
                    } else {
                        if (wordStart < 0) wordStart = i;
                    }
                }

                final int count = words.size() / 2;
                // Old timestamps are kept only when the segment already holds exactly four ints
                // per word for the new word count; otherwise times are spread evenly.
                final boolean withTimestamps = segment.words != null && segment.words.length == count * 4;
                // The time span runs from the first word's start time to the last int of the
                // array, or uses the segment bounds when there are no word entries; end is clamped
                // so it never falls below start.
                final long start = segment.words != null && segment.words.length >= 4 ? segment.words[2]  : segment.start;
                final long end = Math.max(start, segment.words != null && segment.words.length >= 4 ? segment.words[segment.words.length - 1]  : segment.end);
                // Each word takes four ints: character start, character end, time start and time
                // end. For example, with start 1000, end 3000 and three words, the times are
                // 1000–1666, 1666–2333 and 2333–3000.
                final int[] timestamps = new int[count * 4];
                for (int i = 0; i < count; ++i) {
                    timestamps[i * 4]     = words.get(i * 2);
                    timestamps[i * 4 + 1] = words.get(i * 2 + 1);
                    timestamps[i * 4 + 2] = withTimestamps ? segment.words[i * 4 + 2] : (int) ((end - start) * i / count + start);
                    timestamps[i * 4 + 3] = withTimestamps ? segment.words[i * 4 + 3] : (int) ((end - start) * (i + 1) / count + start);
                }
                segment.words = timestamps;

                current.changed = true;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    public void setOnSeek(Utilities.Callback<Long> onSeek) {
        this.onSeek = onSeek;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setRangeProvider(RangeProvider rangeProvider) {
        this.rangeProvider = rangeProvider;
    }

    public void setOnEditing(Utilities.Callback<Boolean> onEditing) {
        this.onEditing = onEditing;
    }

    public void setPositionProvider(PositionProvider positionProvider) {
        this.positionProvider = positionProvider;
    }

    public void setPendingProvider(PendingProvider pendingProvider) {
        this.pendingProvider = pendingProvider;
    }

    /**
     * Appends without sorting and without touching current, so the new segment appears only on a
     * later update.
     */
    public void addSegment(long start, long end, CharSequence text, int[] words) {
        CaptionSegment segment = new CaptionSegment();
        segment.start = start;
        segment.end = end;
        segment.text = text;
        segment.words = words;
        segment.changed = true;
        segments.add(segment);
    }

    /**
     * Copies the list only when it is a different instance, because clearing the same instance
     * would also empty the source. current is dropped when it is gone from the list, except while
     * editing, so an edit in progress keeps its target.
     */
    public void setSegments(ArrayList<CaptionSegment> newSegments) {
        if (newSegments != segments) {
            segments.clear();
            segments.addAll(newSegments);
        }
        if (current != null && !segments.contains(current) && !editing) {
            current = null;
        }
        update();
    }

    public ArrayList<CaptionSegment> getSegments() {
        return segments;
    }

    public boolean canEdit() {
        // Re-selects from the playback position first; because update returns early while editing,
        // the segment being edited is kept in that case.
        update();
        return current != null;
    }

    @Override
    public float getSelectionWidth() {
        if (selectionWidth >= 0) return selectionWidth;
        return super.getSelectionWidth();
    }

    @Override
    public void setBaseFontSize(int size) {
        super.setBaseFontSize(size);
        // The shadow size depends on text size, so it is reapplied after the font size changes.
        applyShadow(getEditText(), getType());
    }

    public void setSelectionWidth(float width) {
        if (selectionWidth == width) return;
        selectionWidth = width;
        updateSelectionView();
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    /**
     * Works only while editing: it moves current by the offset next (for example -1 or 1), loads
     * that segment's text with settingText raised, and seeks to its start.
     */
    public boolean editNeighbour(int next) {
        final CaptionSegment neighbour = editing ? neighbour(next) : null;
        if (neighbour == null) return false;
        current = neighbour;
        settingText = true;
        setText(neighbour.text != null ? neighbour.text : "");
        settingText = false;
        // Places the cursor at the end of the loaded text.
        getEditText().setSelection(getEditText().length());
        if (onSeek != null) {
            long start = neighbour.start;
            if (rangeProvider != null)
                start = Math.max(start, rangeProvider.getStart());
            onSeek.run(start);
        }
        return true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        updateHint();
    }

    public CharSequence neighbourText(int next) {
        final CaptionSegment neighbour = editing ? neighbour(next) : null;
        if (neighbour == null) return null;
        return neighbour.text != null ? neighbour.text : "";
    }

    /**
     * Returns the segment at offset next from current, or null when current is unset or missing,
     * the index is out of bounds, or the neighbour lies outside the range. The range end applies
     * only when it exceeds start. For example, with a range of 0–5000, a neighbour at 4000–6000
     * passes but one at 5000–7000 is rejected.
     */
    private CaptionSegment neighbour(int next) {
        int index = current == null ? -1 : segments.indexOf(current);
        if (index >= 0 && (index + next >= 0 && index + next < segments.size())) {
            CaptionSegment neighbour = segments.get(index + next);
            if (rangeProvider != null) {
                long start = rangeProvider.getStart(), end = rangeProvider.getEnd();
                if (neighbour.end <= start || end > start && neighbour.start >= end)
                    return null;
            }
            return neighbour;
        }
        return null;
    }

    @Override
    public void beginEditing() {
        // onEditing fires only on the switch into editing, although super.beginEditing runs on
        // every call.
        if (!editing) {
            editing = true;
            // Word highlighting is cleared during editing, and update restores it after
            // endEditing.
            getEditText().setSpokenWords(null);
            if (onEditing != null) {
                onEditing.run(true);
            }
        }
        super.beginEditing();
    }

    @Override
    public void endEditing() {
        super.endEditing();
        if (editing) {
            editing = false;
            if (onEditing != null) {
                onEditing.run(false);
            }
            // update runs after the flag is cleared because it returns early while editing, and
            // running it here re-syncs the shown text with playback.
            update();
        }
    }

    /**
     * The width left for text is the last maxWidth minus the horizontal padding, so it is zero or
     * negative when no max width has been set.
     */
    public float getLineWidth() {
        return maxWidth - getEditText().getPaddingLeft() - getEditText().getPaddingRight();
    }

    public void update() {
        // Returns early while editing, without a provider, or while touching, so user interaction
        // is never overwritten.
        if (editing || positionProvider == null || touching) return;
        long position = positionProvider.get();

        // This local shadows the field, and the two are compared below to detect a change of
        // segment.
        CaptionSegment current = null;
        for (int i = 0; i < segments.size(); ++i) {
            CaptionSegment another = segments.get(i);
            if (position >= another.start && position < another.end) {
                current = another;
                break;
            }
        }

        if (pendingProvider != null) {
            // Loading is shown only when no segment covers the position and the provider reports
            // that captions there are still pending.
            setLoading(current == null && pendingProvider.isPendingAt(position));
        }

        CharSequence text = current == null || current.text == null ? "" : current.text;
        // Text is replaced only when the segment changed or the shown text differs, which avoids a
        // setText call on every frame.
        if (current != this.current || !TextUtils.equals(text, getText())) {
            this.current = current;
            settingText = true;
            setText(text);
            settingText = false;
        }

        // Words and time are pushed on every call so highlighting keeps advancing while the text
        // stays the same.
        getEditText().setSpokenWords(current == null ? null : current.words);
        getEditText().setSpokenTime(position);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the callback first prevents two tick chains from running after repeated
        // attaches.
        removeCallbacks(tick);
        postOnAnimation(tick);
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    public void updateColor() {
        super.updateColor();
        if (getEditText() != null) {
            applyShadow(getEditText(), getType());
        }
    }

    @Override
    public void updateHint() {
        EditTextOutline editText = getEditText();
        if (editText == null) return;
        // The ellipsis hint appears only while loading and while the field is empty.
        if (loading && editText.getText().length() <= 0) {
            editText.setHint("…");
            editText.setHintTextColor(0x99FFFFFF);
        } else {
            editText.setHint(null);
        }
    }

    /**
     * Adds one type 11 entity per segment that has non-blank text and a positive duration. W and H
     * divide every coordinate, so nothing is added when either is zero or negative.
     */
    public void toMediaEntities(ArrayList<VideoEditedInfo.MediaEntity> entities, int W, int H) {
        if (segments.isEmpty()) return;
        if (W <= 0 || H <= 0) {
            return;
        }
        // A separate edit text, set up like the live one, measures each segment without changing
        // the displayed view.
        EditTextOutline editText = new EditTextOutline(getContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7));
        final Typeface typeface = getTypeface() != null ? getTypeface().getTypeface() : null;
        if (typeface != null) {
            editText.setTypeface(typeface);
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        editText.setBreakStrategy(0);
        // Type 3 gets no frame colour here, and applyShadow gives that type a shadow instead.
        if (getType() != 3) {
            editText.setFrameColor(0xFF000000);
        }
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(MAX_LINES);
        if (maxWidth > 0) {
            editText.setMaxWidth(maxWidth);
        }

        // The centre and scale of this view are shared by all segments, so the entities differ
        // only in their measured size and timing.
        final float x = getX() + getWidth() / 2f, y = getY() + getHeight() / 2f;
        final float s = getScaleX();

        for (int i = 0; i < segments.size(); ++i) {
            CaptionSegment segment = segments.get(i);
            String text = segment.text == null ? "" : segment.text.toString();
            if (text.trim().isEmpty() || segment.end <= segment.start)
                continue;
            editText.setText(text);
            // Without a max width the spec is 0, which is UNSPECIFIED, so the text measures at its
            // natural size.
            editText.measure(maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST) : 0, 0);
            final int tw = editText.getMeasuredWidth() + 1, th = editText.getMeasuredHeight();
            if (tw > 0 && th > 0) {
                VideoEditedInfo.MediaEntity entity = new VideoEditedInfo.MediaEntity();
                entity.type = 11;

                entity.captionStart = segment.start;
                entity.captionEnd = segment.end;
                entity.captionWords = segment.words == null ? null : segment.words.clone();
                entity.text = text;
                entity.subType = (byte) getType();
                entity.color = getSwatch().color;
                entity.fontSize = getTextSize();
                entity.textTypeface = getTypeface();
                entity.textAlign = getAlign();

                entity.viewWidth = tw;
                entity.viewHeight = th;
                // Size and top-left are scaled and then normalised by W and H. For example, tw
                // 200, s 1.5 and W 1000 give a width of 0.3, and with x 500 the left edge is 0.35.
                entity.width = tw * s / (float) W;
                entity.height = th * s / (float) H;
                entity.x = (x - tw * s / 2f) / (float) W;
                entity.y = (y - th * s / 2f) / (float) H;
                // Degrees are converted to radians and negated.
                entity.rotation = (float) (getRotation() * (-Math.PI / 180));

                // The unscaled centre and size are stored as well, normalised the same way, next
                // to the scale.
                entity.textViewX = x / (float) W;
                entity.textViewY = y / (float) H;
                entity.textViewWidth = tw / (float) W;
                entity.textViewHeight = th / (float) H;
                entity.scale = s;

                entities.add(entity);
            }
        }
    }

    /**
     * Type 3 gets a dark shadow scaled to the text: a radius of 9% of the text size (at least 1px)
     * and a downward offset of 2.5%, so 40px text gives a radius of 3.6 and an offset of 1. Other
     * types have the shadow cleared.
     */
    public static void applyShadow(EditTextOutline editText, int type) {
        if (type == 3) {
            final float textSize = editText.getTextSize();
            editText.setShadowLayer(
                Math.max(1f, textSize * 0.09f),
                0,
                textSize * 0.025f,
                0x80000000
            );
        } else {
            editText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }


    /**
     * neighbour rejects segments outside this range, and editNeighbour clamps its seek to
     * getStart.
     */
    public interface RangeProvider {
        long getStart();
        long getEnd();
    }
    /**
     * Returns the playback time that update reads each frame and compares with segment start and
     * end.
     */
    public interface PositionProvider {
        long get();
    }
    /**
     * Reports whether captions at a given time are still pending, which drives the loading hint.
     */
    public interface PendingProvider {
        boolean isPendingAt(long position);
    }

}
