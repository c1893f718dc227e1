package com.google.firebase.messaging;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

public final class TurboO implements Continuation {

    public final int a;
    public final GmsRegistrationClient b;
    public final ExecutorService c;

    public TurboO(GmsRegistrationClient gmsRegistrationClient, ExecutorService executorService, int i) {
        this.a = i;
        this.b = gmsRegistrationClient;
        this.c = executorService;
    }

    @Override
    public final Object then(Task task) {
        // Both branches receive the same client, executor and task; a only decides which call
        // runs, with 0 choosing the first.
        switch (a) {
            case 0:
                return GmsRegistrationClient.b(b, c, task);
            default:
                return GmsRegistrationClient.c(b, c, task);
        }
    }
}
