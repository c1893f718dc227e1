/*
 * Forwards each released native address to JniZero.b unchanged.
 */
package org.solvitra;

public final class TurboB implements JniPtrImplBase.RawPtrReleaser {
    @Override
    public final void release(long nativePtr) {
        JniZero.b(nativePtr);
    }
}
