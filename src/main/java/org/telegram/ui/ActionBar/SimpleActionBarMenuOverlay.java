/*
 * Shows an already built popup menu layout inside the host window, growing a rounded shape from an
 * anchor into the menu's laid-out rect. The anchor is either a menu button's icon or the host's
 * pill. open() strips the popup's own background and padding, adds the layout as a child, picks or
 * creates the host's glass drawable and starts a time-based animation. Each dispatchDraw call
 * advances that animation, recomputes the start and end rects, and draws the dim, the glass or
 * fallback fill, the fading anchor view and the clipped content. onMeasure and onLayout fit the
 * menu into room kept clear of the system bars and keyboard. close() runs the collapse; finish()
 * restores the saved popup looks and the item's icon, then notifies the host and the listeners.
 */
package org.telegram.ui.ActionBar;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.PopupSwipeBackLayout;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

/**
 * In-window overlay that shows an already built
 * {@link ActionBarPopupWindow.ActionBarPopupWindowLayout}: a glass shape morphs from the tapped
 * menu button (or the host's pill) into the menu's rect, with the live menu drawn inside it.
 *
 * The host implements {@link MenuOverlayHost}; this overlay asks it for the start rect, the
 * placement, the dim strength and the glass.
 */
public class SimpleActionBarMenuOverlay extends FrameLayout {

    /** Corner radius of the opened menu, in dp. */
    private static final float MENU_RADIUS = 22f;

    /**
     * Locked and unlocked only through setAnimating, so each lock is paired with exactly one
     * unlock.
     */
    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();
    /**
     * Host of the menu now shown; null while closed, because finish() clears it.
     */
    private MenuOverlayHost bar;
    /**
     * Null when the host's main menu is shown rather than an item's sub-menu.
     */
    private ActionBarMenuItem item;
    /**
     * finish() does not clear this, so the same layout can stay a child of this view between
     * opens.
     */
    private ActionBarPopupWindow.ActionBarPopupWindowLayout content;

    /**
     * The logical open state. animating can stay true after this turns false, while the collapse
     * runs.
     */
    private boolean opened;
    private boolean animating;
    /**
     * Read from the host on each open; together with centered, it picks the placement branch in
     * onLayout and the fade curves in dispatchDraw.
     */
    private boolean pillBelow;
    private boolean centered;
    /**
     * One-shot callback: finish() clears it before running it.
     */
    private Runnable onClosed;
    @Nullable private Utilities.Callback<Boolean> onShownChanged;
    /**
     * Last value passed to onShownChanged, so the callback fires only on a change.
     */
    private boolean reportedShown;

    /**
     * Recomputed by computeStartRect on every measure, layout and draw, so it follows the host's
     * current answer.
     */
    private boolean startFromPill;
    private boolean pillGlass;
    /**
     * Set on ACTION_DOWN; while true, the rest of that gesture is swallowed and never reaches the
     * menu.
     */
    private boolean trackingOutside;
    /**
     * Only used in centered mode, where it pins the first computed position until the next open or
     * finish.
     */
    private boolean menuPlaced;

    /** Horizontal and vertical open progress of the menu shape. */
    private float menuW, menuH;
    /** Squash of the shape while it settles back into a glass pill after closing. */
    private float wobble;
    /** Velocity of {@link #menuH}; it drives the top bulge of a menu opening from a pill below. */
    private float menuHVel, lastMenuH;
    /** Animation time of the previous step, 0 before the first one. */
    private float lastStepTime;

    /**
     * Pinned position of a centered menu, kept across later layouts while menuPlaced is set.
     */
    private int menuLeft, menuTop;
    /**
     * Shared by the fallback fill, the anchor tint and the content clip; each user rewinds it
     * first.
     */
    private final Path clipPath = new Path();
    /**
     * Anchor rect, converted into this overlay's coordinates.
     */
    private final RectF startRect = new RectF();
    /**
     * Menu rect from computeContentRect, refreshed on each draw; touch handling uses the last
     * drawn value.
     */
    private final RectF endRect = new RectF();
    /**
     * Anchor rect interpolated toward endRect, with x following menuW and y following menuH.
     */
    private final RectF shapeRect = new RectF();
    private final RectF tmpRect = new RectF();
    /**
     * shapeRect with its top raised by the current bulge; the glass, fills and clips use it.
     */
    private final RectF bulgedRect = new RectF();
    /**
     * Path corner radii as x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
     * first four entries are the top corners.
     */
    private final float[] shapeRadii = new float[8];
    /**
     * Original backgrounds and paddings of every layout stripped for the glass; restorePopupLook
     * puts them back.
     */
    private final ArrayList<PopupState> popupStates = new ArrayList<>();

