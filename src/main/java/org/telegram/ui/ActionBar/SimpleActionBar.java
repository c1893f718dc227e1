/*
 * Builds a one-row app bar inside a FrameLayout. The row holds a back button, a centered title and
 * subtitle, a right-hand menu pill, an optional done button, an action-mode menu with its own
 * title, and an inline search field with filter chips. Three FactorAnimators drive 0..1 factors
 * for search, action mode and the search clear button. Each change of the first two reruns
 * applyFactors, which sets alpha, scale and translation on every child. dispatchDraw paints
 * frosted-glass pills behind the back, done, title, menu and search-close areas before drawing the
 * children, and getScrimOcclusions reports the same shapes as paths. Glass drawables exist only
 * after a factory arrives through setupGlass or setButtonsGlass. As a MenuOverlayHost, the bar
 * skips drawing its menu or title while an overlay has borrowed them.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

import unnamed.DevLog;
import unnamed.FactorAnimator;
import unnamed.FactorAnimatorListener;
import unnamed.FactorAnimation;
import unnamed.FrostedGlassState;
import unnamed.ButtonDefaults;
import unnamed.SearchFilterData;

/**
 * Children added from outside, meaning any view not listed by isOwnChild, are re-laid out by
 * onLayout so they sit vertically centered in the row, and they fade with the main factor. The
 * bar's own views are placed by margins that onMeasure writes before FrameLayout measures them.
 */
