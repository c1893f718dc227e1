/*
 * Contract between a SimpleActionBarMenuOverlay and the view that hosts it. The overlay reads the
 * menu's host and content views, glass colours and drawable, anchor geometry, dim and tint values
 * and alignment flags. It calls back through setMenuGlassFrostedProgress and setMenuOverlay to
 * report progress and the open or closed state.
 */
package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.Nullable;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

public interface MenuOverlayHost {
    @Nullable
    BlurredBackgroundDrawable createMenuGlass(View view);

    int getButtonsGlassBackgroundColor();

    @Nullable
    BlurredBackgroundColorProvider getButtonsGlassColorProvider();

    int getMenuAnchorTint();

    int getMenuDimAlpha();

    int getMenuExtraBelow();

    @Nullable
    BlurredBackgroundColorProvider getMenuGlassColorProvider();

    View getMenuHostView();

    /**
     * Fills rect with the glass bounds for the item and returns whether rect was set.
     */
    boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF rect);

    int getMenuMaxHeight();

    @Nullable
    Theme.ResourcesProvider getMenuResourcesProvider();

    int getMenuRise();

    View getMenuView();

    @Nullable
    SimpleActionBarMenuOverlay getOpenMenuOverlay();

    boolean hasButtonGlass();

    boolean hasGlassUnderMenu(ActionBarMenuItem item);

    boolean isMenuAlignedStart();

    boolean isMenuCentered();

    boolean isMenuCentered(ActionBarMenuItem item);

    boolean isMenuContentFadeByShape();

    boolean isMenuFromPillBelow();

    boolean keepsButtonGlassUnderMenu();

    boolean hasMenuGlassStroke();

    void setMenuGlassFrostedProgress(float value);

    /**
     * Receives the open overlay, or null when it closes, together with the item it belongs to.
     */
    void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item);
}
