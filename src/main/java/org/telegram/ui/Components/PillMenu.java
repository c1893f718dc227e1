/*
 * Builds a popup of rows anchored to a glass pill and opens it through a
 * SimpleActionBarMenuOverlay, acting as that overlay's MenuOverlayHost, which answers its layout
 * and glass queries. show() measures the window space above and below the pill to choose fromBelow
 * and extraBelow, which the overlay later reads through isMenuFromPillBelow, getMenuExtraBelow and
 * getMenuItemGlassRect. A row tap stores its action in pendingAction and closes the overlay, and
 * the close callback registered in show() then runs that action followed by onClosed.
 * setMenuOverlay tracks whether the menu is shown and hides the pill's glass meanwhile, while
 * setMenuGlassFrostedProgress forwards progress and can close the overlay once progress falls
 * back. Rows added after show() do not change the size computed for that opening.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.MenuOverlayHost;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

import unnamed.FrostedGlassState;

// A menu anchored to a glass pill and shown through a SimpleActionBarMenuOverlay.
// Row actions run only after the menu has closed.
public class PillMenu implements MenuOverlayHost {

	private final Context context;
	private final View menuView;
	private final ChannelMembershipMenu.PillGlass pill;
	private final SimpleActionBarMenuOverlay overlay;
	private final BlurredBackgroundDrawableViewFactory glassFactory;
	@Nullable
	private final FrostedGlassState glassSource;
	private final BlurredBackgroundColorProvider menuColors;
	private final BlurredBackgroundColorProvider pillColors;
	private final Theme.ResourcesProvider resourcesProvider;
	private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;

	/**
	 * Pixel sum of the heights of rows added through addRow; rows pushed by openPage are not
	 * counted.
	 */
	private int rowsHeight;
	/**
	 * Pixels; zero or less means no cap in show() and is reported as-is by getMenuMaxHeight.
	 */
	private int maxHeight;
	private int extraBelow;
	private int bottomLimitInWindow = -1;
	/**
	 * Recomputed on every show(); read by the overlay through isMenuFromPillBelow and
	 * getMenuItemGlassRect.
	 */
	private boolean fromBelow = true;
	private boolean shown;
	private boolean wasOpen;
	/**
	 * Set only by a row tap and cleared by show() and dismiss(), so a close not started by a row
	 * runs no row action.
	 */
	private Runnable pendingAction;
	private Runnable onClosed;
	private Utilities.Callback<Float> onProgress;

	public PillMenu(
			Context context,
			View menuView,
			ChannelMembershipMenu.PillGlass pill,
			SimpleActionBarMenuOverlay overlay,
			BlurredBackgroundDrawableViewFactory glassFactory,
			@Nullable FrostedGlassState glassSource,
			BlurredBackgroundColorProvider menuColors,
			BlurredBackgroundColorProvider pillColors,
			Theme.ResourcesProvider resourcesProvider
	) {
		this.context = context;
		this.menuView = menuView;
		this.pill = pill;
		this.overlay = overlay;
		this.glassFactory = glassFactory;
		this.glassSource = glassSource;
		this.menuColors = menuColors;
		this.pillColors = pillColors;
		this.resourcesProvider = resourcesProvider;
		// Root page built with the swipe-back flag, which openPage needs because it pushes pages
		// through getSwipeBack().
		layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(
				context, R.drawable.popup_fixed_alert2, resourcesProvider, ActionBarPopupWindow.ActionBarPopupWindowLayout.FLAG_USE_SWIPEBACK
		);
	}

	// Appends one row; the menu sizes to the stack. Tapping a row runs the
	// action after the menu closes.
	public PillMenu addRow(View row, int heightDp, Runnable action) {
		row.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(
				Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), .12f
		), Theme.RIPPLE_MASK_ALL));
		row.setMinimumWidth(AndroidUtilities.dp(220));
		row.setOnClickListener(v -> handleRowClick(action, v));
		layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
		// Heights add up in pixels, e.g. two 48dp rows give rowsHeight = dp(96).
		rowsHeight += AndroidUtilities.dp(heightDp);
		return this;
	}

	public PillMenu setMaxHeight(int maxHeightDp) {
		maxHeight = AndroidUtilities.dp(maxHeightDp);
		return this;
	}

	// The last window y the menu may reach; a non-positive value means the
	// visible display frame's bottom is used.
	public PillMenu setBottomLimit(int bottomYInWindow) {
		bottomLimitInWindow = bottomYInWindow;
		return this;
	}

	public void show() {
		// A second show() while open is ignored, so the side and extra space are not recomputed
		// mid-display.
		if (isShowing()) return;
		RectF pillRect = new RectF();
		pill.getGlassRect(pillRect);
		View owner = pill.getGlassOwner();
		int[]loc = new int[2];
		// The pill rect is added to the owner's window y, so it is taken as relative to the owner
		// view.
		owner.getLocationInWindow(loc);
		Rect vis = new Rect();
		owner.getWindowVisibleDisplayFrame(vis);
		// Rows plus 24dp, capped by maxHeight; two 48dp rows give 120dp, or 100dp with
		// setMaxHeight(100).
		int menuH = Math.min(maxHeight > 0 ? maxHeight : Integer.MAX_VALUE, rowsHeight + AndroidUtilities.dp(24));
		// A positive bottom limit can only shrink the space below, never extend it past the
		// visible frame.
		int limit = bottomLimitInWindow > 0 ? Math.min(vis.bottom, bottomLimitInWindow) : vis.bottom;
		float spaceBelow = limit - (loc[1] + pillRect.bottom);
		float spaceAbove = loc[1] + pillRect.top - vis.top;
		// fromBelow holds only when the menu does not fit below and the space below is not larger
		// than above; e.g. below 300px, above 500px, menu 400px gives fromBelow true.
		fromBelow = !(spaceBelow >= menuH) && !(spaceBelow > spaceAbove);
		// When the menu comes from the pill below it but the space above is too
		// short, the shortfall may reach below, keeping an 8dp margin there.
		extraBelow = fromBelow && spaceAbove < menuH
				? (int) Math.max(0, Math.min(spaceBelow - AndroidUtilities.dp(8), menuH - spaceAbove))
				: 0;
		// Drops any action left from an earlier opening.
		pendingAction = null;
		// Registered on every show, replacing the overlay's previous close callback so this menu's
		// actions run.
		overlay.setOnClosed(() -> {
			runPendingAction();
		});
		overlay.open(this, layout);
	}

	public boolean isShowing() {
		return overlay.isShown(this);
	}

	public void dismiss() {
		pendingAction = null;
		// pendingAction is cleared first, so only onClosed runs after this close.
		if (isShowing()) overlay.close(true);
	}

	// Pushes a sub-page with a back row onto the swipe-back stack; its rows run
	// their action after the menu closes, like any row.
	public PillMenu openPage(List<View> rows, List<Runnable> actions, int heightDp) {
		ActionBarPopupWindow.ActionBarPopupWindowLayout page = new ActionBarPopupWindow.ActionBarPopupWindowLayout(
				context, R.drawable.popup_fixed_alert2, resourcesProvider
		);
		ActionBarMenuItem back = ActionBarMenuItem.addItem(
				page,
				R.drawable.msg_arrow_back,
				LocaleController.getString(R.string.Back),
				false,
				resourcesProvider
		);
		// The back row pops this page and returns to the previous one.
		back.setOnClickListener(v -> layout.getSwipeBack().closeForeground());
		page.addView(new ActionBarPopupWindow.GapView(context, resourcesProvider), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
		for (int i = 0; i < rows.size(); i++) {
			View row = rows.get(i);
			// actions is indexed alongside rows, so it must hold at least rows.size() entries or
			// get throws.
			Runnable action = actions.get(i);
			row.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(
					Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), .12f
			), Theme.RIPPLE_MASK_ALL));
			row.setMinimumWidth(AndroidUtilities.dp(220));
			row.setOnClickListener(v -> handlePageRowClick(action, v));
			page.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
		}
		// The page's rows are not added to rowsHeight, so show()'s side choice ignores them.
		layout.getSwipeBack().openForeground(layout.addViewToSwipeBack(page));
		return this;
	}

	// Runs after the menu has closed, following any pending row action.
	public PillMenu setOnClosed(Runnable onClosed) {
		this.onClosed = onClosed;
		return this;
	}

	// Receives every frosted-glass progress value the overlay reports.
	public PillMenu setOnProgress(Utilities.Callback<Float> onProgress) {
		this.onProgress = onProgress;
		return this;
	}

	@Override
	public View getMenuView() {
		return menuView;
	}

	@Override
	@NonNull
	public View getMenuHostView() {
		return pill.getGlassOwner();
	}

	@Override
	public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
		pill.getGlassRect(out);
		// Extend the pill's glass rect by 6dp, at the bottom or the top
		// depending on the side the menu comes from.
		if (fromBelow) {
			out.bottom += AndroidUtilities.dp(6);
		} else {
			out.top -= AndroidUtilities.dp(6);
		}
		// Always reports a rect, shaped by the side chosen in the last show().
		return true;
	}

	@Override
	public final boolean hasGlassUnderMenu(ActionBarMenuItem item) {
		return true;
	}

	@Override
	public final boolean hasButtonGlass() {
		return true;
	}

	@Override
	public final boolean keepsButtonGlassUnderMenu() {
		return false;
	}

	@Override
	public int getButtonsGlassBackgroundColor() {
		// The pill glass uses pillColors, while the menu glass uses menuColors.
		return pillColors.getBackgroundColor();
	}

	@Override
	@Nullable
	public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
		return pillColors;
	}

	@Override
	@Nullable
	public BlurredBackgroundDrawable createMenuGlass(View buttonsBackground) {
		// Menu glass takes menuColors with a 22dp corner radius and 6dp padding.
		return glassFactory.create(buttonsBackground)
				.setColorProvider(menuColors)
				.setRadius(AndroidUtilities.dp(22))
				.setPadding(AndroidUtilities.dp(6));
	}

	@Override
	public boolean isMenuCentered() {
		return true;
	}

	@Override
	public final boolean isMenuCentered(ActionBarMenuItem item) { return false; }

	@Override
	public final boolean isMenuAlignedStart() {
		return false;
	}

	@Override
	public boolean isMenuFromPillBelow() {
		return fromBelow;
	}

	@Override
	public int getMenuExtraBelow() {
		return extraBelow;
	}

	@Override
	public int getMenuMaxHeight() {
		return maxHeight;
	}

	@Override
	@Nullable
	public Theme.ResourcesProvider getMenuResourcesProvider() {
		return resourcesProvider;
	}

	private void handleRowClick(Runnable action, View ignored) {
		// Taps while the overlay is not open are dropped and leave pendingAction unchanged.
		if (!overlay.isOpened()) return;
		pendingAction = action;
		overlay.close(true);
	}

	private void handlePageRowClick(Runnable action, View ignored) {
		// Same flow as handleRowClick: store the action, then close with animation.
		if (!overlay.isOpened()) return;
		pendingAction = action;
		overlay.close(true);
	}

	private void closeOverlay() {
		// Closes without animation, unlike row taps and dismiss().
		overlay.close(false);
	}

	private void runPendingAction() {
		// Cleared before running, so a close triggered from inside the action cannot run it again.
		Runnable action = pendingAction;
		pendingAction = null;
		if (action != null) action.run();
		if (onClosed != null) onClosed.run();
	}

	@Override
	@Nullable
	public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
		return menuColors;
	}

	@Override
	public boolean hasMenuGlassStroke() {
		return true;
	}

	@Override
	public int getMenuDimAlpha() {
		// Alpha out of 255, so 51 is a 20% dim.
		return 51;
	}

	@Override
	public final boolean isMenuContentFadeByShape() {
		return false;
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
	@Nullable
	public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
		// Null whenever setMenuOverlay last received null.
		return shown ? overlay : null;
	}

	@Override
	public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem anchor) {
		// The pill's own glass stays hidden while the menu is shown and comes back when the
		// overlay is cleared.
		shown = overlay != null;
		pill.setGlassHidden(shown);
	}

	@Override
	public void setMenuGlassFrostedProgress(float progress) {
		// The optional glass source and the progress listener receive the same value.
		if (glassSource != null) glassSource.setFrostedProgress(progress);
		if (onProgress != null) onProgress.run(progress);
		// After the menu was fully open, a progress falling back near zero while
		// the overlay is no longer open closes it without animation.
		if (progress > .9f) wasOpen = true;
		// Requiring shown keeps this from firing after the overlay has been cleared, and resetting
		// wasOpen lets it fire once per opening.
		if (wasOpen && progress < .06f && !overlay.isOpened() && shown) {
			wasOpen = false;
			// Deferred so the close does not run inside the current progress report.
			overlay.post(this::closeOverlay);
		}
	}
}