public class SimpleActionBar extends FrameLayout
        implements FactorAnimatorListener, NotificationCenter.NotificationCenterDelegate,
            Theme.Colorable, MenuOverlayHost, ItemOptions.ScrimOccluder {
    /**
     * These ids let onFactorChanged tell the clear-button animator apart from the two animators
     * whose changes trigger a full applyFactors pass.
     */
    private static final int ANIMATOR_SEARCH = 0;
    private static final int ANIMATOR_ACTION_MODE = 1;
    private static final int ANIMATOR_SEARCH_CLEAR = 2;
    /**
     * Shared by the search and action-mode animators, the title glass fade, the subtitle swap and
     * the default title interpolation, so these transitions stay in step.
     */
    static final long DURATION = 380L;
    /**
     * Search uses this shorter duration when there is no menu pill to morph from;
     * updateSearchInterpolator picks between it and DURATION.
     */
    private static final long SEARCH_FADE_DURATION = 220L;
    /**
     * Padding in dp added on each side of the title text. It widens both the title glass pill and
     * the touch area that TitleLayout.onTouchEvent tests.
     */
    private static final int TITLE_PILL_PADDING = 18;

    /**
     * No arrow next to the title
     */
    public static final int TITLE_ARROW_NONE = 0;
    /**
     * Drop-down arrow after the title
     */
    public static final int TITLE_ARROW_MENU = 1;
    /**
     * Right arrow after the title
     */
    public static final int TITLE_ARROW_FORWARD = 2;
    /**
     * Left arrow before the title
     */
    public static final int TITLE_ARROW_BACK = 3;

    /**
     * Implemented by an outside child view registered through setSearchCloseAnchor. When search
     * opens with no menu pill, the anchor morphs into the round close button. The glass rect it
     * reports, offset by the anchor's position, is the start shape that computeSearchCloseGlass
     * interpolates toward the 46dp circle at the right edge.
     */
    public interface SearchCloseAnchor {
        /** Morphs the anchor into the glass close-button look used in search mode (0..1). */
        void setSearchCloseMorph(float morph);
        /** The anchor's glass rect in its local coordinates, used to animate the glass in search mode. */
        void getSearchCloseGlassRect(RectF outRect);
    }

    /**
     * Used for every themed color lookup and handed to the search filter chips so they resolve
     * colors the same way.
     */
    final Theme.ResourcesProvider resourcesProvider;
    private final TitleLayout titleLayout;
    /**
     * Created lazily by createMenu. The many null checks below exist because a bar may have no
     * menu at all.
     */
    private SimpleActionBarMenu menu;
    /**
     * A second menu instance, created with the action-mode flag, that fades in while action mode
     * is shown. actionModeTitle and actionModeSubtitle are created alongside it or on demand.
     */
    private SimpleActionBarMenu actionMode;
    private AnimatedTextView actionModeTitle;
    private AnimatedTextView actionModeSubtitle;

    private LinearLayout searchFieldLayout;
    private LinearLayout searchFilterLayout;
    private EditTextBoldCursor searchField;
    /**
     * Holds text passed to setSearchFieldText before the field exists. openSearchField moves it
     * into the field and clears it.
     */
    private CharSequence pendingSearchFieldText;
    private CharSequence searchFieldHint;
    private TextView searchCaptionView;
    private ImageView searchClearButton;
    private ImageView searchCloseButton;
    /**
     * Optional outside child that becomes the search close button in circle mode. It must
     * implement SearchCloseAnchor, which setSearchCloseAnchor enforces.
     */
    private View searchCloseAnchor;

    private FrameLayout searchLayout;
    private SimpleActionBarDoneButton doneButton;

    /**
     * Set by the overlay through setMenuOverlay. A non-null overlay with a null openMenuItem means
     * the title, not a menu item, is shown in the overlay.
     */
    private SimpleActionBarMenuOverlay openMenuOverlay;
    private ActionBarMenuItem openMenuItem;

    private ActionBar.ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private SimpleActionBarMenuItem searchItem;

    /**
     * Resolved from the theme unless a setter marked the matching hasCustom flag. resolveColors
     * leaves custom values untouched across theme changes.
     */
    private int itemsColor;
    private int itemsActionModeColor;
    private int itemsBackgroundColor;
    private int itemsActionModeBackgroundColor;

    private boolean hasCustomItemsColor;
    private boolean hasCustomItemsBackgroundColor;
    private boolean hasCustomItemsActionModeColor;
    private boolean hasCustomItemsActionModeBackgroundColor;

    /**
     * Color provider from setupGlass. It is the fallback for every glass drawable when no
     * buttons-specific or menu-specific provider is set.
     */
    private BlurredBackgroundColorProvider glassColorProvider;
    /**
     * All button glass drawables are created together in createButtonsGlass, so if glassBack is
     * non-null the other three are too. glassTitle exists only while titleGlass is true.
     */
    private BlurredBackgroundDrawable glassBack;
    private BlurredBackgroundDrawable glassMenu;
    private BlurredBackgroundDrawable glassDone;
    private BlurredBackgroundDrawable glassSearchClose;
    private BlurredBackgroundDrawable glassTitle;
    private boolean titleGlass;

    @Nullable
    private FrostedGlassState menuGlassSource;

    @Nullable
    private BlurredBackgroundDrawableViewFactory menuGlassFactory;

    @Nullable
    private BlurredBackgroundDrawableViewFactory buttonsGlassFactory;

    @Nullable
    private BlurredBackgroundColorProvider menuGlassColorProvider;

    @Nullable
    private BlurredBackgroundColorProvider buttonsGlassColorProvider;

    /**
     * Supplies the overlay lazily on each open. When it is null or returns null, menus fall back
     * to their own popups.
     */
    private Utilities.Callback0Return<SimpleActionBarMenuOverlay> menuOverlayProvider;

    /**
     * Extra multiplier on the title alpha, applied in applyFactors on top of the search and
     * action-mode fades.
     */
    private float titlesAlpha = 1f;

    /**
     * The requested action-mode state. The animated progress lives in actionModeAnimator.factor
     * and can lag behind this flag during a transition.
     */
    private boolean actionModeVisible;
    /**
     * Fades the title glass pill in over DURATION while the title is clickable with a drop-down
     * arrow, and out otherwise.
     */
    private final AnimatedFloat titleGlassAlpha = new AnimatedFloat(
            this, 0L, DURATION, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Extra pixels added below the row to the bar's measured height. Nothing is laid out in this
     * space.
     */
    private int extraHeight;
    /**
     * A negative value means fall back to AndroidUtilities.statusBarHeight. This only matters
     * while occupyStatusBar is true.
     */
    private int statusBarInset = -1;
    private boolean occupyStatusBar = true;

    private int subtitleColor;
    private int titleColor;
    private boolean hasCustomTitleColor;
    private boolean hasCustomSubtitleColor;
    /**
     * A negative value means use ActionBar.getCurrentActionBarHeight(). glassMenuRadius caches the
     * last radius given to glassMenu so it is not re-set every frame.
     */
    private int rowHeight = -1;
    private float glassMenuRadius = -1f;

    /**
     * When true, onTouchEvent stops consuming touches on empty areas of the bar.
     */
    private boolean forceSkipTouches;
    private boolean menuGlassStroke = true;

    /**
     * Scratch rect for the search-close glass in dispatchDraw, kept as a field to avoid allocating
     * while drawing.
     */
    private final RectF searchCloseRect = new RectF();


    /**
     * Ordered list of active search chips. Non-removable entries survive clearSearchFilters and
     * closing the search field.
     */
    private final ArrayList<SearchFilterData> searchFilters = new ArrayList<>();

    /**
     * Chosen each time search opens. It is true when an anchor is set and no menu pill exists. In
     * that case the clear button is hidden, a separate round close button is shown, and the search
     * pill stops 52dp short of the right edge.
     */
    private boolean searchCloseCircle;

    /**
     * Each animator calls back into onFactorChanged with its id. Only the search and action-mode
     * ones reflow the whole bar.
     */
    private final FactorAnimator searchAnimator = new FactorAnimator(ANIMATOR_SEARCH, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, false);
    private final FactorAnimator actionModeAnimator = new FactorAnimator(ANIMATOR_ACTION_MODE, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, false);
    private final FactorAnimator searchClearAnimator = new FactorAnimator(ANIMATOR_SEARCH_CLEAR, this, CubicBezierInterpolator.EASE_OUT_QUINT, 250L, false);
    /**
     * The requested search state, as opposed to the animated searchAnimator.factor.
     */
    private boolean searchFieldVisible;

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }

    private int getRowHeight() {
        // A rowHeight of 0 is honored, since only negative values fall back to the default action
        // bar height.
        return rowHeight >= 0 ? rowHeight : ActionBar.getCurrentActionBarHeight();
    }

    private int getRowTop() {
        // Top of the content row. It is 0 when the bar does not occupy the status bar, otherwise
        // the explicit inset or the system status bar height.
        return occupyStatusBar ? (statusBarInset >= 0 ? statusBarInset : AndroidUtilities.statusBarHeight) : 0;
    }

    private boolean hasActionModeSubtitle() {
        // setActionModeSubtitle stores a non-null tag only for non-empty subtitles, so the tag
        // acts as the presence flag that onMeasure uses to choose the two-line layout.
        return actionModeSubtitle != null &&
                actionModeSubtitle.getTag() != null;
    }

    private boolean hasBackButton() {
        // A back button counts as present only when it has a drawable. Without one, the view still
        // appears during action mode to show the close icon.
        return backButton.drawable != null;
    }

    private ActionBarMenuItem.ActionBarMenuItemSearchListener getSearchListener() {
        return searchItem != null ? searchItem.getSearchListener() : null;
    }

    private boolean hasMenuPill() {
        // True only for a visible menu with positive pill width. This decides both the search
        // close mode and the search animation timing.
        return menu != null && menu.getVisibility() != View.GONE && menu.getPillWidth() > 0;
    }

    private float getSearchPillLeft() {
        // With a back button, the search pill starts at 58dp: a 6dp margin, the 46dp back button
        // and a 6dp gap. Without one, it starts at the 6dp edge margin.
        return dp(hasBackButton() ? 58 : 6);
    }

    private float getTitlePillLeft(SimpleTextView title) {
        // Returns the pill's left edge in the bar's coordinates. It is the title's text start
        // inside titleLayout plus titleLayout's X, minus the padding. With no title view it falls
        // back to the layout's horizontal center.
        return titleLayout.getX() +
                (title != null ? title.getTextStartX() : titleLayout.getWidth() / 2f) -
                dp(TITLE_PILL_PADDING);
    }

    private float getTitlePillRight(SimpleTextView title) {
        // Right edge uses the same start point, plus text width, plus side drawable size such as
        // the arrow, plus padding. For a title starting at 120px, 100px wide with a 20px arrow and
        // 18px padding at density 1, the pill spans 102..258.
        return titleLayout.getX() +
                (title != null ? title.getTextStartX() : titleLayout.getWidth() / 2f) +
                        (title != null ? title.getTextWidth() + title.getSideDrawablesSize() : 0) +
                        dp(TITLE_PILL_PADDING);
    }

    private float getTitlePillLeft() {
        return getTitlePillLeft(titleLayout.titleViews[0]);
    }

    private float getTitlePillRight() {
        return getTitlePillRight(titleLayout.titleViews[0]);
    }

    private static void setMargins(View view, int left, int top, int right) {
        // Mutates the existing params object without calling setLayoutParams. It only takes effect
        // because every caller is onMeasure, which then calls super.onMeasure in the same pass.
        // The bottom margin is left as it was.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = right;
    }

    /**
     * Sets done button layout size and translate Y
     */
    public void setDoneButtonCompact(float value,
                                     int size,
                                     int translateY) {
        // Identical values return early so callers that push the same compact state every frame do
        // not re-run transforms and invalidate.
        if (doneCompact == value &&
                doneCompactHeight == size && doneCompactTop == translateY) {
            return;
        }
        doneCompact = value;
        doneCompactHeight = size;
        doneCompactTop = translateY;
        applyDoneButtonFactors();
        invalidate();
    }

    /**
     * Positions the done button: it fades with its own visible factor and is hidden
     * multiplicatively by both search and action mode. It can also shrink into a compact slot at
     * the top right.
     */
    private void applyDoneButtonFactors() {
        if (doneButton == null) {
            return;
        }

        final float mainFactor = 1f - getSearchFactor();
        final float buttonFactor = (1f - getActionModeFactor()) * mainFactor;
        // With no search, action mode at 0.5 and a fully visible button, alphaFactor = 1 * 0.5 * 1
        // = 0.5.
        final float alphaFactor = doneButton.getVisibleFactor() * buttonFactor;
        setAlphaAndVisibility(doneButton, alphaFactor);
        float scale;
        // Glass buttons scale from 0.6 tied to alpha, so the glass drawn behind them in
        // dispatchDraw shrinks with them. Plain buttons only dip to 0.8 and follow the button's
        // own shown factor.
        if (doneButton.drawsGlass()) {
            scale = AndroidUtilities.lerp(
                    0.600f,
                    1f,
                    alphaFactor
            );
        } else {
            scale = AndroidUtilities.lerp(
                    0.800f,
                    1f,
                    doneButton.getShownFactor() * buttonFactor
            );
        }
        // Compact mode only applies when both the factor and the target height are positive. At
        // full compact, scale is multiplied by target height / 46dp, capped at 1. For example, a
        // 32dp target gives about 0.70.
        if (doneCompact > 0 && doneCompactHeight > 0) {
            final int buttonHeightDp = dp(46);
            scale *= AndroidUtilities.lerp(
                    1f,
                    Math.min(1f, doneCompactHeight / (float) buttonHeightDp),
                    doneCompact
            );

            // place it at the top
            doneButton.setPivotX(doneButton.getWidth());
            doneButton.setPivotY(0);

            doneButton.setTranslationY(
                    AndroidUtilities.lerp(
                            0,
                            doneCompactTop - (getRowHeight() - buttonHeightDp) / 2f,
                            doneCompact
                    )
            );
        } else {
            // Pivots and translation are restored only when something is left over from compact
            // mode. The height > 0 check skips views that have not been laid out yet, whose
            // centered pivot would be meaningless.
            if (
                    doneButton.getTranslationY() != 0 ||
                    doneButton.getPivotY() == 0 && doneButton.getHeight() > 0
            ) {
                doneButton.setPivotX(doneButton.getWidth() / 2f);
                doneButton.setPivotY(doneButton.getHeight() / 2f);
                doneButton.setTranslationY(0);
            }
        }
        doneButton.setScaleX(scale);
        doneButton.setScaleY(scale);
    }

    /**
     * The central pass run on every search or action-mode factor change and on most state changes.
     * It derives three weights and applies them to every child. searchToAction means search shown
     * and not covered by action mode; actionToMain means neither search nor action mode. For
     * example, search 1 with action 0 gives searchToAction 1 and actionToMain 0, so the title and
     * menu vanish and the search layout is fully opaque.
     */
    private void applyFactors() {
        final float searchFactor = getSearchFactor();
        final float actionModeFactor = getActionModeFactor();
        final float actionMainFactor = 1f - actionModeFactor;
        final float searchToAction = searchFactor * actionMainFactor;
        final float actionToMain = (1f - searchFactor) * actionMainFactor;
        final float titleBackFactor = titlesAlpha * actionToMain;

        // title layout factors
        {
            // title fades out when search field appears
            float targetScale = AndroidUtilities.lerp(1f, 0.94f, Math.max(searchFactor, actionModeFactor));
            setAlphaAndVisibility(titleLayout, titleBackFactor);
            titleLayout.setScaleX(targetScale);
            titleLayout.setScaleY(targetScale);
        }

        // done button factors
        applyDoneButtonFactors();

        // layout factors
        {
            if (menu != null) {
                // The menu is pushed left by the done button's current animated width plus gap, so
                // the two stay side by side while the button appears or hides.
                float targetTranslationX = -getDoneButtonSpace(false);
                menu.setTranslationX(targetTranslationX);

                setAlphaAndVisibility(menu, actionToMain);
                float targetScale = AndroidUtilities.lerp(0.7f, 1f, actionToMain);
                // Pivot sits 19dp in from the right edge, so the 0.7..1 scale grows and shrinks
                // around the rightmost icon rather than the menu center.
                menu.setPivotX(menu.getWidth() - dp(19));
                menu.setPivotY(menu.getHeight() / 2f);
                menu.setScaleX(targetScale);
                menu.setScaleY(targetScale);
            }

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                // Own children are handled one by one below. GONE children are skipped so this
                // pass never makes them visible.
                if (isOwnChild(child) || child.getVisibility() == GONE) {
                    continue;
                }
                // In circle mode the anchor stays fully opaque while it morphs and is hidden only
                // once the morph reaches 1, when the search-close glass and button fully replace
                // it. Outside circle mode it fades like any other foreign child.
                if (child == searchCloseAnchor) {
                    float morph = searchCloseCircle ? searchToAction : 0f;
                    ((SearchCloseAnchor) child).setSearchCloseMorph(morph);
                    if (searchCloseCircle) {
                        setAlphaAndVisibility(child, morph < 1f ? 1f : 0f);
                    } else {
                        setAlphaAndVisibility(child, actionToMain);
                    }
                    continue;
                }
                setAlphaAndVisibility(child, actionToMain);
            }
            if (actionMode != null) {
                setAlphaAndVisibility(actionMode, actionModeFactor);
                float targetScale = AndroidUtilities.lerp(0.7f, 1f, actionModeFactor);
                actionMode.setPivotX(actionMode.getWidth() - dp(19));
                actionMode.setPivotY(actionMode.getHeight() / 2f);
                actionMode.setScaleX(targetScale);
                actionMode.setScaleY(targetScale);
            }
            if (actionModeTitle != null) {
                setAlphaAndVisibility(actionModeTitle, actionModeFactor);
                // The action-mode title slides in from 16dp to the left. translationX is -16dp at
                // factor 0 and 0 at factor 1.
                actionModeTitle.setTranslationX(-dp(16) * actionMainFactor);
            }
            if (actionModeSubtitle != null) {
                setAlphaAndVisibility(actionModeSubtitle, actionModeFactor);
                actionModeSubtitle.setTranslationX(-dp(16) * actionMainFactor);
            }
            if (searchCloseButton != null) {
                // The round close button exists only in circle mode. It fades and scales from 0.5
                // with the search weight, following the glass circle computed in
                // computeSearchCloseGlass.
                float m = searchCloseCircle ? searchToAction : 0f;
                setAlphaAndVisibility(searchCloseButton, m);
                searchCloseButton.setScaleX(AndroidUtilities.lerp(0.5f, 1f, m));
                searchCloseButton.setScaleY(AndroidUtilities.lerp(0.5f, 1f, m));
            }
            if (searchLayout != null) {
                setAlphaAndVisibility(searchLayout, searchToAction);
                // The search layout follows the expanding menu pill's left edge, never moving left
                // of its own margin. drawChild also clips it to the pill until search is fully
                // open, so the field appears to grow out of the pill.
                computeMenuPill(menuPillRect);
                searchLayout.setTranslationX(Math.max(0f, menuPillRect.left - getSearchPillLeft()));
            }
            // With a drawable the back button always stays fully visible, and its own drawable
            // handles the action-mode close morph. Without one it exists only to show the close
            // icon, so it fades and scales from 0.6 with the action-mode factor and becomes GONE
            // at 0.
            if (hasBackButton()) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setAlpha(1f);
                backButton.setScaleX(1f);
                backButton.setScaleY(1f);
            } else {
                backButton.setVisibility(actionModeFactor > 0f ? View.VISIBLE : View.GONE);
                backButton.setAlpha(actionModeFactor);
                backButton.setScaleX(AndroidUtilities.lerp(0.6f, 1f, actionModeFactor));
                backButton.setScaleY(AndroidUtilities.lerp(0.6f, 1f, actionModeFactor));
            }
            backButton.invalidate();
        }

        invalidate();
    }

    private static float getScaledCenter(
            float x,
            int dim,
            float pivot,
            float scale
    ) {
        return x + pivot + scale * (dim / 2f - pivot);
    }

    private void addButtonOcclusion(
            View button,
            Utilities.Callback<Path> addOcclusion
    ) {
        // Builds a fully rounded rect matching the button's scaled bounds, with corner radius
        // equal to half its scaled height. The same occlusionPath is rewound and reused for every
        // shape, so the callback must use or copy it before returning.
        float buttonX = getScaledCenter(
                button.getX(),
                button.getWidth(),
                button.getPivotX(),
                button.getScaleX()
        );
        float buttonY = getScaledCenter(
                button.getY(),
                button.getHeight(),
                button.getPivotY(),
                button.getScaleY()
        );
        float halfW = (button.getWidth() / 2f) * button.getScaleX();
        float halfH = (button.getHeight() / 2f) * button.getScaleY();
        occlusionRect.set(
                buttonX - halfW,
                buttonY - halfH,
                buttonX + halfW,
                buttonY + halfH
        );
        occlusionPath.rewind();
        occlusionPath.addRoundRect(occlusionRect, halfH, halfH, Path.Direction.CW);
        addOcclusion.run(occlusionPath);
    }

    @Override
    public void getScrimOcclusions(Utilities.Callback<Path> addOcclusion) {
        if (glassBack != null &&
                backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0f) {
            addButtonOcclusion(backButton, addOcclusion);
        }

        if (glassDone != null && doneButton != null && doneButton.drawsGlass() &&
                doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0f) {
            addButtonOcclusion(doneButton, addOcclusion);
        }

        if (glassMenu != null &&
                computeMenuPill(occlusionRect) > 0f && occlusionRect.width() > 0) {
            occlusionPath.rewind();
            occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2, occlusionRect.height() / 2, Path.Direction.CW);
            addOcclusion.run(occlusionPath);
        }
        if (glassSearchClose != null && computeSearchCloseGlass(occlusionRect)) {
            occlusionPath.rewind();
            occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2, occlusionRect.height() / 2, Path.Direction.CW);
            addOcclusion.run(occlusionPath);
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (isOwnChild(child) || child.getVisibility() != VISIBLE || child.getAlpha() <= 0f) continue;
            if (!(child.getBackground() instanceof BlurredBackgroundDrawable)) continue;
            // While the anchor is morphing into the close circle, the circle's glass was already
            // reported above. Its own background is skipped to avoid a second, offset shape.
            if (child == searchCloseAnchor && searchCloseCircle && getSearchFactor() > 0f) continue;

            occlusionPath.rewind();
            // The child's glass path is in its local coordinates. It is shifted by the child's
            // position into bar coordinates, matching the other shapes.
            occlusionPath.addPath(((BlurredBackgroundDrawable) child.getBackground()).getPath(), child.getX(), child.getY());
            addOcclusion.run(occlusionPath);
        }
    }

    /**
     * Shared scratch objects for the occlusion and glass code paths, so no allocation happens per
     * frame or per call.
     */
    private final Path occlusionPath = new Path();
    private final RectF occlusionRect = new RectF();

    /**
     * Compact state for the done button, set through setDoneButtonCompact. doneCompactTop and
     * doneCompactHeight are in the same pixel units as the button's size.
     */
    private float doneCompact;
    private int doneCompactTop;
    private int doneCompactHeight;

    /**
     * Writes the glass pill rect for the menu, action-mode menu or search field into outRect and
     * returns the pill's alpha weight. The rect is a row-centered pill 46dp tall at rest and
     * blends toward the full-width search pill as searchFactor grows. dispatchDraw,
     * getScrimOcclusions, applyFactors and drawChild all share this geometry.
     */
    private float computeMenuPill(RectF outRect) {
        final int expandedHp = dp(6);
        final float expandedRadius = dp(23);
        final float cy = getRowTop() + getRowHeight() / 2f;
        final float searchFactor = getSearchFactor();
        final float actionFactor = getActionModeFactor();
        final float menuW = menu != null && menu.getVisibility() != GONE ? menu.getPillWidth() : 0;
        final float actionW = actionMode != null ? actionMode.getPillWidth() : 0;
        // With neither menu nor action menu, the pill exists only for search and grows from
        // nothing. At search factor 0.5 the side inset is 6dp and the radius is lerp(0.85, 1, 0.5)
        // * 23dp, about 21.3dp. The returned weight is 0 at rest, so no glass is drawn.
        if (menuW <= 0 && actionW <= 0) {
            final float menuExpandFactor = (1f - actionFactor) * searchFactor;
            float inset = (1f - menuExpandFactor) * dp(12);
            float rad = AndroidUtilities.lerp(
                    0.85f,
                    1f,
                    menuExpandFactor
            ) * expandedRadius;
            float l = getSearchPillLeft();
            // In circle mode the right end stops a 46dp circle plus a 6dp gap earlier, leaving
            // room for the separate close-button glass.
            float endR = getWidth() - expandedHp - (searchCloseCircle ? expandedRadius * 2f + expandedHp : 0f);
            outRect.set(l + inset, cy - rad, endR - inset, cy + rad);
            return menuExpandFactor;
        }

        float targetW;
        float targetFactor;
        // When only one menu exists, its width is used and its alpha follows its own mode. When
        // both exist, the width morphs from the menu pill to the action pill and stays fully
        // weighted.
        if (menuW <= 0) {
            targetW = actionW;
            targetFactor = actionFactor;
        } else if (actionW <= 0) {
            targetW = menuW;
            targetFactor = 1f - actionFactor;
        } else {
            targetW = AndroidUtilities.lerp(menuW, actionW, actionFactor);
            targetFactor = 1f;
        }

        final float menuExpandFactor = (1f - actionFactor) * searchFactor;
        final float diameter = expandedRadius * 2f;
        final float widthRatio = targetW / diameter;
        // Menus narrower than a 46dp circle are drawn as smaller circles. A 30dp target at full
        // factor gives scale 30/46, about 0.65, and at factor 0 the scale drops a further 20%.
        final float scale = AndroidUtilities.lerp(0.8f, 1f, targetFactor) * Math.min(1f, widthRatio);
        float endR = getWidth() - expandedHp - getDoneButtonSpace(false);
        // The pill is right-aligned just left of the done button space and is never narrower than
        // one circle diameter.
        float l = endR - Math.max(targetW, diameter);

        final float expandedT = cy - expandedRadius;
        final float expandedB = cy + expandedRadius;
        float t;
        float b;

        // When shrinking, the center is kept and each side loses (1 - scale) * radius while the
        // height becomes radius * scale. For a one-diameter pill this yields exactly a circle of 2
        // * 23dp * scale, so 30dp at scale 0.65.
        if (scale < 1f) {
            float intermediate = (l + endR) / 2f;
            // the pill loses as much width as radius when it shrinks
            float intermediateW = (endR - l) / 2f - (1f - scale) * expandedRadius;
            l = intermediate - intermediateW;
            endR = intermediate + intermediateW;
            float intermediateH = expandedRadius * scale;
            t = cy - intermediateH;
            b = cy + intermediateH;
        } else {
            t = expandedT;
            b = expandedB;
        }
        // The resting rect then blends toward the search pill, which spans from getSearchPillLeft
        // to 6dp from the right edge at full height.
        l = AndroidUtilities.lerp(l, getSearchPillLeft(), menuExpandFactor);
        t = AndroidUtilities.lerp(t, expandedT, menuExpandFactor);
        endR = AndroidUtilities.lerp(endR, getWidth() - expandedHp, menuExpandFactor);
        b = AndroidUtilities.lerp(b, expandedB, menuExpandFactor);
        outRect.set(l, t, endR, b);
        // Narrow or fading pills are drawn translucent in proportion. Once search is fully open,
        // the pill is opaque regardless of menu width.
        final float menuAlpha = AndroidUtilities.lerp(Math.min(1f, widthRatio) * targetFactor, 1f, menuExpandFactor);
        return menuAlpha;
    }

    /**
     * Computes the glass for the round search-close button, moving from the anchor's own glass
     * rect to a 46dp circle 6dp from the right edge. It returns false, leaving outRect unchanged,
     * when not in circle mode or when search has no weight.
     */
    private boolean computeSearchCloseGlass(RectF outRect) {
        final float searchFactor = getSearchFactor();
        final float toMenu = searchFactor * (1f - getActionModeFactor());
        if (!searchCloseCircle || toMenu <= 0f) {
            return false;
        }
        final int expandedHp = dp(6);
        final int expandedRadius = dp(23);
        final float cy = getRowTop() + getRowHeight() / 2f;
        final float actRight = getWidth() - expandedHp;
        final float actLeft = actRight - 2f * expandedRadius;

        View anchor = searchCloseAnchor;
        RectF tmp = outRect;
        // The anchor's rect is used only while the anchor is still this bar's child and not GONE.
        // Otherwise the start equals the end, so the circle simply appears in place.
        if (anchor != null && anchor.getParent() == this && anchor.getVisibility() != GONE) {
            ((SearchCloseAnchor) anchor).getSearchCloseGlassRect(tmp);
            tmp.offset(anchor.getX(), anchor.getY());
        } else {
            tmp.set(actLeft, cy - expandedRadius, actRight, cy + expandedRadius);
        }
        float l = AndroidUtilities.lerp(tmp.left, actLeft, toMenu);
        float t = AndroidUtilities.lerp(tmp.top, cy - expandedRadius, toMenu);
        float r = AndroidUtilities.lerp(tmp.right, actRight, toMenu);
        float b = AndroidUtilities.lerp(tmp.bottom, cy + expandedRadius, toMenu);
        outRect.set(l, t, r, b);
        return true;
    }

    @Nullable
    public SimpleActionBarMenuOverlay getMenuOverlay() {
        // Asked fresh on every open, so the provider may hand back a shared or newly created
        // overlay.
        return menuOverlayProvider != null ? menuOverlayProvider.run() : null;
    }

    public void setMenuOverlayProvider(Utilities.Callback0Return<SimpleActionBarMenuOverlay> provider) {
        menuOverlayProvider = provider;
    }

    public void closeMenuOverlay(boolean animate) {
        if (openMenuOverlay != null) {
            openMenuOverlay.close(animate);
        }
    }

    public void onMenuButtonPressed() {
        // Ignored during action mode, when the normal menu is faded out.
        if (!actionModeVisible && menu != null) {
            menu.onMenuButtonPressed();
        }
    }

    public boolean canOpenMenu() {
        return actionBarMenuOnItemClick == null || actionBarMenuOnItemClick.canOpenMenu();
    }

    /**
     * Acts as a toggle: calling it while this bar's title is already shown open in the overlay
     * closes it instead. It does nothing without an overlay, without a title view, or while titles
     * are fully faded.
     */
    public void openTitleMenu(ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout) {
        SimpleActionBarMenuOverlay overlay = getMenuOverlay();
        if (overlay == null || titleLayout.titleViews[0] == null || getTitlesAlpha() <= 0f) {
            return;
        }
        if (overlay.isShown(this) && overlay.isOpened()) {
            overlay.close(true);
            return;
        }
        overlay.open(this, popupLayout);
    }

    /**
     * Without an overlay, the item falls back to toggling its own sub-menu popup. Otherwise the
     * same call on an already-open item closes the overlay, and a fresh open first prepares the
     * sub-menu and lends it to the overlay.
     */
    public void openMenu(SimpleActionBarMenuItem menuItem, ActionBarMenuItem actionBarMenuItem) {
        SimpleActionBarMenuOverlay overlay = getMenuOverlay();
        if (overlay == null) {
            actionBarMenuItem.toggleSubMenu();
            return;
        }
        if (overlay.isShown(menuItem) && overlay.isOpened()) {
            overlay.close(true);
            return;
        }
        actionBarMenuItem.prepareSubMenu();
        actionBarMenuItem.lendSubMenu(overlay, menuItem);
        overlay.open(this, menuItem, actionBarMenuItem.getPopupLayout());
    }

    /**
     * Returns false, so the caller can use another route, when there is no overlay or the item is
     * not a direct child of this bar's main menu.
     */
    public boolean openMenu(ActionBarMenuItem menuItem, ActionBarPopupWindow.ActionBarPopupWindowLayout subMenu) {
        SimpleActionBarMenuOverlay overlay = getMenuOverlay();
        if (overlay == null || menuItem == null || menuItem.getParent() != menu) {
            return false;
        }
        overlay.open(this, menuItem, subMenu);
        return true;
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        openMenuOverlay = overlay;
        openMenuItem = item;
        invalidate();
    }

    @Override
    @Nullable
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        return openMenuOverlay;
    }

    public boolean isMenuOverlayOpened() {
        return openMenuOverlay != null && openMenuOverlay.isOpened();
    }

    private boolean isMenuPillInOverlay() {
        // True only when the item shown in the overlay belongs to the main menu, so the whole menu
        // pill is drawn by the overlay.
        return openMenuItem != null && openMenuItem.getParent() == menu;
    }

    private boolean isTitleInOverlay() {
        return openMenuOverlay != null && openMenuItem == null;
    }

    private boolean isOwnChild(View child) {
        // The views this bar positions itself. Every other child gets the generic row-centering
        // and main-factor fade.
        return child == backButton ||
                child == titleLayout ||
                child == menu ||
                child == actionMode ||
                child == actionModeTitle ||
                child == actionModeSubtitle ||
                child == searchLayout ||
                child == doneButton ||
                child == searchCloseButton;
    }

    private final RectF menuPillRect = new RectF();
    private final RectF titlePillRect = new RectF();

    /**
     * Extra multiplier applied only to the menu glass alpha in dispatchDraw. Menu icons are not
     * affected.
     */
    private float menuPillAlpha = 1;

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // While the overlay draws the borrowed menu or title, the original is skipped here so it
        // does not appear twice.
        if (child == menu && isMenuPillInOverlay() || child == titleLayout && isTitleInOverlay()) {
            // don't draw menu if it is in an overlay layout
            return false;
        }
        // Until search is fully open, the search field is clipped to the current menu pill so it
        // is revealed as the pill expands.
        if (child == searchLayout && getSearchFactor() < 1f) {
            computeMenuPill(menuPillRect);
            canvas.save();
            canvas.clipRect(menuPillRect);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Animations become allowed only once the bar has drawn while attached. State changes made
        // before the first frame jump straight to their end state, and onDetachedFromWindow resets
        // this flag.
        animationsAllowed = attached;
        final int paddingHp = dp(6);
        boolean drawBackGlass = glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0f;
        if (drawBackGlass) {
            float backCX = backButton.getX() + backButton.getWidth() / 2f, backCY = backButton.getY() + backButton.getHeight() / 2f;
            float backW = backButton.getWidth() / 2f * backButton.getScaleX(), backH = backButton.getHeight() / 2f * backButton.getScaleY();
            // Bounds are grown by 6dp on each side, matching the padding the glass drawables were
            // created with, and the glass alpha follows the back button's alpha.
            glassBack.setBounds((int) (backCX - backW) - paddingHp, (int) (backCY - backH) - paddingHp, (int) (backCX + backW) + paddingHp, (int) (backCY + backH) + paddingHp);
            glassBack.setAlpha((int) (backButton.getAlpha() * 255));
            glassBack.draw(canvas);
        }
        // Done glass uses the scaled center, because compact mode moves the pivot to the top-right
        // corner and the plain center would be off.
        if (glassDone != null && doneButton != null && doneButton.drawsGlass() && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0f) {
            float doneButtonX = getScaledCenter(
                    doneButton.getX(),
                    doneButton.getWidth(),
                    doneButton.getPivotX(),
                    doneButton.getScaleX()
            );
            float doneButtonY = getScaledCenter(
                    doneButton.getY(),
                    doneButton.getHeight(),
                    doneButton.getPivotY(),
                    doneButton.getScaleY()
            );
            float doneButtonW = doneButton.getWidth() / 2f * doneButton.getScaleX();
            float doneButtonH = doneButton.getHeight() / 2f * doneButton.getScaleY();
            glassDone.setBounds((int) (doneButtonX - doneButtonW) - paddingHp, (int) (doneButtonY - doneButtonH) - paddingHp, (int) (doneButtonX + doneButtonW) + paddingHp, (int) (doneButtonY + doneButtonH) + paddingHp);
            glassDone.setAlpha((int) (doneButton.getAlpha() * 255));
            glassDone.draw(canvas);
        }

        // The title glass fades in only while the title is clickable with a drop-down arrow.
        final float glassAlpha = titleGlassAlpha.set(titleLayout.onClick != null && titleLayout.viewArrows[0] == TITLE_ARROW_MENU);

        if (glassTitle != null) {
            final float baseAlpha = titleLayout.getVisibility() == VISIBLE ? titleLayout.getAlpha() : 0f;
            float pillAlpha = 0f;
            float pillL = 0f;
            float pillR = 0f;
            // During a title swap, the pill edges are averaged over both title views, each
            // weighted by its alpha. For example, an outgoing title at alpha 0.25 spanning
            // 100..200 and an incoming one at 0.75 spanning 80..240 give 85..230. The outgoing
            // view counts only if it carried a menu arrow.
            for (int i = 0; i < 2; ++i) {
                SimpleTextView title = titleLayout.titleViews[i];
                if (title == null || title.getVisibility() != VISIBLE) continue;
                if (i == 0 ? glassAlpha > 0f : titleLayout.viewArrows[1] == TITLE_ARROW_MENU) {
                    final float a = title.getAlpha() * (i == 0 ? glassAlpha : 1f);
                    if (a > 0) {
                        pillAlpha += a;
                        pillL += getTitlePillLeft(title) * a;
                        pillR += getTitlePillRight(title) * a;
                    }
                }
            }
            final float factor = baseAlpha * Math.min(1f, pillAlpha);
            if (pillAlpha > 0 && factor > 0) {
                // The rect from getMenuItemGlassRect with a null item supplies the vertical
                // extent. Only left and right are replaced by the weighted edges.
                getMenuItemGlassRect(null, titlePillRect);
                titlePillRect.left = pillL / pillAlpha;
                titlePillRect.right = pillR / pillAlpha;
                glassTitle.setBounds((int) titlePillRect.left - paddingHp, (int) titlePillRect.top - paddingHp, (int) titlePillRect.right + paddingHp, (int) titlePillRect.bottom + paddingHp);
                glassTitle.setAlpha(getGlassAlphaUnderMenu(isTitleInOverlay(), (int) (factor * 255)));
                glassTitle.draw(canvas);
            }
        }

        if (glassMenu != null) {
            float alphaFactor = computeMenuPill(menuPillRect);
            boolean underOpenedMenu = isMenuPillInOverlay();
            if (alphaFactor > 0 && menuPillRect.width() > 0) {
                float radius = menuPillRect.height() / 2f;
                // The radius changes as the pill shrinks to a circle. It is re-set only on a
                // change above half a pixel, because setRadius is skipped when the cached value
                // still matches.
                if (Math.abs(radius - glassMenuRadius) > .5f) {
                    glassMenuRadius = radius;
                    glassMenu.setRadius(radius);
                }
                glassMenu.setBounds((int) menuPillRect.left - paddingHp, (int) menuPillRect.top - paddingHp, (int) menuPillRect.right + paddingHp, (int) menuPillRect.bottom + paddingHp);
                glassMenu.setAlpha(getGlassAlphaUnderMenu(underOpenedMenu, (int) (255 * alphaFactor * menuPillAlpha)));
                glassMenu.draw(canvas);
            }
        }
        // Search-close glass is always fully opaque. It grows geometrically from the anchor's rect
        // instead of fading.
        if (glassSearchClose != null && computeSearchCloseGlass(searchCloseRect)) {
            glassSearchClose.setBounds((int) searchCloseRect.left - paddingHp, (int) searchCloseRect.top - paddingHp, (int) searchCloseRect.right + paddingHp, (int) searchCloseRect.bottom + paddingHp);
            glassSearchClose.setAlpha(255);
            glassSearchClose.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout places the bar's own views by the gravity and margins written in
        // onMeasure. The loop below then overrides positions for outside children only.
        super.onLayout(changed, left, top, right, bottom);

        // Compact transforms depend on the button's laid-out width and height for the pivot, so
        // they are applied again once layout has produced real sizes.
        if (doneCompact > 0) {
            applyDoneButtonFactors();
        }

        final int y = getRowTop();
        final int height = getRowHeight();
        final int width = right - left;
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            final View child = getChildAt(i);
            if (isOwnChild(child) || child.getVisibility() == View.GONE) continue;
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Gravity is resolved against the layout direction, so START and END children land on
            // the correct side in right-to-left layouts.
            final int horizontalGravity = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int childLeft;
            if (horizontalGravity == Gravity.RIGHT) {
                childLeft = width - childWidth - lp.rightMargin;
            } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                childLeft = (width - childWidth) / 2 + lp.leftMargin - lp.rightMargin;
            } else {
                childLeft = lp.leftMargin;
            }

            // other children are centered vertically in the row
            final int childTop = (height - childHeight) / 2 + y + lp.topMargin - lp.bottomMargin;

            child.layout(
                    childLeft,
                    childTop,
                    childLeft + childWidth,
                    childTop + childHeight
            );
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exact: row top plus row height plus extraHeight, whatever the
        // parent asks. The width is taken from the spec's size.
        final int widthValue = View.MeasureSpec.getSize(widthMeasureSpec);
        final int statusBarHeight = getRowTop();
        final int rowHeight = getRowHeight();
        final int heightValue = statusBarHeight + rowHeight + extraHeight;

        final boolean hasBackButton = hasBackButton();

        // menu / back button
        {
            // Buttons are 46dp tall and are centered within the row by their top margin.
            final int menuTop = statusBarHeight + (rowHeight - dp(46)) / 2;
            setMargins(backButton, dp(6), menuTop, 0);
            float sideSpace = 0;
            if (menu != null && menu.getVisibility() != GONE) {
                // The title reserves the same inset on both sides, so it stays centered between
                // the back button and the menu. For a 92dp menu pill with no done button, the
                // inset is max(64dp, 92 + 18dp) = 110dp per side. Target widths are used so the
                // title does not jump mid-animation.
                sideSpace = menu.getTargetPillWidth();
            }
            sideSpace += getDoneButtonSpace(true);
            int sideInset = hasBackButton ? dp(64) : dp(18);
            int buttonSideOffset = sideSpace > 0 ? (int) sideSpace + dp(18) : 0;
            sideInset = Math.max(sideInset, buttonSideOffset);
            sideInset = Math.max(sideInset, titleMinSideInset);
            titleLayout.setSideInset(sideInset);
        }

        // title
        setMargins(titleLayout, 0, statusBarHeight, 0);
        titleLayout.getLayoutParams().height = rowHeight;

        // menu
        if (menu != null) {
            setMargins(menu, 0, statusBarHeight, dp(10));
            menu.getLayoutParams().height = rowHeight;
        }
        // action mode
        if (actionMode != null) {
            setMargins(actionMode, 0, statusBarHeight, dp(10));
            actionMode.getLayoutParams().height = rowHeight;
        }
        // The action-mode title starts at 66dp, clearing the back button, and stops 18dp before
        // the action pill. With a subtitle, the 22dp title ends at the row center and the 18dp
        // subtitle starts 1dp below it.
        if (actionModeTitle != null) {
            final int menuWidth = (int) (this.actionMode != null ? this.actionMode.getTargetPillWidth() : 0);
            final int a = dp(18) + menuWidth;
            if (hasActionModeSubtitle()) {
                final int y1 = statusBarHeight + rowHeight / 2;
                setMargins(actionModeTitle, dp(66), y1 - dp(22), a);
                actionModeTitle.getLayoutParams().height = dp(22);

                setMargins(actionModeSubtitle, dp(66), y1 + dp(1), a);
                actionModeSubtitle.getLayoutParams().height = dp(18);
            } else {
                setMargins(actionModeTitle, dp(66), statusBarHeight, a);
                actionModeTitle.getLayoutParams().height = rowHeight;
            }
        }

        // search
        if (searchLayout != null) {
            // The search layout's right margin keeps a further 52dp free in circle mode, for the
            // 46dp close button and its 6dp gap.
            setMargins(searchLayout, (int) getSearchPillLeft(), statusBarHeight + (rowHeight - dp(46)) / 2, dp(6) + (searchCloseCircle ? dp(52) : 0));
        }
        if (searchCloseButton != null) {
            setMargins(searchCloseButton, 0, statusBarHeight + (rowHeight - dp(46)) / 2, dp(6));
        }
        if (doneButton != null) {
            setMargins(doneButton, 0, statusBarHeight + (rowHeight - dp(46)) / 2, dp(6));
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthValue, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightValue, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Returns the horizontal room the done button takes: its width plus a 12dp gap, scaled by a
     * factor. With force=true it uses the target visibility and treats a GONE button as 0, giving
     * steady layout values. With force=false it uses the live animated factor, further faded by
     * search and action mode, for drawing and translation.
     */
    private float getDoneButtonSpace(boolean force) {
        return doneButton == null || doneButton.getVisibility() == View.GONE && force ? 0f : (
                (force ? doneButton.getTargetVisibleFactor() : doneButton.getVisibleFactor() * (1f - getSearchFactor()) * (1f - getActionModeFactor())) *
                        (doneButton.getButtonWidth()
                        + dp(12)
                )
        );
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still passed to the normal View handling, but the bar reports them as
        // consumed so taps on its empty areas do not fall through to views beneath, unless
        // setForceSkipTouches(true) was called.
        super.onTouchEvent(event);
        return !forceSkipTouches;
    }

    /**
     * Holds two title slots so a new title can cross-fade in while the old one leaves, and two
     * subtitle views for the same effect. Slot 0 is always the current title, which is what the
     * pill math, touch handling and getters read.
     */
    private final class TitleLayout extends FrameLayout {
        private Runnable onClick;

        final SimpleTextView[] titleViews = new SimpleTextView[2];
        /**
         * viewArrows records which arrow each slot's view carries. Arrows swap together with the
         * views, so the title glass can tell whether an outgoing title had a menu arrow.
         */
        final int[] viewArrows = new int[2];

        /**
         * The requested arrow style, applied to views as they are created and through applyArrow.
         */
        int arrow;

        TitleLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        private CharSequence subtitle;

        boolean hasSubtitle() {
            return subtitleView != null && subtitleView.getVisibility() != GONE;
        }

        private boolean isSubtitleView(View view) {
            return view == subtitleView || view == subtitleOutView;
        }

        private SimpleTextView subtitleView;

        private SimpleTextView subtitleOutView;

        private SimpleTextView createSubtitleView() {
            SimpleTextView v = new SimpleTextView(getContext());
            v.setGravity(Gravity.CENTER);
            v.setTextSize(14);
            v.setTextColor(subtitleColor);
            addView(v, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
            return v;
        }

        /**
         * Sets the subtitle without animation, cancelling any outgoing subtitle. A view is never
         * created for an empty subtitle. An existing view is hidden with GONE instead, which
         * hasSubtitle reads as no subtitle.
         */
        public void setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;

            if (subtitleOutView != null) {
                subtitleOutView.animate().cancel();
                subtitleOutView.setVisibility(View.GONE);
            }
            if (subtitleView == null) {
                if (TextUtils.isEmpty(subtitle)) return;
                subtitleView = createSubtitleView();
            }

            subtitleView.animate().cancel();
            subtitleView.setAlpha(1f);
            subtitleView.setTranslationY(0);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            requestLayout();
        }

        public void setSubtitleAnimated(CharSequence subtitle) {
            // Falls back to the plain setter when there is nothing to animate from or to, or skips
            // entirely when the text is unchanged.
            if (!hasSubtitle() || TextUtils.isEmpty(subtitle) || TextUtils.equals(this.subtitle, subtitle)) {
                if (!TextUtils.equals(this.subtitle, subtitle)) {
                    setSubtitle(subtitle);
                }
                return;
            }
            this.subtitle = subtitle;

            if (subtitleOutView == null) {
                subtitleOutView = createSubtitleView();
            }
            // The two views swap roles, so subtitleView always holds the incoming text. The
            // incoming one rises 6dp into place while the old one rises out and becomes GONE at
            // the end.
            final SimpleTextView visibleView = subtitleView;
            subtitleView = subtitleOutView;
            subtitleOutView = visibleView;

            subtitleView.animate().cancel();
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setAlpha(0f);
            subtitleView.setTranslationY(dp(6));
            subtitleView.animate().alpha(1f).translationY(0).setDuration(DURATION).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();

            visibleView.animate().cancel();
            visibleView.animate().alpha(0f).translationY(-dp(6)).setDuration(DURATION).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).withEndAction(() -> visibleView.setVisibility(View.GONE)).start();

            requestLayout();
        }

        /**
         * Both slots are created first, then swapped so slot 0 holds the incoming view. The
         * incoming view enters from 16dp below when upNotDown is true and from above otherwise,
         * while the old view leaves the opposite way and ends GONE.
         */
        public void setTitleAnimated(CharSequence title, boolean upNotDown, long duration, Interpolator interpolator) {
            createTitleView(0);
            createTitleView(1);

            SimpleTextView v1 = titleViews[0], v2 = titleViews[1];

            titleViews[0] = v2;
            titleViews[1] = v1;

            int va1 = viewArrows[0], va2 = viewArrows[1];
            viewArrows[0] = va2;
            viewArrows[1] = va1;

            v2.animate().cancel();
            v2.setText(title);
            v2.setVisibility(View.VISIBLE);
            v2.setAlpha(0);
            v2.setTranslationY(upNotDown ? dp(16) : -dp(16));
            v2.animate().alpha(1f).translationY(0).setDuration(duration).setInterpolator(interpolator).start();

            v1.animate().cancel();
            v1.animate().alpha(0f).translationY(upNotDown ? -dp(16) : dp(16)).setDuration(duration).setInterpolator(interpolator).withEndAction(() -> v1.setVisibility(View.GONE)).start();

            requestLayout();
        }

        /**
         * Sets the title without animation and hides any second slot. An empty title becomes
         * INVISIBLE rather than GONE, so it is still measured and laid out.
         */
        public void setTitle(CharSequence title) {
            createTitleView(0);

            if (titleViews[1] != null) {
                titleViews[1].animate().cancel();
                titleViews[1].setVisibility(View.GONE);
            }

            titleViews[0].animate().cancel();
            titleViews[0].setAlpha(1f);
            titleViews[0].setTranslationY(0);
            titleViews[0].setText(title);
            titleViews[0].setVisibility(TextUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Does nothing if the slot already has a view. New views are inserted at index 0, so
         * subtitles and other children draw above them, and they receive the current arrow if one
         * is set.
         */
        public void createTitleView(int id) {
            if (titleViews[id] != null) {
                return;
            }
            SimpleTextView view = new SimpleTextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTypeface(AndroidUtilities.bold());
            view.setTextSize(17);
            view.setTextColor(titleColor);
            view.setEmojiColor(titleColor);
            view.setDrawablePadding(dp(4));
            view.setPadding(0, dp(8), 0, dp(8));
            view.setRightDrawableTopPadding(-dp(1));
            titleViews[id] = view;
            if (arrow != TITLE_ARROW_NONE) {
                applyArrow(id);
            }

            addView(titleViews[id], 0, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        }

        public void setSideInset(int sideInset) {
            if (this.sideInset == sideInset) {
                return;
            }
            this.sideInset = sideInset;
            requestLayout();
        }

        private int sideInset;

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            // The usable width is the full width minus the shared side inset on both sides,
            // floored at 0 for very narrow bars.
            final int contentWidth = Math.max(0, width - (sideInset << 1));

            for (SimpleTextView titleView : titleViews) {
                if (titleView == null || titleView.getVisibility() == GONE) continue;
                // Titles are limited to 24dp of text plus vertical padding, and subtitles to 20dp,
                // so long text is measured within the centered slot.
                titleView.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(
                                titleView.getPaddingTop() + dp(24) + titleView.getPaddingBottom(),
                                MeasureSpec.AT_MOST
                        )
                );
            }

            if (hasSubtitle()) {
                subtitleView.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST)
                );
            }

            if (subtitleOutView != null && subtitleOutView.getVisibility() != GONE) {
                subtitleOutView.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST)
                );
            }

            for (int i = 0, n = getChildCount(); i < n; ++i) {
                final View child = getChildAt(i);
                // Any other children are measured normally with their margins.
                if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }

            setMeasuredDimension(width, height);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            final int width = right - left;
            final int height = bottom - top;
            final boolean hasSub = hasSubtitle();
            for (SimpleTextView titleView : titleViews) {
                if (titleView == null || titleView.getVisibility() == GONE) continue;
                int x, y;
                // Titles are horizontally centered. With a subtitle, the title text is centered in
                // the upper half and pushed down 5dp. For example, a 56px row with 20px text at
                // density 1 gives (28 - 20) / 2 + 5 = 9. Without a subtitle, the text is centered
                // in the full height. The top padding is then subtracted so the text rather than
                // the padded view is centered.
                if (hasSub) {
                    x = (width - titleView.getMeasuredWidth()) / 2;
                    y = (height / 2 - titleView.getTextHeight()) / 2 + dp(5);
                } else {
                    x = (width - titleView.getMeasuredWidth()) / 2;
                    y = (height - titleView.getTextHeight()) / 2;
                }
                y -= titleView.getPaddingTop();
                titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
            }
            if (hasSub) {
                SimpleTextView[] views = new SimpleTextView[] { subtitleView, subtitleOutView };
                for (SimpleTextView subtitleView : views) {
                    if (subtitleView == null || subtitleView.getVisibility() == GONE) continue;
                    int x = (width - subtitleView.getMeasuredWidth()) / 2;
                    // Subtitles sit in the lower half, shifted up 2dp. A 56px row with 16px text
                    // at density 1 gives (28 - 16) / 2 + 28 - 2 = 32.
                    int y = (height / 2 - subtitleView.getTextHeight()) / 2 + height / 2 - dp(2);
                    subtitleView.layout(x, y, x + subtitleView.getMeasuredWidth(), y + subtitleView.getTextHeight());
                }
            }

            for (int i = 0, n = getChildCount(); i < n; ++i) {
                View child = getChildAt(i);
                if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int x = lp.leftMargin,
                        y = (height - child.getMeasuredHeight()) / 2 + lp.topMargin - lp.bottomMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }

        public void updateColors() {
            // Arrow drawables are re-tinted too. Which side to look on comes from viewArrows,
            // because the back arrow sits on the left and the other arrows on the right.
            for (int i = 0; i < titleViews.length; ++i) {
                SimpleTextView title = titleViews[i];
                if (title == null) continue;
                title.setTextColor(titleColor);
                title.setEmojiColor(titleColor);

                if (viewArrows[i] != TITLE_ARROW_NONE) {
                    Drawable d;
                    if (viewArrows[i] == TITLE_ARROW_BACK) {
                        d = title.getLeftDrawable();
                    } else {
                        d = title.getRightDrawable();
                    }
                    if (d != null) {
                        d.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
                    }
                }
            }
            if (subtitleView != null) {
                subtitleView.setTextColor(subtitleColor);
            }
            if (subtitleOutView != null) {
                subtitleOutView.setTextColor(subtitleColor);
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Clicks are tested against the title pill rather than the view bounds. The event's x
            // is shifted by getX() because the pill edges are in the bar's coordinates. A click
            // fires only when the press both starts and ends inside the pill.
            View child = titleViews[0];
            if (onClick != null && child != null && child.getVisibility() == VISIBLE) {
                final float cx = event.getX() + getX(), cy = event.getY();
                final float l = getTitlePillLeft(),
                        r = getTitlePillRight();
                final float t = 0;
                final float b = getHeight();
                final boolean rectHit = cx >= l && cx <= r && cy >= t && cy <= b;
                // MOVE events keep returning the pressed state so the gesture stream stays with
                // this view. UP and CANCEL always report handled and reset pressed.
                boolean intercept = pressed;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = rectHit;
                        intercept = pressed;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            if (rectHit) {
                                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                                onClick.run();
                            }
                        }
                        pressed = false;
                        intercept = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        intercept = true;
                        break;
                }
                return intercept;
            } else {
                // With no listener or no visible title, the event is not consumed and any stale
                // press is dropped.
                pressed = false;
                return false;
            }
        }

        private boolean pressed;

        /**
         * Records the current arrow for this slot and clears both side drawables first, so
         * switching arrow styles never leaves a stale icon. Drawables are mutated before tinting
         * so the shared resource is left unchanged.
         */
        public void applyArrow(int id) {
            SimpleTextView title = titleViews[id];
            if (title == null) return;
            viewArrows[id] = arrow;
            title.setRightDrawable(null);
            title.setLeftDrawable(null);
            title.setDrawablePadding(dp(4));

            if (arrow == TITLE_ARROW_MENU) {
                Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_drop_down).mutate();
                d.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
                // Negative 7dp insets on both sides let the drop-down icon draw past its own
                // bounds, so it takes 14dp less horizontal room beside the text.
                title.setRightDrawable(
                        new InsetDrawable(d, -dp(7), 0, -dp(7), 0)
                );
                title.setRightDrawableTopPadding(-dp(1));
                title.setDrawablePadding(dp(6));
            } else if (arrow == TITLE_ARROW_FORWARD || arrow == TITLE_ARROW_BACK) {
                Drawable d = ContextCompat.getDrawable(getContext(), arrow == TITLE_ARROW_FORWARD ? R.drawable.attach_arrow_right : R.drawable.attach_arrow_left).mutate();
                d.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
                if (arrow == TITLE_ARROW_FORWARD) {
                    title.setRightDrawable(d);
                    title.setRightDrawableTopPadding(dp(1));
                } else {
                    title.setLeftDrawable(d);
                    title.setLeftDrawableTopPadding(dp(1));
                }
            }
        }
    }
    /**
     * attached tracks the window. animationsAllowed additionally requires a draw since attaching,
     * as set in dispatchDraw.
     */
    private boolean attached, animationsAllowed;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A weak observer on theme changes triggers updateColors. It is removed on detach.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false; animationsAllowed = false;
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didSetNewTheme) {
            updateColors();
        }
    }

    public boolean isAnimationsAllowed() {
        return animationsAllowed && attached;
    }

    /**
     * The back button is added last, and later views are inserted at its index. It therefore
     * always stays the topmost child, drawn after and touched before everything it overlaps.
     */
    public SimpleActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        setClipChildren(false);
        setWillNotDraw(false);

        // light / dark theme colors
        resolveColors();

        titleLayout = new TitleLayout(context);
        addView(titleLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

        backButton = new BackButtonView(context);
        backButton.setVisibility(GONE);
        backButton.setContentDescription(LocaleController.getString(R.string.AccDescrGoBack));
        backButton.setOnClickListener(v -> {
            // While search is open outside action mode, the back button closes search. Otherwise
            // it reports id -1 to the item click listener.
            if (!actionModeVisible && searchFieldVisible) {
                closeSearchField();
                return;
            }
            onItemClick(-1);
        });
        addView(backButton, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.TOP));
    }

    @Override
    public void onFactorChanged(int id, float factor, float state, FactorAnimation animation) {
        // The clear-button animator only drives that button's alpha and 0.5..1 scale. In circle
        // mode the button stays GONE because the round close button takes over clearing.
        if (id == ANIMATOR_SEARCH_CLEAR) {
            if (searchClearButton != null) {
                searchClearButton.setAlpha(factor);
                searchClearButton.setScaleX(0.5f + factor * 0.5f);
                searchClearButton.setScaleY(0.5f + factor * 0.5f);
                searchClearButton.setVisibility(searchCloseCircle ? GONE : (factor > 0f ? VISIBLE : INVISIBLE));
            }
            return;
        }
        applyFactors();
    }

    @Override
    public void onFactorChangeFinished(int id, float finalFactor, FactorAnimation animation) {}

    public float getSearchFactor() {
        return searchAnimator.factor;
    }

    public float getActionModeFactor() {
        return actionModeAnimator.factor;
    }

    public void setSearchItem(SimpleActionBarMenuItem searchItem) {
        // Removing the search item while search is open closes the field first, so listeners are
        // not orphaned mid-search.
        if (searchItem == null && this.searchItem != null && searchFieldVisible) {
            closeSearchField(true);
        }
        this.searchItem = searchItem;
    }

    public SimpleActionBarMenu createMenu() {
        if (menu == null) {
            menu = new SimpleActionBarMenu(getContext(), this, false);
            // Inserted just below the back button so the back button stays on top. applyFactors
            // gives the new menu the correct alpha and scale right away.
            addView(menu, indexOfChild(backButton), LayoutHelper.createFrame(-2, -2, Gravity.TOP | Gravity.RIGHT));
            applyFactors();
        }
        return menu;
    }
    public SimpleActionBarMenu getMenu() {
        return menu;
    }

    public SimpleActionBarMenu createActionMode() {
        if (actionMode == null) {
            actionMode = new SimpleActionBarMenu(getContext(), this, true);
            // The action menu and its title start hidden. applyFactors sets their alpha from the
            // current action-mode factor, normally 0.
            addView(actionMode, indexOfChild(backButton), LayoutHelper.createFrame(-2, -2, Gravity.TOP | Gravity.RIGHT));

            actionModeTitle = new AnimatedTextView(getContext(), true, true, true);
            actionModeTitle.setTextSize(dp(18));
            actionModeTitle.setTypeface(AndroidUtilities.bold());
            actionModeTitle.setTextColor(itemsActionModeColor);
            actionModeTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            actionModeTitle.setEllipsizeByGradient(true);
            actionModeTitle.setAnimationProperties(.6f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeTitle, indexOfChild(backButton), LayoutHelper.createFrame(-1, -2, Gravity.LEFT | Gravity.TOP));

            applyFactors();
        }
        return actionMode;
    }
    public SimpleActionBarMenu getActionMode() {
        return actionMode;
    }
    /**
     * Creates the action-mode views on first access so callers always get a non-null title view.
     */
    public AnimatedTextView getActionModeTitle() {
        createActionMode();
        return actionModeTitle;
    }

    public SimpleActionBarDoneButton createDoneButton(
            int buttonId,
            CharSequence text
    ) {
        return createDoneButton(buttonId, text, null, null);
    }

    public SimpleActionBarDoneButton createDoneButton(
            int buttonId,
            CharSequence text,
            @Nullable SimpleActionBarDoneButton.Style style,
            @Nullable SimpleActionBarDoneButton.Shape shape
    ) {
        // Only the first call creates the button. Later calls return the existing one and ignore
        // the new text, style and shape. Null style or shape falls back to the values in
        // ButtonDefaults.
        if (doneButton == null) {
            doneButton = new SimpleActionBarDoneButton(getContext(), this, buttonId, text,
                    style != null ? style : (SimpleActionBarDoneButton.Style) ButtonDefaults.defaultStyle.get(),
                    shape != null ? shape : (SimpleActionBarDoneButton.Shape) ButtonDefaults.defaultShape.get());
            addView(doneButton, indexOfChild(backButton), LayoutHelper.createFrame(-2, 46, Gravity.TOP | Gravity.RIGHT));
            applyFactors();
        }
        return doneButton;
    }

    public SimpleActionBarDoneButton getDoneButton() {
        return doneButton;
    }

    /**
     * Called as the done button animates so the menu shift and done glass follow its visible
     * factor.
     */
    public void onDoneButtonFactorChanged() {
        applyFactors();
    }

    /**
     * After removal, factors and layout are recomputed so the menu slides back and the title inset
     * shrinks.
     */
    public void removeDoneButton() {
        if (doneButton != null) {
            removeView(doneButton);
            doneButton = null;
            applyFactors();
            requestLayout();
        }
    }

    public boolean actionModeIsExist() {
        return actionMode != null;
    }

    public void showActionMode() {
        showActionMode(true);
    }
    /**
     * Does nothing without an action menu or when already shown. Open popups and the search
     * keyboard are dismissed before the transition, and a system-bar color check is posted for the
     * colors of the new mode.
     */
    public void showActionMode(boolean animate) {
        if (actionMode != null && !actionModeVisible) {
            actionModeVisible = true;
            if (menu != null) {
                menu.hideAllPopupMenus();
            }
            if (searchField != null && searchFieldVisible) {
                AndroidUtilities.hideKeyboard(searchField);
            }
            actionModeAnimator.setValue(true, animate && isAnimationsAllowed());
            applyFactors();

            backButton.setActionMode(true, animate && isAnimationsAllowed());

            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
        }
    }
    public void hideActionMode() {
        // Any action-menu popups are closed before fading back. The animation runs only when
        // animations are allowed.
        if (actionMode != null && actionModeVisible) {
            actionModeVisible = false;
            actionMode.hideAllPopupMenus();
            actionModeAnimator.setValue(false, isAnimationsAllowed());
            applyFactors();

            backButton.setActionMode(false, isAnimationsAllowed());

            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE, so views keep their measured sizes. The pill math
     * relies on the menus' pill widths while they are faded.
     */
    private static void setAlphaAndVisibility(View v, float alpha) {
        v.setAlpha(alpha);
        v.setVisibility(alpha > 0 ? View.VISIBLE : INVISIBLE);
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    @Override
    public final void addColorKeys(HashSet<Integer> keys) {}

    @Override
    public void updateColors() {
        // Theme colors are resolved first so every child below picks up the new values. Custom
        // colors are kept.
        resolveColors();

        titleLayout.updateColors();
        backButton.updateColors();
        if (menu != null) {
            menu.updateItemsColors();
        }
        if (actionMode != null) {
            actionMode.updateItemsColors();
        }
        if (actionModeTitle != null) {
            actionModeTitle.setTextColor(itemsActionModeColor);
        }
        if (doneButton != null) {
            doneButton.updateColors();
        }
        if (actionModeSubtitle != null) {
            actionModeSubtitle.setTextColor(subtitleColor);
        }
        if (searchField != null) {
            updateSearchColors();
        }
        if (glassBack != null) {
            glassBack.updateColors();
            glassDone.updateColors();
            glassSearchClose.updateColors();
        }
        if (glassMenu != null) {
            glassMenu.updateColors();
        }
        if (glassTitle != null) {
            glassTitle.updateColors();
        }
        invalidate();
    }

    private void resolveColors() {
        // Each color is replaced from the theme only if no setter has claimed it, which is why the
        // custom flags are never cleared.
        if (!hasCustomTitleColor) {
            titleColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomSubtitleColor) {
            subtitleColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
        }
        if (!hasCustomItemsColor) {
            itemsColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsActionModeColor) {
            itemsActionModeColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsBackgroundColor) {
            itemsBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
        if (!hasCustomItemsActionModeBackgroundColor) {
            itemsActionModeBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
    }

    /**
     * Back is handled in priority order: an open overlay is closed first, then open search outside
     * action mode. A false result lets the caller handle back itself.
     */
    public boolean onBackPressed() {
        if (openMenuOverlay != null) {
            closeMenuOverlay(true);
            return true;
        }
        if (!actionModeVisible && searchFieldVisible) {
            closeSearchField();
            return true;
        }
        return false;
    }

    public boolean hasBackAction() {
        return openMenuOverlay != null || !actionModeVisible && searchFieldVisible;
    }

    /**
     * Must run before any glass appears. It stores the base factory and color provider, then
     * builds the button glass.
     */
    public void setupGlass(
            BlurredBackgroundDrawableViewFactory factory,
            BlurredBackgroundColorProvider provider
    ) {
        glassFactory = factory;
        glassColorProvider = provider;
        createButtonsGlass();
    }

    @Nullable
    private BlurredBackgroundDrawableViewFactory glassFactory;

    /**
     * Updates colors of the buttons glass
     */
    public void updateButtonsGlassColors() {
        // A non-null glassBack implies the other three button drawables exist, since
        // createButtonsGlass always builds them together.
        if (glassBack != null) {
            glassBack.updateColors();
            glassMenu.updateColors();
            glassDone.updateColors();
            glassSearchClose.updateColors();
        }
        if (glassTitle != null) {
            glassTitle.updateColors();
        }
        invalidate();
        if (openMenuOverlay != null) {
            openMenuOverlay.invalidate();
        }
    }

    /**
     * Sets factory for buttons glass effect
     */
    public void setButtonsGlass(@Nullable BlurredBackgroundDrawableViewFactory factory) {
        // The new factory is used only once setupGlass has provided the base factory. Before that,
        // only the override is stored.
        buttonsGlassFactory = factory;
        if (glassFactory != null) createButtonsGlass();
    }

    public void setButtonsGlassColorProvider(@Nullable BlurredBackgroundColorProvider provider) {
        buttonsGlassColorProvider = provider;
        // Button glass colors come from the buttons-specific provider, falling back to the setup
        // provider when it is null.
        final BlurredBackgroundColorProvider p = provider != null ? provider : glassColorProvider;
        if (glassBack != null) {
            glassBack.setColorProvider(p);
            glassMenu.setColorProvider(p);
            glassDone.setColorProvider(p);
            glassSearchClose.setColorProvider(p);
        }
        if (glassTitle != null) {
            glassTitle.setColorProvider(p);
        }
        invalidate();
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        final BlurredBackgroundColorProvider colorProvider =
                buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        return colorProvider != null ? colorProvider.getBackgroundColor() : 0;
    }

    @Override
    @Nullable
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
    }

    public void setTitleGlass(boolean value) {
        if (titleGlass != value) {
            titleGlass = value;
            createButtonsGlass();
        }
    }

    /**
     * Rebuilds every glass drawable from scratch, preferring the buttons-specific factory and
     * provider over the setup ones. The cached menu radius is reset to the 23dp just given to
     * glassMenu, so dispatchDraw only re-sets it when the pill shrinks.
     */
    private void createButtonsGlass() {
        final BlurredBackgroundDrawableViewFactory factory =
                buttonsGlassFactory != null ? buttonsGlassFactory : glassFactory;
        if (factory == null) return;
        final BlurredBackgroundColorProvider colorProvider =
                buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;

        glassBack = factory.create(this).setColorProvider(colorProvider).setRadius(dp(23)).setPadding(dp(6));
        glassMenu = factory.create(this).setColorProvider(colorProvider).setRadius(dp(23)).setPadding(dp(6));
        glassDone = factory.create(this).setColorProvider(colorProvider).setRadius(dp(23)).setPadding(dp(6));
        glassSearchClose = factory.create(this).setColorProvider(colorProvider).setRadius(dp(23)).setPadding(dp(6));
        if (titleGlass) {
            glassTitle = factory.create(this).setColorProvider(colorProvider).setRadius(dp(23)).setPadding(dp(6));
        } else {
            glassTitle = null;
        }
        glassMenuRadius = dp(23);
        invalidate();
    }

    @Override
    public final View getMenuHostView() {
        return this;
    }

    @Override
    public View getMenuView() {
        if (isTitleInOverlay() && titleLayout.titleViews[0] != null) {
            return titleLayout.titleViews[0];
        }
        return menu;
    }

    @Override
    @Nullable
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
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
    public final int getMenuRise() {
        return 0;
    }

    @Override
    public final boolean isMenuAlignedStart() {
        return false;
    }

    @Override
    public boolean isMenuCentered(ActionBarMenuItem menuItem) {
        return menuItem == null;
    }

    @Override
    public final boolean isMenuCentered() {
        return false;
    }

    @Override
    public final boolean isMenuContentFadeByShape() {
        return false;
    }

    @Override
    public final boolean isMenuFromPillBelow() {
        return false;
    }

    @Override
    public final boolean hasButtonGlass() {
        return true;
    }

    @Override
    public boolean keepsButtonGlassUnderMenu() {
        return true;
    }

    @Override
    @Nullable
    public BlurredBackgroundDrawable createMenuGlass(View parentView) {
        // Overlay glass uses the menu-specific factory if one was given through setMenuGlass,
        // otherwise the setup factory, and returns null before any glass setup.
        final BlurredBackgroundDrawableViewFactory factory =
                menuGlassFactory != null ? menuGlassFactory : glassFactory;
        if (factory == null) return null;

        return factory.create(parentView).setColorProvider(glassColorProvider).setRadius(dp(23)).setPadding(dp(6));
    }

    @Override
    @Nullable
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return menuGlassColorProvider != null ? menuGlassColorProvider : glassColorProvider;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return menuGlassStroke;
    }

    @Override
    public boolean hasGlassUnderMenu(ActionBarMenuItem menuItem) {
        return menuItem != null || glassTitle != null;
    }

    private int getGlassAlphaUnderMenu(boolean under, int alpha) {
        // While the item is under an overlay whose glass is fully opaque, the bar's own glass
        // alpha is capped at 1 out of 255.
        if (under && openMenuOverlay != null && openMenuOverlay.getGlassAlpha() >= 1) {
            return Math.min(1, alpha);
        }
        return alpha;
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem menuItem, RectF outRect) {
        if (menuItem == null) {
            final float cy = getRowTop() + getRowHeight() / 2f;
            float rad = dp(23);
            outRect.set(getTitlePillLeft() , cy - rad , getTitlePillRight(), cy + rad);
            return true;
        } else if (menuItem.getParent() == menu && getSearchFactor() == 0 && getActionModeFactor() == 0) {
            computeMenuPill(outRect);
            return true;
        } else {
            final float rad = dp(23);
            final View parent = (View) menuItem.getParent();
            final float x = parent != null ? parent.getX() : 0;
            final float itemX = x + menuItem.getX() + menuItem.getWidth() / 2f;
            final float cy = getRowTop() + getRowHeight() / 2f;
            outRect.set(itemX - rad , cy - rad , itemX + rad, cy + rad);
            return false;
        }
    }

    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        if (menuGlassSource != null) menuGlassSource.setProgress(progress);
    }

    public float getMenuPillLeft() {
        // Recomputes the pill with the current factors, so the value is valid mid-animation.
        computeMenuPill(menuPillRect);
        return menuPillRect.left;
    }

    // customization

    public int getItemsColor(boolean isActionMode) {
        return isActionMode ? itemsActionModeColor : itemsColor;
    }

    public void setItemsColor(int value, boolean isActionMode) {
        // Setting a color marks it custom so later theme changes keep it, then refreshes every
        // colored child.
        if (isActionMode) {
            hasCustomItemsActionModeColor = true;
            itemsActionModeColor = value;
        } else {
            hasCustomItemsColor = true;
            itemsColor = value;
        }
        updateColors();
    }

    public int getItemsBackgroundColor(boolean isActionMode) {
        return isActionMode ? itemsActionModeBackgroundColor : itemsBackgroundColor;
    }
    public void setItemsBackgroundColor(int value, boolean isActionMode) {
        if (isActionMode) {
            hasCustomItemsActionModeBackgroundColor = true;
            itemsActionModeBackgroundColor = value;
        } else {
            hasCustomItemsBackgroundColor = true;
            itemsBackgroundColor = value;
        }
        updateColors();
    }

    public boolean isActionModeShowed() {
        return actionMode != null && actionModeVisible;
    }

    public void openSearchField(boolean animated) {
        openSearchField(true, animated);
    }
    public void openSearchField(String initialText, boolean backAnimation) {
        if (openSearchField(true, backAnimation) && initialText != null) {
            setSearchFieldText(initialText);
        }
    }
    /**
     * Returns false without a search item, when search is already open, or during action mode, and
     * the listener may also veto. The layout is created before setSearchCloseCircle because that
     * method touches the clear button. Pending text is applied, the keyboard opens only when trans
     * is true, and the interpolator is chosen before the animator starts so the transition uses
     * the right curve.
     */
    public boolean openSearchField(boolean trans, boolean backAnimation) {
        if (searchItem == null || searchFieldVisible || actionModeVisible) {
            return false;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        if (listener != null) {
            listener.onPreToggleSearch();
            if (!listener.canToggleSearch()) {
                return false;
            }
        }
        createSearchLayout();
        // Circle mode is decided once per open, from whether an anchor exists and no menu pill
        // does.
        setSearchCloseCircle(searchCloseAnchor != null && !hasMenuPill());
        searchFieldVisible = true;
        clearSearchFilters();
        if (menu != null) {
            menu.hideAllPopupMenus();
        }
        searchField.setText(pendingSearchFieldText != null ? pendingSearchFieldText : "");
        pendingSearchFieldText = null;
        searchField.requestFocus();
        if (trans) {
            AndroidUtilities.showKeyboard(searchField);
        }
        updateSearchInterpolator();
        searchAnimator.setValue(true, backAnimation && isAnimationsAllowed());
        applyFactors();
        if (listener != null) {
            listener.onSearchExpand();
        }
        return true;
    }

    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public void closeSearchField(boolean animated) {
        if (!searchFieldVisible) {
            return;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // The listener can refuse to collapse, in which case nothing changes. Otherwise, removable
        // filters are reported as cleared before being dropped, and non-removable ones remain for
        // the next open.
        if (listener == null || listener.canCollapseSearch()) {
            searchFieldVisible = false;
            searchField.clearFocus();
            if (animated) {
                AndroidUtilities.hideKeyboard(searchField);
            }
            updateSearchInterpolator();
            searchAnimator.setValue(false, isAnimationsAllowed());
            applyFactors();
            if (listener != null) {
                for (int i = 0; i < searchFilters.size(); ++i) {
                    if (searchFilters.get(i).removable) {
                        listener.onSearchFilterCleared(searchFilters.get(i));
                    }
                }
            }
            clearSearchFilters();
            if (listener != null) {
                listener.onSearchCollapse();
            }
        }
    }
    public void closeSearchField() {
        closeSearchField(true);
    }

    /**
     * Builds the search views once, on first need. searchLayout covers the pill area and holds
     * searchFieldLayout (filter chips, caption, text field) plus the 42dp clear button. The round
     * close button is added directly to the bar so it can sit outside the clipped pill.
     */
    private void createSearchLayout() {
        if (searchLayout != null) {
            return;
        }
        final Context context = getContext();

        searchLayout = new FrameLayout(context);
        // Starts INVISIBLE so it keeps its size but does not show until applyFactors gives it
        // search weight.
        searchLayout.setVisibility(INVISIBLE);
        addView(searchLayout, indexOfChild(backButton),
                LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 46, Gravity.TOP | Gravity.LEFT));

        searchFieldLayout = new LinearLayout(context);
        searchFieldLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.addView(
                searchFieldLayout,
                LayoutHelper.createFrame(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP,
                        18, 0, 42, 0
                )
        );

        // Chips live in a 32dp-tall row before the caption and text field. Clipping is off,
        // presumably so chips can draw slightly past the row's bounds.
        searchFilterLayout = new LinearLayout(context);
        searchFilterLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchFilterLayout.setClipChildren(false);
        searchFieldLayout.addView(searchFilterLayout, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, 32, Gravity.CENTER_VERTICAL));

        searchCaptionView = new TextView(context);
        searchCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchCaptionView.setSingleLine(true);
        searchCaptionView.setEllipsize(TextUtils.TruncateAt.END);
        searchCaptionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchCaptionView.setPadding(0, 0, dp(4), 0);
        searchCaptionView.setVisibility(GONE);
        searchFieldLayout.addView(searchCaptionView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        searchField = new EditTextBoldCursor(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Backspace on an empty field removes the last removable chip first, then clears
                // the caption. Only after both does the key reach the default handling.
                if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && hasRemovableSearchFilters()) {
                    removeLastSearchFilter();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && isSearchCaptionVisible()) {
                    clearSearchCaption();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchField.setSingleLine(true);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchField.setInputType(searchField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchField.setTextIsSelectable(false);
        searchField.setCursorSize(dp(20));
        searchField.setCursorWidth(1.5f);
        if (searchFieldHint != null) {
            searchField.setHint(searchFieldHint);
        }
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // The search action is fired by the IME search action, a hardware search key release
            // or an Enter press. The handler returns false so the field's default handling still
            // runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                AndroidUtilities.hideKeyboard(searchField);
                ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
                if (searchListener != null) {
                    searchListener.onSearchPressed(searchField);
                }
            }
            return false;
        });
        // Every text change updates the clear button's visibility before the listener sees the new
        // text.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSearchClearButton();
                ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
                if (searchListener != null) {
                    searchListener.onTextChanged(searchField);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        searchFieldLayout.addView(searchField, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 1));

        searchClearButton = new ImageView(context);
        searchClearButton.setScaleType(ImageView.ScaleType.CENTER);
        searchClearButton.setImageResource(R.drawable.ic_close_white);
        searchClearButton.setContentDescription(LocaleController.getString(R.string.ClearButton));
        // Clears in priority order: text first, then all removable chips at once, then the
        // caption. Focus and the keyboard are then restored so typing can continue.
        searchClearButton.setOnClickListener(v -> {
            if (searchField.length() != 0) {
                searchField.setText("");
            } else if (hasRemovableSearchFilters()) {
                while (hasRemovableSearchFilters()) {
                    removeLastSearchFilter();
                }
            } else if (isSearchCaptionVisible()) {
                clearSearchCaption();
            }
            searchField.requestFocus();
            AndroidUtilities.showKeyboard(searchField);
        });
        searchLayout.addView(
                searchClearButton,
                LayoutHelper.createFrame(
                        42, 42,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                        0, 0, 2, 0
                )
        );

        searchCloseButton = new ImageView(context);
        searchCloseButton.setScaleType(ImageView.ScaleType.CENTER);
        searchCloseButton.setImageResource(R.drawable.ic_close_white);
        searchCloseButton.setContentDescription(LocaleController.getString(R.string.Close));
        searchCloseButton.setVisibility(GONE);
        // In circle mode this single button clears text, then the caption, and only closes search
        // once both are empty.
        searchCloseButton.setOnClickListener(v -> {
            if (searchField.length() != 0) {
                searchField.setText("");
            } else if (isSearchCaptionVisible()) {
                clearSearchCaption();
            } else {
                closeSearchField();
            }
        });
        addView(searchCloseButton, LayoutHelper.createFrame(46, 46, Gravity.RIGHT | Gravity.TOP));

        updateSearchColors();
        checkSearchClearButton();
        // The clear button is synced directly to the animator's current factor, because a fresh
        // layout would otherwise keep its default look until the next factor change.
        onFactorChanged(ANIMATOR_SEARCH_CLEAR, searchClearAnimator.factor, 0f, null);
    }

    /**
     * Rejects views that do not implement SearchCloseAnchor, logging and leaving the current
     * anchor in place. A replaced anchor is reset to no morph and full opacity so it is not left
     * half-hidden.
     */
    public void setSearchCloseAnchor(View anchor) {
        if (anchor != null && !(anchor instanceof SearchCloseAnchor)) {
            DevLog.i("the anchor must implement SearchCloseAnchor");
            return;
        }
        if (searchCloseAnchor != null && searchCloseAnchor != anchor) {
            ((SearchCloseAnchor) searchCloseAnchor).setSearchCloseMorph(0);
            setAlphaAndVisibility(searchCloseAnchor, 1f);
        }
        searchCloseAnchor = anchor;
        applyFactors();
    }

    /**
     * In circle mode the clear button is hidden. The field layout's right margin then drops from
     * 42dp, which made room for that button, to 18dp.
     */
    private void setSearchCloseCircle(boolean circle) {
        if (searchCloseCircle == circle) return;
        searchCloseCircle = circle;
        searchClearButton.setVisibility(circle ? GONE : VISIBLE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchFieldLayout.getLayoutParams();
        lp.rightMargin = dp(circle ? 18 : 42);
        searchFieldLayout.setLayoutParams(lp);
        requestLayout();
    }

    /**
     * The listener may refuse to clear the caption. Otherwise it is hidden, the clear button is
     * re-evaluated, and the listener is notified.
     */
    private void clearSearchCaption() {
        ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
        if (searchListener == null || searchListener.canClearCaption()) {
            searchCaptionView.setVisibility(GONE);
            checkSearchClearButton();
            if (searchListener != null) {
                searchListener.onCaptionCleared();
            }
        }
    }

    public void setSearchFieldHint(CharSequence hint) {
        searchFieldHint = hint;
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    /**
     * Before the field exists, the text is stored for the next openSearchField. Otherwise the
     * cursor is placed at the end of non-empty text.
     */
    public void setSearchFieldText(CharSequence text) {
        if (searchField == null) {
            pendingSearchFieldText = text;
            return;
        }
        searchField.setText(text);
        if (!TextUtils.isEmpty(text)) {
            searchField.setSelection(text.length());
        }
    }

    /**
     * Adds the chip to the end of the list, creating the search views if needed. Duplicates are
     * not checked.
     */
    public void setSearchFilter(SearchFilterData filter) {
        createSearchLayout();
        searchFilters.add(filter);
        onSearchFiltersChanged();
    }

    public void clearSearchFilters() {
        // Iterates backward so removing entries does not shift the indexes still to be visited.
        // Non-removable chips stay.
        for (int i = searchFilters.size() - 1; i >= 0; --i) {
            if (searchFilters.get(i).removable) {
                searchFilters.remove(i);
            }
        }
        onSearchFiltersChanged();
    }

    public void removeSearchFilter(SearchFilterData filter) {
        // Non-removable chips, and chips not in the list, are ignored without refreshing the
        // views.
        if (!filter.removable || !searchFilters.remove(filter)) {
            return;
        }
        onSearchFiltersChanged();
    }

    public void setSearchFieldCaption(CharSequence caption) {
        createSearchLayout();
        searchCaptionView.setText(caption);
        searchCaptionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
        checkSearchClearButton();
    }

    private boolean isSearchCaptionVisible() {
        return searchCaptionView != null && searchCaptionView.getVisibility() == VISIBLE;
    }

    private boolean hasRemovableSearchFilters() {
        for (int i = 0; i < searchFilters.size(); ++i) {
            if (searchFilters.get(i).removable) {
                return true;
            }
        }
        return false;
    }

    public EditTextBoldCursor getSearchField() {
        createSearchLayout();
        return searchField;
    }

    private void checkSearchClearButton() {
        if (searchField == null) {
            return;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
        // The clear button shows if there is any text, a caption the listener allows clearing, any
        // removable chip, or a forced flag from the listener. It animates only while search is
        // visible and jumps otherwise.
        boolean shouldBeVisible = searchField.length() > 0 || (isSearchCaptionVisible() && (searchListener == null || searchListener.showClearForCaption())) || hasRemovableSearchFilters() || (searchListener != null && searchListener.forceShowClear());
        searchClearAnimator.setValue(shouldBeVisible, isAnimationsAllowed() && searchFieldVisible);
        searchClearButton.setEnabled(shouldBeVisible);
    }

    /**
     * Only the newest removable chip is removed. Non-removable chips after it are skipped over.
     */
    private void removeLastSearchFilter() {
        for (int i = searchFilters.size() - 1; i >= 0; --i) {
            SearchFilterData filter = searchFilters.get(i);
            if (filter.removable) {
                removeSearchFilterByUser(filter);
                return;
            }
        }
    }

    /**
     * Unlike removeSearchFilter, this path also tells the listener the chip was cleared and
     * re-sends the current text so results can refresh.
     */
    private void removeSearchFilterByUser(SearchFilterData filter) {
        removeSearchFilter(filter);
        ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
        if (searchListener != null) {
            searchListener.onSearchFilterCleared(filter);
            searchListener.onTextChanged(searchField);
        }
    }

    @Nullable
    private ActionBarMenuItem.SearchFilterView findSearchFilterView(SearchFilterData filter) {
        for (int i = 0; i < searchFilterLayout.getChildCount(); ++i) {
            ActionBarMenuItem.SearchFilterView filterView = (ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i);
            if (filterView.getFilter() == filter) {
                return filterView;
            }
        }
        return null;
    }

    /**
     * Reconciles the chip views with searchFilters in two passes: views whose data left the list
     * are removed, then missing chips are inserted at their list index so view order matches list
     * order. Only the last chip is shown expanded.
     */
    private void onSearchFiltersChanged() {
        if (searchFilterLayout == null) {
            return;
        }
        for (int i = searchFilterLayout.getChildCount() - 1; i >= 0; --i) {
            ActionBarMenuItem.SearchFilterView filterView = (ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i);
            if (!searchFilters.contains(filterView.getFilter())) {
                searchFilterLayout.removeViewAt(i);
            }
        }
        for (int i = 0; i < searchFilters.size(); ++i) {
            SearchFilterData filter = searchFilters.get(i);
            if (findSearchFilterView(filter) != null) {
                continue;
            }
            ActionBarMenuItem.SearchFilterView filterView = new ActionBarMenuItem.SearchFilterView(getContext(), resourcesProvider, false);
            filterView.setData(filter);
            ActionBarMenuItem.SearchFilterView finalFilterView = filterView;
            // A tap on a removable chip first marks it for deletion, and a second tap removes it.
            // Non-removable chips ignore taps.
            filterView.setOnClickListener(v -> {
                if (!finalFilterView.getFilter().removable) {
                    return;
                }
                if (!finalFilterView.isSelectedForDelete()) {
                    finalFilterView.setSelectedForDelete(true);
                } else {
                    removeSearchFilterByUser(finalFilterView.getFilter());
                }
            });
            searchFilterLayout.addView(filterView, i, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 6, 0));
        }
        for (int i = 0; i < searchFilterLayout.getChildCount(); ++i) {
            ((ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i)).setExpanded(i == searchFilterLayout.getChildCount() - 1);
        }
        checkSearchClearButton();
    }

    /**
     * Requires the search views to exist. updateColors calls it only once searchField is non-null.
     */
    private void updateSearchColors() {
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchCaptionView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
        searchField.setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHighlightColor(getThemedColor(Theme.key_chat_inTextSelectionHighlight));
        searchField.setHandlesColor(getThemedColor(Theme.key_chat_TextSelectionCursor));

        searchClearButton.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
        searchClearButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));

        searchCloseButton.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
        searchCloseButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
    }

    private void updateSearchInterpolator() {
        // With a menu pill to morph from, search uses the slower ease-out curve and DURATION.
        // Without one, it uses the default curve and the shorter fade. A running animation is
        // updated too so a reversal mid-flight keeps the matching timing.
        final boolean showMenu = hasMenuPill();
        searchAnimator.interpolator = showMenu ? CubicBezierInterpolator.EASE_OUT_QUINT : CubicBezierInterpolator.DEFAULT;
        if (searchAnimator.animation != null) {
            searchAnimator.animation.interpolator = searchAnimator.interpolator;
        }
        searchAnimator.duration = showMenu ? DURATION : SEARCH_FADE_DURATION;
        if (searchAnimator.animation != null) {
            searchAnimator.animation.duration = searchAnimator.duration;
        }
    }

    public void setActionModeTitle(CharSequence title, boolean animated) {
        createActionMode();
        // Text changes animate only while action mode is visible and animations are allowed.
        // Otherwise the text is set directly.
        actionModeTitle.setText(title, animated && isAnimationsAllowed() && actionModeVisible);
    }
    public void setActionModeCount(int count, boolean animated) {
        setActionModeTitle(LocaleController.formatNumber(count, ' '), animated);
    }
    public void setActionModeSubtitle(CharSequence subtitle, boolean animated) {
        // The subtitle view is created only for a non-empty subtitle. The tag marks presence, and
        // layout is requested only when presence changes, since onMeasure then switches between
        // the one-line and two-line title positions.
        createActionMode();
        if (actionModeSubtitle == null) {
            if (TextUtils.isEmpty(subtitle)) return;
            actionModeSubtitle = new AnimatedTextView(getContext(), true, true, true);
            actionModeSubtitle.setTextSize(dp(14));
            actionModeSubtitle.setTextColor(subtitleColor);
            actionModeSubtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            actionModeSubtitle.setEllipsizeByGradient(true);
            actionModeSubtitle.setAnimationProperties(.35f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeSubtitle, indexOfChild(backButton), LayoutHelper.createFrame(-1, 18, Gravity.LEFT | Gravity.TOP));
            applyFactors();
        }

        final boolean prevHasSub = hasActionModeSubtitle();
        actionModeSubtitle.setText(subtitle, animated && isAnimationsAllowed() && actionModeVisible);
        actionModeSubtitle.setTag(TextUtils.isEmpty(subtitle) ? null : 1);
        if (prevHasSub != hasActionModeSubtitle()) {
            requestLayout();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling propagates to the back button, the menu and the done button. The action menu
        // is not included.
        super.setEnabled(enabled);
        backButton.setEnabled(enabled);
        if (menu != null) {
            menu.setEnabled(enabled);
        }
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int extraHeight) {
        if (this.extraHeight == extraHeight) {
            return;
        }
        this.extraHeight = extraHeight;
        requestLayout();
    }

    /**
     * Passing -1 restores the system status bar height. Both layout and drawing are refreshed
     * because glass positions derive from the row top.
     */
    public void setStatusBarInset(int inset) {
        if (statusBarInset == inset) {
            return;
        }
        statusBarInset = inset;
        requestLayout();
        invalidate();
    }

    public void setOccupyStatusBar(boolean value) {
        if (occupyStatusBar != value) {
            occupyStatusBar = value;
            requestLayout();
        }
    }

    public void setRowHeight(int height) {
        if (rowHeight == height) {
            return;
        }
        rowHeight = height;
        requestLayout();
        invalidate();
    }

    public void setForceSkipTouches(boolean value) {
        forceSkipTouches = value;
    }

    public void setMenuGlassStroke(boolean menuGlassStroke) {
        this.menuGlassStroke = menuGlassStroke;
    }

    public void setMenuGlass(BlurredBackgroundDrawableViewFactory factory, FrostedGlassState source) {
        menuGlassFactory = factory;
        menuGlassSource = source;
    }

    public void setMenuGlassColorProvider(BlurredBackgroundColorProvider colorProvider) {
        menuGlassColorProvider = colorProvider;
    }

    public float getTitlesAlpha() {
        return titlesAlpha;
    }
    public void setTitlesAlpha(float alpha) {
        // The title fades through applyFactors, so the multiplier combines with the search and
        // action-mode fades.
        if (titlesAlpha == alpha) {
            return;
        }
        titlesAlpha = alpha;
        applyFactors();
    }

    /**
     * Affects only the menu glass in dispatchDraw, so it just needs a redraw.
     */
    public void setMenuPillAlpha(float alpha) {
        if (menuPillAlpha == alpha) {
            return;
        }
        menuPillAlpha = alpha;
        invalidate();
    }

    public void setTitleColor(int value) {
        // Marked custom so theme changes keep it. Only the title views are refreshed; the rest of
        // the bar is not.
        hasCustomTitleColor = true;
        titleColor = value;
        titleLayout.updateColors();
    }

    public void setSubtitleColor(int value) {
        hasCustomSubtitleColor = true;
        subtitleColor = value;
        titleLayout.updateColors();
    }

    public void setTitle(CharSequence title) {
        titleLayout.setTitle(title);
    }

    /**
     * @param arrow One of the TITLE_ARROW_* constants
     */
    public void setTitleAnimated(CharSequence title, int arrow, boolean upNotDown, long duration) {
        // When animations are not allowed, the title is set plainly and the current click listener
        // is re-applied with the new arrow, so only the arrow changes.
        if (!isAnimationsAllowed()) {
            setTitle(title);
            setTitleClickListener(titleLayout.onClick, arrow);
            return;
        }
        // The arrow is stored before the swap so new views get it, and applyArrow(0) then sets it
        // explicitly on the incoming view in slot 0, overriding the arrow it inherited from the
        // swap.
        titleLayout.arrow = arrow;
        titleLayout.setTitleAnimated(title, upNotDown, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
        titleLayout.applyArrow(0);
    }

    public void setTitleAnimated(CharSequence title, boolean upNotDown, long duration) {
        setTitleAnimated(title, upNotDown, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    public void setTitleAnimated(CharSequence title, boolean upNotDown, long duration, Interpolator interpolator) {
        if (!isAnimationsAllowed()) {
            setTitle(title);
            return;
        }
        titleLayout.setTitleAnimated(title, upNotDown, duration, interpolator);
    }

    public void setTitleAnimated(CharSequence title, boolean showArrow, boolean upNotDown, long duration) {
        setTitleAnimated(title, showArrow ? TITLE_ARROW_MENU : TITLE_ARROW_NONE, upNotDown, duration);
    }

    public void setTitleClickListener(Runnable listener, boolean arrow) {
        setTitleClickListener(listener, arrow ? TITLE_ARROW_MENU : TITLE_ARROW_NONE);
    }

    /**
     * @param arrow One of the TITLE_ARROW_* constants
     */
    public void setTitleClickListener(Runnable listener, int arrow) {
        // The listener is always replaced and the redraw refreshes the title glass. Arrow work is
        // skipped when both the requested style and the current view's arrow already match.
        titleLayout.onClick = listener;
        invalidate();
        if (titleLayout.arrow == arrow && titleLayout.viewArrows[0] == arrow) return;
        titleLayout.arrow = arrow;
        titleLayout.applyArrow(0);
        titleLayout.requestLayout();
    }
    public void setSubtitle(CharSequence value) {
        titleLayout.setSubtitle(value);
    }
    public void setSubtitleAnimated(CharSequence value) {
        if (!isAnimationsAllowed()) {
            setSubtitle(value);
            return;
        }
        titleLayout.setSubtitleAnimated(value);
    }
    public String getTitle() {
        // Reads slot 0, which during a swap is already the incoming title.
        CharSequence text = titleLayout.titleViews[0] != null ? titleLayout.titleViews[0].getText() : null;
        return text != null ? text.toString() : null;
    }
    public String getSubtitle() {
        CharSequence text = titleLayout.subtitle;
        return text != null ? text.toString() : null;
    }
    public SimpleTextView getTitleTextView() {
        return titleLayout.titleViews[0];
    }
    public SimpleTextView getTitleTextView2() {
        return titleLayout.titleViews[1];
    }
    public SimpleTextView getSubtitleTextView() {
        return titleLayout.subtitleView;
    }
    public Paint.FontMetricsInt getTitleFontMetricsInt() {
        // Creates the title view if needed so the metrics always come from the configured bold
        // 17sp paint.
        titleLayout.createTitleView(0);
        return titleLayout.titleViews[0].getTextPaint().getFontMetricsInt();
    }

    /**
     * A lower bound for the title's side inset, combined with the back button and menu room in
     * onMeasure.
     */
    public void setTitleMinSideInset(int value) {
        if (titleMinSideInset == value) {
            return;
        }
        titleMinSideInset = value;
        requestLayout();
    }
    private int titleMinSideInset;

    public View getBackButton() { return backButton; }
    public Drawable getBackButtonDrawable() {
        return backButton.drawable;
    }
    public void setBackButtonContentDescription(CharSequence contentDescription) {
        backButton.setContentDescription(contentDescription);
    }
    public void setBackButtonDrawable(Drawable drawable) {
        // Factors and layout are recomputed because having a drawable changes the back button's
        // visibility, the search pill start and the title inset.
        backButton.setDrawable(drawable);
        applyFactors();
        requestLayout();
    }
    public void setBackButtonImage(int id) {
        Drawable drawable = null;
        // An id of 0 removes the drawable, which hides the back button outside action mode.
        if (id != 0) {
            drawable = ContextCompat.getDrawable(getContext(), id).mutate();
        }
        setBackButtonDrawable(drawable);
    }
    public void setBackButtonImageAnimated(int id) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), id).mutate();
        // The drawable cross-fades in when one was already shown. Factors and layout are refreshed
        // only when the back button is newly appearing, since only then do positions change.
        boolean hasBackButton = hasBackButton();
        backButton.replaceDrawable(drawable);
        if (!hasBackButton) {
            applyFactors();
            requestLayout();
        }
    }

    public ActionBar.ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    public void setActionBarMenuOnItemClick(ActionBar.ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /**
     * Draws the back icon, cross-fades between old and new icons, and rotates a close icon in for
     * action mode. BackDrawable icons rotate themselves instead of using the close overlay.
     */
    private class BackButtonView extends View implements FactorAnimatorListener {
        /**
         * closeAnimator drives the close icon's fade and rotation. replaceAnimator runs 0..1 while
         * swapping drawables, with the old icon in the first half and the new one in the second.
         */
        private final FactorAnimator closeAnimator = new FactorAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, 380L, false);
        private final FactorAnimation replaceAnimator = new FactorAnimation(1, this, CubicBezierInterpolator.EASE_OUT_QUINT, 380L, 1.f);

        private Drawable replacedDrawable;
        private Drawable drawable;
        private final Drawable closeDrawable;

        public BackButtonView(Context context) {
            super(context);
            closeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_close).mutate();
            updateColors();
        }

        /**
         * Cancels any swap in progress and moves callbacks from the old drawable to the new one.
         * Outside action mode, a new drawable also drops the close overlay instantly.
         */
        public void setDrawable(Drawable drawable) {
            replaceAnimator.cancel();
            replaceAnimator.forceFactor(1.f);
            replacedDrawable = null;
            if (this.drawable != null) {
                this.drawable.setCallback(null);
            }
            this.drawable = drawable;
            if (this.drawable != null) {
                this.drawable.setCallback(this);
                if (!actionModeVisible) {
                    closeAnimator.setValue(false, false);
                }
            }
            updateColors();
            invalidate();
        }

        public void replaceDrawable(Drawable drawable) {
            // Animates only when there is a previous icon and animations are allowed. setDrawable
            // clears replacedDrawable, so the previous icon is restored into it afterward and the
            // swap restarts from 0.
            if (this.drawable != null && isAnimationsAllowed()) {
                Drawable prev = this.drawable;
                setDrawable(drawable);
                replacedDrawable = prev;
                replaceAnimator.forceFactor(0);
                replaceAnimator.animateTo(1.f);
            } else {
                setDrawable(drawable);
            }
        }

        public void setActionMode(boolean mode, boolean animated) {
            // Without a drawable, entering action mode jumps straight to the close icon, since
            // applyFactors fades the whole view in anyway. Leaving it keeps the factor, because
            // the view is then hidden by the action-mode factor.
            if (this.drawable == null) {
                if (mode) {
                    this.closeAnimator.setValue(true, false);
                }
            } else if (this.drawable instanceof BackDrawable) {
                BackDrawable backDrawable = (BackDrawable) this.drawable;
                backDrawable.setRotation(mode ? 1f : 0f, animated);
            } else {
                this.closeAnimator.setValue(mode, animated);
            }
        }

        private void drawCentered(Canvas canvas, Drawable drawable, float cx, float cy, float alpha, float rotation) {
            // Falls back to a 24dp square for drawables without an intrinsic size. Alpha also
            // drives a 0.6..1 scale, so icons shrink as they fade.
            int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
            if (w <= 0 || h <= 0) w = h = dp(24);
            drawable.setBounds(0, 0, w, h);
            drawable.setAlpha((int) (255 * alpha));

            canvas.save();
            canvas.rotate(rotation, cx, cy);
            float scale = AndroidUtilities.lerp(0.6f, 1f, alpha);
            canvas.scale(scale, scale, cx, cy);
            canvas.translate(cx - w / 2f, cy - h / 2f);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public void onDraw(Canvas canvas) {
            final float cx = getWidth() / 2f, cy = getHeight() / 2f;
            final float f = closeAnimator.factor, r = replaceAnimator.factor;
            // The old icon fades over the first half of the swap (r=0.25 gives alpha 0.5) and the
            // new one over the second (r=0.75 gives 0.5). Both are also faded by the close factor.
            // The main icon turns to -90 degrees as the close icon turns in from 90 to 0.
            if (replacedDrawable != null && r < .5f) {
                drawCentered(canvas, replacedDrawable, cx, cy, (1f - r * 2f) * (1f - f), 0f);
            } else if (drawable != null && f < 1f) {
                drawCentered(
                        canvas,
                        drawable,
                        cx ,
                        cy,
                        (1f - f) * Math.min(1f, (replacedDrawable == null ? 1f : 0f) + (r - .5f) * 2f),
                        -90 * f
                );
            }
            if (f > 0) {
                drawCentered(canvas, closeDrawable, cx , cy,  f, (1f - f) * 90f);
            }
        }

        @Override
        public boolean verifyDrawable(Drawable who) {
            // Lets animated icons, including the outgoing one, invalidate this view.
            return who == drawable || who == replacedDrawable || super.verifyDrawable(who);
        }

        @Override
        public void onFactorChanged(int id, float factor, float state, FactorAnimation animation) {
            invalidate();
        }

        @Override
        public void onFactorChangeFinished(int id, float finalFactor, FactorAnimation animation) {
            // The outgoing drawable is dropped once the swap finishes so it is no longer drawn or
            // retained.
            if (id == 1 && finalFactor == 1f) {
                replacedDrawable = null;
            }
        }

        @Override
        public void setTranslationX(float translationX) {
            // The bar draws this button's glass from its alpha and position, so it must redraw
            // whenever they change.
            super.setTranslationX(translationX);
            SimpleActionBar.this.invalidate();
        }

        @Override
        public void setAlpha(float alpha) {
            super.setAlpha(alpha);
            SimpleActionBar.this.invalidate();
        }

        public void updateColors() {
            // Colors are applied per drawable type: BackDrawable gets separate normal and rotated
            // colors, MenuDrawable an icon color, and anything else a plain tint. The close icon
            // always uses the action-mode color.
            final Drawable bg = Theme.createSelectorDrawable(itemsBackgroundColor, 1);
            setBackground(bg);
            if (drawable instanceof BackDrawable) {
                ((BackDrawable) drawable).setColor(itemsColor);
                ((BackDrawable) drawable).setRotatedColor(itemsActionModeColor);
            } else if (drawable instanceof MenuDrawable) {
                ((MenuDrawable) drawable).setIconColor(itemsColor);
            } else if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
            }
            closeDrawable.setColorFilter(new PorterDuffColorFilter(itemsActionModeColor, PorterDuff.Mode.SRC_IN));
            invalidate();
        }
    }

    private final BackButtonView backButton;

    /**
     * A null listener makes clicks, including back with id -1, do nothing.
     */
    public void onItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }
}
