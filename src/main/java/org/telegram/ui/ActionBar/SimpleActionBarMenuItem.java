/*
 * Provides a menu button, owned by a SimpleActionBarMenu, that hands all search-field behavior to
 * the menu's parent bar instead of owning a field itself. It also replaces plain visibility with a
 * shown flag. Hiding with animation marks the item not shown and disables it but leaves it
 * VISIBLE, so the menu can animate it out and later call onHideFinished to make it GONE. Submenu
 * overlays are hosted by the parent bar.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import org.telegram.ui.Components.EditTextBoldCursor;

public class SimpleActionBarMenuItem extends ActionBarMenuItem {
    private final SimpleActionBarMenu parentMenu;

    public SimpleActionBarMenuItem(Context context, SimpleActionBarMenu parentMenu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context, null, backgroundColor, iconColor, text, resourcesProvider);

        this.parentMenu = parentMenu;
        // The delegate forwards ids through the menu's onItemClick to the bar.
        setDelegate(parentMenu::onItemClick);
    }

    @Override
    public boolean toggleSearch(boolean openKeyboard) {
        final SimpleActionBar actionBar = parentMenu.parentBar;
        if (actionBar.isSearchFieldVisible()) {
            actionBar.closeSearchField(openKeyboard);
            return false;
        } else {
            return actionBar.openSearchField(openKeyboard, true);
        }
    }

    @Override
    public EditTextBoldCursor getSearchField() {
        return parentMenu.parentBar.getSearchField();
    }

    @Override
    public boolean isSearchFieldVisible() {
        return parentMenu.parentBar.isSearchFieldVisible();
    }

    @Override
    public boolean isSearchFieldVisible2() {
        return parentMenu.parentBar.isSearchFieldVisible();
    }

    @Override
    public void openSearch(boolean openKeyboard) {
        parentMenu.parentBar.openSearchField(openKeyboard, true);
    }

    @Override
    public void setSearchFieldHint(CharSequence hint) {
        parentMenu.parentBar.setSearchFieldHint(hint);
        setContentDescription(hint);
    }

    @Override
    public void setSearchFieldCaption(CharSequence text) {
        parentMenu.parentBar.setSearchFieldCaption(text);
    }

    @Override
    public void setSearchFieldText(CharSequence text, boolean animated) {
        parentMenu.parentBar.setSearchFieldText(text);
    }

    @Override
    public void clearSearchText() {
        // Clearing means setting empty text on the bar's field.
        parentMenu.parentBar.setSearchFieldText("");
    }

    @Override
    public boolean isSearchField() {
        return isSearchField;
    }

    private boolean isSearchField;
    private ActionBarMenuItemSearchListener searchListener;

    @Override
    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    @Override
    public ActionBarMenuItem setIsSearchField(boolean value, boolean showSubMenuIfNoText) {
        // Passing false sets the bar's search item to null.
        isSearchField = value;
        parentMenu.parentBar.setSearchItem(value ? this : null);
        return this;
    }

    @Override
    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        searchListener = listener;
        return this;
    }

    public ActionBarMenuItemSearchListener getSearchListener() {
        return searchListener;
    }

    @Override
    public void onSearchPressed() {
        // Does nothing when no listener is set; otherwise the listener receives the bar's field.
        if (searchListener != null) {
            searchListener.onSearchPressed(getSearchField());
        }
    }

    public SimpleActionBarMenu getParentMenu() {
        return parentMenu;
    }

    private boolean shown = true;
    /**
     * Saves the enabled state when the item hides and restores it when it shows again, so an item
     * that was disabled stays disabled.
     */
    private boolean enabledBeforeHide = true;

    /**
     * On a real change, hiding goes GONE at once unless it is animated and both views are laid
     * out. Otherwise the item stays VISIBLE and waits for onHideFinished. A repeated non-animated
     * hide while still visible forces GONE mid-animation and tells the menu. A repeated show on a
     * view that is not VISIBLE only restores VISIBLE, without relayout.
     */
    public void setShown(boolean shown, boolean animate) {
        if (this.shown != shown) {
            if (this.shown = shown) {
                setEnabled(enabledBeforeHide);
                super.setVisibility(View.VISIBLE);
            } else {
                enabledBeforeHide = isEnabled();
                setEnabled(false);
                if (!animate || !isLaidOut() || !parentMenu.isLaidOut())
                    super.setVisibility(View.GONE);
            }
            parentMenu.onItemShownChanged(animate);
        } else if (!shown && !animate && getVisibility() != GONE) {
            super.setVisibility(View.GONE);
            parentMenu.onItemShownChanged(false);
        } else if (shown && getVisibility() != VISIBLE) {
            super.setVisibility(View.VISIBLE);
        }
    }

    public boolean isItemShown() {
        return shown;
    }

    /**
     * Checks shown again so that a show issued during the hide animation wins.
     */
    public void onHideFinished() {
        if (!shown) {
            super.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // parentMenu is still null while the super constructor runs
        if (parentMenu == null || visibility == INVISIBLE) {
            super.setVisibility(visibility);
        } else {
            // VISIBLE means shown and GONE means hidden, with animation decided by
            // canAnimateItems. INVISIBLE passes straight through and leaves shown unchanged, so
            // the item keeps its slot.
            setShown(visibility == View.VISIBLE, parentMenu.canAnimateItems());
        }
    }

    @Override
    public boolean canOpenSubMenuOverlay() {
        // An action-mode item can open its overlay only while action mode is showing.
        return !parentMenu.isActionMode || parentMenu.parentBar.isActionModeShowed();
    }

    @Nullable
    @Override
    public MenuOverlayHost getSubMenuOverlayHost() {
        return parentMenu.parentBar;
    }

    @Nullable
    @Override
    public SimpleActionBarMenuOverlay getSubMenuOverlay() {
        return parentMenu.parentBar.getMenuOverlay();
    }
}
