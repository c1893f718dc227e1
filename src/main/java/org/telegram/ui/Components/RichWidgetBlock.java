/*
 * Shows an embed's live widget session inside a rich message, sizing the block from the height
 * that WidgetCache measures for its width. All blocks of one embed URL register in a shared
 * WidgetEntry. On attach, only the block with the highest serial runs the session, and the others
 * show a preview; when the runner detaches or is demoted, the next newest takes over. Height
 * changes reach the block through onWidgetResized while it runs and through onResizedAway
 * otherwise. Both paths end in relayout, which repositions the message and asks the chat delegate
 * to update the cell, and onDraw follows the cell's size transition while it plays.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ChatMessageTransitionParams;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.utils.twidget.TWidgetInfo;

import unnamed.TextSelectable;
import unnamed.WidgetPrefetch;
import unnamed.WidgetEntry;
import unnamed.WidgetCache;
import unnamed.WidgetMessage;
import unnamed.WidgetTheme;
import unnamed.SizeCache;
import unnamed.WidgetFrame;
import unnamed.ParagraphLayout;
import unnamed.Diagnostics;
import unnamed.TextParagraph;

/**
 * A widget block inside a rich message. Draws the embed's shared widget session through a
 * {@link WidgetSandboxPlayer}: of all attached blocks of one embed, the newest runs the session
 * live and the others show a preview. The block reserves the widget's measured height and exposes
 * the widget's text for selection.
 */
public final class RichWidgetBlock extends RichMessageLayout.RichBlock implements WidgetSandboxPlayer.Host {

    /**
     * Delay of the settle check for resizes that come within SETTLE_MS of the start of a loaded
     * run. Each resize cancels the pending check and posts it again, so the relayout happens 200
     * ms after the last resize in a burst.
     */
    private static final long SETTLE_DELAY_MS = 200;

    /**
     * Time after the start of a run within which resizes are deferred until the layout settles.
     */
    private static final long SETTLE_MS = 1_500;

    /**
     * How long after a relayout the cell's size transition may still start before the block stops
     * waiting for it.
     */
    private static final long RESIZE_ANIMATION_WAIT_MS = 250;

    /**
     * Source of block serials; among the blocks of one embed, the one with the highest serial runs
     * the session.
     */
    private static final AtomicInteger serials = new AtomicInteger();

    /** Converts pixels to rounded CSS pixels, for logging. */
    private static int css(int pixels) {
        // For example, with a density of 2.75, 100 px gives 36.36, which is logged as 36.
        return Math.round(pixels / AndroidUtilities.density);
    }

    /**
     * Converts pixels to CSS pixels, rounding up. Only an upward step of less than 0.01 css px counts
     * as noise.
     */
    private static float cssCeil(int pixels) {
        // The 0.01 is subtracted before ceil so that float noise does not add a whole css px. With
        // a density of 2, 201 px gives 100.5 - 0.01 = 100.49 and rounds up to 101, while a value
        // of 100.005 gives 99.995 and stays at 100 instead of becoming 101.
        return (float) Math.ceil(pixels / AndroidUtilities.density - 0.01f);
    }

    /** Height of the band reserved for the message time. */
    public static int timeBand() {
        return dp(23);
    }

    /** Horizontal padding around the message time. */
    public static int timePadding() {
        // Bubbles with a corner radius of 10 or more get the wider padding.
        return dp(SharedConfig.bubbleRadius >= 10 ? 6 : 4);
    }

    /** Width of the corner reserved for the message time, given the width of the time text. */
    public static int timeCorner(int timeWidth, boolean out) {
        // For a bubble radius of at least 10, the padding is dp(6) on each side, so the corner is
        // timeWidth + dp(42) for outgoing messages and timeWidth + dp(22) for incoming ones.
        return dp(4) + timeWidth + (timePadding() << 1) + (out ? dp(20) : 0) + dp(6);
    }

    /**
     * Its url is the key for every WidgetCache lookup in this block, including the shared
     * WidgetEntry.
     */
    public final TL_iv.pageBlockEmbed embed;
    /**
     * Read only by cornerRadii: only a block with this set can get fully rounded top corners.
     */
    public final boolean first;

    /** The embed's shared widget session, or null while none exists yet. */
    public WidgetMessage message;

    /** Serial of this block; it is taken at creation, which fixes the order of creation. */
    public final int serial = RichWidgetBlock.serials.incrementAndGet();

    /** Created on the first attach; runs the session live or shows a preview. */
    private WidgetSandboxPlayer player;

    /** Whether this block currently runs the session. */
    private boolean running;

    /** Whether the current run has returned its dimensions yet; the settle threshold depends on it. */
    private boolean loadedHeight;

    /** When the run started or the widget loaded; the settle delays count from here. */
    private long runSince;

