/*
 * Wraps a scrolling child in a pull-to-refresh gesture: when the child is at its top, a downward
 * drag is intercepted, the child and a round spinner indicator follow the finger, and releasing
 * far enough starts a refresh. onInterceptTouchEvent decides whether a gesture becomes a pull,
 * onTouchEvent tracks it, and finishPull ends it through setRefreshing, which animates both views
 * to the refreshing or resting position. Nothing here clears refreshing after onRefresh runs, so
 * the owner calls setRefreshing(false) when done.
 */
package org.telegram.ui.Components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

@SuppressLint("ViewConstructor")
public class FeedRefreshLayout extends FrameLayout implements Theme.Colorable {
    private final int touchSlop;
    private final View scrollingChild;
    private final FrameLayout indicator;
    private final CircularProgressDrawable progress;
    private final Runnable onRefresh;

    private Theme.ResourcesProvider themeResourcesProvider;

    /**
     * Current pull distance in pixels, from 0 to dp(112); read on ACTION_UP to decide whether to
     * refresh.
     */
    private float pull;
    private boolean dragging;
    /**
     * True while the current gesture may still become a pull; set on ACTION_DOWN and cleared once
     * the gesture goes sideways or upward.
     */
    private boolean eligible;
    private int themedProgressColor;
    private float downX;
    private float downY;
    private boolean refreshing;
    /**
     * Id of the pointer that started the gesture, or -1 when none is tracked; moves are read only
     * from this pointer.
     */
    private int pointerId = -1;

    public FeedRefreshLayout(Context context, View scrollingChild, Theme.ResourcesProvider resourcesProvider, Runnable onRefresh) {
        super(context);

        this.scrollingChild = scrollingChild;
        this.onRefresh = onRefresh;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(scrollingChild, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        indicator = new FrameLayout(context);
        ThemeBind.fillBackground(
                indicator,
                Theme.createRoundRectDrawable(AndroidUtilities.dp(20), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)),
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                resourcesProvider
        );
        indicator.setElevation(AndroidUtilities.dp(4));
        addView(indicator, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        progress = new CircularProgressDrawable(context);
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setStrokeWidth(AndroidUtilities.dp(2.25f));
        themeResourcesProvider = resourcesProvider;
        progress.setColorSchemeColors(themedProgressColor = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));

        ImageView image = new ImageView(context);
        image.setImageDrawable(progress);
        indicator.addView(image, LayoutHelper.createFrame(32, 32, Gravity.CENTER));
        indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The accessibility action starts a refresh the same way a completed pull does, so it can
        // be triggered without a gesture.
        ViewCompat.addAccessibilityAction(scrollingChild, LocaleController.getString(R.string.Refresh), (view, arguments) -> refreshFromCommand(onRefresh, view, arguments));

        resetIndicator();
    }

    /**
     * A request while already refreshing is ignored, so onRefresh can't run twice; it always
     * returns true, so the action counts as handled.
     */
    private boolean refreshFromCommand(Runnable r, View v, AccessibilityViewCommand.CommandArguments args) {
        if (!refreshing) {
            setRefreshing(true);
            r.run();
        }
        return true;
    }

    @Override
    public final void addColorKeys(HashSet themeDescriptions) {}

