/*
 * A Runnable that defers a call on the stored FirebaseMessaging: an a of 0 runs
 * FirebaseMessaging.b, and any other value runs FirebaseMessaging.p.
 */
package com.google.firebase.messaging;

public final class TurboH implements Runnable {

    public final int a;
    public final FirebaseMessaging b;

    public TurboH(FirebaseMessaging firebaseMessaging, int i) {
        a = i;
        b = firebaseMessaging;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                FirebaseMessaging.b(b);
                return;
            default:
                FirebaseMessaging.p(b);
                return;
        }
    }
}
