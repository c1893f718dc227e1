/*
 * A Runnable that casts its one target according to a. A value of 0 runs SharedPreferencesQueue.a
 * on it, and any other value runs WithinAppServiceConnection.BindRequest.b, so the target's type
 * must match the tag.
 */
package com.google.firebase.messaging;

public final class TurboS implements Runnable {

    public final int a;
    public final Object b;

    public TurboS(Object target, int i) {
        a = i;
        b = target;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                SharedPreferencesQueue.a((SharedPreferencesQueue) b);
                return;
            default:
                WithinAppServiceConnection.BindRequest.b((WithinAppServiceConnection.BindRequest) b);
                return;
        }
    }
}
