/*
 * Serves as two Task callbacks bound to one string b. As a SuccessContinuation it passes b and the
 * TopicsSubscriber result to FirebaseMessaging.q when a is 0, or to FirebaseMessaging.m otherwise.
 * As a Continuation it ignores a and hands b and the finished task to GmsRegistrationClient.f.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutionException;

public final class TurboD implements SuccessContinuation, Continuation {

    public final String b;
    public final int a;

    public TurboD(String str, int n) {
        this.a = n;
        this.b = str;
    }

    @Override
    public Task then(Object topicsSubscriber) {
        int i = this.a;
        String str = this.b;
        switch (i) {
            case 0:
                return FirebaseMessaging.q(str, (TopicsSubscriber) topicsSubscriber);
            default:
                return FirebaseMessaging.m(str, (TopicsSubscriber) topicsSubscriber);
        }
    }

    @Override
    public Object then(Task task) throws ExecutionException {
        return GmsRegistrationClient.f(this.b, task);
    }
}
