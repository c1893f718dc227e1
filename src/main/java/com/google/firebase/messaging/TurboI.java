/*
 * Listens for new tokens and for task success on behalf of one FirebaseMessaging b. onNewToken
 * forwards to FirebaseMessaging.c whatever a holds. onSuccess uses a to choose both the helper and
 * the type its result is cast to.
 */
package com.google.firebase.messaging;

import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

public final class TurboI
        implements FirebaseInstanceIdInternal.NewTokenListener, OnSuccessListener {

    public final int a;
    public final FirebaseMessaging b;

    public TurboI(FirebaseMessaging firebaseMessaging, int i) {
        a = i;
        b = firebaseMessaging;
    }

    @Override
    public void onNewToken(String str) {
        FirebaseMessaging.c(b, str);
    }

    @Override
    public void onSuccess(Object result) {
        switch (a) {
            case 0:
                FirebaseMessaging.g(b, (TopicsSubscriber) result);
                return;
            case 2:
                FirebaseMessaging.j(b, (Void) result);
                return;
            // A value of 1, or any value other than 0 and 2, reaches r, which takes a
            // CloudMessage.
            default:
                FirebaseMessaging.r(b, (CloudMessage) result);
                return;
        }
    }
}