    private void finishPull(boolean refresh) {
        eligible = false;
        dragging = false;
        pointerId = -1;
        // Gesture state is reset and interception handed back to the parent before the refresh
        // starts or is cancelled, so the next gesture starts clean.
        getParent().requestDisallowInterceptTouchEvent(false);

        if (refresh) {
            setRefreshing(true);
            onRefresh.run();
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spinner is stopped on detach, so a refresh still in progress resumes its animation
        // when the view is attached again.
        if (refreshing && !progress.isRunning()) progress.start();
    }

    @Override
    public void onDetachedFromWindow() {
        progress.stop();
        indicator.animate().cancel();
        scrollingChild.animate().cancel();

        eligible = false;
        dragging = false;
        pointerId = -1;
        // A running refresh keeps its indicator in place; otherwise, with animations cancelled, a
        // half-pulled child snaps straight back.
        if (!refreshing) resetIndicator();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = ev.getPointerId(0);
                downX = ev.getX();
                downY = ev.getY();
                // A pull may begin only when no refresh is running and the child is already at its
                // top (canScrollVertically(-1) is false).
                eligible = !refreshing && !scrollingChild.canScrollVertically(-1);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointerId);
                if (eligible && index >= 0) {
                    float dx = ev.getX(index) - downX;
                    float dy = ev.getY(index) - downY;
                    // A mostly horizontal move past the slop, or any upward move past it, leaves
                    // the rest of this touch to the child.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        eligible = false;
                    } else if (dy < -touchSlop) {
                        eligible = false;
                    } else if (dy > touchSlop && dy > Math.abs(dx) && !scrollingChild.canScrollVertically(-1)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                eligible = false;
                pointerId = -1;
                break;

            case MotionEvent.ACTION_UP:
                eligible = false;
                pointerId = -1;
                break;
        }

        // Returning dragging means that once a pull starts, later events come straight to
        // onTouchEvent.
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches not claimed as a pull get normal FrameLayout handling.
        if (!dragging) return super.onTouchEvent(ev);

        int index = ev.findPointerIndex(pointerId);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (index < 0) {
                    finishPull(false);
                    break;
                }

                // The slop is subtracted so the pull starts at zero where the drag was claimed,
                // and the finger distance is halved for resistance: 200 px past the slop gives a
                // pull of 100 px, capped at dp(112).
                pull = Math.min(AndroidUtilities.dp(112), Math.max(0, (ev.getY(index) - downY - touchSlop) * 0.5f));
                indicator.animate().cancel();
                indicator.setVisibility(VISIBLE);
                // Alpha reaches 1 at dp(48) of pull. Translation is (pull - dp(40)) / 2, which is
                // -dp(20) at rest and dp(16) at the dp(72) trigger, the same place
                // setRefreshing(true) parks the indicator.
                indicator.setAlpha(Math.min(1f, pull / AndroidUtilities.dp(48)));
                indicator.setTranslationY((pull - AndroidUtilities.dp(40)) / 2f);
                scrollingChild.animate().cancel();
                scrollingChild.setTranslationY(pull);

                // Arrow progress stays 0 for the first 40% of dp(72), then rises linearly to 1 at
                // dp(72): at 70% it is (0.7 - 0.4) * 5/3 = 0.5.
                float arrowProgress = Math.max(Math.min(1f, pull / AndroidUtilities.dp(72)) - 0.4f, 0f) * 5f / 3f;
                progress.setArrowEnabled(true);
                progress.setArrowScale(arrowProgress);
                progress.setStartEndTrim(0f, 0.8f * arrowProgress);
                // The last argument is the pull beyond dp(72) in units of dp(80); it stays 0 until
                // the trigger point.
                progress.setProgressRotation(TurboE.progressRotation(arrowProgress, 0.4f, -0.25f, 0.5f, Math.max(0f, pull - AndroidUtilities.dp(72)) / AndroidUtilities.dp(80)));
                break;

            case MotionEvent.ACTION_UP:
                // Releasing at or past dp(72) refreshes; a shorter pull springs back.
                finishPull(pull >= AndroidUtilities.dp(72));
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger or a cancel aborts the pull without refreshing, since only the
                // first pointer is tracked.
                finishPull(false);
                break;
        }

        return true;
    }

    /**
     * Hides the indicator above the top and returns the child to offset 0; runs at construction,
     * on detach when idle, and at the end of the hide animation.
     */
    private void resetIndicator() {
        indicator.setVisibility(INVISIBLE);
        indicator.setTranslationY(-AndroidUtilities.dp(48));
        indicator.setAlpha(0f);
        progress.stop();
        pull = 0f;
        scrollingChild.setTranslationY(0f);
    }

    public void setIndicatorGlass(BlurredBackgroundDrawableViewFactory parentFactory, BlurredBackgroundColorProvider colorProvider) {
        // Swaps the solid, elevated background for a blurred one from the factory and turns off
        // outline and child clipping on the indicator and this layout.
        indicator.setElevation(0);
        indicator.setBackground(parentFactory.create(indicator)
            .setColorProvider(colorProvider)
            .setRadius(AndroidUtilities.dp(20)));
        indicator.setClipToOutline(false);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setIndicatorTop(int top) {
        LayoutParams indicatorLayout = (LayoutParams) indicator.getLayoutParams();
        // An unchanged margin returns early to avoid a needless layout pass.
        if (indicatorLayout.topMargin == top) return;

        indicatorLayout.topMargin = top;
        indicator.requestLayout();
    }

    public void setRefreshing(boolean enabled) {
        boolean wasEnabled = refreshing;
        refreshing = enabled;

        // Running animations are cancelled first, so the new target starts from the current
        // position, whether a finger or an earlier animation set it.
        indicator.animate().cancel();
        scrollingChild.animate().cancel();

        if (enabled) {
            indicator.setVisibility(VISIBLE);
            // The spinner starts only on a real off-to-on change, so repeated calls don't restart
            // it.
            if (!wasEnabled) progress.start();
            indicator.animate()
                .translationY(AndroidUtilities.dp(16))
                .alpha(1f)
                .setDuration(180)
                .start();
            scrollingChild.animate()
                .translationY(AndroidUtilities.dp(72))
                .setDuration(180)
                .start();
        } else {
            scrollingChild.animate()
                .translationY(0f)
                .setDuration(180)
                .start();

            // The indicator fades and moves up, and resetIndicator then runs at the end to stop
            // the spinner and clear pull.
            indicator.animate()
                .translationY(-AndroidUtilities.dp(20))
                .alpha(0f)
                .setDuration(180)
                .withEndAction(this::resetIndicator)
                .start();
        }
    }

    @Override
    public void updateColors() {
        try {
            if (progress == null) return;
            int color = Theme.getColor(Theme.key_featuredStickers_addButton, themeResourcesProvider);
            // The same color means nothing to do; a changed theme color is pushed to the spinner
            // once.
            if (color == themedProgressColor) return;
            progress.setColorSchemeColors(themedProgressColor = color);
        } catch (Exception ex) {
            FileLog.e(ex);
        }
    }
}
