/*
 * Draws a bot's inline widget result: a rounded clip filled with the opaque outgoing-bubble color,
 * with the WidgetSandboxPlayer painting the widget on top. show records the width, applies the
 * theme and binds the player each time the preview becomes visible, and marks the message as shown
 * in WidgetStore. hide unbinds the player and releases this preview's hold on the cached widget
 * entry. Height comes from WidgetStore, capped at a fixed maximum.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

import unnamed.ThemeParams;
import unnamed.WidgetCacheEntry;
import unnamed.WidgetMessage;
import unnamed.WidgetStore;

/**
 * Draws a bot inline widget result inside a rounded bubble using {@link WidgetSandboxPlayer}.
 */
public final class WidgetInlinePreview implements WidgetSandboxPlayer.Host {

    private static final int MAX_HEIGHT_DP = 320;

    private final View view;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Derived from the account and the result at construction; when no message is found for it,
     * show and draw do nothing.
     */
    private final String url;
    private final WidgetMessage message;

    /** Last available width of the displayed inline preview. */
    private int widthPx;
    /**
     * Pairs show with hide, so the cache entry's user count is released only once for each time
     * the preview is shown.
     */
    private boolean shown;

    private WidgetSandboxPlayer player;

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public WidgetInlinePreview(View view, int currentAccount, TLRPC.BotInlineResult result, Theme.ResourcesProvider resourceProvider) {
        this.view = view;
        this.resourcesProvider = resourceProvider;
        url = WidgetStore.getInlineUrl(currentAccount, result);
        message = WidgetStore.getMessage(url);
    }

    public static boolean supports(TLRPC.BotInlineResult result) {
        return result != null && result.send_message instanceof TLRPC.TL_botInlineMessageWidget;
    }

    public void draw(Canvas canvas, float x, float y) {
        // Nothing is drawn until show has supplied a positive width.
        if (message == null || widthPx <= 0) return;

        final int height = heightPx(widthPx);
        final float cornerRadius = AndroidUtilities.dp(SharedConfig.bubbleRadius);
        canvas.save();
        canvas.translate(x, y);
        clip.rewind();
        RectF bgRect = AndroidUtilities.rectTmp;
        bgRect.set(0, 0, widthPx, height);
        clip.addRoundRect(bgRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        // Alpha is forced to full so a translucent bubble color cannot let content behind it show
        // through.
        background.setColor(0xFF000000 | Theme.getColor(Theme.key_chat_outBubble, resourcesProvider));
        canvas.drawRect(bgRect, background);
        // A true result means the player wants another frame, so the next one is requested.
        if (player != null && player.draw(canvas, widthPx))
            view.postInvalidateOnAnimation();
        canvas.restore();
    }

    /** Height of the widget for the given width, capped at {@link #MAX_HEIGHT_DP}. */
    public int heightPx(int widthPx) {
        // Example: at density 2.625 the cap is 840 px, so a widget measuring 1000 px is drawn 840
        // px tall.
        return Math.min(WidgetStore.measureHeight(url, message, widthPx), AndroidUtilities.dp(MAX_HEIGHT_DP));
    }

    public void hide() {
        if (!this.shown) return;
        this.shown = false;
        player.setVisible(false);
        player.unbind();
        // Release this preview's hold on the cached widget entry.
        WidgetCacheEntry hide = WidgetStore.getCacheEntry(message);
        if (hide != null) {
            // Clamped at zero, and the last-use time is set before the cache is persisted and
            // cleaned, so cleanup sees this recent use.
            hide.users = Math.max(0, hide.users - 1);
            hide.lastUsedTime = System.currentTimeMillis();
            WidgetStore.persistCache();
            WidgetStore.cleanupCache();
            WidgetStore.updateCache();
        }
    }

    @Override
    public void invalidateWidget() {
        view.invalidate();
    }

    @Override
    public void disallowParentIntercept(boolean disallow) {

    }

    @Override
    public void onWidgetResized() {
        // A resize changes the height, so layout must run again, not just a redraw.
        view.requestLayout();
        view.invalidate();
    }

    @Override
    public final void onBubbleHold() {
    }

    @Override
    public final void setCursor(String cursor) {
    }

    public void show(int widthPx) {
        if (this.message == null || widthPx <= 0) return;
        this.widthPx = widthPx;
        // The width is passed on every call, even while shown, so resizing a visible preview
        // reaches the widget.
        this.message.setWidth(widthPx);
        if (!this.shown) {
            this.shown = true;
            this.message.setTheme(ThemeParams.fromResources(resourcesProvider, true));
            // Created once and reused across later hide and show cycles.
            if (player == null) player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
            player.bind(message);
            player.setVisible(true);
            WidgetStore.markShown(message);
        }
    }
}
