/*
 * Overlays speech-recognition captions on a playing video, using one CaptionsEngine per video
 * source and a Host that supplies the container, the playback position and the bottom edge for the
 * text. setVideo swaps engines whenever the source key changes. It starts captions right away when
 * the stored preference asks for them and the model is installed or built in; otherwise it waits
 * for the engine's ready callback to run the same check. start wires the engine's position
 * supplier, text measurer, download toast and listener, then posts a per-frame tick that calls
 * update until stop clears active. update finds the segment that covers the current position,
 * shows its text and fades the outlined view in or out.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Paint.Views.EditTextOutline;
import org.telegram.ui.Dictation.DictationAsr;

import unnamed.AsrModel;
import unnamed.AsrSupport;
import unnamed.CaptionSegment;
import unnamed.CaptionsEngine;
import unnamed.CaptionsListener;
import unnamed.CaptionsSource;
import unnamed.LanguageNames;
import unnamed.ModelDownloadToast;

/**
 * Shows speech recognition captions over a video player.
 */
public class VideoPlayerCaptions {

    /**
     * Global preference key, shared by every instance and every video, so turning captions on once
     * makes later videos start them automatically.
     */
    private static final String PREF = "asr_video_captions";
    /**
     * Used both as the text size and as the left and right margin in dp, which is why it is
     * doubled when the line width is computed.
     */
    private static final float TEXT_DP = 16f;
    private static final int LOOKAHEAD_CHUNKS = 1;
    /**
     * Supplies the view container, the child index for the caption view and the playback position
     * compared against segment start and end; onCaptionsStateChanged is called after every change
     * to availability or active state.
     */
    public interface Host {
        FrameLayout getContainer();
        int getCaptionsViewIndex();
        long getVideoPosition();
        float getCaptionsBottom();
        Theme.ResourcesProvider getResourcesProvider();
        void onCaptionsStateChanged();
    }

    private final Host host;
    /**
     * Created on the first start and kept across videos; only destroy removes it from its parent
     * and drops it.
     */
    private EditTextOutline textView;
    /**
     * Key of the current source, or null; setVideo compares against it to skip redundant engine
     * swaps.
     */
    private String video;
    private CaptionsEngine captions;
    /**
     * Latest segment list from the current engine's listener; null while stopped, so update then
     * matches nothing.
     */
    private ArrayList<CaptionSegment> segments;
    /**
     * Segment whose text is on screen, so setText runs only when the segment or its text changes.
     */
    private CaptionSegment current;
    private ModelDownloadToast toast;
    private boolean active;
    /**
     * Fade target of the text view, kept separately from active so the alpha animation starts only
     * on a change.
     */
    private boolean shown;

    public VideoPlayerCaptions(Host host) {
        this.host = host;
    }

