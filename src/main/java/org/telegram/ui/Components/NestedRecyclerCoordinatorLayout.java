/*
 * Keeps a vertically scrolling outer RecyclerView and the current page's inner RecyclerView acting
 * as one scroll, and places an optional header that sticks at a pin line. As a
 * NestedScrollingParent3 it takes pre-scroll and post-scroll deltas from either list and passes
 * them to a NestedScrollCoupling, whose Host reads the geometry and moves the other list through
 * scrollOther. After every callback, scroll event and pre-draw pass, updateGeometry recomputes the
 * viewport top, translates the header, pushes inset and translation to the Section and fires
 * pinned-state callbacks. A Section and an outer list must both be set, and the viewport must sit
 * inside this layout, before any coupling happens.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.IdentityHashMap;

import unnamed.DevLog;

/**
 * Couples an outer header RecyclerView to one inner RecyclerView.
 */
public class NestedRecyclerCoordinatorLayout extends SizeNotifierFrameLayout implements NestedScrollingParent3 {

    /**
     * Page switching while the viewport is not pinned.
     */
    public enum PageSwitchPolicy {
        /**
         * prepareInnerRecyclerView stops a newly shown page and jumps it to its first item when
         * the viewport is below the pin line.
         */
        RESET_INNER_WHEN_UNPINNED,
        /**
         * prepareInnerRecyclerView leaves the page where it is; if that page is not at its top, it
         * scrolls the outer list until the viewport reaches the pin line.
         */
        PIN_OUTER_AND_KEEP_INNER
    }

    /**
     * Section owns the RecyclerView page (inner) and/or associated pinned header
     */
    public interface Section {

        @NonNull
        View getViewportView();

        @Nullable
        View getPinnedHeader();

        @Nullable
        RecyclerView getCurrentInnerRecyclerView();

        /**
         * Feeds the coupling's innerOffset and is read only for the inner list that is current at
         * the time.
         */
        float getInnerScrollOffset(RecyclerView innerRecyclerView);

        /**
         * Y, relative to the container, at which the viewport counts as pinned.
         */
        float getPinnedTop(NestedRecyclerCoordinatorLayout container);

        /**
         * Y, relative to the container, at which the pinned header sticks.
         */
        float getPinnedHeaderTop(NestedRecyclerCoordinatorLayout container);

        /**
         * Offset of the pinned header from the viewport top.
         */
        float getPinnedHeaderOffset(NestedRecyclerCoordinatorLayout container);

        /**
         * updateGeometry skips the inner geometry when this is negative, NaN or infinite;
         * otherwise it rounds the value and clamps it to at least zero.
         */
        float getInnerContentMaxTopInset(NestedRecyclerCoordinatorLayout container);

        /**
         * Receives max(0, viewportTop - pinnedTop), so zero means pinned; receives positive
         * infinity whenever the section is not attached.
         */
        void onPinOffsetChanged(float offset);

        void onHeaderPinOffsetChanged(float offset);

        void onPinnedChanged(boolean pinned);

        void onHeaderPinnedChanged(boolean p);

        /**
         * Called from updateGeometry with the rounded inset and the list's translation before the
         * virtual offset is taken off; setInnerContentGeometry below accepts the same values.
         */
        void applyInnerContentGeometry(
                NestedRecyclerCoordinatorLayout container,
                RecyclerView recycler,
                int topInset,
                float translationY
        );

    }

    /**
     * Per-inner-RecyclerView coupling state.
     */
    private static final class PageState {
        /**
         * Extra offset subtracted from the inner RecyclerView's translation.
         */
        int virtualOffset;
    }

    /**
     * Only records the accepted axes for getNestedScrollAxes; the coupling itself does not read
     * it.
     */
    private final NestedScrollingParentHelper nestedHelper = new NestedScrollingParentHelper(this);

    /**
     * Keyed by reference identity, so a page's state follows the exact RecyclerView instance
     * whatever its equals does.
     */
    private final IdentityHashMap<RecyclerView, PageState> pageStates =
            new IdentityHashMap<>();

    /**
     * Scratch output for the legacy onNestedScroll overload, which has no consumed array; whatever
     * gets written into it is ignored.
     */
    private final int[] legacyConsumed = new int[2];