    /** Height the layout was last computed with. */
    private int laidOutHeight;

    /**
     * Label that WidgetCache.heightSource returns for laidOutHeight. The constructor checks it to
     * decide on a prefetch, and logHeight writes it before and after each change.
     */
    private String heightSource;

    /** Deferred relayout, replaced at every measured update. */
    private final Runnable settledResize = this::onSettled;

    /**
     * The order of steps matters. The height is taken from the cache before anything else, because
     * getHeight reads laidOutHeight. The block that previously represented the embed is read
     * before this block replaces it, so that a width-driven height change can be logged against
     * it. The safe area is estimated last, once message is known.
     */
    public RichWidgetBlock(RichMessageLayout layout, Rect rect, int index, TL_iv.pageBlockEmbed embed, boolean first) {
        super(layout, rect, index);
        this.embed = embed;
        this.first = first;
        message = WidgetCache.messageFor(embed.url);
        laidOutHeight = contentHeight();
        heightSource = WidgetCache.heightSource(embed.url, message, widthPx());
        // Both labels mean the height is not yet known for this exact width. The prefetch is
        // queued through runOnUIThread instead of being started inline.
        if (heightSource.equals("placeholder") || heightSource.startsWith("cache of width")) {
            // The height for this width is only estimated so far.
            AndroidUtilities.runOnUIThread(new WidgetPrefetch(embed.url, widthPx(), layout.isOut(), (byte) 3));
        }
        // The previous block's old height and source are logged under this block, with both widths
        // shown in css px.
        WidgetEntry entry = WidgetCache.entries.get(embed.url);
        RichWidgetBlock previous = entry != null ? entry.block : null;
        if (previous != null && previous != this && previous.laidOutHeight != laidOutHeight) {
            logHeight("new layout, width " + css(previous.widthPx()) + " -> " + css(widthPx()),
                    previous.laidOutHeight, previous.heightSource, false);
        }
        WidgetEntry current = WidgetCache.entries.get(embed.url);
        // When the URL has no entry yet, nothing records this block as current.
        if (current != null) current.block = this;
        estimateSafeArea();
    }

    /** Whether this embed can be shown as a widget block. */
    public static boolean supports(TL_iv.pageBlockEmbed embed) {
        return embed != null && embed.html != null && WidgetCache.isSupported(embed.url);
    }

    /** Width of the text column for an embed, narrowed to the widget's maximum width if it has one. */
    public static int contentWidth(TL_iv.pageBlockEmbed embed, int width) {
        // For example, with dp(1) = 2 px and a bleed of dp(7) = 14 px, a width of 600 gives a full
        // width of 628. A maxWidth of 250 clamps it to dp(250) = 500, so 472 is returned. A
        // maxWidth of 150 is first raised to 200, which gives 400 - 28 = 372.
        if (!WidgetCache.isSupported(embed.url)) {
            return width;
        }
        String key = embed.url;
        int full = width + (bleed() << 1);
        WidgetEntry entry = WidgetCache.isSupported(key) ? WidgetCache.entries.get(key) : null;
        if (entry != null && entry.maxWidth != 0) {
            full = Math.min(full, dp(Math.max(200, entry.maxWidth)));
        }
        return full - (bleed() << 1);
    }

    /**
     * Re-measures the height, adopts it together with its source label, and on a change
     * repositions the rows and arms the size-transition watch in onDraw. It then always tells the
     * chat delegate to update the cell. When no cell or delegate exists, it falls back to
     * requesting a layout.
     */
    private void relayout(boolean animated, String reason) {
        int measured = contentHeight();
        boolean changed = measured != laidOutHeight;
        String previousSource = heightSource;
        int before = laidOutHeight;
        laidOutHeight = measured;
        heightSource = WidgetCache.heightSource(embed.url, message, widthPx());

        if (changed) {
            logHeight(reason, before, previousSource, animated);
            // After a change of HEIGHT, the row layout is recalculated from this height,
            // so that the following blocks do not stay at their old offset.
            root.reposition();

            // Start of the size transition that onDraw follows.
            if (animated) {
                resizeAnimationSince = SystemClock.uptimeMillis();
                resizeAnimating = false;
            }
        }

        // This flag is set even when the height is unchanged. run reads it, together with
        // resizedAway, to tell that a change made off screen is still pending.
        if (root.messageObject != null) root.messageObject.forceUpdate = true;

        ChatMessageCell cell = root.getCell();
        ChatMessageCell.ChatMessageCellDelegate delegate = root.getDelegate();
        if (view == null || cell == null || delegate == null) {
            // Without a cell to notify, only a layout is requested.
            if (view != null) view.requestLayout();
            return;
        }

        // The update counts as shown only for a real height change of a widget that is not bottom
        // anchored, in a cell that is visible in its list. The same value is passed for both
        // delegate flags.
        boolean shown = changed && !anchorBottom() && shownInList(cell);
        if (animated) delegate.forceUpdate(cell, shown, shown);
        else delegate.forceUpdateNoAnimation(cell, shown, shown);
    }

