/*
 * Tests three pieces of scroll-driven logic, each through a small host that moves plain fields: a
 * coupling that splits a nested scroll between outer and inner lists, a pager model that sends
 * deltas to a shared part or to the current page, and sheet metrics that report whether a frame
 * changed. The hosts answer positions straight from those fields, so each expected value can be
 * traced by hand.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The nested scroll coupling, the pager model and the attach sheet metrics. */
@RunWith(RobolectricTestRunner.class)
public class ScrollModelsTest {

    /** Outer and inner lists whose scrolls move the viewport and the inner offset. */
    static final class Host implements NestedScrollCoupling.Host {
        /**
         * By default the outer stop is at 20 and the shared start at 100. viewport and inner
         * change as scrolls are applied.
         */
        float outerStop = 20, viewport = 100, sharedStart = 100, inner = 0;
        /**
         * outerRoom caps how far scrollOuter moves; at MAX_VALUE it places no limit.
         */
        int virtual, outerRoom = Integer.MAX_VALUE;

        @Override public float outerStopTop() { return outerStop; }
        @Override public float viewportTop() { return viewport; }
        @Override public float sharedStartTop() { return sharedStart; }
        @Override public float innerOffset() { return inner; }
        @Override public int virtualOffset() { return virtual; }
        @Override public void virtualOffset(int value) { virtual = value; }
        /**
         * Moving the outer list by dy lowers the viewport value by the amount actually moved, and
         * that amount is returned as consumed.
         */
        @Override public int scrollOuter(int dy) {
            int moved = Math.min(dy, outerRoom);
            viewport -= moved;
            return moved;
        }
        /**
         * The inner list consumes the whole delta, and its offset falls by it.
         */
        @Override public int scrollInner(int dy) {
            inner -= dy;
            return dy;
        }
    }

    @Test
    public void theOuterSideScrollsUntilItsStopThenBanksTravel() {
        Host host = new Host();
        host.viewport = 150;
        NestedScrollCoupling coupling = new NestedScrollCoupling(host);

        // The expected 50 is exactly the move that brings the viewport from 150 down to 100, so
        // the outer side stops there rather than taking all 60.
        assertEquals(50, coupling.preScroll(false, 60));
        assertEquals(100, host.viewport, 0);
        // The 30 left unconsumed after the scroll is banked into the virtual offset.
        assertEquals(30, coupling.postScroll(false, 0, 30));
        assertEquals(30, host.virtual);

        host.virtual = 12;
        // Scrolling back by -30 with 12 banked spends the bank first: only -12 is reported, and
        // the virtual offset returns to 0.
        assertEquals(-12, coupling.preScroll(false, -30));
        assertEquals(0, host.virtual);
        assertEquals(0, coupling.preScroll(true, 0));
    }

    @Test
    public void theInnerSideScrollsOnlyOnceTheOuterReachedItsStop() {
        Host host = new Host();
        host.viewport = 60;
        NestedScrollCoupling coupling = new NestedScrollCoupling(host);
        // With the viewport at 60, not yet at the outer stop of 20, the inner list takes nothing.
        assertEquals(0, coupling.preScroll(true, 10));

        host.viewport = 20;
        // Once the viewport equals the stop, the inner list takes the full 10, and its offset
        // drops to -10.
        assertEquals(10, coupling.preScroll(true, 10));
        assertEquals(-10, host.inner, 0);

        // Back up: capped so the inner offset does not pass collapse(viewport).
        host.inner = 90;
        // Moving inner from 90 by -10 brings it to 100, so here the cap works out to 100.
        assertEquals(-10, coupling.preScroll(true, -30));

        host.viewport = 60;
        host.virtual = 4;
        // An upward post-scroll with the viewport back at 60 clears the banked virtual offset of
        // 4.
        coupling.postScroll(true, -10, 0);
        assertEquals(0, host.virtual);
    }

    /**
     * Adds up what each side was sent and reports every delta as fully consumed.
     */
    private static final class Pages implements RecyclerPagerModel.ScrollHost {
        float distance;
        int common, page;
        @Override public float distanceToTabs() { return distance; }
        @Override public int scrollCommon(int delta) { common += delta; return delta; }
        @Override public int scrollPage(int delta) { page += delta; return delta; }
    }

