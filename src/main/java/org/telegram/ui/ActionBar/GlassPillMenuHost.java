/*
 * Adapts a pill-shaped FrameLayout and its content view into a MenuOverlayHost, so a
 * SimpleActionBarMenuOverlay can open an ItemOptions popup from that pill. show() checks that the
 * overlay can open, stores the pill, content, centring and overlay through set(), and opens the
 * overlay with this object as host. The overlay then queries the getters for glass colours, radius
 * and geometry. Calls to setMenuOverlay switch the shown flag and hide or restore the pill. The
 * shown flag decides whether getOpenMenuOverlay reports the stored overlay.
 */
package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

import unnamed.GlassHost;

public class GlassPillMenuHost implements MenuOverlayHost {

    private final GlassHost glass;
    private final BlurredBackgroundColorProvider colors;

    @Nullable
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Inset in pixels applied on every side of the pill when getMenuItemGlassRect reports the
     * glass bounds.
     */
    private final int glassPadding;

    /**
     * True between a setMenuOverlay call with a non-null overlay and one with null; while true the
     * stored pill is invisible.
     */
    private boolean shown;
    private boolean centered;

    @Nullable
    private View content;

    @Nullable
    private SimpleActionBarMenuOverlay overlay;

    @Nullable
    private FrameLayout pill;

    public GlassPillMenuHost(
            GlassHost glass,
            BlurredBackgroundColorProvider colors,
            @Nullable Theme.ResourcesProvider resourcesProvider,
            int glassPadding
    ) {
        this.glass = glass;
        this.colors = colors;
        this.resourcesProvider = resourcesProvider;
        this.glassPadding = glassPadding;
    }

    public boolean show(
            FrameLayout pill,
            View content,
            boolean centered,
            SimpleActionBarMenuOverlay overlay,
            ItemOptions options
    ) {
        // Refuses, returning false without touching any state, when there is no overlay, it is
        // already open, the pill is detached or not yet laid out, or the options layout is not an
        // ActionBarPopupWindowLayout that open() can accept.
        if (overlay == null || overlay.isOpened() ||
                !pill.isAttachedToWindow() || pill.getWidth() <= 0 ||
                !(options.getLayout() instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout)) {
            return false;
        }

        set(pill, content, centered, overlay);
        // Dismissing the options popup closes the overlay with true, so the menu does not stay
        // open after the popup goes away.
        options.setOnDismiss(() -> overlay.close(true));
        overlay.open(this, (ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());

        return true;
    }

    private void set(FrameLayout pill, View content, boolean centered, SimpleActionBarMenuOverlay overlay) {
        // If a different pill was hidden by an open menu, it is made visible again before being
        // replaced, since setMenuOverlay only ever changes the pill stored at the time.
        if (shown && this.pill != null && this.pill != pill) {
            this.pill.setVisibility(View.VISIBLE);
        }

        this.pill = pill;
        this.content = content;
        this.centered = centered;
        this.overlay = overlay;
    }

    @Override
    @Nullable
    public BlurredBackgroundDrawable createMenuGlass(View view) {
        // Menu glass uses the shared color provider with a 23dp corner radius and 6dp padding.
        return glass.backgroundFactory.create(view)
                .setColorProvider(colors)
                .setRadius(AndroidUtilities.dp(23))
                .setPadding(AndroidUtilities.dp(6));
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        return colors.getBackgroundColor();
    }

    @Override
    @Nullable
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return colors;
    }

    @Override
    public final int getMenuAnchorTint() {
        return 0;
    }

    @Override
    public final int getMenuDimAlpha() {
        return -1;
    }

    @Override
    public final int getMenuExtraBelow() {
        return 0;
    }

    @Override
    @Nullable
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return colors;
    }

    @Override
    @NonNull
    public View getMenuHostView() {
        return pill;
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF rect) {
        // Glass bounds are the pill's own bounds inset by glassPadding, relative to the pill; a
        // 200x60 pill with padding 8 gives (8, 8, 192, 52). The pill must already have been stored
        // by show().
        rect.set(
                glassPadding,
                glassPadding,
                pill.getWidth() - glassPadding,
                pill.getHeight() - glassPadding
        );

        return true;
    }

    @Override
    public final int getMenuMaxHeight() {
        return 0;
    }

    @Override
    @Nullable
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public int getMenuRise() {
        return AndroidUtilities.dp((float) 8);
    }

    @Override
    public View getMenuView() {
        return content;
    }

    @Override
    @Nullable
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        // Reports the stored overlay only while the menu is shown, so a host that was opened and
        // then closed returns null.
        return shown ? overlay : null;
    }

    @Override
    public final boolean hasButtonGlass() {
        return true;
    }

    @Override
    public final boolean hasGlassUnderMenu(ActionBarMenuItem item) {
        return true;
    }

    @Override
    public final boolean isMenuAlignedStart() {
        return false;
    }

    @Override
    public boolean isMenuCentered() {
        return centered;
    }

    @Override
    public final boolean isMenuCentered(ActionBarMenuItem item) {
        return false;
    }

    @Override
    public boolean isMenuContentFadeByShape() {
        return true;
    }

    @Override
    public final boolean isMenuFromPillBelow() {
        return false;
    }

    @Override
    public final boolean keepsButtonGlassUnderMenu() {
        return false;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return true;
    }

    @Override
    public void setMenuGlassFrostedProgress(float value) {
        if (glass.frostedGlass != null) {
            glass.frostedGlass.setProgress(value);
        }
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        // A null overlay marks the menu closed; the pill is INVISIBLE rather than GONE while open,
        // so it keeps its size and position.
        shown = overlay != null;
        pill.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
    }
}
