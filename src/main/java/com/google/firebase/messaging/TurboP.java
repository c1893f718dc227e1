/*
 * Wraps a single target b for use as either a Continuation or an OnCompleteListener. then()
 * ignores a and hands b, as a GmsRpc, to GmsRpc.a. onComplete chooses by a: 1 expects an Intent, 2
 * a BindRequest, and 0 or any other value a ScheduledFuture. Each is passed with the completed
 * task to its static helper.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ScheduledFuture;

public final class TurboP implements Continuation, OnCompleteListener {

    public final int a;
    public final Object b;

    public TurboP(Object target, int i) {
        this.a = i;
        this.b = target;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) {
        return GmsRpc.a((GmsRpc) this.b, task);
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        switch (this.a) {
            case 1:
                WakeLockHolder.a((Intent) this.b, task);
                return;
            case 2:
                WithinAppServiceBinder.a((WithinAppServiceConnection.BindRequest) this.b, task);
                return;
            // Tag 0 and any unlisted tag share this branch.
            default:
                WithinAppServiceConnection.BindRequest.a((ScheduledFuture) this.b, task);
                return;
        }
    }
}