    @Test
    public void thePagerSendsDeltasToTheCommonPartOrThePage() {
        Pages pages = new Pages();
        pages.distance = 25.4f;
        // With 25.4 left to the tabs, a downward 40 on the common side is cut to 25. A negative
        // delta there takes nothing in pre-scroll. On a page, a positive delta takes nothing and a
        // negative one is taken in full.
        assertEquals(25, RecyclerPagerModel.preScroll(pages, false, 40));
        assertEquals(0, RecyclerPagerModel.preScroll(pages, false, -5));
        assertEquals(0, RecyclerPagerModel.preScroll(pages, true, 10));
        assertEquals(-10, RecyclerPagerModel.preScroll(pages, true, -10));
        pages.distance = Float.POSITIVE_INFINITY;
        // An infinite distance sets no limit, so all 40 goes through.
        assertEquals(40, RecyclerPagerModel.preScroll(pages, false, 40));

        // In post-scroll the common side takes the leftover -7. On a page the leftover 5 is taken
        // only when the third argument is nonzero.
        assertEquals(-7, RecyclerPagerModel.postScroll(pages, false, 0, -7));
        assertEquals(5, RecyclerPagerModel.postScroll(pages, true, 1, 5));
        assertEquals(0, RecyclerPagerModel.postScroll(pages, true, 0, 5));
    }

    @Test
    public void aTransitionMovesTheCommonTailWithProgress() {
        RecyclerPagerModel.Transition transition = new RecyclerPagerModel.Transition();
        // At progress 0 the common tail sits at 200. At 0.5 it reads 250, halfway from 200 toward
        // 300.
        transition.begin(300, 100, 200, 50);
        assertFalse(transition.wasCommonHidden());
        assertEquals(200, transition.commonTail(), 0);
        transition.setProgress(0.5f);
        assertEquals(250, transition.commonTail(), 0);
        assertEquals(250, transition.tabsTop(), 0);
        assertEquals(50, transition.incomingPageTranslation(), 0);
        assertEquals(150, transition.outgoingPageTranslation(), 0);
        // Progress above 1 is clamped to 1.
        transition.setProgress(2);
        assertEquals(1, transition.getProgress(), 0);

        // With the first two values equal, the common part is reported as hidden, the tail stays
        // at 200 and the common part is translated by the full width given, 320.
        transition.begin(100, 100, 200, 50);
        assertTrue(transition.wasCommonHidden());
        assertEquals(200, transition.commonTail(), 0);
        assertEquals(320, transition.commonTranslationX(320), 0);
    }

    @Test
    public void theSheetMetricsTellAChangedFrame() {
        // commit returns true when sheetTop, the background colour, the page object or the list of
        // put values differs from the last frame, and false when nothing does. The four true
        // commits leave generation at 4.
        AttachSheetMetrics metrics = new AttachSheetMetrics();
        Object page = new Object();
        metrics.begin();
        metrics.sheetTop = 10;
        assertTrue(metrics.commit(page, null));
        metrics.begin();
        assertFalse(metrics.commit(page, null));
        metrics.begin();
        metrics.backgroundColor = 0xFF202021;
        assertTrue(metrics.commit(page, null));
        metrics.begin();
        assertTrue(metrics.commit(new Object(), null));
        metrics.begin();
        // 60 put values differ from the previous frame's empty list, so this frame counts as
        // changed; the identical 60 on the next frame do not.
        for (int i = 0; i < 60; i++) metrics.put(i);
        assertTrue(metrics.commit(page, null));
        metrics.begin();
        for (int i = 0; i < 60; i++) metrics.put(i);
        assertFalse(metrics.commit(page, null));
        assertEquals(4, metrics.generation);
        // 10 + 0.25 * (20 - 10) = 12.5.
        assertEquals(12.5f, AttachSheetMetrics.lerp(10, 20, 0.25f), 0);
    }
}