    /**
     * Glass drawable for glassBar, or null when that host offers none; then a plain fill is drawn
     * instead.
     */
    private BlurredBackgroundDrawable glass;
    /** Alpha of the menu glass as last computed while drawing. */
    private float glassAlpha;
    /**
     * Host that the current glass belongs to; open() swaps glass when the host changes.
     */
    private MenuOverlayHost glassBar;
    /** 0..1 weight of the host's menu glass colors against the buttons' glass colors. */
    private float glassColorsFactor = 1f;
    /** Blends the buttons' glass colors into the menu's glass colors as {@link #glassColorsFactor} goes from 0 to 1. */
    private final BlurredBackgroundColorProvider glassColors = new BlurredBackgroundColorProvider() {
        // The host's menu colors; null without a host.
        @Nullable private BlurredBackgroundColorProvider base() { return bar != null ? bar.getMenuGlassColorProvider() : null; }
        // The buttons' colors take part only while the factor is below 1.
        @Nullable private BlurredBackgroundColorProvider buttons() { return glassColorsFactor < 1f && bar != null ? bar.getButtonsGlassColorProvider() : null; }
        // Linear ARGB blend: factor 0 gives the buttons' color, factor 1 the menu's.
        private int blend(int buttonsColor, int menuColor) { return ColorUtils.blendARGB(buttonsColor, menuColor, glassColorsFactor); }
        // The background blends from the host's buttons background color rather than from the
        // buttons provider; at factor .25 it is three quarters the buttons' color.
        @Override public int getBackgroundColor() {
            BlurredBackgroundColorProvider b = base(); int color = b != null ? b.getBackgroundColor() : 0;
            if (glassColorsFactor >= 1f || bar == null) return color;
            return ColorUtils.blendARGB(bar.getButtonsGlassBackgroundColor(), color, glassColorsFactor);
        }
        @Override public int getStrokeColorTop() {
            // The menu stroke counts only when the host says its menu glass has a stroke;
            // otherwise it is 0, so the blend fades the buttons' stroke out.
            BlurredBackgroundColorProvider b = base(); int color = b != null && bar.hasMenuGlassStroke() ? b.getStrokeColorTop() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getStrokeColorTop(), color) : color;
        }
        @Override public int getStrokeColorBottom() {
            BlurredBackgroundColorProvider b = base(); int color = b != null && bar.hasMenuGlassStroke() ? b.getStrokeColorBottom() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getStrokeColorBottom(), color) : color;
        }
        @Override public int getShadowColor() {
            BlurredBackgroundColorProvider b = base(); int color = b != null ? b.getShadowColor() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getShadowColor(), color) : color;
        }
        @Override public int getOutlineColor() {
            BlurredBackgroundColorProvider b = base(); int color = b != null ? b.getOutlineColor() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getOutlineColor(), color) : color;
        }
        @Override public int getOutlineShadowColor() {
            BlurredBackgroundColorProvider b = base(); int color = b != null ? b.getOutlineShadowColor() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? blend(buttons.getOutlineShadowColor(), color) : color;
        }
        @Override public float getOutlineWidth() {
            BlurredBackgroundColorProvider b = base(); float width = b != null ? b.getOutlineWidth() : 0;
            BlurredBackgroundColorProvider buttons = buttons();
            return buttons != null ? AndroidUtilities.lerp(buttons.getOutlineWidth(), width, glassColorsFactor) : width;
        }
        @Override public float getShadowRadiusOverride() {
            // A negative value means no override. With both overrides set they are interpolated;
            // otherwise the value switches at the halfway mark. For example, buttons 8 and menu -1
            // give 8 at factor .4 and -1 at .6.
            BlurredBackgroundColorProvider b = base(); float radius = b != null ? b.getShadowRadiusOverride() : -1;
            // With no buttons provider, the buttons' value equals the menu's, so the result is the
            // menu's value.
            BlurredBackgroundColorProvider buttons = buttons(); float buttonsRadius = buttons != null ? buttons.getShadowRadiusOverride() : radius;
            if (buttonsRadius >= 0 && radius >= 0) return AndroidUtilities.lerp(buttonsRadius, radius, glassColorsFactor);
            return glassColorsFactor < .5f ? buttonsRadius : radius;
        }
        @Override public float getShadowDyOverride() {
            BlurredBackgroundColorProvider b = base(); float dy = b != null ? b.getShadowDyOverride() : -1;
            // Same rule as the shadow radius: interpolate when both are set, otherwise switch at
            // factor .5.
            BlurredBackgroundColorProvider buttons = buttons(); float buttonsDy = buttons != null ? buttons.getShadowDyOverride() : dy;
            if (buttonsDy >= 0 && dy >= 0) return AndroidUtilities.lerp(buttonsDy, dy, glassColorsFactor);
            return glassColorsFactor < .5f ? buttonsDy : dy;
        }
    };
    /**
     * One glass per host, created once and bound to this overlay's color provider; weak keys let a
     * dropped host be collected with its glass.
     */
    private final WeakHashMap<MenuOverlayHost, BlurredBackgroundDrawable> glasses = new WeakHashMap<>();
    /** No-glass fallback fill, matching the menu body. */
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The anchor pill's tint, laid over the shape and fading out as the menu opens. */
    private final Paint anchorTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Black, with its alpha set per frame from the host's dim strength scaled by the open
     * progress.
     */
    private final Paint dimPaint = new Paint();

    public SimpleActionBarMenuOverlay(Context context) {
        // Starts hidden; open() makes it visible and finish() hides it again.
        super(context);
        setWillNotDraw(false);
        // Children are not clipped to their bounds; the content is clipped to the morphing shape
        // in dispatchDraw instead.
        setClipChildren(false);
        setVisibility(GONE);
        dimPaint.setColor(Color.BLACK); // fixed-weight black tint, fading in with progress
    }

    /**
     * Opens the host's main menu, with no item.
     */
    public void open(MenuOverlayHost bar, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        open(bar, null, content);
    }

    public void open(MenuOverlayHost bar, ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        // Reopening the same menu while it is open does nothing. During a collapse, opened is
        // false, so the call reopens from the current size, since startAnimation continues from
        // menuW and menuH.
        if (opened && this.bar == bar && this.item == item) return;
        // A different host or item replaces the current one at once; finish() also runs any
        // pending onClosed.
        if (this.bar != null && (this.bar != bar || this.item != item)) {
            finish(); // a different menu is taking over
        }
        // bar must be set before prepareContent, which reads the host's resources provider for
        // theme colors.
        this.bar = bar;
        this.item = item;
        this.pillBelow = bar.isMenuFromPillBelow();
        this.centered = bar.isMenuCentered() || bar.isMenuCentered(item);
        this.menuPlaced = false;
        if (this.content != content) {
            // A replaced layout is detached from this view before the new one takes its place.
            if (this.content != null) AndroidUtilities.removeFromParent(this.content);
            this.content = content;
        }
        prepareContent(content);
        // Added with wrap-content size; onMeasure limits it and onLayout places it.
        if (content.getParent() != this) {
            AndroidUtilities.removeFromParent(content);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // The glass is swapped only when the host changes; the old one gets its reserved and drawn
        // bounds emptied.
        if (glass == null || glassBar != bar) {
            if (glass != null) { glass.clearReservedBounds(); glass.setBounds(0, 0, 0, 0); }
            glass = glasses.get(bar);
            // Created only on first use for a host; a host may return null, which leaves the
            // fallback fill in use.
            if (glass == null && (glass = bar.createMenuGlass(this)) != null) {
                glass.setColorProvider(glassColors);
                glasses.put(bar, glass);
            }
            glassBar = bar;
        }
        // Moved to the top of its parent so it draws over the siblings and gets touches first.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).bringChildToFront(this);
        setVisibility(VISIBLE);
        opened = true;
        // Read by dispatchTouchEvent, which treats a tap on the anchor within 300ms as a close.
        openedAt = SystemClock.uptimeMillis();
        reportShown(true);
        startAnimation();
        // Tells the host which overlay and item are now shown; finish() clears this with nulls.
        bar.setMenuOverlay(this, item);
        // Must run before the icon check below, because it sets startFromPill.
        computeStartRect();
        // The overlay draws the item's icon itself while the menu grows out of it.
        if (!startFromPill && item != null) {
            item.getIconView().setAlpha(0f);
        }
        // A visible focused EditText keeps its focus, so its keyboard stays up. Otherwise the
        // overlay takes focus so dispatchKeyEvent receives back and menu keys.
        View focused = getRootView() != null ? getRootView().findFocus() : null;
        if (focused instanceof EditText && focused.isShown()) return;
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /** True when {@code bar}'s main menu is shown in this overlay. */
    public boolean isShown(MenuOverlayHost bar) { return this.bar == bar && this.item == null && (opened || animating); }

    /** True when {@code item}'s sub-menu is shown in this overlay. */
    public boolean isShown(ActionBarMenuItem item) { return this.item == item && (opened || animating); }

    /** The item whose sub-menu this overlay shows, or null when it is the main menu (or closed). */
    @Nullable public ActionBarMenuItem getItem() { return item; }

    public boolean isOpened() {
        return opened;
    }

    /** Alpha of the menu glass, or 1 when there is no glass. */
    public float getGlassAlpha() {
        // The host can poll this; dispatchDraw repaints the host view whenever the value changes.
        return glass == null ? 1f : glassAlpha;
    }

    public void setOnShownChanged(@Nullable Utilities.Callback<Boolean> onShownChanged) {
        this.onShownChanged = onShownChanged;
    }

    private void reportShown(boolean shown) {
        // Repeated calls with the same value are dropped, so listeners see only transitions.
        if (reportedShown == shown) return;
        reportedShown = shown;
        if (onShownChanged != null) onShownChanged.run(shown);
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    /** Closes the menu, animated when {@code animate} is set and the view is laid out; a running close is cut short. */
    public void close(boolean animate) {
        if (opened) {
            opened = false;
            if (animate && isAttachedToWindow() && isLaidOut()) {
                startAnimation();
                return;
            }
        } else if (!animating) {
            return;
        }
        finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view gets no more draws to drive the animation, so it is torn down right
        // away.
        if (opened || animating) finish();
    }

    /** Tears the overlay down at once and restores the popup layouts and the menu item. */
    private void finish() {
        // Reserved glass bounds are released first. setAnimating(false) then unlocks
        // notifications, and the zeroed progress makes the next open grow from the anchor.
        if (glass != null) glass.clearReservedBounds();
        setAnimating(false);
        opened = false;
        menuPlaced = false;
        wobble = 0f;
        menuH = 0f;
        menuW = 0f;
        clearFocus();
        setVisibility(GONE);
        restorePopupLook();
        // bar and item are cleared before the callbacks, so a callback that queries isShown or
        // getItem sees the closed state.
        ActionBarMenuItem finishedItem = this.item;
        MenuOverlayHost finishedBar = this.bar;
        this.item = null;
        this.bar = null;
        if (finishedBar != null) finishedBar.setMenuOverlay(null, null);
        if (finishedItem != null) {
            finishedItem.getIconView().setAlpha(1f);
            finishedItem.onOverlayMenuClosed();
        }
        reportShown(false);
        if (onClosed != null) {
            // Cleared before running, so the callback fires once and may register a new onClosed
            // without losing it.
            Runnable action = onClosed;
            onClosed = null;
            action.run();
        }
    }

    /**
     * Strips the popup background and padding from the layout and its swipe-back pages so they
     * draw on the overlay's glass, and re-themes them.
     */
    private void prepareContent(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
        // Saves the layout's original look the first time it is seen, then clears the background
        // and padding and insets the edge rows by 5dp.
        takeOffPopupLook(layout, AndroidUtilities.dp(5));
        layout.setTranslationX(0f);
        layout.setTranslationY(0f);
        layout.setAlpha(1f);
        ThemeBind.updateTree(layout, false);
        // Gap rows get the submenu item color at 6% alpha.
        ItemOptions.setGapBackgroundColor(layout, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
        layout.updateRadialSelectors();
        PopupSwipeBackLayout swipeBack = layout.getSwipeBack();
        if (swipeBack != null) {
            swipeBack.closeForeground(false);
            swipeBack.setForegroundOnGlass(true);
            // A listener is added only once per swipe-back layout, since listeners persist across
            // opens.
            if (swipeBackListening != swipeBack) {
                swipeBackListening = swipeBack;
                // Redraw while a swipe-back page slides.
                swipeBack.addOnSwipeBackProgressListener((swipeBackLayout, progress, toProgress) -> invalidate());
            }
            // Every child after the first that is a popup layout gets the same stripping and
            // theming as the main layout.
            for (int i = 1; i < swipeBack.getChildCount(); ++i) {
                if (swipeBack.getChildAt(i) instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout) {
                    ActionBarPopupWindow.ActionBarPopupWindowLayout child = (ActionBarPopupWindow.ActionBarPopupWindowLayout) swipeBack.getChildAt(i);
                    takeOffPopupLook(child, AndroidUtilities.dp(5));
                    ThemeBind.updateTree(child, false);
                    ItemOptions.setGapBackgroundColor(child, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
                }
            }
        }
        // Each open starts with the menu scrolled to its top.
        layout.scrollToTop();
    }

    /**
     * The swipe-back layout that already has a redraw listener attached.
     */
    private PopupSwipeBackLayout swipeBackListening;
    /**
     * 0 means the next animationTime call takes the current time as the start.
     */
    private long animStart;
    /**
     * Progress the current animation starts from: 0 on a fresh open, or the larger of menuW and
     * menuH when interrupted.
     */
    private float animFrom;
    /**
     * Uptime of the last open, used for the 300ms anchor-tap window.
     */
    private long openedAt;

    /**
     * Seconds since the animation started, divided by the system animator duration scale. At scale
     * 2, the .7s open threshold is reached after 1.4s.
     */
    private float animationTime() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (animStart == 0) animStart = now;
        float scale = getAnimatorDurationScale();
        // 10 seconds is past every end point of both animations, so the next step ends it.
        if (scale <= 0f) return 10f; // animations disabled — skip straight to the end
        return (now - animStart) / 1000f / scale;
    }

    private float getAnimatorDurationScale() {
        // From API 33 the animator reports the scale itself; older systems read the global
        // setting, defaulting to 1 if that fails.
        if (Build.VERSION.SDK_INT >= 33) return ValueAnimator.getDurationScale();
        try { return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f); }
        catch (Exception ignore) { return 1f; }
    }

    /** Hermite ease over [a, b]. */
    private static float smooth(float a, float b, float v) {
        // Clamped to 0..1 outside [a, b]. For example, smooth(.25f, .75f, .5f) gives t = .5 and
        // returns .5.
        float t = Utilities.clamp01((v - a) / (b - a));
        return t * t * (3 - 2 * t);
    }
    /** Step response of an underdamped spring with the given damping ratio and period. */
    private static double springStep(double t, double damping, double period) {
        // Nothing moves before time 0. damping must stay below 1, or the square roots below go
        // negative; the callers pass .78 and .8.
        if (t <= 0) return 0;
        double omega = 2 * Math.PI / period, alpha = omega * Math.sqrt(1 - damping * damping);
        return 1 - Math.exp(-damping * omega * t) * (Math.cos(alpha * t) + damping / Math.sqrt(1 - damping * damping) * Math.sin(alpha * t));
    }

    private void startAnimation() {
        // For example, a collapse cut off at menuW .4 and menuH .6 reopens from .6 on both axes.
        animFrom = Math.max(menuW, menuH); // continue from here so an interrupted animation does not jump
        lastMenuH = menuH;
        // lastStepTime 0 marks that no previous step exists, so stepAnimation computes no velocity
        // from stale values.
        lastStepTime = 0f; // the first step after a restart yields no velocity
        animStart = 0;
        setAnimating(true);
        invalidate();
    }

    private void stepAnimation() {
        // Runs once per draw, so the animation advances only while this view is being redrawn.
        if (!animating) return;
        float t = animationTime();
        float from = animFrom;
        if (opened) {
            wobble = 0f;
            // Springs from animFrom to 1 with a .3s period. After .7s both axes snap to 1 and the
            // animation stops.
            menuW = t > .7f ? 1 : from + (1 - from) * (float) springStep(t, .78, .3);
            // Height lags by 20ms, with slightly more damping and a longer period, so the shape
            // widens a little before it lengthens.
            menuH = t > .7f ? 1 : from + (1 - from) * (float) springStep(t - 0.02, .8, .34);
            if (t > .7f) setAnimating(false);
        } else {
            // Height collapses over .2s and width over .17s, each along the inverse cubic 1 - (3 -
            // 2c)c².
            float hCurve = Utilities.clamp01(t / 0.2f);
            float wCurve = Utilities.clamp01(t / 0.17f);
            // For example, at t = .1 from 1: wCurve is .588 and menuW about .37, while hCurve is
            // .5 and menuH exactly .5.
            menuW = from * (1 - (3 - 2 * wCurve) * wCurve * wCurve);
            menuH = from * (1 - (3 - 2 * hCurve) * hCurve * hCurve);
            // Once collapsed into a glass pill, the shape wobbles briefly.
            float wt = t - 0.2f;
            // Amplitude is 7% of the starting progress, decaying with a .11s time constant and
            // oscillating with a .17s period. It is 0 unless the anchor is a glass pill.
            wobble = (wt <= 0 || !pillGlass) ? 0f : from * 0.07f * (float) Math.exp(-wt / 0.11f) * (float) Math.sin(wt * 2 * Math.PI / 0.17f);
            // Finish once the collapse, and the wobble if any, is over.
            if (pillGlass ? wt > 0.45f : wt >= 0) {
                wobble = 0f;
                // Posted rather than run inside the draw, and rechecked, because an open may have
                // started before the post runs.
                post(() -> { if (!opened && animating) finish(); });
            }
        }
        // menuHVel is in progress units per second. The first step after a restart has no time
        // delta, so the velocity is reset to 0.
        float dt = lastStepTime == 0f ? 0f : t - lastStepTime;
        if (dt > .001f) menuHVel = (menuH - lastMenuH) / dt;
        else if (lastStepTime == 0f) menuHVel = 0f;
        lastMenuH = menuH;
        // Kept above 0 so that after the first step the 0 marker no longer applies.
        lastStepTime = Math.max(t, 1e-4f);
    }

    private void setAnimating(boolean value) {
        if (animating == value) return;
        animating = value;
        // Notifications are held back exactly while an animation runs.
        if (animating) notificationsLocker.lock(); else notificationsLocker.unlock();
    }

    private void computeViewRect(View view, RectF out) {
        // Falls back to the view's own size at offset 0 when its position relative to this overlay
        // cannot be computed.
        computeOffset(view);
        out.set(offset[0], offset[1], offset[0] + view.getWidth(), offset[1] + view.getHeight());
    }

    private void computeStartRect() {
        if (bar == null) return;
        // The host fills startRect in its own view's coordinates and reports whether it is a pill
        // rather than the item.
        startFromPill = bar.getMenuItemGlassRect(item, startRect);
        // The pill only counts as glass when the host has glass under this menu.
        pillGlass = startFromPill && bar.hasGlassUnderMenu(item);
        // Moves the rect into this overlay's coordinates; the offset is 0 if the host view's
        // position cannot be found.
        computeOffset(bar.getMenuHostView());
        startRect.offset(offset[0], offset[1]);
    }

    private void computeContentRect(RectF out) {
        // Uses the back-scaled size of the swipe-back page, so the shape follows page changes. A
        // measured width of 200 at scale .6 gives 120.
        float contentWidth = content.getMeasuredWidth() * content.getBackScaleX();
        float contentHeight = content.getMeasuredHeight() * content.getBackScaleY();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        // Right-anchored pages shrink toward the layout's right edge; all others shrink toward its
        // left. The top stays fixed either way.
        if (swipeBack != null && (swipeBack.stickToRight || content.swipeBackGravityRight)) {
            out.set(content.getRight() - contentWidth, content.getTop(), content.getRight(), content.getTop() + contentHeight);
        } else {
            out.set(content.getLeft(), content.getTop(), content.getLeft() + contentWidth, content.getTop() + contentHeight);
        }
    }

    private final float[] offset = new float[2];
    private final RectF offsetRect = new RectF();

    private void computeOffset(View view) {
        if (ViewPositionWatcher.computeRectInParent(view, this, offsetRect)) {
            offset[0] = offsetRect.left;
            offset[1] = offsetRect.top;
        } else {
            // Without a computable position, callers get the unconverted coordinates.
            offset[0] = offset[1] = 0;
        }
    }

    // Vertical bounds the menu may take, in this view's coordinates, clear of the status bar,
    // navigation bar and keyboard.
    private int roomTop, roomBottom;

    /**
     * Keeps the raw top when the menu fits above roomBottom; otherwise moves it up, but not past
     * roomTop unless it already started above it. With raw 100, height 500, roomTop 32 and
     * roomBottom 560, the result is max(32, 60) = 60.
     */
    private int getContentTop(int contentHeight) {
        int rawContentTop = getRawContentTop();
        if (rawContentTop + contentHeight <= roomBottom) return rawContentTop;
        return Math.max(Math.min(rawContentTop, roomTop), roomBottom - contentHeight);
    }

    /**
     * Mirror of getContentTop for menus hanging above their anchor. With raw bottom 300, height
     * 400, roomTop 32 and roomBottom 700, the result is min(700, 432) = 432.
     */
    private int getContentBottom(int contentHeight) {
        int rawContentBottom = getRawContentBottom();
        if (rawContentBottom - contentHeight >= roomTop) return rawContentBottom;
        return Math.min(Math.max(rawContentBottom, roomBottom), roomTop + contentHeight);
    }

    private int getRawContentTop() {
        // The menu rises by the host's amount, but not above 0 unless the anchor is already above
        // it. Top 40 with rise 60 gives 0; top -10 gives -10.
        int rawContentTop = (int) startRect.top;
        return Math.max(Math.min(rawContentTop, 0), rawContentTop - bar.getMenuRise());
    }

    private int getRawContentBottom() {
        // Start-aligned menus sit 6dp below the pill's bottom, plus any extra the host asks for.
        int rawContentBottom = (int) startRect.bottom + (bar.isMenuAlignedStart() ? AndroidUtilities.dp(6) : 0);
        return rawContentBottom + bar.getMenuExtraBelow();
    }

    private final int[] windowLocation = new int[2];

    /**
     * Without a root view or insets, keeps 8dp at the top and 16dp plus the navigation bar height
     * at the bottom.
     */
    private void computeRoom(int height) {
        View rootView = getRootView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        if (rootView == null || insets == null) {
            roomTop = AndroidUtilities.dp(8);
            roomBottom = height - AndroidUtilities.dp(16) - AndroidUtilities.navigationBarHeight;
            return;
        }
        getLocationInWindow(windowLocation);
        int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars()).bottom;
        // The status bar inset is converted into this view's coordinates through its window
        // position, then 8dp is added.
        roomTop = Math.max(0, topInset - windowLocation[1]) + AndroidUtilities.dp(8);
        // Keyboard and navigation bar insets are combined into one bottom value, and the bound is
        // never below the view's own height, then 16dp is taken off.
        roomBottom = Math.min(height, rootView.getHeight() - bottomInset - windowLocation[1]) - AndroidUtilities.dp(16);
    }

    /** Places the menu at its opened position relative to the start rect. */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without an attached menu nothing is placed; the overlay's own layout needs nothing else.
        if (bar == null || content == null || content.getParent() != this) return;
        // Refreshed so the placement uses the anchor's current position.
        computeStartRect();
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        if (pillBelow) {
            // Bottom-anchored at the pill, aligned to its start edge when the host says so,
            // otherwise centered on it.
            float anchorLeft;
            if (!bar.isMenuAlignedStart()) {
                anchorLeft = startRect.centerX() - width / 2f;
            } else if (LocaleController.isRTL) {
                anchorLeft = startRect.right + AndroidUtilities.dp(6) - width;
            } else {
                anchorLeft = startRect.left - AndroidUtilities.dp(6);
            }
            // Keeps 8dp side margins. A menu wider than the view minus 16dp is pinned at the left
            // margin.
            int left = (int) Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - width, anchorLeft));
            // Bottom-anchored: the menu grows upward from the pill.
            int top = getContentBottom(height) - height;
            content.layout(left, top, left + width, top + height);
        } else if (centered) {
            // Centered on its button; the position is kept once placed.
            if (!menuPlaced) {
                menuPlaced = true;
                menuTop = getContentTop(height);
                menuLeft = (int) Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - width, startRect.centerX() - width / 2f));
            }
            content.layout(menuLeft, menuTop, menuLeft + width, menuTop + height);
        } else {
            // End-aligned under the anchor's right edge, with only the left margin enforced.
            int end = (int) startRect.right;
            int gravityLeft = Math.max(AndroidUtilities.dp(8), end - width);
            int top = getContentTop(height);
            content.layout(gravityLeft, top, gravityLeft + width, top + height);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The overlay always takes the full size it is offered.
        setMeasuredDimension(width, height);
        if (bar == null || content == null || content.getParent() != this) return;
        computeStartRect();
        computeRoom(height);
        // Limit the menu to the room around its anchor and to the host's max height.
        int maxHeight = pillBelow ? Math.max(roomBottom, getRawContentBottom()) - roomTop : roomBottom - Math.min(getRawContentTop(), roomTop);
        int menuHeight = bar.getMenuMaxHeight();
        // A non-positive host value means no extra limit; 48dp stays the floor either way.
        if (menuHeight > 0) maxHeight = Math.min(menuHeight, maxHeight);
        maxHeight = Math.max(AndroidUtilities.dp(48), maxHeight);
        // Width is capped by the view width minus the two 8dp margins.
        content.measure(MeasureSpec.makeMeasureSpec(width - AndroidUtilities.dp(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }

    /** Re-measures and re-lays out the menu after its anchor moved. */
    public void updateMenuPosition() {
        if (bar == null || content == null || content.getParent() != this || getWidth() == 0) return;
        // Called directly, not through requestLayout, so the menu moves within the current frame.
        // A centered menu keeps its pinned spot.
        onMeasure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        invalidate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back or menu closes only on the first key-up, so auto-repeats and key-downs pass on to
        // the children.
        if (opened && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            close(true);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A closing or closed overlay takes no touches, so they reach the views below during the
        // collapse.
        if (!opened) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            // Keeps the parent from taking over a gesture that started on the overlay.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            // A tap outside the menu, or on the anchor within 300ms of opening, closes it.
            boolean tapOnAnchor = SystemClock.uptimeMillis() - openedAt < 300 && startRect.contains(event.getX(), event.getY());
            // endRect is the menu rect from the last draw.
            trackingOutside = tapOnAnchor || !endRect.contains(event.getX(), event.getY());
            if (trackingOutside) {
                close(true);
                return true;
            }
        }
        if (trackingOutside) return true;
        // Touches inside the menu go to its children, but are reported consumed even if no child
        // takes them.
        super.dispatchTouchEvent(event);
        return true;
    }

    /** Draws the dim, the morphing glass shape, the fading anchor view and the menu content. */
    @Override
    public void dispatchDraw(Canvas canvas) {
        if (bar == null || content == null) return;
        // Advances the animation first, so the whole frame uses the same progress.
        stepAnimation();
        computeStartRect();
        computeContentRect(endRect);

        float p = menuW, q = menuH; // independent x/y curves
        // The larger axis progress drives the dim, the glass alpha and the fades.
        float time = Utilities.clamp01(Math.max(p, q));
        shapeRect.set(AndroidUtilities.lerp(startRect.left, endRect.left, p),
                AndroidUtilities.lerp(startRect.top, endRect.top, q),
                AndroidUtilities.lerp(startRect.right, endRect.right, p),
                AndroidUtilities.lerp(startRect.bottom, endRect.bottom, q));
        if (wobble != 0) {
            // Stretch the shape horizontally and squash it vertically around its center.
            float cx = shapeRect.centerX(), cy = shapeRect.centerY();
            // Width grows by half the wobble and height shrinks by all of it. At wobble .07, width
            // is ×1.035 and height ×.93.
            float hw = (wobble * .5f + 1f) * (shapeRect.width() / 2f), hh = (1 - wobble) * (shapeRect.height() / 2f);
            shapeRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        }
        // Corners go from half the anchor's height, a fully round pill, to 22dp as the height
        // opens, never more than half the shorter side.
        float full = Math.min(Math.min(shapeRect.height(), shapeRect.width()) / 2f, AndroidUtilities.lerp(startRect.height() / 2f, AndroidUtilities.dp(MENU_RADIUS), Utilities.clamp01(q)));
        // A menu growing from a pill below bulges its top with its vertical speed.
        float bulge = pillBelow ? AndroidUtilities.dp(5) * .75f * Utilities.clamp01(menuHVel / 9f) : 0;
        float topRadius = full + bulge;
        shapeRadii[0] = shapeRadii[1] = shapeRadii[2] = shapeRadii[3] = topRadius;
        shapeRadii[4] = shapeRadii[5] = shapeRadii[6] = shapeRadii[7] = full;
        bulgedRect.set(shapeRect.left, shapeRect.top - bulge, shapeRect.right, shapeRect.bottom);

        // Dim behind the menu (intensity configured by the host).
        dimPaint.setAlpha((int) ((bar != null && bar.getMenuDimAlpha() >= 0 ? bar.getMenuDimAlpha() : 26) * time));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);

        int pad = AndroidUtilities.dp(6);
        // A glass pill host that keeps its button glass under the menu.
        boolean glassHole = pillGlass && bar.hasButtonGlass() && bar.keepsButtonGlassUnderMenu();
        // Shows glass at full alpha at once when the pill's button glass is replaced; otherwise it
        // fades in over the first quarter, so time .1 gives .4.
        float targetAlpha = pillGlass && bar.hasButtonGlass() && !glassHole ? 1 : Utilities.clamp01(time / 0.25f);
        float previousGlassAlpha = glassAlpha;
        // Until the glass has a display list, it is drawn at the lowest visible alpha.
        boolean glassLane = glassHole && glass != null && !glass.hasDisplayList();
        float drawAlpha;
        if (glassLane) {
            drawAlpha = targetAlpha > 0 ? 0.005882353f : 0;
            glassAlpha = 0;
            targetAlpha = 0;
        } else {
            glassAlpha = targetAlpha;
            drawAlpha = targetAlpha;
        }
        // The host view is repainted only when the glass alpha it reads through getGlassAlpha
        // changes.
        if (targetAlpha != previousGlassAlpha) bar.getMenuHostView().invalidate(); // repaint only on change
        if (glass != null) {
            // Menus growing from a glass pill shift from the buttons' colors to the menu's.
            glassColorsFactor = pillGlass ? Utilities.clamp01(time) : 1f;
            bar.setMenuGlassFrostedProgress(glassColorsFactor);
            glass.updateColors();
            // Top and bottom stroke widths blend with the same factor as the colors.
            glass.setStrokeWidth(
                AndroidUtilities.lerp(
                    strokeWidth(bar.getButtonsGlassColorProvider(), true),
                    strokeWidth(glassColors, true),
                    glassColorsFactor
                ),
                AndroidUtilities.lerp(
                    strokeWidth(bar.getButtonsGlassColorProvider(), false),
                    strokeWidth(glassColors, false),
                    glassColorsFactor
                )
            );
            // A bulge gets larger top corners than bottom ones.
            if (bulge > 0) {
                glass.setRadius(topRadius, topRadius, full, full, false);
            } else {
                glass.setRadius(full);
            }
            // The drawable is padded 6dp on each side around the bulged shape.
            glass.setBounds(Math.round(bulgedRect.left) - pad, Math.round(bulgedRect.top) - pad, Math.round(bulgedRect.right) + pad, Math.round(bulgedRect.bottom) + pad);
            reserveGlass();
            glass.setAlpha((int) (drawAlpha * 255));
            glass.draw(canvas);
        } else { // no glass — plain fill in the menu background color
            fallbackPaint.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, bar.getMenuResourcesProvider()));
            // The theme color's own alpha is scaled by the fade, so a translucent theme stays
            // translucent.
            fallbackPaint.setAlpha((int) (fallbackPaint.getAlpha() * drawAlpha));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, fallbackPaint);
        }

        // The anchor pill's tint fades out as the menu opens.
        int anchorTint = startFromPill ? bar.getMenuAnchorTint() : 0;
        if (anchorTint != 0 && time < 1) {
            anchorTintPaint.setColor(anchorTint);
            anchorTintPaint.setAlpha((int) ((1 - time) * Color.alpha(anchorTint)));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, anchorTintPaint);
        }

        canvas.save();
        // Clip the content to the shape.
        clipPath.rewind();
        clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // With shape-driven fading this is the geometric progress, otherwise the time.
        float S = contentProgress(p, q, time);
        boolean opaqueContent = startFromPill && bar.isMenuContentFadeByShape();
        // Remaining opacity of the anchor view, which fades faster on open than on close. Opened,
        // not opaque and at S .15, it is 1 - .5 = .5.
        float invert = 1f - Utilities.clamp01(S / (opened ? opaqueContent ? 0.5f : 0.3f : opaqueContent ? .45f : 0.7f));
        // A pill start draws the host's menu view; an item start draws the icon that open() hid,
        // so the icon appears to turn into the menu.
        View header = startFromPill ? bar.getMenuView() : item.getIconView();
        if (invert > 0.004f && header != null) {
            // The anchor view, fading out and shrinking slightly as the menu content appears.
            float captureScale = 1f - Utilities.clamp01(S / (opaqueContent ? .5f : .3f)) * .15f;
            computeViewRect(header, tmpRect);
            saveFaded(canvas, tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, invert);
            // Follow the wobble's squash.
            canvas.scale((wobble * .5f + 1f) * captureScale, (1 - wobble) * captureScale, tmpRect.centerX(), tmpRect.centerY());
            // The header draws in its own coordinates, so the canvas is moved to its rect after
            // the scale around its center.
            canvas.translate(tmpRect.left, tmpRect.top);
            header.draw(canvas);
            canvas.restore();
        }
        float fadeIn;
        // Bottom-anchored menus fade by time; the others fade by S. On close the thresholds are
        // higher, so content fades out early in the collapse.
        if (pillBelow) fadeIn = opened ? smooth(.15f, .6f, time) : smooth(.6f, 1f, time);
        else fadeIn = opened ? opaqueContent ? smooth(.4f, .85f, S) : smooth(.25f, .75f, S) : smooth(.5f, .95f, S);
        if (fadeIn > 0.004f && pillBelow) {
            // The menu follows the shape's center x and top edge without scaling.
            float dx = shapeRect.centerX() - endRect.centerX(), dy = shapeRect.top - endRect.top;
            // Snap to whole pixels while the shape moves slowly.
            if (Math.abs(menuHVel) < 0.6f) {
                dx = Math.round(dx); dy = Math.round(dy);
            }
            saveFaded(canvas, bulgedRect.left, bulgedRect.top, bulgedRect.right, bulgedRect.bottom, fadeIn);
            // The menu moves with the shape, unscaled.
            canvas.translate(dx, dy);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else if (fadeIn > 0.004f) {
            // Clamped so the live text is still nearly legible as it lands.
            float s = Math.max(.3f, shapeRect.width() / Math.max(1, endRect.width()));
            saveFaded(canvas, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, fadeIn);
            if (centered) {
                // Scale toward the menu's top center.
                canvas.translate(shapeRect.centerX() - endRect.centerX(), shapeRect.top - endRect.top);
                canvas.scale(s, s, endRect.centerX(), endRect.top);
            } else {
                // Scale toward the menu's top-right corner, under its button.
                canvas.translate(shapeRect.right - endRect.right, shapeRect.top - endRect.top);
                canvas.scale(s, s, endRect.right, endRect.top);
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        }
        // Restores the shape clip taken before the anchor and content were drawn.
        canvas.restore();
        // Keep redrawing while animating, or while the open menu's glass still lacks a display list.
        if (animating || glassLane && opened) invalidate();
    }

    /**
     * With shape-driven fading, how far the shape has grown toward the menu, weighted by how much
     * each axis changes; otherwise {@code time}.
     */
    private float contentProgress(float p, float q, float time) {
        if (!startFromPill || bar == null || !bar.isMenuContentFadeByShape()) return time;
        float dw = Math.abs(endRect.width() - startRect.width());
        float dh = Math.abs(endRect.height() - startRect.height());
        float span = dw + dh;
        // A shape that barely changes size falls back to time, so the division stays well defined.
        if (span < 1) return time;
        return Utilities.clamp01((p * dw + q * dh) / span);
    }

    private static void saveFaded(Canvas canvas, float left, float top, float right, float bottom, float alpha) {
        // A full alpha needs no offscreen layer. Either way, the caller must restore once.
        if (alpha >= 1) canvas.save(); else canvas.saveLayerAlpha(left, top, right, bottom, (int) (alpha * 255));
    }

    /**
     * The top or bottom stroke width of the given provider; this overlay's own provider stands for
     * the host's menu glass. Providers without stroke widths get a default.
     */
    private float strokeWidth(BlurredBackgroundColorProvider provider, boolean top) {
        // This overlay's provider is swapped for the host's menu provider, which carries the
        // stroke widths.
        if (provider == glassColors) provider = bar != null ? bar.getMenuGlassColorProvider() : null;
        // Providers without widths default to 1dp at the top and 2/3dp at the bottom.
        return provider instanceof BlurredBackgroundProvider ?
            top ? ((BlurredBackgroundProvider) provider).getStrokeWidthTop() : ((BlurredBackgroundProvider) provider).getStrokeWidthBottom() : AndroidUtilities.dpf2(top ? 1f : 2 / 3f);
    }

    private void reserveGlass() {
        // The reserved area covers both the menu and the anchor, so it holds every shape of the
        // morph.
        tmpRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        tmpRect.union(startRect);
        // The margin is 4dp plus 4% of the larger side; a 300×500 area gets 20 extra pixels.
        float margin = AndroidUtilities.dp(4) + .04f * Math.max(tmpRect.width(), tmpRect.height());
        glass.setReservedBounds((int) Math.floor(tmpRect.left - margin), (int) Math.floor(tmpRect.top - margin), (int) Math.ceil(tmpRect.right + margin), (int) Math.ceil(tmpRect.bottom + margin));
    }

    /**
     * Snapshot of a popup layout's look before it was stripped for the glass.
     */
    private static final class PopupState {
        final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
        final Drawable background, backgroundDrawable;
        final int backgroundColor, paddingLeft, paddingTop, paddingRight, paddingBottom;

        public PopupState(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
            this.layout = layout;
            this.background = layout.getBackground();
            this.backgroundDrawable = layout.getBackgroundDrawable();
            this.backgroundColor = layout.getBackgroundColor();
            this.paddingLeft = layout.getPaddingLeft();
            this.paddingTop = layout.getPaddingTop();
            this.paddingRight = layout.getPaddingRight();
            this.paddingBottom = layout.getPaddingBottom();
        }

        public void restore() {
            layout.setBackground(background);
            layout.setBackgroundDrawable(backgroundDrawable);
            // The background color is reapplied only when a background drawable was present.
            if (backgroundDrawable != null) layout.setBackgroundColor(backgroundColor);
            layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // Edge rows go back to no inset, undoing takeOffPopupLook's inset.
            layout.setEdgeRowsInset(0);
        }
    }

    private void takeOffPopupLook(ActionBarPopupWindow.ActionBarPopupWindowLayout layout, int inset) {
        // Snapshots only the first time, so a repeated open does not save the already stripped
        // look as the original.
        boolean saved = false;
        for (int i = 0; i < popupStates.size(); ++i) {
            if (popupStates.get(i).layout == layout) {
                saved = true;
                break;
            }
        }
        if (!saved) {
            popupStates.add(new PopupState(layout));
        }
        layout.setBackground(null);
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, 0, 0, 0);
        layout.setEdgeRowsInset(inset);
    }

    private void restorePopupLook() {
        // The list is cleared, so the next open snapshots the layouts afresh.
        for (int i = 0; i < popupStates.size(); ++i) popupStates.get(i).restore();
        popupStates.clear();
        // The swipe-back foreground leaves glass mode together with the restored looks.
        if (content != null && content.getSwipeBack() != null) content.getSwipeBack().setForegroundOnGlass(false);
    }
}
