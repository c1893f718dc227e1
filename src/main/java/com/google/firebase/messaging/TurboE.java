/*
 * A Runnable that hands the stored FirebaseMessaging and TaskCompletionSource to one of four
 * static FirebaseMessaging helpers picked by a: 0 calls i, 1 calls h, 2 calls e.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TurboE implements Runnable {

    public final int a;
    public final FirebaseMessaging b;
    public final TaskCompletionSource c;

    public TurboE(FirebaseMessaging firebaseMessaging, TaskCompletionSource taskCompletionSource, int i) {
        a = i;
        b = firebaseMessaging;
        c = taskCompletionSource;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                FirebaseMessaging.i(b, c);
                return;
            case 1:
                FirebaseMessaging.h(b, c);
                return;
            case 2:
                FirebaseMessaging.e(b, c);
                return;
            // Any value outside 0 to 2, including negatives, falls through to d.
            default:
                FirebaseMessaging.d(b, c);
                return;
        }
    }
}