    private RecyclerView outerRecyclerView;
    private RecyclerView innerRecyclerView;

    private PageSwitchPolicy pageSwitchPolicy = PageSwitchPolicy.RESET_INNER_WHEN_UNPINNED;

    private Section section;

    /**
     * Greater than zero while scrollOther is driving a list, so nested-scroll callbacks and scroll
     * events caused by that call are not fed back into the coupling.
     */
    private int programmaticDepth;

    /**
     * The list scrollOther is moving; the scroll listener adds its onScrolled deltas to capturedDy
     * so the real distance moved is known.
     */
    private RecyclerView captureTarget;
    private int capturedDy;

    /**
     * The list whose nested-scroll callback is running; scrollOther refuses to scroll it, which
     * stops a list from calling scrollBy on itself from its own dispatch.
     */
    private View callbackSource;

    /**
     * Cached flags, so onPinnedChanged and onHeaderPinnedChanged fire only when the value flips.
     */
    private boolean pinned;

    private boolean headerPinned;

    /**
     * The Host hands the coupling live values from this layout; methods that read section assume
     * it is non-null, which holds because the coupling runs only after isSectionAttached passes.
     */
    private final NestedScrollCoupling coupling = new NestedScrollCoupling(new NestedScrollCoupling.Host() {
        @Override
        public int virtualOffset() {
            RecyclerView innerRv = innerRecyclerView;
            return innerRv == null ? 0 : pageStateOf(innerRv).virtualOffset;
        }

        @Override
        public void virtualOffset(int offset) {
            RecyclerView innerRv = innerRecyclerView;
            if (innerRv != null) {
                // Virtual offsets are never stored negative; a request of -12 is kept as 0.
                pageStateOf(innerRv).virtualOffset = Math.max(0, offset);
            }
        }

        @Override
        public float innerOffset() {
            RecyclerView rv = innerRecyclerView;
            if (rv == null) {
                return 0f;
            }
            return section.getInnerScrollOffset(rv);
        }

        @Override
        public float sharedStartTop() {
            return getSharedStartTop();
        }

        @Override
        public float outerStopTop() {
            return section.getPinnedTop(NestedRecyclerCoordinatorLayout.this);
        }

        @Override
        public float viewportTop() {
            return getViewportTop();
        }

        @Override
        public int scrollInner(int delta) {
            return scrollOther(innerRecyclerView, delta);
        }

        @Override
        public int scrollOuter(int delta) {
            return scrollOther(outerRecyclerView, delta);
        }
    });

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Adds up the distance during scrollOther; one scrollBy can produce several onScrolled
            // calls.
            if (recyclerView == captureTarget) {
                capturedDy += dy;
            }
            // Nested callbacks and scrollOther refresh geometry on their own when they finish, so
            // the listener does this only for scrolls from other sources, such as a plain fling or
            // a scrollToPosition.
            if (callbackSource == null && programmaticDepth == 0) {
                updateGeometry();
            }
        }
    };

    /**
     * Runs before every frame so a page swap or layout change made without a notification is still
     * caught; returning true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        resolveInnerRecyclerView();
        updateGeometry();
        return true;
    };

    public NestedRecyclerCoordinatorLayout(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onDetachedFromWindow() {
        stopScrolling();
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch stops any running fling in both lists, so the finger takes over straight
        // away.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopScrolling();
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setOuterRecyclerView(RecyclerView rv) {
        // Stops the old list's fling, then moves the shared listener from the old list to the new
        // one so only the current outer list reports scrolls.
        stopScrolling();

        if (outerRecyclerView != null) {
            outerRecyclerView.removeOnScrollListener(scrollListener);
        }

        outerRecyclerView = rv;

        if (outerRecyclerView != null) {
            outerRecyclerView.addOnScrollListener(scrollListener);
        }

        resolveInnerRecyclerView();
        updateGeometry();
    }

    public void setSection(Section section) {
        stopScrolling();
        this.section = section;
        resolveInnerRecyclerView();
        updateGeometry();
    }

    public void setPageSwitchPolicy(PageSwitchPolicy p) {
        pageSwitchPolicy = p;
    }

    public void onSectionTransition() {
        stopScrolling();
        resolveInnerRecyclerView();
        updateGeometry();
    }

    /**
     * 鼻尖到天花板的距离
     */
    public float getDistanceToPinFloat() {
        // Zero once the viewport has reached the pin line, and positive infinity when there is
        // nothing to measure.
        return isSectionAttached() ? Math.max(0f, getViewportTop() - section.getPinnedTop(this)) : Float.POSITIVE_INFINITY;
    }

    public void onSectionChanged() {
        stopScrolling();
        resolveInnerRecyclerView();
        updateGeometry();
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isHeaderPinned() {
        return headerPinned;
    }

    /**
     * Returns 0 when the list is already at its top, and positive infinity when item 0 is not laid
     * out, which means it is an unknown distance away. Otherwise it is how far item 0 sits above
     * the padded top: padding 16, decorated top -84 and margin 0 give 100.
     */
    public static float getStartOffset(RecyclerView rv) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm == null || !rv.canScrollVertically(-1)) {
            return 0f;
        }

        View first = lm.findViewByPosition(0);
        if (first == null) {
            return Float.POSITIVE_INFINITY;
        }

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) first.getLayoutParams();
        return Math.max(0f, rv.getPaddingTop() - lm.getDecoratedTop(first) + lp.topMargin);
    }

    private float getSharedStartTop() {
        float stop = section.getPinnedTop(this);

        View pinnedHeader = section.getPinnedHeader();
        if (pinnedHeader == null) {
            return stop;
        }
        // Header top minus its offset is the viewport top at which the header starts to stick.
        // With pinned top 100, header top 200 and offset 40 the result is max(100, 160) = 160.
        float headerStop = section.getPinnedHeaderTop(this) - section.getPinnedHeaderOffset(this);
        return Math.max(stop, headerStop);
    }

    private float getViewportTop() {
        return getYRelativeTo(section.getViewportView(), this);
    }

    /**
     * Adds each view's Y and takes away each parent's scroll until the ancestor is reached; a
     * chain that ends without reaching it returns positive infinity, which isSectionAttached
     * treats as not attached.
     */
    private static float getYRelativeTo(View view, View ancestor) {
        float y = 0;
        View current = view;
        while (current != ancestor) {
            y += current.getY();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return Float.POSITIVE_INFINITY;
            }
            current = (View) parent;
            y -= current.getScrollY();
        }
        return y;
    }

    private boolean isPinnedPosition() {
        // The half-pixel tolerance absorbs float rounding, so a viewport at 100.3 against a pin
        // line at 100 still counts as pinned.
        return isSectionAttached() && getViewportTop() <= section.getPinnedTop(this) + 0.5f;
    }

    private boolean isSectionAttached() {
        return section != null && outerRecyclerView != null && section.getViewportView().isAttachedToWindow() && !Float.isInfinite(getYRelativeTo(section.getViewportView(), this));
    }

    private boolean knownTarget(View target) {
        // Resolves first, so a page swap that has not yet reached a pre-draw pass is already seen
        // when a scroll starts.
        resolveInnerRecyclerView();

        return target == outerRecyclerView || target == innerRecyclerView;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onStartNestedScroll(
            @NonNull View child,
            @NonNull View target,
            int axes,
            int type
    ) {
        // Refuses to take part while scrollOther is moving a list, and accepts only vertical
        // scrolls from the outer list or the current inner list.
        return programmaticDepth == 0 && (axes & View.SCROLL_AXIS_VERTICAL) != 0 && knownTarget(target);
    }

    @Override
    public void onNestedScrollAccepted(
            @NonNull View child,
            @NonNull View target,
            int axes,
            int type
    ) {
        nestedHelper.onNestedScrollAccepted(child, target, axes, type);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target, int type) {
        nestedHelper.onStopNestedScroll(target, type);
    }

    @Override
    public void onNestedScroll(
            @NonNull View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int type,
            @NonNull int[] consumed
    ) {
        // Same gate as the pre-scroll path; when it fails, consumed is left untouched so the child
        // keeps the whole remainder.
        if (programmaticDepth != 0 || !knownTarget(target) || !isSectionAttached()) {
            return;
        }

        // The finally block clears the source and refreshes geometry even if the coupling throws.
        callbackSource = target;
        try {
            // The coupling's return is added to, not written over, what earlier parents already
            // put in consumed[1].
            consumed[1] += coupling.postScroll(target == outerRecyclerView, dyConsumed, dyUnconsumed);
        } finally {
            callbackSource = null;
            updateGeometry();
        }
    }

    @Override
    public void onNestedPreScroll(
            @NonNull View target,
            int dx,
            int dy,
            @NonNull int[] consumed,
            int type) {
        // Pre-scroll lets the coupling take part of dy before the target list scrolls, for example
        // moving the outer list up to the pin line first.
        if (programmaticDepth != 0 || !knownTarget(target) || !isSectionAttached()) {
            return;
        }

        callbackSource = target;
        try {
            consumed[1] += coupling.preScroll(target == outerRecyclerView, dy);
        } finally {
            callbackSource = null;
            updateGeometry();
        }
    }

    @Override
    public boolean onNestedFling(
            @NonNull View target,
            float velocityX,
            float velocityY,
            boolean consumed) {
        // Flings are never taken over; each list flings by itself, and the deltas come back
        // through the TYPE_NON_TOUCH scroll callbacks.
        return false;
    }

    @Override
    public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
        return false;
    }

    // -----------------
    // legacy
    // -----------------

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes) {
        // The legacy overloads treat every call as a touch scroll and route it to the typed
        // versions.
        return onStartNestedScroll(
                child,
                target,
                axes,
                ViewCompat.TYPE_TOUCH
        );
    }

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes) {
        onNestedScrollAccepted(
                child,
                target,
                axes,
                ViewCompat.TYPE_TOUCH
        );
    }

    @Override
    public void onStopNestedScroll(@NonNull View target) {
        onStopNestedScroll(
                target,
                ViewCompat.TYPE_TOUCH
        );
    }

    @Override
    public void onNestedScroll(
            @NonNull View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed
    ) {
        onNestedScroll(
                target,
                dxConsumed,
                dyConsumed,
                dxUnconsumed,
                dyUnconsumed,
                ViewCompat.TYPE_TOUCH
        );
    }

    @Override
    public void onNestedScroll(
            @NonNull View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int type
    ) {
        // Cleared on every call because the array is shared between calls.
        legacyConsumed[0] = 0;
        legacyConsumed[1] = 0;

        onNestedScroll(
                target,
                dxConsumed,
                dyConsumed,
                dxUnconsumed,
                dyUnconsumed,
                type,
                legacyConsumed
        );
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Scrolls another list by dy and returns how much it really moved, taken from the onScrolled
     * deltas rather than from the request. The result is clamped to the request: dy 30 with 12
     * moved returns 12, and dy -30 with -40 moved returns -30.
     */
    private int scrollOther(RecyclerView target, int dy) {
        if (target == null || dy == 0) {
            return 0;
        }

        // Refuses the list whose callback is running and returns 0, so the coupling sees that
        // nothing was consumed.
        if (target == callbackSource) {
            DevLog.log("Reentrant scrollBy on nested-scroll source");
            return 0;
        }

        // The capture fields are saved and restored, so a nested scrollOther call does not break
        // the outer call's count.
        RecyclerView oldTarget = captureTarget;
        int oldDy = capturedDy;

        captureTarget = target;
        capturedDy = 0;
        programmaticDepth++;
        try {
            target.scrollBy(0, dy);
            int totalDy = capturedDy;

            if (dy > 0) {
                return Math.max(0, Math.min(dy, totalDy));
            }

            return Math.min(0, Math.max(dy, totalDy));
        } finally {
            programmaticDepth--;
            captureTarget = oldTarget;
            capturedDy = oldDy;
        }
    }

    /**
     * Creates the page's state before anything else, so the coupling always finds an entry for it.
     */
    public void prepareInnerRecyclerView(RecyclerView rv) {
        pageStateOf(rv);
        if (section == null) {
            updateGeometry();
            return;
        }

        if (!isPinnedPosition()) {
            if (pageSwitchPolicy == PageSwitchPolicy.RESET_INNER_WHEN_UNPINNED) {
                rv.stopScroll();
                pageStateOf(rv).virtualOffset = 0;

                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(0, 0);
                } else {
                    rv.scrollToPosition(0);
                }
            } else if (rv.canScrollVertically(-1) && isSectionAttached()){
                float stop = section.getPinnedTop(this);
                // Distance from the viewport to the pin line: viewport at 400 and pin line at 100
                // scroll the outer list by 300.
                int dy = Math.max(0, Math.round(getViewportTop() - stop));
                scrollOther(outerRecyclerView, dy);
            }
        }
        updateGeometry();
    }

    private void resolveInnerRecyclerView() {
        RecyclerView rv = section == null ? null : section.getCurrentInnerRecyclerView();
        // Nothing changes when the section still reports the same list, so listeners are never
        // added twice.
        if (rv == innerRecyclerView) {
            return;
        }

        if (innerRecyclerView != null) {
            // The old page's fling is stopped before it is swapped out, so it cannot keep
            // scrolling while no longer coupled.
            innerRecyclerView.stopScroll();
            if (innerRecyclerView != outerRecyclerView) {
                innerRecyclerView.removeOnScrollListener(scrollListener);
            }
        }

        innerRecyclerView = rv;

        // No listener is added when the inner list is the outer list itself, since that one
        // already has it.
        if (innerRecyclerView != null && innerRecyclerView != outerRecyclerView) {
            pageStateOf(innerRecyclerView);
            innerRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    public void forgetInnerRecyclerView(RecyclerView rv) {
        // Drops the state; if this list is still current, pageStateOf later creates a fresh one
        // with a zero virtual offset.
        pageStates.remove(rv);
    }

    private void updateGeometry() {
        if (section == null) {
            return;
        }

        View pinnedHeader = section.getPinnedHeader();

        // When detached, the header is hidden, both flags are cleared and infinity is sent as the
        // offset, so listeners treat the viewport as far from the pin line.
        if (!isSectionAttached()) {
            if (pinnedHeader != null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
            }

            setPinned(false);
            setHeaderPinned(false);
            section.onPinOffsetChanged(Float.POSITIVE_INFINITY);
            section.onHeaderPinOffsetChanged(Float.POSITIVE_INFINITY);
            return;
        }

        float viewportTop = getViewportTop();
        float summitStart = section.getPinnedTop(this);

        if (pinnedHeader != null) {
            float stickyTopY = viewportTop + section.getPinnedHeaderOffset(this);
            float summitTopY = section.getPinnedHeaderTop(this);

            float absoluteY = Math.max(stickyTopY, summitTopY);
            // Moves only by translation, measured from the layout position, so the header is not
            // laid out again.
            pinnedHeader.setTranslationY(absoluteY - pinnedHeader.getTop());
            pinnedHeader.setVisibility(View.VISIBLE);

            float targetTopPadding = section.getInnerContentMaxTopInset(this);

            if (innerRecyclerView != null && targetTopPadding >= 0 && !Float.isNaN(targetTopPadding) && !Float.isInfinite(targetTopPadding)) {
                int targetTopPaddingInt = Math.max(0, Math.round(targetTopPadding));

                // Puts the inner content just under the header: header at 100, height 48, viewport
                // at 50 and inset 0 give a translation of 98.
                float targetOffsetY = absoluteY + pinnedHeader.getMeasuredHeight() - viewportTop - targetTopPaddingInt;
                section.applyInnerContentGeometry(
                        this,
                        innerRecyclerView,
                        targetTopPaddingInt,
                        targetOffsetY
                );
            }

            setHeaderPinned(stickyTopY <= summitTopY + 0.5f);
            section.onHeaderPinOffsetChanged(Math.max(0, stickyTopY - summitTopY));
        } else {
            setHeaderPinned(false);
        }

        setPinned(viewportTop <= summitStart + 0.5f);
        section.onPinOffsetChanged(Math.max(0f, viewportTop - summitStart));
    }

    /**
     * Splits forward scrolls into chunks that stop at the pin point.
     */
    public LinearLayoutManager createOuterLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public int scrollVerticallyBy(
                    int dy,
                    RecyclerView.Recycler recycler,
                    RecyclerView.State state) {
                // Backward scrolls, and any scroll without a section, pass through unchanged.
                if (dy <= 0 || section == null) {
                    return super.scrollVerticallyBy(dy, recycler, state);
                }

                int totalConsumed = 0;
                while (totalConsumed < dy) {
                    int unconsumed = dy - totalConsumed;
                    // Each step is at most half the list's height, and never less than 1.
                    int chunk = Math.min(unconsumed, Math.max(1, getHeight() / 2));

                    if (isSectionAttached()) {
                        float viewportTop = getViewportTop();
                        float pinFloat = section.getPinnedTop(NestedRecyclerCoordinatorLayout.this);
                        // Each step is also limited to the distance left to the pin line, so the
                        // outer list stops exactly there. With dy 500, height 800, viewport at 350
                        // and pin at 100, one step of 250 runs, the next step is 0, and 250 is
                        // returned, leaving the rest to the caller.
                        chunk = Math.min(chunk, Math.max(0, Math.round(viewportTop - pinFloat)));
                    }

                    if (chunk == 0) {
                        break;
                    }

                    int consumed = super.scrollVerticallyBy(chunk, recycler, state);
                    totalConsumed += consumed;

                    // Stops when the list hits its end inside a step.
                    if (consumed < chunk) {
                        break;
                    }
                }
                return totalConsumed;
            }
        };
    }

    /**
     * Changes the top padding and keeps the first visible item at the same distance below the
     * padded edge, so the content does not jump.
     */
    public void setInnerContentTopInset(RecyclerView rv, int top) {
        int targetTop = Math.max(0, top);

        if (rv.getPaddingTop() == targetTop) {
            return;
        }

        int restorePosition = RecyclerView.NO_POSITION;
        int restoreOffset = 0;

        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        View first = lm == null || lm.getChildCount() == 0 ? null : lm.getChildAt(0);
        if (first != null) {
            restorePosition = lm.getPosition(first);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) first.getLayoutParams();
            // The offset is measured from the old padding: decorated top 40, padding 20 and margin
            // 0 give 20, which is restored against the new padding.
            restoreOffset = lm.getDecoratedTop(first) - rv.getPaddingTop() - lp.topMargin;
        }

        rv.setPadding(
                rv.getPaddingLeft(),
                targetTop,
                rv.getPaddingRight(),
                rv.getPaddingBottom()
        );

        // Only a LinearLayoutManager can be restored with an offset; other layout managers keep
        // whatever position the padding change leaves.
        if (lm instanceof LinearLayoutManager && restorePosition != RecyclerView.NO_POSITION) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(restorePosition, restoreOffset);
        }
    }

    public void setInnerContentGeometry(RecyclerView rv, int topPadding, float offsetY) {
        setInnerContentTopInset(rv, topPadding);

        // The virtual offset moves the list up by translation on top of the geometry offset, so
        // offset 98 and virtual offset 30 give a translation of 68.
        float translationY = offsetY - pageStateOf(rv).virtualOffset;
        // Writes only on change, so unchanged frames do not cause another redraw.
        if (rv.getTranslationY() != translationY) {
            rv.setTranslationY(translationY);
        }
    }

    /**
     * Creates state on first use, so every list gets a zeroed entry without separate registration.
     */
    private PageState pageStateOf(RecyclerView recycler) {
        PageState state = pageStates.get(recycler);
        if (state == null) {
            state = new PageState();
            pageStates.put(recycler, state);
        }

        return state;
    }

    /**
     * Called before any change to the lists or section, so no fling keeps running against stale
     * geometry.
     */
    private void stopScrolling() {
        if (outerRecyclerView != null) {
            outerRecyclerView.stopScroll();
        }
        if (innerRecyclerView != null) {
            innerRecyclerView.stopScroll();
        }
    }

    private void setPinned(boolean pinned) {
        if (this.pinned == pinned) return;

        this.pinned = pinned;
        if (section != null) {
            section.onPinnedChanged(pinned);
        }
    }

    private void setHeaderPinned(boolean p) {
        if (headerPinned != p) {
            headerPinned = p;
            if (section != null)
                section.onHeaderPinnedChanged(p);
        }
    }

}
