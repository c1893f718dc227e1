/*
 * Carries the arguments of one token request, the FirebaseMessaging a, string b, flag c and token
 * d, into two callbacks. As a RequestDeduplicator.GetTokenRequest, start() begins the work through
 * FirebaseMessaging.n. As a SuccessContinuation, then() casts the success result to String and
 * passes it, with the same four stored values, to FirebaseMessaging.o.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

public final class TurboJ implements RequestDeduplicator.GetTokenRequest, SuccessContinuation {

    public final FirebaseMessaging a;
    public final String b;
    public final boolean c;
    public final Store.Token d;

    public TurboJ(FirebaseMessaging firebaseMessaging, String str, boolean z, Store.Token token) {
        this.a = firebaseMessaging;
        this.b = str;
        this.c = z;
        this.d = token;
    }

    @Override
    public Task start() {
        FirebaseMessaging firebaseMessaging = this.a;
        String type = this.b;
        boolean delhi = this.c;
        Store.Token token = this.d;
        return FirebaseMessaging.n(firebaseMessaging, type, delhi, token);
    }

    @Override
    public Task then(Object result) {
        FirebaseMessaging firebaseMessaging = this.a;
        String type = this.b;
        boolean delhi = this.c;
        Store.Token token = this.d;
        String str = (String) result;
        return FirebaseMessaging.o(firebaseMessaging, type, delhi, token, str);
    }
}
