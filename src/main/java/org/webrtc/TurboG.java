/*
 * Dispatches a native pointer on dispose: kind 0 goes to the decoder callback's b, every other
 * kind to the encoder callback's b.
 */
package org.webrtc;

public final class TurboG implements NativeLifecycleLock.NativeDisposer {
  // Selects the decoder (0) or encoder callback.
  public final byte a;

  public TurboG(byte kind) {
    this.a = kind;
  }

  @Override
  public final void dispose(long nativePtr) {
    switch (a) {
      case 0:
        VideoDecoderWrapper.NativeDecoderCallback.b(nativePtr);
        break;
      default:
        VideoEncoderWrapper.NativeEncoderCallback.b(nativePtr);
        break;
    }
  }
}