    /** Whether the view lies within the visible area of its list. */
    private static boolean shownInList(View view) {
        // A view whose parent is not a RecyclerView always counts as hidden. A partly visible view
        // counts as shown: with a parent 1000 px high and no padding, a view from -50 to 20 passes
        // because 20 > 0 and -50 < 1000.
        if (view.getParent() instanceof RecyclerView) {
            View parent = (View) view.getParent();
            return view.getBottom() > parent.getPaddingTop()
                    && view.getTop() < parent.getHeight() - parent.getPaddingBottom();
        }
        return false;
    }

    /**
     * Null when the block has no cell. WidgetTheme then receives null for both the signature and
     * the theme.
     */
    private Theme.ResourcesProvider resourcesProvider() {
        ChatMessageCell cell = root.getCell();
        return cell != null ? cell.getResourcesProvider() : null;
    }

    /** Logs a height change of this block when logs are enabled. */
    private void logHeight(String salientNote, int old, String oldSource, boolean animated) {
        // The whole message is built only when logs are on. A value of -1 marks "not running" and
        // "no player", and a touch is mentioned only when it happened within the last 5 seconds.
        if (BuildVars.LOGS_ENABLED) {
            long runningFor = running ? SystemClock.uptimeMillis() - runSince : -1;
            long touchedAgo = player != null ? player.msSinceTouch() : -1;
            StringBuilder builder = new StringBuilder("widget height " + embed.url.substring(10) + ": " + salientNote
                            + ", " + css(old) + " (" + oldSource + ") -> " + css(laidOutHeight) + " (" + heightSource
                            + ")" + ", width " + css(widthPx())
                            + (animated ? ", animated" : "")
                            + (view != null ? ", on screen" : ", off screen")
                            + (runningFor >= 0 ? ", running " + (runningFor) + " ms" : ", not running")
                            + (message != null ?
                            ", session " + message.sessionId + (message.snapshot != null ? " (snapshot)" : "")
                                    + (message.widget == null || !message.widget.scriptsRunning ? ", scripts held" : "")
                            : ", no widget yet"));
            Diagnostics.log(touchedAgo >= 0 && touchedAgo < 5_000 ? ", touched " + (touchedAgo) + " ms ago" : "", builder);
        }
    }

    /** Relayouts once the deferred settle time has passed and the height still differs. */
    private void onSettled() {
        // Measures afresh at the time the check fires. A block that stopped in the meantime
        // ignores the callback, although stop also cancels it.
        if (running && contentHeight() != laidOutHeight) {
            relayout(true, "on screen, settled after start");
        }
    }

    /** Runs the embed's shared session live in this block's player. */
    private void run() {
        // The caller must have set player and message. loadedHeight starts as true when the frame
        // already loaded or its size is known, which chooses the shorter settle path in
        // onWidgetResized.
        running = true;
        runSince = SystemClock.uptimeMillis();
        loadedHeight = message.widget != null && message.widget.frame != null
                && (message.widget.frame.loaded || message.widget.sizeKnown);
        // Width and theme are set before binding.
        message.setWidth(widthPx());
        updateTheme();
        // The block binds first and then becomes visible, so that the player shows this session as
        // soon as it is drawn.
        player.bind(message);
        player.setVisible(true);

        // This block becomes the embed's current block.
        String key = embed.url;
        WidgetEntry entry = WidgetCache.entries.get(key);
        if (entry != null) entry.block = this;
        // Paired with the runCount decrement in stop.
        WidgetCache.markRunning(message);

        // This detects a height change that onResizedAway recorded while the block was off screen
        // and that is still marked on the message object. The marker is cleared whether or not it
        // is used.
        boolean adopted = resizedAway && root.messageObject != null && root.messageObject.forceUpdate;
        resizedAway = false;
        // Relayout only when the height differs or a change made while off screen is pending.
        if (!adopted && contentHeight() == laidOutHeight) return;
        // The relayout is queued through runOnUIThread instead of being called directly from
        // attach or promote.
        AndroidUtilities.runOnUIThread(() -> relayout(false, (adopted) ? "shown after a change away" : "shown, height differs"));
    }

    /** Set when the height changed while the block was off screen. */
    private boolean resizedAway;

    /**
     * Stops the live session in this block and shows a preview instead, so that only one block of
     * the embed runs it.
     */
    public void demote() {
        // Only a running block with a player has anything to hand over.
        if (!running || player == null) return;
        stop();
        // stop has already unbound the live session, so the player is bound again as a preview.
        player.preview(message);
        if (view != null) {
            view.invalidate();
        }
    }

