/*
 * A Continuation that passes the finished task and the stored GmsRegistrationClient to
 * GmsRegistrationClient.e when a is 0, or to GmsRegistrationClient.a otherwise, returning that
 * helper's result.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class TurboM implements Continuation {

    public final int a;
    public final GmsRegistrationClient b;

    public TurboM(GmsRegistrationClient gmsRegistrationClient, int i) {
        a = i;
        b = gmsRegistrationClient;
    }

    @Override
    public final Object then(Task task) {
        switch (a) {
            case 0:
                return GmsRegistrationClient.e(b, task);
            default:
                return GmsRegistrationClient.a(b, task);
        }
    }
}
