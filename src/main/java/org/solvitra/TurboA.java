/*
 * Serves as either tracker factory or tracker, depending on which delegate it was given.
 */
package org.solvitra;

// Wraps either a SafePointersTrackerFactory or a SafePointersTracker.
public final class TurboA implements JniPtrImplBase.TrackerFactory, JniPtrImplBase.Tracker {
    public final Object a;

    public TurboA(Object delegate) {
        this.a = delegate;
    }

    @Override
    public final JniPtrImplBase.Tracker create(Object obj, String str) {
        // Works only when the delegate is a SafePointersTrackerFactory; any other delegate throws
        // ClassCastException.
        return JniZero.a((JniZero.SafePointersTrackerFactory) this.a, obj, str);
    }

    @Override
    public final void destroy() {
        ((JniZero.SafePointersTracker) this.a).destroy();
    }
}
