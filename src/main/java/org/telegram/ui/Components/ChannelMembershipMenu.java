/*
 * Holds a popup list of channel membership actions and opens it through a shared
 * SimpleActionBarMenuOverlay, acting as that overlay's host. The overlay calls setMenuOverlay on
 * open and close; this updates shown, shows the source's center menu and hides the pill's glass. A
 * tapped item does not run at once: its action is stored, the overlay closes with animation, and
 * the close callback runs the action. The many fixed getters set how the overlay places and styles
 * the menu relative to the pill.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.MenuOverlayHost;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.chat.layouts.ChatActivityChannelButtonsLayout;

import unnamed.FrostedGlassState;

/** Channel membership actions menu, shown through a shared menu overlay. */
public class ChannelMembershipMenu implements MenuOverlayHost {

	private final ChatActivityChannelButtonsLayout source;
	private final PillGlass pill;

	private final SimpleActionBarMenuOverlay overlay;
	private final BlurredBackgroundDrawableViewFactory glassFactory;
	private final BlurredBackgroundColorProvider menuColors;
	private final BlurredBackgroundColorProvider pillColors;
	private final Theme.ResourcesProvider resourcesProvider;

	private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
	/**
	 * Follows the overlay through setMenuOverlay; pendingAction holds at most one action until the
	 * overlay reports closed.
	 */
	private boolean shown;
	private Runnable pendingAction;
	@Nullable
	private final FrostedGlassState glassSource;

	public ChannelMembershipMenu(
			ChatActivityChannelButtonsLayout source,
			PillGlass pill,
			SimpleActionBarMenuOverlay overlay,
			BlurredBackgroundDrawableViewFactory glassFactory,
			@Nullable FrostedGlassState glassSource,
			BlurredBackgroundColorProvider menuColors,
			BlurredBackgroundColorProvider pillColors,
			Theme.ResourcesProvider resourcesProvider
	) {
		this.source = source;
		this.pill = pill;
		this.overlay = overlay;
		this.glassFactory = glassFactory;
		this.glassSource = glassSource;
		this.menuColors = menuColors;
		this.pillColors = pillColors;
		this.resourcesProvider = resourcesProvider;
		layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(source.getContext(), resourcesProvider);
	}

	public ChannelMembershipMenu add(int icon, CharSequence text, Runnable onClick) {
		return add(icon, text, false, onClick);
	}

	/**
	 * Red items use the red key for text, icon and selector, with the selector at 0.12 alpha;
	 * returns this so calls can chain.
	 */
	public ChannelMembershipMenu add(int icon, CharSequence text, boolean red, Runnable onClick) {
		ActionBarMenuSubItem item = new ActionBarMenuSubItem(source.getContext(), false, false, resourcesProvider);
		item.setPadding(dp(18), 0, dp(18), 0);
		item.setMinimumWidth(dp(232));
		item.setTextAndIcon(text, icon);

		int textKey = red ? Theme.key_text_RedRegular : Theme.key_actionBarDefaultSubmenuItem;
		int iconKey = red ? Theme.key_text_RedRegular : Theme.key_actionBarDefaultSubmenuItemIcon;
		item.setColorKeys(textKey, iconKey);
		item.setSelectorColorKey(red ? Theme.key_text_RedRegular : Theme.key_actionBarDefaultSubmenuItem, 0.12f);
		item.setOnClickListener(v -> handleItemClick(onClick, v));
		layout.addView(item, LayoutHelper.createLinear(-1, 48));
		return this;
	}

	public ChannelMembershipMenu clear() {
		layout.removeInnerViews();
		return this;
	}

	public boolean isShowing() {
		return overlay.isShown(this);
	}

	public void show() {
		if (isShowing()) return;
		// Skips the open when the container is detached or has zero width. It clears any stale
		// action before setting the close callback.
		if (!source.getContainer().isAttachedToWindow() || source.getContainer().getWidth() == 0) return;
		pendingAction = null;
		overlay.setOnClosed(this::runPendingAction);
		overlay.open(this, layout);
	}

