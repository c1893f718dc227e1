/*
 * Anchors the shared overlay menu to one arbitrary button view instead of an action bar. While the
 * menu is open the button is set INVISIBLE, and its earlier visibility is restored on close.
 * setButton and setMenuDown are ignored while shown, so the anchor cannot change mid-menu. Glass
 * visuals come from the GlassHost's factory and frosted state, with one themed color provider used
 * for both buttons and menu.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;

import unnamed.GlassHost;

public class SimpleButtonMenuHost implements MenuOverlayHost {

    private final SimpleActionBarMenuOverlay overlay;
    private final GlassHost glass;
    private final Theme.ResourcesProvider resourcesProvider;
    private final BlurredBackgroundColorProvider colors;

    private View button;
    /**
     * Mirrors whether setMenuOverlay last received a non-null overlay.
     */
    private boolean shown;
    /**
     * Holds the button's visibility from before the menu opened.
     */
    private int buttonVisibility = View.VISIBLE;
    private boolean menuDown;

    private final int[] location = new int[2];
    private final Rect visibleFrame = new Rect();

    /**
     * Returns true when the button's center lies below the middle of the visible display frame,
     * falling back to half the display height when the frame is empty. With a frame center of 1000
     * and a 100px button at y 1500, the center 1550 gives true. menuDown or a missing button gives
     * false.
     */
    @Override
    public boolean isMenuFromPillBelow() {
        if (button == null || menuDown) {
            return false;
        }
        button.getLocationOnScreen(location);
        button.getWindowVisibleDisplayFrame(visibleFrame);
        final int halfScreen = visibleFrame.height() > 0 ? visibleFrame.centerY() : AndroidUtilities.displaySize.y / 2;
        final int buttonY = location[1];
        final int buttonCenterY = buttonY + button.getHeight() / 2;
        return buttonCenterY > halfScreen;
    }

    public SimpleButtonMenuHost(SimpleActionBarMenuOverlay overlay, GlassHost glass, Theme.ResourcesProvider resourcesProvider) {
        this.overlay = overlay;
        this.glass = glass;
        this.resourcesProvider = resourcesProvider;

        colors = BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider);
    }

    public void setMenuDown(boolean down) {
        if (shown) return;
        menuDown = down;
    }

    public void setButton(View view) {
        if (shown) return;
        button = view;
    }

    public boolean isShown() {
        // Asks the overlay, so the answer can differ from the local shown flag.
        return overlay.isShown(this);
    }

    @Override
    public View getMenuView() {
        return button;
    }

    @NonNull
    @Override
    public View getMenuHostView() {
        return button;
    }

    @Nullable
    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public final int getMenuRise() {
        return 0;
    }

    @Override
    public final boolean isMenuAlignedStart() {
        return false;
    }

    @Override
    public final boolean isMenuCentered() {
        return false;
    }

    @Override
    public final boolean isMenuCentered(ActionBarMenuItem item) {
        return false;
    }

    @Override
    public final boolean keepsButtonGlassUnderMenu() {
        return false;
    }

    @Override
    public boolean hasButtonGlass() {
        return false;
    }

    @Override
    public final boolean hasGlassUnderMenu(ActionBarMenuItem item) {
        return true;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return true;
    }

    @Override
    public final int getMenuMaxHeight() {
        return 0;
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        return colors.getBackgroundColor();
    }

    @Nullable
    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return colors;
    }

    @Nullable
    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return colors;
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
        // Covers the whole button in its own coordinates, so a button must be set.
        out.set(0, 0, button.getWidth(), button.getHeight());
        return true;
    }

    @Override
    public final int getMenuDimAlpha() {
        return -1;
    }

    @Override
    public final int getMenuAnchorTint() {
        return 0;
    }

    @Override
    public final boolean isMenuContentFadeByShape() {
        return false;
    }

    @Override
    public final int getMenuExtraBelow() {
        return 0;
    }

    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        // Does nothing when the glass host has no frosted state.
        if (glass.frostedState != null) {
            glass.frostedState.setProgress(progress);
        }
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        // Only whether the overlay is null matters here.
        boolean shown = overlay != null;
        if (this.shown != shown) {
            this.shown = shown;
            if (shown) {
                buttonVisibility = button.getVisibility();
                button.setVisibility(View.INVISIBLE);
            } else {
                // Restores visibility only if the button is still INVISIBLE, so a visibility
                // change made elsewhere while the menu was open is kept.
                if (button.getVisibility() == View.INVISIBLE)
                    button.setVisibility(buttonVisibility);
            }
        }
    }

    @Nullable
    @Override
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        // Returns the constructor's overlay, and only while shown.
        return shown ? overlay : null;
    }

    @Nullable
    @Override
    public BlurredBackgroundDrawable createMenuGlass(View view) {
        // The glass uses a 21dp corner radius and 6dp padding.
        return glass.backgroundFactory.create(view).setColorProvider(colors)
              .setRadius(AndroidUtilities.dp(21))
              .setPadding(AndroidUtilities.dp(6));
    }
}
