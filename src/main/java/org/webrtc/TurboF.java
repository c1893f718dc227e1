/*
 * Wraps a selector and two arguments as a Runnable: kind 0 calls TextureBufferImpl.b with a buffer
 * and monitor, any other kind calls VideoSource$1.b with a frame.
 */
package org.webrtc;

public final class TurboF implements Runnable {
  // a selects the callback; b and c are its arguments.
  public final byte a;
  public final Object b;
  public final Object c;

  public TurboF(Object owner, Object argument, byte kind) {
    this.a = kind;
    this.b = owner;
    this.c = argument;
  }

  @Override
  public final void run() {
    switch (a) {
      case 0:
        TextureBufferImpl.b((TextureBufferImpl) b, (TextureBufferImpl.RefCountMonitor) c);
        break;
      default:
        VideoSource$1.b((VideoSource$1) b, (VideoFrame) c);
        break;
    }
  }
}