	public void dismiss() {
		// Clearing the action first means a dismissal never runs a previously tapped item; dismiss
		// animates and dismissImmediately does not.
		pendingAction = null;
		if (isShowing()) overlay.close(true);
	}

	public void dismissImmediately() {
		pendingAction = null;
		if (isShowing()) overlay.close(false);
	}

	@Override
	public View getMenuView() {
		return source.getContainer();
	}

	@NonNull
	@Override
	public View getMenuHostView() {
		return pill.getGlassOwner();
	}

	@Override
	public final boolean hasButtonGlass() {
		return true;
	}

	@Override
	public final int getMenuRise() {
		return 0;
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
	public final int getMenuMaxHeight() {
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
	public final boolean isMenuContentFadeByShape() {
		return false;
	}

	@Nullable
	@Override
	public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
		return pillColors;
	}

	@Nullable
	@Override
	public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
		return menuColors;
	}

	@Nullable
	@Override
	public Theme.ResourcesProvider getMenuResourcesProvider() {
		return resourcesProvider;
	}

	@Nullable
	@Override
	public BlurredBackgroundDrawable createMenuGlass(View userView) {
		// Menu glass with a 22 dp corner radius, 6 dp padding and the menu color provider.
		return glassFactory.create(userView)
				.setColorProvider(menuColors)
				.setRadius(dp(22))
				.setPadding(dp(6));
	}

	@Override
	public boolean hasMenuGlassStroke() {
		return true;
	}

	@Override
	public void setMenuGlassFrostedProgress(float value) {
		// Frosted progress goes to the glass state only when one was given.
		if (glassSource != null) {
			glassSource.setProgress(value);
		}
	}

	@Override
	public final boolean isMenuCentered(org.telegram.ui.ActionBar.ActionBarMenuItem item) {
		return false;
	}

	@Override
	public boolean isMenuFromPillBelow() {
		return true;
	}

	@Override
	public final boolean hasGlassUnderMenu(org.telegram.ui.ActionBar.ActionBarMenuItem item) {
		return true;
	}

	@Override
	public final boolean keepsButtonGlassUnderMenu() {
		return false;
	}

	@Override
	public int getButtonsGlassBackgroundColor() {
		return pillColors.getBackgroundColor();
	}

	@Override
	public boolean getMenuItemGlassRect(org.telegram.ui.ActionBar.ActionBarMenuItem item, RectF outRect) {
		// The glass rectangle always comes from the pill, whatever item is passed, and is always
		// reported as found.
		pill.getGlassRect(outRect);
		return true;
	}

	@Nullable
	@Override
	public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
		return shown ? overlay : null;
	}

	@Override
	public void setMenuOverlay(
			@Nullable SimpleActionBarMenuOverlay menuOverlay,
			@Nullable org.telegram.ui.ActionBar.ActionBarMenuItem menuItem
	) {
		// A non-null overlay means open; opening hides the pill's own glass and shows the source's
		// center menu, and closing reverses both.
		shown = menuOverlay != null;
		source.setCenterMenuVisible(shown);
		pill.setGlassHidden(shown);
	}

	/**
	 * Item selected: keep its action and close the menu; the action runs once the overlay has
	 * closed.
	 */
	private void handleItemClick(Runnable onClick, View item) {
		// Taps while the overlay is not open are ignored, so a second tap during closing cannot
		// replace the stored action.
		if (!overlay.isOpened()) return;
		pendingAction = onClick;
		overlay.close(true);
	}

	private void runPendingAction() {
		// The action is cleared before it runs, so it runs at most once per close.
		Runnable action = pendingAction;
		pendingAction = null;
		if (action != null) action.run();
	}

	/**
	 * The pill the menu opens from: it gives the glass rectangle and owner view and hides its
	 * glass while the menu is open.
	 */
	public interface PillGlass {
		void getGlassRect(RectF outRect);

		void setGlassHidden(boolean hidden);
		View getGlassOwner();
	}
}