    /** Runs the live session in this block if it is on screen and not running yet. */
    public void promote() {
        // A block needs to be on screen and to have a session; otherwise the promotion is skipped
        // and the block stays as it is.
        if (running || player == null || view == null || message == null) return;
        // Drops the preview binding before running.
        player.unbind();
        run();
        view.invalidate();
    }

    /** Restarts the live session of this block. */
    public void restartWidget() {
        // A block that is not running is left alone. stop counts down and saves the run, and run
        // binds and relayouts again.
        if (running && message != null) {
            stop();
            run();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // When the cache has no session yet, the block attaches without a player, and onDraw,
        // touch and hover all stay inert.
        message = this.message != null ? this.message : WidgetCache.messageFor(embed.url);
        if (message == null) {
            return;
        }
        // The player is created once and reused across detach and attach.
        if (player == null) player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
        // Only the newest attached block of the embed runs the session; the others show a preview.
        String key = embed.url;
        WidgetEntry entry = WidgetCache.entries.get(key);
        if (entry != null) {
            // entry.blocks holds the attached blocks of the embed, each at most once.
            if (!entry.blocks.contains(this)) entry.blocks.add(this);
            RichWidgetBlock newest = null;
            // The highest serial means the latest created block. With blocks of serials 4 and 7
            // attached, only 7 runs.
            for (RichWidgetBlock b : entry.blocks) {
                if (newest == null || b.serial > newest.serial) newest = b;
            }
            if (newest != this) {
                player.preview(message);
                return;
            }
            // Demote the former runner before running here.
            RichWidgetBlock previous = entry.promoted;
            // promoted is updated before the old runner is demoted, so the entry never points at a
            // stopped block.
            entry.promoted = this;
            if (previous != null && previous != this) previous.demote();
        }
        // Without an entry, the block runs with no coordination among blocks.
        run();
    }


    @Override
    public void onDetachedFromWindow() {
        // A block that never got a player has nothing to stop or to unregister.
        if (player == null) return;
        stop();
        // Unbinding after stop also clears a preview binding, which stop leaves in place because
        // it returns early when not running.
        player.unbind();
        String key = embed.url;
        WidgetEntry entry = WidgetCache.entries.get(key);
        if (entry == null) return;
        entry.blocks.remove(this);
        // Only the departure of the runner hands the session over. The successor is again the
        // highest serial, and promote does nothing if that block has no view.
        if (entry.promoted == this) {
            RichWidgetBlock successor = null;
            for (RichWidgetBlock b : entry.blocks) {
                if (successor == null || b.serial > successor.serial) successor = b;
            }
            entry.promoted = successor;
            if (successor != null) successor.promote();
        }
    }

    private void stop() {
        // This makes stop safe to call twice, as demote, restartWidget and onDetachedFromWindow
        // may do.
        if (!running) return;
        running = false;
        // A pending settle check must not relayout a block that no longer runs.
        AndroidUtilities.cancelRunOnUIThread(settledResize);
        player.setVisible(false);
        player.unbind();
        if (message != null) {
            // Counts down the runs of the embed's entry and records when it stopped.
            WidgetEntry entry = WidgetCache.entryFor(message);
            if (entry != null) {
                // The count is clamped at zero so that an extra stop cannot make it negative.
                entry.runCount = Math.max(0, entry.runCount - 1);
                // This uses wall-clock time, unlike the uptime used for settle timing, and it is
                // saved with the cache right after.
                entry.lastStopped = System.currentTimeMillis();
                WidgetCache.save();
                WidgetCache.flush();
                WidgetCache.notifyChanged();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Preview blocks and blocks without a player leave touches to the cell.
        if (player == null || !running) return false;
        String key = embed.url;
        WidgetEntry entry = WidgetCache.isSupported(key) ? WidgetCache.entries.get(key) : null;
        if (entry != null && entry.touchDisabled) return false;
        // onDraw shifts the widget left by bleedLeft, so the event is moved by the same amount.
        // The finally block restores the coordinates for the caller even when the player throws.
        event.offsetLocation(bleedLeft, 0f);
        try {
            boolean handled = player.onTouchEvent(event);
            return handled;
        } finally {
            event.offsetLocation(-bleedLeft, 0f);
        }
    }

    private void updateTheme() {
        Theme.ResourcesProvider provider = resourcesProvider();
        // The signature is kept so that onDraw can notice a theme change cheaply.
        themeSignature = WidgetTheme.signature(provider, root.isOut());
        message.setTheme(WidgetTheme.themeFor(provider, root.isOut()));
    }

    @Override
    public void setCursor(String cursor) {
        // PointerIcon exists only from API 24, so older systems ignore the cursor.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Cursors.set(view, cursor);
        }
    }

    @Override
    public void disallowParentIntercept(boolean disallow) {
        requestDisallowParentIntercept(disallow);
    }

    @Override
    public void onBubbleHold() {
        ChatMessageCell cell = root.getCell();
        if (cell != null) {
            cell.onWidgetHold();
        }
    }

    @Override
    public void invalidateWidget() {
        // The selectable text is synced before the redraw, so that selection follows what the
        // widget now shows.
        syncText();
        if (view != null) view.invalidate();
    }

    /** Whether the running widget currently blocks the message menu for a drag. */
    @Override
    public boolean isHorizontallyDragging() {
        // False for preview blocks, so only a running widget can hold back the message menu.
        return player != null && running && player.blocksMessageMenu();
    }

    public long lastDownTime() {
        // 0 when no player was ever created.
        return player != null ? player.lastDownTime() : 0L;
    }

    /** Whether the running widget may hand a swipe over to the chat. */
    public boolean mayGiveSwipe() {
        return player != null && running && player.mayGiveSwipe();
    }

    /**
     * The live widget's text, exposed as {@link TextSelectionHelper.TextLayoutBlock}s once it
     * exists, so that the selection helper marks and copies what the widget shows.
     */
    private TextSelectionHelper.TextLayoutBlock[] texts;
    private TextSelectable selectable;

    /**
     * Adapts one widget paragraph to the selection helper, placing it at the block's position and
     * offset by the paragraph's own offsets.
     */
    private final class ParagraphBlock implements TextSelectionHelper.TextLayoutBlock {
        private final TextParagraph paragraph;

        public ParagraphBlock(TextParagraph paragraph) {
            this.paragraph = paragraph;
        }

        @Override
        public Layout getLayout() {
            // The layout is built lazily and cached on the paragraph itself, so it is shared by
            // every block that wraps the same paragraph.
            if (paragraph.cachedLayout == null) {
                paragraph.cachedLayout = new ParagraphLayout(paragraph);
            }
            return paragraph.cachedLayout;
        }

        @Override
        public int getX() {
            // Subtracting bleedLeft matches the left shift in onDraw. It uses the bleed of the
            // last draw, which is 0 before the first draw.
            return layoutX - bleedLeft + paragraph.offsetX;
        }

        @Override
        public int getY() {
            return layoutY + paragraph.offsetY;
        }

        @Override
        public final Rect getSelectionBounds() {
            // No bounds are given for the selection.
            return null;
        }

        @Override
        public final CharSequence getText() {
            Layout layout = getLayout();
            return layout != null ? layout.getText() : null;
        }

        @Override
        public int getRow() {
            return layoutRow;
        }

        @Override
        public final CharSequence getPrefix() {
            return null;
        }
    }

    /** Picks up the widget's current {@link TextSelectable} and rebuilds the text blocks when it changed. */
    private void syncText() {
        // The comparison is by reference, so the blocks are rebuilt only when the frame hands out
        // a different TextSelectable object, including a change to or from null.
        WidgetFrame frame = message != null ? message.frame() : null;
        TextSelectable current = frame != null ? frame.selectable : null;
        if (current == selectable) return;
        selectable = current;
        if (current != null) {
            ArrayList<TextParagraph> paragraphs = current.paragraphs;
            texts = new TextSelectionHelper.TextLayoutBlock[paragraphs.size()];
            // One selection block per paragraph, in paragraph order.
            for (int t = 0; t < texts.length; t++) texts[t] = new ParagraphBlock(paragraphs.get(t));
        } else {
            texts = null;
        }
        // The text blocks changed, so the message is laid out again.
        root.reposition();
    }

    @Override
    public TextSelectionHelper.TextLayoutBlock[] getText() {
        return texts;
    }

    public View hostView() {
        return view;
    }

    /** Theme signature the widget was last themed with. */
    private int themeSignature;
    /**
     * Set by setSafeArea when a time band is reserved; cornerRadii then rounds the bottom corner
     * on the time's side.
     */
    private boolean timeOver;
    /**
     * Left shift of the widget past the text column. It is recomputed in every onDraw and reused
     * by touch, hover and text positions.
     */
    private int bleedLeft;
    /** Bottom of the last drawn clip, relative to the top of the content. */
    private float drawnBottom;
    /** Whether the cell's size transition has started since the last animated relayout. */
    private boolean resizeAnimating;
    /**
     * Zero means no size transition is being watched. relayout sets it for animated changes, and
     * onDraw clears it.
     */
    private long resizeAnimationSince;
    private final Path clip = new Path();
    /**
     * Eight values as x,y pairs for each corner, clockwise from the top left, as Path.addRoundRect
     * expects.
     */
    private final float[] radii = new float[8];

    private int contentHeight() {
        // This is the fresh height for the current width. It differs from laidOutHeight until a
        // relayout or onResizedAway adopts it.
        return WidgetCache.measureHeight(embed.url, message, widthPx());
    }

    @Override
    public int getHeight() {
        // The laid-out height is used instead of a fresh measure, so the block's size changes only
        // through relayout or onResizedAway.
        return padding.top + laidOutHeight + padding.bottom;
    }

    /** Widget width: the text column plus the bleed on both sides. */
    public int widthPx() {
        return maxWidth + (bleed() << 1);
    }

    /** How far the widget extends past the text column on each side. */
    public static int bleed() {
        // A bubble radius of 15 or more gives dp(9), 11 to 14 gives dp(8), and anything lower
        // gives dp(7).
        int extra = SharedConfig.bubbleRadius >= 15 ? dp(2)
                : SharedConfig.bubbleRadius >= 11 ? dp(1) : 0;
        return dp(9) + extra - dp(2);
    }

    /** Right edge of the drawn widget, relative to the block. */
    public float drawnRight() {
        // This follows the left shift applied in onDraw, so the right edge moves as bleedLeft
        // changes.
        return padding.left - bleedLeft + widthPx();
    }

    /** Bottom edge of the drawn widget, relative to the block. */
    public float drawnBottom() {
        return padding.top + drawnBottom;
    }

    /**
     * Whether the widget is anchored to its bottom edge, as told by the session or else by the
     * size cache.
     */
    private boolean anchorBottom() {
        String key = embed.url;
        WidgetMessage current = this.message;
        // A positive anchorHeight from the session decides the anchoring. Otherwise the first
        // cached size row decides: a nonzero third value means bottom anchored, and a missing
        // cache, no rows or a short row all mean top anchored.
        if (current != null && current.anchorHeight > 0) return current.bottomAnchored;
        WidgetEntry entry = WidgetCache.isSupported(key) ? WidgetCache.entries.get(key) : null;
        SizeCache cache = entry != null ? WidgetCache.sizes.get(entry.key()) : null;
        if (cache == null) return false;
        // The cache object is locked while its rows are read.
        synchronized (cache) {
            return !cache.rows.isEmpty() && cache.rows.get(0).length > 2
                    && cache.rows.get(0)[2] != 0;
        }
    }

    public void setSafeArea(int bandHeight, int cornerWidth) {
        // This marks whether the time overlaps the widget for cornerRadii. The sizes are passed on
        // in css px with the third argument true, whereas estimateSafeArea passes false.
        timeOver = bandHeight > 0;
        if (message != null) {
            message.setSafeArea(cssCeil(bandHeight), cssCeil(cornerWidth), true);
        }
    }

    /**
     * Tells the widget which area the message time covers; none where the time is not drawn over
     * the widget.
     */
    private void estimateSafeArea() {
        MessageObject messageObject = root.messageObject;
        // Without a session or a message there is nothing to estimate.
        if (message == null || messageObject == null || messageObject.messageOwner == null) return;
        // No area is reserved for incoming messages in compact mode, or when the message has text
        // and does not invert media. In both cases the time does not overlap the widget.
        if (messageObject.isCompactMode() && !messageObject.isOutOwner()
                || !TextUtils.isEmpty(messageObject.messageOwner.message) && !messageObject.messageOwner.invert_media)
            message.setSafeArea(0, 0, false);
        else {
            // The time text includes the edited mark when the message is not scheduled, does not
            // hide edits, and is either marked as edited or being edited.
            boolean edited = !messageObject.scheduled && !messageObject.messageOwner.edit_hide
                    && ((messageObject.messageOwner.flags & TLRPC.MESSAGE_FLAG_EDITED) != 0 || messageObject.isEditing());
            Paint paint = Theme.chat_timePaint;
            // A fallback paint with 12 dp text is used when the theme's time paint is not created
            // yet.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(AndroidUtilities.dp(12));
            }
            String time = ChatMessageCell.timeString(messageObject, messageObject, edited, messageObject.messageOwner.edit_date);
            int timeWidth = (int) Math.ceil(paint.measureText(time));
            int width;
            if ((messageObject.messageOwner.flags & TLRPC.MESSAGE_FLAG_HAS_VIEWS) != 0
                    && Theme.chat_msgInViewsDrawable != null) {
                // The view count is shown as at least 1.
                String views = LocaleController.formatShortNumber(Math.max(1, messageObject.messageOwner.views), null);
                Drawable viewsDrawable = Theme.chat_msgInViewsDrawable;
                int viewsNumberLength = (int) Math.ceil(paint.measureText(views));
                float viewsIconWidth = viewsDrawable.getIntrinsicWidth();
                // The views icon and counter stand beside the time.
                width = (int) ((paint.getTextSize() - AndroidUtilities.dp(2)) * viewsIconWidth / viewsDrawable.getIntrinsicHeight()
                        + viewsNumberLength + AndroidUtilities.dp(10) + timeWidth);
            } else {
                width = timeWidth;
            }
            // Both sizes are rounded up to css px, so the reserved area is never smaller than what
            // the time covers.
            message.setSafeArea(cssCeil(timeBand()), cssCeil(timeCorner(width, messageObject.isOutOwner())), false);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (player == null) return;
        // Re-theme when the chat's theme changed.
        if (themeSignature != WidgetTheme.signature(resourcesProvider(), root.isOut())) {
            updateTheme();
        }
        // Inside a quote the widget does not bleed. Otherwise the bleed is limited by the row's
        // left padding less dp(2): with a bleed of dp(7) and padLeft of dp(5), only dp(3) is used.
        bleedLeft = isInQuote() ? 0 : Math.max(0, Math.min(bleed(), root.padLeft - dp(2)));
        int width = widthPx();
        float height = laidOutHeight;
        // Transition parameters are read only while relayout has armed the watch.
        ChatMessageTransitionParams params = resizeAnimationSince != 0 && root.getCell() != null ? root.getCell().getTransitionParams() : null;
        float top = 0;
        float outY = 0; // vertical shift of the widget content
        if (params != null) {
            // While the bubble animates, the clip follows its moving top and bottom edges.
            if (params.animateBackgroundBoundsInner) {
                resizeAnimating = true;
                top += params.deltaTop;
                height += params.deltaBottom;
                // A bottom-anchored widget follows the bottom edge, all others the top edge.
                outY = anchorBottom() ? params.deltaBottom : params.deltaTop;
            } else if (resizeAnimating || SystemClock.uptimeMillis() - resizeAnimationSince > RESIZE_ANIMATION_WAIT_MS) {
                // The transition has ended or did not start in time.
                resizeAnimationSince = 0;
                resizeAnimating = false;
            }
        }
        // A bottom-anchored widget is shifted by the difference to its current height.
        if (anchorBottom()) outY += laidOutHeight - contentHeight();
        // drawnBottom() reports this animated height to callers.
        drawnBottom = height;
        canvas.save();
        // The widget starts bleedLeft left of the block, and the clip below spans from there
        // across the full widget width.
        canvas.translate(-bleedLeft, 0);
        clip.rewind();
        cornerRadii();
        AndroidUtilities.rectTmp.set(0, top, width, height);
        clip.addRoundRect(AndroidUtilities.rectTmp, radii, Path.Direction.CW);
        canvas.clipPath(clip);
        // The content shift comes after clipping, so the clip stays fixed to the block's bounds.
        canvas.translate(0, outY);
        // Keep redrawing while the player asks for more frames.
        if (player.draw(canvas, width) && view != null) view.postInvalidateOnAnimation();

        canvas.restore();
    }

    private void cornerRadii() {
        // The widget's corners are 2 less than the bubble radius when the radius is above 2, and
        // flat corners never exceed dp(3).
        int base = SharedConfig.bubbleRadius > 2 ? SharedConfig.bubbleRadius - 2 : SharedConfig.bubbleRadius;
        int normal = AndroidUtilities.dp(base);
        int flat = Math.min(AndroidUtilities.dp(3), normal);
        // The top left is rounded only in the first block, with no name above it, and for outgoing
        // messages or messages not pinned to the one above.
        float leftTop = first && !root.hasNameOffset() && (root.isOut() || !root.isPinnedTop()) ? normal : flat;
        float rightTop = first && (!root.isOut() || !root.isPinnedTop()) ? normal : flat;
        radii[1] = radii[0] = leftTop;
        radii[3] = radii[2] = rightTop;
        // The bottom corners are rounded only where the block reaches the reserved time corner.
        float leftBottom = timeOver && root.isOut() ? normal : flat;
        float rightBottom = timeOver && !root.isOut() ? normal : flat;
        radii[5] = radii[4] = rightBottom;
        radii[7] = radii[6] = leftBottom;
    }

    @Override
    public void onWidgetResized() {
        // Every resize replaces the pending settle check.
        AndroidUtilities.cancelRunOnUIThread(settledResize);
        // Until load, every resize pushes the check to 1.5 s later. Once loaded, resizes within
        // 1.5 s of runSince settle after 200 ms, and later ones relayout at once. For example,
        // after a load at 0 ms, a resize at 1000 ms waits until 1200 ms, while one at 1600 ms
        // applies immediately.
        if (!loadedHeight) {
            // Until the widget has loaded, resizes wait for the layout to settle.
            TWidgetInfo widget = message.widget;
            WidgetFrame frame = widget != null ? widget.frame : null;
            if (widget != null && frame != null && (frame.loaded || widget.sizeKnown)) {
                loadedHeight = true;
                // runSince restarts at load, so the settle window counts from the moment the
                // height became known.
                runSince = SystemClock.uptimeMillis();
                if (contentHeight() != laidOutHeight) relayout(true, "on screen, loaded");
            } else
                AndroidUtilities.runOnUIThread(settledResize, SETTLE_MS);
        } else if (SystemClock.uptimeMillis() - runSince < SETTLE_MS)
            AndroidUtilities.runOnUIThread(settledResize, SETTLE_DELAY_MS);
        else if (contentHeight() != laidOutHeight) relayout(true, "on screen");
    }

    /**
     * Takes over a height change of the shared widget that happened in another block. Off screen,
     * the new height is only recorded and applied once the block is shown again.
     */
    public void onResizedAway(String reason) {
        if (view != null) {
            // On screen, the new height is applied at once unless the session anchors the height
            // itself.
            if ((message == null || message.anchorHeight <= 0) && contentHeight() != laidOutHeight) {
                relayout(false, "on screen: " + reason);
            }
        } else {
            // Off screen, the height is adopted without notifying the cell. resizedAway and
            // forceUpdate let run pick up the change once the block is shown.
            int measured = contentHeight();
            int before = laidOutHeight;
            if (measured != before) {
                String previousSource = heightSource;
                laidOutHeight = measured;
                heightSource = WidgetCache.heightSource(embed.url, message, widthPx());
                logHeight("away: " + reason, before, previousSource, false);
                root.reposition();
                if (root.messageObject != null) root.messageObject.forceUpdate = true;
                resizedAway = true;
            }
        }
    }

    // Hover coordinates are shifted into the widget's own space.
    public void onHoverEvent(MotionEvent event) {
        if (player != null && running) {
            // The event is moved into the widget's own coordinates by removing the padding and
            // undoing the left shift. inArea then tests it against the widget width and the
            // laid-out height.
            event.offsetLocation(-padding.left + bleedLeft, -padding.top);
            try {
                boolean inArea = event.getX() >= 0 && event.getX() < widthPx()
                        && event.getY() >= 0 && event.getY() < laidOutHeight;
                player.onHoverEvent(event, inArea);
            } finally {
                event.offsetLocation(padding.left - bleedLeft, padding.top);
            }
        }
    }

    /** See {@link android.view.PointerIcon}: from API 24 only; older APIs simply ignore the cursor. */
    @RequiresApi(Build.VERSION_CODES.N)
    private static final class Cursors {
        /**
         * Maps CSS cursor names to system pointer icons. Several names share one icon; for
         * example, all east-west resize names get the horizontal double arrow.
         */
        public static void set(View view, String cursor) {
            int type;
            switch (cursor) {
                case "pointer" -> type = PointerIcon.TYPE_HAND;
                case "text" -> type = PointerIcon.TYPE_TEXT;
                case "vertical-text" -> type = PointerIcon.TYPE_VERTICAL_TEXT;
                case "crosshair" -> type = PointerIcon.TYPE_CROSSHAIR;
                case "help" -> type = PointerIcon.TYPE_HELP;
                case "wait", "progress" -> type = PointerIcon.TYPE_WAIT;
                case "cell" -> type = PointerIcon.TYPE_CELL;
                case "context-menu" -> type = PointerIcon.TYPE_CONTEXT_MENU;
                case "alias" -> type = PointerIcon.TYPE_ALIAS;
                case "copy" -> type = PointerIcon.TYPE_COPY;
                case "no-drop", "not-allowed" -> type = PointerIcon.TYPE_NO_DROP;
                case "grab" -> type = PointerIcon.TYPE_GRAB;
                case "grabbing" -> type = PointerIcon.TYPE_GRABBING;
                case "all-scroll", "move" -> type = PointerIcon.TYPE_ALL_SCROLL;
                case "col-resize", "ew-resize", "e-resize", "w-resize" -> type = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW;
                case "row-resize", "ns-resize", "n-resize", "s-resize" -> type = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW;
                case "nesw-resize", "ne-resize", "sw-resize" -> type = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW;
                case "nwse-resize", "nw-resize", "se-resize" -> type = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW;
                case "zoom-in" -> type = PointerIcon.TYPE_ZOOM_IN;
                case "zoom-out" -> type = PointerIcon.TYPE_ZOOM_OUT;
                // 0 is the value of PointerIcon.TYPE_NULL, which hides the pointer.
                case "none" -> type = 0;
                default -> {
                    // Anything else, including auto, falls back to the default pointer.
                    view.setPointerIcon(null);
                    return;
                }
            }
            view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), type));
        }
    }


}
