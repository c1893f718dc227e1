/*
 * A Runnable whose constructor fixes the branch: the EnhancedIntentService constructor sets a to
 * 1, and the FirebaseMessaging constructor sets a to 0. Fields c and d hold that constructor's
 * service and its Intent or token as plain Object. b holds the TaskCompletionSource in both cases.
 * run() casts c and d back to the types implied by a, then calls FirebaseMessaging.a or
 * EnhancedIntentService.a with b.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TurboF implements Runnable {

    public final int a;
    public final TaskCompletionSource b;
    public final Object c;
    public final Object d;

    public TurboF(EnhancedIntentService enhancedIntentService, Intent intent, TaskCompletionSource taskCompletionSource) {
        this.a = 1;
        this.c = enhancedIntentService;
        this.d = intent;
        this.b = taskCompletionSource;
    }

    public TurboF(FirebaseMessaging firebaseMessaging, TaskCompletionSource taskCompletionSource, Store.Token token) {
        this.a = 0;
        this.c = firebaseMessaging;
        this.b = taskCompletionSource;
        // The token goes into d, not b, so run() finds the TaskCompletionSource in b for both
        // branches.
        this.d = token;
    }

    @Override
    public final void run() {
        int i = this.a;
        Object second = this.d;
        Object first = this.c;
        switch (i) {
            case 0:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) first;
                TaskCompletionSource taskCompletionSource = this.b;
                Store.Token token = (Store.Token) second;
                FirebaseMessaging.a(firebaseMessaging, taskCompletionSource, token);
                return;
            default:
                EnhancedIntentService.a((EnhancedIntentService) first, (Intent) second, this.b);
                return;
        }
    }
}
