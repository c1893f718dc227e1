/*
 * Holds a native pointer that has an explicit release step. Construction asks the shared tracker
 * factory, if one is installed, for a Tracker. Reads after release log a warning and return 0.
 * release runs only once, clears the pointer and passes the old address to the shared releaser.
 */
package org.solvitra;

import unnamed.DevLog;

class JniRawPtrImpl<T extends JniTypeToken> extends JniPtrImplBase<T> implements JniRawPtr<T> {

    /**
     * Null when no tracker factory was installed when the object was built.
     */
    final Tracker mTracker;

    public JniRawPtrImpl(long nativePtr) {
        this(nativePtr, null);
    }

    @CalledByNative
    public JniRawPtrImpl(long nativePtr, String name) {
        super(nativePtr);
        TrackerFactory sTrackerFactory = JniPtrImplBase.sTrackerFactory;
        this.mTracker = sTrackerFactory == null ? null : sTrackerFactory.create(this, name);
    }

    @Override
    public long getNativePtr() {
        long nativePtr = this.mNativePtr;
        if (nativePtr != 0) {
            return nativePtr;
        }
        // A released pointer produces a warning rather than an exception; callers must check for
        // 0.
        DevLog.warn("Safe JNI Pointer violation: Attempted to use a JniRawPtr after it has already been released.");
        return 0L;
    }

    @Override
    public void release() {
        // The zero check makes repeated calls do nothing, so the tracker and releaser run at most
        // once.
        if (this.mNativePtr != 0) {
            Tracker tracker = this.mTracker;
            if (tracker != null) {
                tracker.destroy();
            }
            long nativePtr = this.mNativePtr;
            // The field is zeroed before the releaser runs, so getNativePtr reports release even
            // if the releaser throws.
            this.mNativePtr = 0L;
            RawPtrReleaser rawPtrReleaser = sRawPtrReleaser;
            if (rawPtrReleaser != null) {
                rawPtrReleaser.release(nativePtr);
            }
        }
    }
}
