/*
 * A Runnable that stores two untyped values and casts them only when run. With a at 0 they go to
 * FcmLifecycleCallbacks.a as callbacks and Intent. Otherwise they go to ImageDownload.b as
 * download and TaskCompletionSource. The creator must pair the tag with matching types.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TurboC implements Runnable {

  public final int a;

  public final Object b;
  public final Object c;

  public TurboC(Object first, Object second, int n) {
      this.a = n;
      this.b = first;
      this.c = second;
  }

  @Override
  public final void run() {
      int i = this.a;
      Object first = this.b;
      Object second = this.c;
      switch (i) {
          case 0:
              FcmLifecycleCallbacks.a((FcmLifecycleCallbacks) first, (Intent) second);
              return;
          default:
              ImageDownload.b((ImageDownload) first, (TaskCompletionSource) second);
              return;
      }
  }
}
