/*
 * A Callable that runs one of two static DefaultHeartBeatController helpers on the stored
 * controller: a when a is 0, d otherwise. This lets the work be handed to an executor, and
 * IOException and JSONException from those helpers pass out of call().
 */
package com.google.firebase.heartbeatinfo;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class TurboB implements Callable {

  public final int a;
  public final DefaultHeartBeatController b;

  public TurboB(DefaultHeartBeatController controller, int n) {
    this.a = n;
    this.b = controller;
  }

  @Override
  public final Object call() throws IOException, JSONException {
      int i = this.a;
      DefaultHeartBeatController controller = this.b;
      switch (i) {
          case 0:
              return DefaultHeartBeatController.a(controller);
          default:
              return DefaultHeartBeatController.d(controller);
      }
  }
}
