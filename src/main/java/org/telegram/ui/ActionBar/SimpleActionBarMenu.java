/*
 * Builds a horizontal, right-aligned row of action bar buttons, routes their clicks to the parent
 * bar, and animates items as they appear and disappear. Each child gets a Slot when it is added.
 * On every layout, the visible slots are handed to a ListAnimator, whose change callback re-runs
 * applySlots to shift each view with translationX and to fade and scale it by its progress. Hidden
 * items stay in the layout until the animator no longer holds them, and only then go GONE. The
 * parent bar sizes the pill behind the row from getPillWidth and getTargetPillWidth, and it is
 * invalidated after every change.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;

import unnamed.Destroyable;
import unnamed.ListAnimator;
import unnamed.ListBounds;
import unnamed.ListItem;
import unnamed.SizedItem;

public class SimpleActionBarMenu extends LinearLayout {
    /**
     * Supplies colors, the resources provider, search-field and action-mode state, and receives
     * the ids of clicked items.
     */
    final SimpleActionBar parentBar;
    /**
     * Chooses which color set is requested from the bar, and restricts animation in
     * canAnimateItems to while action mode is showing.
     */
    final boolean isActionMode;

    public SimpleActionBarMenu(Context context, SimpleActionBar actionBar, boolean isActionMode) {
        super(context);
        this.parentBar = actionBar;
        this.isActionMode = isActionMode;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Width 0 becomes WRAP_CONTENT in addItemAt, so text items size to their label.
     */
    public SimpleActionBarMenuItem addItem(int id, CharSequence text) {
        return addItemAt(-1, id, 0, text, null, 0, null);
    }

    public SimpleActionBarMenuItem addItem(int id, Drawable drawable) {
        return addItemAt(-1, id, 0, null, drawable, AndroidUtilities.dp(48), null);
    }

    public SimpleActionBarMenuItem addItem(int id, int icon, Theme.ResourcesProvider resourcesProvider) {
        return addItem(id, icon);
    }

    public SimpleActionBarMenuItem addItem(int id, int icon) {
        return addItemAt(-1, id, icon, null, null, AndroidUtilities.dp(48), null);
    }

    public SimpleActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        return addItemAt(-1, id, icon, null, null, width, null);
    }

    public SimpleActionBarMenuItem addItemWithWidth(int id, int icon, int width, CharSequence text) {
        return addItemAt(-1, id, icon, null, null, width, text);
    }

    public SimpleActionBarMenuItem addItemWithWidth(int id, Drawable icon, int width, CharSequence text) {
        return addItemAt(-1, id, 0, null, icon, width, text);
    }

    /**
     * Position -1 appends to the end of the row. The id is stored as the view tag so getItem can
     * find the item later. Icon items get negative 5dp margins, so a 48dp icon takes only 38dp of
     * row width (48 - 5 - 5), and neighbouring icons sit closer together.
     */
    public SimpleActionBarMenuItem addItemAt(int position, int id, int icon, CharSequence text, Drawable iconDrawable, int width, CharSequence contentDescription) {
        final SimpleActionBarMenuItem menuItem = new SimpleActionBarMenuItem(getContext(), this, parentBar.getItemsBackgroundColor(isActionMode), parentBar.getItemsColor(isActionMode), text != null, parentBar.resourcesProvider);
        menuItem.setTag(id);
        LayoutParams lp;
        if (text != null) {
            menuItem.textView.setText(text);
            lp = new LayoutParams(width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = lp.rightMargin = AndroidUtilities.dp(6);
        } else {
            // A Lottie animation takes precedence over a plain drawable, which takes precedence
            // over a resource id. With icon 0 and no drawable, the icon stays empty.
            if (iconDrawable instanceof RLottieDrawable) {
                menuItem.iconView.setAnimation((RLottieDrawable) iconDrawable);
            } else if (iconDrawable != null) {
                menuItem.iconView.setImageDrawable(iconDrawable);
            } else if (icon != 0) {
                menuItem.iconView.setImageResource(icon);
            }
            lp = new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = lp.rightMargin = -AndroidUtilities.dp(5);
        }
        // addView triggers onViewAdded, which creates this item's Slot.
        addView(menuItem, position, lp);
        // The click checks run in order: a submenu is toggled only if the bar allows opening
        // menus, then a search item opens the bar's field, and otherwise the id is forwarded.
        menuItem.setOnClickListener((v) -> {
            if (menuItem.hasSubMenu()) {
                if (parentBar.canOpenMenu()) {
                    menuItem.toggleSubMenu();
                }
            } else if (menuItem.isSearchField()) {
                parentBar.setSearchItem(menuItem);
                parentBar.openSearchField(true, true);
            } else {
                onItemClick(id);
            }
        });
        if (contentDescription != null) {
            menuItem.setContentDescription(contentDescription);
        }
        return menuItem;
    }

    public void onItemClick(int id) {
        parentBar.onItemClick(id);
    }

    /**
     * Holds one Slot per child, keyed by the view. visibleSlots is rebuilt in child order on every
     * layout.
     */
    private final HashMap<View, Slot> slots = new HashMap<>();
    private final ArrayList<Slot> visibleSlots = new ArrayList<>();
    /**
     * Every animator change calls onSlotsChanged, and each transition uses ease-out quint over 380
     * ms.
     */
    private final ListAnimator listAnimator = new ListAnimator(
            this::onListAnimatorChanged,
            CubicBezierInterpolator.EASE_OUT_QUINT,
            380L);

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Every child gets a Slot, including views that are not menu items.
        slots.put(child, new Slot(child));
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        slots.remove(child);
    }

    /**
     * The bar is invalidated because it draws the pill from getPillWidth, which follows the
     * animator.
     */
    private void onSlotsChanged() {
        applySlots();
        parentBar.invalidate();
    }

    private void onListAnimatorChanged(ListAnimator animator) {
        onSlotsChanged();
    }

    /**
     * Wraps a child view for the ListAnimator. Equality and hashing use view identity, so the same
     * view is recognized as the same item across setItems calls. Spacing is 0 because getSlotWidth
     * already includes the margins.
     */
    private static class Slot implements SizedItem, Destroyable {
        final View view;
        boolean inAnimator;
        private float visibilityFactor = 1f;
        private float pillScale = 1f;
        private float baseAlpha = 1f;

        public Slot(View view) {
            this.view = view;
        }

        @Override
        public int getWidth() {
            return getSlotWidth(view);
        }

        @Override
        public int getHeight() {
            return view.getMeasuredHeight();
        }

        @Override
        public int getSpacingStart(boolean rtl) {
            return 0;
        }

        @Override
        public int getSpacingEnd(boolean rtl) {
            return 0;
        }

        @Override
        public int hashCode() {
            return view.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Slot && ((Slot) obj).view == this.view;
        }

        /**
         * Hides the view only if it is still not visible, so an item shown again in the meantime
         * is left alone. Resetting the factor to 1 restores its alpha and scale for the next show.
         */
        @Override
        public void performDestroy() {
            if (!isSlotVisible(view)) {
                hideSlotView(view);
                setVisibilityFactor(1f, 1f);
            }
        }

        /**
         * baseAlpha is captured only when leaving factor 1, so the view's own alpha is kept and
         * multiplied by the factor. With factor 0.5 and pill scale 0.7, alpha becomes baseAlpha *
         * 0.5 and scale becomes min(0.8, 0.7) = 0.7.
         */
        public void setVisibilityFactor(float factor, float pillScaleFactor) {
            if (this.visibilityFactor == factor && this.pillScale == pillScaleFactor) return;
            if (this.visibilityFactor == 1f) {
                baseAlpha = view.getAlpha();
            }
            this.visibilityFactor = factor;
            this.pillScale = pillScaleFactor;
            view.setAlpha(baseAlpha * factor);
            float scale = Math.min(AndroidUtilities.lerp(0.6f, 1f, factor), pillScaleFactor);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Prefers the measured width. Before measuring (width 0) it falls back to a positive lp.width,
     * e.g. an unmeasured 48dp icon gives 48 - 5 - 5 = 38dp. WRAP_CONTENT is negative, so it keeps
     * the measured value.
     */
    private static int getSlotWidth(View view) {
        LayoutParams lp = ((LayoutParams) view.getLayoutParams());
        return (view.getMeasuredWidth() > 0 || lp.width <= 0 ? view.getMeasuredWidth() : lp.width) + lp.leftMargin + lp.rightMargin;
    }

    /**
     * A menu item decides for itself and only goes GONE if it is still not shown. Any other view
     * goes GONE directly.
     */
    private static void hideSlotView(View view) {
        if (view instanceof SimpleActionBarMenuItem) {
            ((SimpleActionBarMenuItem) view).onHideFinished();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A menu item that is hiding but still VISIBLE counts as not visible here, which is what lets
     * it animate out.
     */
    private static boolean isSlotVisible(View view) {
        return view.getVisibility() != View.GONE && (!(view instanceof SimpleActionBarMenuItem) || ((SimpleActionBarMenuItem) view).isItemShown());
    }

    /**
     * First clears every inAnimator flag, then sets it again for each item the animator still
     * holds, so onLayout can tell which hidden views have finished. Each view's target left edge
     * is right - max(rightMost, rect.right) + rect.left + leftMargin. For right 300, rightMost
     * 100, rect.left 40 and margin -5, that gives 235, and the translation is 235 minus the
     * laid-out left. With a pill of 23dp, scale becomes 0.5.
     */
    private void applySlots() {
        for (Slot slot : slots.values()) {
            slot.inAnimator = false;
        }
        final float right = getWidth() - getPaddingRight();
        final float rightMost = listAnimator.bounds.width.value;
        // items shrink while the pill is narrower than 46dp
        final float scale = Math.min(1.0f, getPillWidth() / AndroidUtilities.dp(46f));
        for (Object o : listAnimator.items) {
            final ListItem e = (ListItem) o;
            final Slot slot = (Slot) e.item;
            final View view = slot.view;
            final LayoutParams lp = ((LayoutParams) view.getLayoutParams());
            final RectF rect = e.getRect();
            slot.inAnimator = true;
            view.setTranslationX(
                right - Math.max(rightMost, rect.right) + rect.left +
                lp.leftMargin - view.getLeft()
            );
            slot.setVisibilityFactor(e.getProgress(), scale);
        }
    }

    /**
     * Adds the 8dp padding in proportion to the animated expand value. With expand 0.5, only half
     * of dp(8) is added to the base width.
     */
    public float getPillWidth() {
        final ListBounds bounds = listAnimator.bounds;
        float pillExpand = bounds.expand.value;
        float pillBase = bounds.width.value;

        return pillBase + AndroidUtilities.dp(8) * pillExpand;
    }

    /**
     * Two visible 38dp icons give 76 + 8 = 84dp. With nothing visible it returns 0 rather than an
     * 8dp stub.
     */
    public float getTargetPillWidth() {
        float w = 0f;
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            View view = getChildAt(i);
            if (!isSlotVisible(view)) continue;
            w += getSlotWidth(view);
        }
        return w > 0 ? w + AndroidUtilities.dp(8) : 0;
    }

    /**
     * Runs after super has positioned the children, so applySlots computes translations against
     * the new getLeft values.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        visibleSlots.clear();
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            View view = getChildAt(i);
            Slot s = slots.get(view);
            if (s != null && isSlotVisible(view)) {
                visibleSlots.add(s);
            }
        }
        // Animates only if the view has been laid out before and no skip was requested. The first
        // layout therefore snaps into place.
        listAnimator.setItems(visibleSlots, !skipNextAnimation && isLaidOut());
        skipNextAnimation = false;
        applySlots();

        // hidden items that are no longer animated can be removed from layout
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            View view = getChildAt(i);
            Slot s = slots.get(view);
            if (s == null || s.inAnimator) continue;
            // Only views that are not yet GONE but are no longer shown get hidden. A view without
            // a Slot is skipped.
            if (view.getVisibility() != View.GONE && !isSlotVisible(view)) {
                hideSlotView(view);
            }
        }
        parentBar.invalidate();
    }

    /**
     * Starts true so the first layout is not animated. It is set by onItemShownChanged and
     * consumed by the next onLayout.
     */
    private boolean skipNextAnimation = true;

    /**
     * An action-mode menu animates only while action mode is showing with a factor above 0.
     */
    public boolean canAnimateItems() {
        return isLaidOut() && parentBar.isAnimationsAllowed() && (
            !isActionMode || (parentBar.isActionModeShowed() && parentBar.getActionModeFactor() > 0)
        );
    }

    public void onItemShownChanged(boolean animate) {
        if (!animate || !parentBar.isAnimationsAllowed())
            skipNextAnimation = true;
        // The layout pass rebuilds the visible list and passes it to the animator.
        requestLayout();
    }

    /**
     * Returns null when no view has this tag or when the match is not a SimpleActionBarMenuItem.
     */
    public SimpleActionBarMenuItem getItem(int id) {
        final View view = findViewWithTag(id);
        if (view instanceof SimpleActionBarMenuItem) {
            return (SimpleActionBarMenuItem) view;
        }
        return null;
    }

    /**
     * Toggles only the first visible item that has a submenu.
     */
    public void onMenuButtonPressed() {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof ActionBarMenuItem && view.getVisibility() == VISIBLE) {
                ActionBarMenuItem item = (ActionBarMenuItem) view;
                if (item.hasSubMenu()) {
                    item.toggleSubMenu();
                    break;
                }
            }
        }
    }

    public void hideAllPopupMenus() {
        int childCount = getChildCount();
        for (int a = 0; a < childCount; a++) {
            View child = getChildAt(a);
            if (child instanceof ActionBarMenuItem) {
                ((ActionBarMenuItem) child).closeSubMenu();
            }
        }
    }

    /**
     * Text items and icon items get different selector styles over the same background color.
     */
    public void updateItemsColors() {
        final int color = parentBar.getItemsColor(isActionMode);
        final int bgColor = parentBar.getItemsBackgroundColor(isActionMode);
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            View view = getChildAt(i);
            if (!(view instanceof ActionBarMenuItem)) continue;
            ActionBarMenuItem item = (ActionBarMenuItem) view;
            item.setIconColor(color);
            if (item.textView != null) {
                item.textView.setTextColor(color);
            }
            item.setBackground(Theme.createSelectorDrawable(bgColor, item.textView != null ? 5 : 1));
        }
    }

    public void clearItems() {
        // Each removed child passes through onViewRemoved, which drops its Slot.
        removeAllViews();
    }
}
