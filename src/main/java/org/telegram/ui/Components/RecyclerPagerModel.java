/*
 * Holds the geometry and nested-scroll routing for pages that scroll beneath a shared common part
 * with tabs. Transition records a boundary and pinned top on begin(), then maps a clamped 0..1
 * progress to the common tail, the tabs top and both pages' translations. preScroll and postScroll
 * send a vertical delta to the common part or to the page through a ScrollHost and return what it
 * consumed.
 */
package org.telegram.ui.Components;

public final class RecyclerPagerModel {
    // commonTail moves from sourceTail to targetTail as progress goes from 0 to 1
    public static final class Transition {
        private float sourceBoundary;
        private float pin;
        private float sourceTail;
        private float targetTail;
        private boolean sourceHidden;
        private float progress;

        /**
         * Call before the getters; progress resets to 0. Example: boundary 300, incomingTop 100,
         * pinnedTop 200, stickyExpansion 50 give collapse 100, sourceTail 200, targetTail 300, and
         * sourceHidden false.
         */
        public void begin(float sourceBoundary, float incomingTop, float pinnedTop, float stickyExpansion) {
            this.sourceBoundary = sourceBoundary;
            pin = pinnedTop;
            sourceTail = sourceBoundary - collapse(incomingTop, pinnedTop, stickyExpansion);
            targetTail = Math.max(sourceBoundary, pinnedTop);
            sourceHidden = sourceTail <= stickyExpansion + 0.5f;
            progress = 0;
        }

        public void setProgress(float progress) {
            this.progress = Math.max(0, Math.min(1, progress));
        }

        public float getProgress() {
            return progress;
        }

        public float commonTail() {
            // A hidden source jumps straight to targetTail; otherwise linear, so the example above
            // at progress 0.5 gives 250.
            return sourceHidden ? targetTail : sourceTail + (targetTail - sourceTail) * progress;
        }

        public float commonTranslationX(float width) {
            // A hidden common part is moved out by the full width.
            return sourceHidden ? width : 0;
        }

        public float tabsTop() {
            return Math.max(pin, commonTail());
        }

        public boolean wasCommonHidden() {
            return sourceHidden;
        }

        public float outgoingPageTranslation() {
            // Pinned offset of the outgoing page plus how far the common tail has moved since
            // begin().
            return pageTranslation(sourceBoundary, pin) + (sourceHidden ? 0 : commonTail() - sourceTail);
        }

        public float incomingPageTranslation() {
            return tabsTop() - pin;
        }
    }

    public interface ScrollHost {
        float distanceToTabs();

        int scrollCommon(int delta);

        int scrollPage(int delta);
    }

    private RecyclerPagerModel() {}

    public static int preScroll(ScrollHost host, boolean nestedPage, int dy) {
        if (nestedPage) {
            // Negative deltas always go to the page; positive ones only once the tabs are within
            // half a pixel.
            return dy < 0 || host.distanceToTabs() <= 0.5f ? host.scrollPage(dy) : 0;
        }
        if (dy <= 0) {
            return 0;
        }
        float distance = host.distanceToTabs();
        // Only positive deltas, capped at the rounded distance and uncapped when it is infinite;
        // e.g. dy 40 at distance 25.4 passes 25.
        return host.scrollCommon(Float.isInfinite(distance) ? dy : Math.min(dy, Math.max(0, Math.round(distance))));
    }

    public static int postScroll(ScrollHost host, boolean nestedPage, int dxConsumed, int dyConsumed) {
        // A nested page gets positive consumed deltas when dxConsumed is positive; otherwise
        // negative consumed deltas go to the common part.
        return nestedPage && dxConsumed > 0 && dyConsumed > 0 ? host.scrollPage(dyConsumed) :
                !nestedPage && dyConsumed < 0 ? host.scrollCommon(dyConsumed) : 0;
    }

    public static float pageTranslation(float sourceBoundary, float pinnedTop) {
        return Math.max(0, sourceBoundary - pinnedTop);
    }

    public static float collapse(float incomingTop, float pinnedTop, float stickyExpansion) {
        // pinnedTop minus stickyExpansion, floored at 0 and capped by incomingTop, never below 0.
        return Math.max(0, Math.min(incomingTop, Math.max(0, pinnedTop - stickyExpansion)));
    }
}