    public void destroy() {
        setVideoNull();
        if (textView != null) {
            AndroidUtilities.removeFromParent(textView);
            textView = null;
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAvailable() {
        return captions != null && captions.modelChoice != null;
    }

    public void setVideo(int currentAccount, CaptionsSource source) {
        // An invalid account, disallowed speech-to-text or unsupported ASR turns the source into
        // null, so the call acts like clearing the video and releases any engine.
        if (source != null && (!UserConfig.isValidAccount(currentAccount) || !MessagesController.getInstance(currentAccount).speechToTextAllowed() || !AsrSupport.isSupported())) source = null;
        String path = source == null ? null : source.getKey();
        // Equal keys, including two nulls, return early, so repeated calls for the same video keep
        // the running engine and its segments.
        if (TextUtils.equals(path, video)) return;

        // stop runs before release so the old engine is paused, its toast hidden and the tick
        // removed before the engine goes away.
        stop();
        if (captions != null) {
            captions.release();
            captions = null;
        }
        video = path;
        if (source != null) {
            // Two-step capture: the engine has to exist before its callback can reference it.
            final CaptionsEngine[] box = new CaptionsEngine[1];
            captions = new CaptionsEngine(source, 0, 0, () -> handleCaptionsReady(box));
            box[0] = captions;
            // Starts at once only if the model is already available; otherwise handleCaptionsReady
            // repeats this check when the engine reports ready.
            if (captions.modelChoice != null && isWanted()
                    && (DictationAsr.isModelInstalled((AsrModel) captions.modelChoice.model)
                    || DictationAsr.isModelBuiltIn((AsrModel) captions.modelChoice.model))) start();
        }
        host.onCaptionsStateChanged();
    }

    private void setVideoNull() {
        stop();
        if (captions != null) {
            captions.release();
            captions = null;
        }
        video = null;
    }

    /**
     * The choice is saved globally. Unlike setVideo, turning on here does not require an installed
     * model, so the engine may download it and report progress through the toast.
     */
    public void toggle() {
        if (!isAvailable()) return;
        if (active) {
            setWanted(false);
            stop();
        } else {
            setWanted(true);
            start();
        }
        host.onCaptionsStateChanged();
    }

    /**
     * Defaults to false when the preference was never written.
     */
    public static boolean isWanted() {
        return MessagesController.getGlobalMainSettings().getBoolean(PREF, false);
    }

    private static void setWanted(boolean value) {
        MessagesController.getGlobalMainSettings().edit().putBoolean(PREF, value).apply();
    }

    private void start() {
        // Guard makes start idempotent; it needs a model choice, so isAvailable must be true.
        if (active || captions == null || captions.modelChoice == null) return;
        active = true;
        createView();
        CaptionsEngine engine = captions;
        engine.positionSupplier = host::getVideoPosition;
        engine.lookaheadChunks = 1;

        CaptionsEngine src = engine;
        TextPaint textPaint = new TextPaint(textView.getPaint());
        Context context = textView.getContext();
        // Falls back to the display width before the container is laid out. Example: a 1080 px
        // container at density 3 gives 1080 - 96 - 42 = 942 px, and the engine gets 942 × 0.96 ≈
        // 904 px as its maximum line width.
        int width = host.getContainer().getWidth() > 0
                ? host.getContainer().getWidth() : AndroidUtilities.displaySize.x;
        width -= AndroidUtilities.dp(TEXT_DP * 2) + textView.getPaddingLeft() + textView.getPaddingRight();
        // Measures with a copy of the view's bold 16 dp paint, so the engine splits lines with the
        // same metrics the view draws with.
        src.textMeasurer = text -> measureWidth(textPaint, text);
        src.maxLineWidth = width * 0.96f;
        // The toast's cancel action passes this engine, so a leftover toast cannot turn off
        // captions that belong to a later video.
        ModelDownloadToast thisToast = toast = new ModelDownloadToast(context, host.getContainer(),
                host.getResourcesProvider(),
                src.modelChoice == null ? "" : LanguageNames.getDisplayName(src.modelChoice.getLanguage()),
                () -> handleCaptionsToggle(src));
        CaptionsListener listener = new CaptionsListener() {
            @Override
            public void onDownload(boolean isDownloading, long complete, long total) {
                thisToast.setProgress(isDownloading, complete, total);
            }

            @Override
            public void onSegments(ArrayList<CaptionSegment> list, boolean isEnd) {
                // Lists from a replaced engine are dropped; isEnd is not used here.
                if (captions == src) segments = list;
            }

            @Override
            public void onFailed() {
                // Failure stops captions but leaves the preference set, so the next video tries
                // again.
                if (captions != src) return;
                stop();
                host.onCaptionsStateChanged();
            }
        };
        src.listener = listener;
        if (src.modelChoice != null) {
            // Resets the engine's positions and flags, and hands over any segments it already has
            // so text can appear before resume produces new ones.
            src.processedPosition = 0;
            src.requestedPosition = 0;
            src.running = true;
            src.finished = false;
            if (!src.segments.isEmpty()) listener.onSegments(src.segments, false);
            src.resume();
        }
        // Removing first keeps a single tick chain even if start runs again after a stop.
        textView.removeCallbacks(tick);
        textView.postOnAnimation(tick);
    }

    private void stop() {
        // Paused rather than released, so a later start on the same video can resume it.
        if (captions != null) captions.pause();
        if (toast != null) {
            // Detaching the cancel action means this toast can no longer toggle captions once it
            // is gone.
            toast.onCancel = null;
            if (toast.bulletin != null) {
                toast.bulletin.hide();
                toast.bulletin = null;
            }
            toast = null;
        }
        active = false;
        segments = null;
        current = null;
        if (textView != null) {
            textView.removeCallbacks(tick);
            textView.animate().cancel();
            // Hidden at once without animation; resetting shown makes the next visible segment
            // fade in.
            textView.setAlpha(0f);
            shown = false;
        }
    }

    private void update() {
        long position = host.getVideoPosition();

        if (captions != null) captions.setPosition(position);

        CaptionSegment matched = null;
        // Linear scan with the end excluded: with segments [0, 1500) and [1500, 3000), position
        // 1500 matches the second one.
        if (segments != null) for (int i = 0; i < segments.size(); ++i) {
            CaptionSegment segment = segments.get(i);
            if (position >= segment.start && position < segment.end) {
                matched = segment;
                break;
            }
        }

        // An empty segment counts as a gap. The old text stays in the view, so the fade-out still
        // shows it.
        boolean visible = matched != null && !TextUtils.isEmpty(matched.text);
        if (visible) {
            if (matched != current || !TextUtils.equals(matched.text, textView.getText())) {
                current = matched;
                textView.setText(matched.text);
            }
            // Updated every frame, not only when the text changes, because the position keeps
            // moving inside one segment.
            textView.setSpokenWords(matched.words);
            textView.setSpokenTime(position);
        }
        if (visible != shown) {
            shown = visible;
            textView.animate().cancel();
            // Fades in over 120 ms and out over 180 ms, restarting only when visibility changes.
            textView.animate().alpha(visible ? 1f : 0f)
                    .setDuration(visible ? 120 : 180).start();
        }

        // Keeps the box 8 dp above the host's captions bottom; it is recomputed every frame
        // because the height changes with the line count.
        float y = host.getCaptionsBottom() - AndroidUtilities.dp(8f) - textView.getHeight();
        if (textView.getTranslationY() != y) textView.setTranslationY(y);
    }

    private void createView() {
        if (textView != null) {
            // A kept view that lost its parent is added back at the host's index with the same
            // layout.
            if (textView.getParent() == null) {
                host.getContainer().addView(textView, host.getCaptionsViewIndex(),
                        LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TEXT_DP, 0, TEXT_DP, 0));
            }
            return;
        }

        textView = new EditTextOutline(host.getContainer().getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Consuming no touches, together with being disabled and unfocusable, lets input
                // reach the player views underneath.
                return false;
            }
        };
        textView.setEnabled(false);
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setBackgroundColor(0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DP);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setHorizontallyScrolling(false);
        textView.setMaxLines(3);
        textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        textView.setPadding(
                AndroidUtilities.dp(7f), AndroidUtilities.dp(7f),
                AndroidUtilities.dp(7f), AndroidUtilities.dp(7f));
        // Half-transparent black frame drawn behind the white bold text.
        textView.setFrameColor(0x7F000000);
        textView.setTextColor(0xffffffff);
        textView.setTallFrame(true);
        textView.setAlpha(0f);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        host.getContainer().addView(textView, host.getCaptionsViewIndex(),
                LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TEXT_DP, 0, TEXT_DP, 0));
    }

    private void handleCaptionsToggle(CaptionsEngine engine) {
        // Acts only while this engine is still current and active; toggle then clears the
        // preference and stops.
        if (captions == engine && active) toggle();
    }

    private void handleCaptionsReady(CaptionsEngine[] engineBox) {
        // A ready callback from an engine that was already replaced is ignored.
        if (captions != engineBox[0]) return;
        if (isWanted() && captions.modelChoice != null
                && (DictationAsr.isModelInstalled((AsrModel) captions.modelChoice.model)
                || DictationAsr.isModelBuiltIn((AsrModel) captions.modelChoice.model))) start();
        host.onCaptionsStateChanged();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The chain ends itself, without reposting, once captions stop or the view is
            // detached.
            if (!active || textView == null || !textView.isAttachedToWindow()) return;
            update();
            textView.postOnAnimation(this);
        }
    };

    private static float measureWidth(TextPaint textPaint, CharSequence text) {
        // Full single-line width in pixels, with no wrapping.
        return textPaint.measureText(text, 0, text.length());
    }

}
