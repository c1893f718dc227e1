/*
 * Holds a target c and a second value b, which each callback casts to the types it needs.
 * onComplete ignores a and treats them as an EnhancedIntentService and an Intent. then() treats b
 * as a String; an a of 0 passes c to GmsRegistrationClient.d, and any other value passes it to
 * RequestDeduplicator.a.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TurboN implements Continuation, OnCompleteListener {

  public final int a;
  public final Object c;
  public final Object b;

  public TurboN(Object target, Object argument, int i) {
      this.a = i;
      this.c = target;
      this.b = argument;
  }

  @Override
  public void onComplete(Task task) {
      EnhancedIntentService.b((EnhancedIntentService) this.c, (Intent) this.b, task);
  }

  @Override
  public Object then(Task task) {
      switch (a) {
          case 0:
              return GmsRegistrationClient.d((GmsRegistrationClient) this.c, (String) this.b, task);
          default:
              return RequestDeduplicator.a((RequestDeduplicator) this.c, (String) this.b, task);
      }
  }
}
