/*
 * Splits a vertical scroll delta between an outer and an inner scrollable owned by the Host, in a
 * pre-scroll pass and a post-scroll pass, with innerFlow choosing which branch runs. All positions
 * are read from the Host on every call. The shared virtualOffset stores outer travel that is paid
 * back first when the direction reverses. Each method returns the part of dy it counts as
 * consumed.
 */
package org.telegram.ui.Components;

public final class NestedScrollCoupling {
    private final Host host;
    public interface Host {
        float outerStopTop();
        float viewportTop();
        float sharedStartTop();
        float innerOffset();
        int virtualOffset();
        void virtualOffset(int value);
        int scrollOuter(int dy);
        int scrollInner(int dy);
    }
    public NestedScrollCoupling(Host host) {this.host = host;}

    /**
     * Outside the inner flow, a forward delta moves the outer side at most as far as viewportTop
     * exceeds sharedStartTop. A backward delta first pays down virtualOffset: dy=-30 with
     * virtualOffset 12 gives virtualOffset 0 and returns -12, even if the outer side moved less.
     */
    public int preScroll(boolean innerFlow, int dy) {
        if (dy == 0) return 0;
        if (!innerFlow) {
            if (dy > 0) return host.scrollOuter(Math.min(dy, distance(host.viewportTop(), host.sharedStartTop())));
            int offset = Math.min(-dy, host.virtualOffset());
            if (offset > 0) {
                host.virtualOffset(host.virtualOffset() - offset);
                host.scrollOuter(-Math.min(offset, collapse(host.viewportTop())));
            }
            return -offset;
        }
        // The inner side scrolls forward only once viewportTop has reached outerStopTop within
        // rounding.
        if (dy > 0) return distance(host.viewportTop(), host.outerStopTop()) == 0 ? host.scrollInner(dy) : 0;
        int outerTarget = collapse(host.viewportTop());
        float top = host.innerOffset() + host.virtualOffset();
        // A backward delta is capped so that innerOffset plus virtualOffset does not pass
        // collapse(viewportTop). An infinite top means no known position, so dy passes through
        // uncapped.
        int passed = Float.isInfinite(top) ? dy : -Math.min(-dy, distance(top, outerTarget));
        int consumed = host.scrollInner(passed);
        // If top still ends below outerTarget, part of the move is undone, at most what was just
        // consumed.
        return consumed < 0 && !Float.isInfinite(top = host.innerOffset() + host.virtualOffset()) && top < outerTarget ?
            consumed + host.scrollInner(Math.min(-consumed, distance(outerTarget, top))) : consumed;
    }

    public int postScroll(boolean innerFlow, int consumedByInner, int dy) {
        int consumed = 0;
        if (innerFlow) {
            float viewport = host.viewportTop();
            // For example, sharedStartTop 100, outerStopTop 20, viewport 60 and consumedByInner
            // -10 give collapse(60)=40 minus collapse(50)=50, so desired is -10.
            int desired = collapse(viewport) - collapse(viewport + consumedByInner);
            if (desired > 0) {
                int applied = host.scrollInner(desired);
                // Whatever scrollInner could not apply is parked in virtualOffset.
                host.virtualOffset(host.virtualOffset() + desired - applied);
            } else if (desired < 0) {
                int hold = Math.min(-desired, host.virtualOffset());
                host.virtualOffset(host.virtualOffset() - hold);
                host.scrollInner(desired + hold);
            }
            if (dy > 0 && distance(host.viewportTop(), host.outerStopTop()) == 0) consumed += host.scrollInner(dy);
        } else {
            if (consumedByInner > 0)
                host.scrollOuter(Math.min(consumedByInner, distance(host.viewportTop(), host.outerStopTop())));
            else if (consumedByInner < 0) {
                float top = host.innerOffset() + host.virtualOffset();
                if (!Float.isInfinite(top))
                    host.scrollOuter(-Math.min(-consumedByInner, distance(collapse(host.viewportTop()), top)));
            }
            if (dy > 0) {
                int sharedRoom = distance(host.viewportTop(), host.outerStopTop());
                int shared = host.scrollOuter(Math.min(dy, sharedRoom));
                // Forward outer travel is banked in virtualOffset, which preScroll spends first on
                // the way back.
                host.virtualOffset(host.virtualOffset() + shared);
                consumed += shared;
            } else if (dy < 0) consumed += host.scrollOuter(dy);
        }
        return consumed;
    }

    /**
     * Gives how far top lies under sharedStartTop, with top not taken below outerStopTop, so the
     * result is capped once the stop is reached.
     */
    private int collapse(float top) {return distance(host.sharedStartTop(), Math.max(host.outerStopTop(), top));}

    /**
     * Rounded gap, floored at 0, so a position already past the target leaves no room.
     */
    private int distance(float current, float target) {return Math.max(0, Math.round(current - target));}
}
