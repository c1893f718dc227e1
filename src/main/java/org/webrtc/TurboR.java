/*
 * Bundles a target, an argument and an integer kind into a Runnable whose run() casts the two
 * objects to the types that kind needs and passes them to a static method of the target's class.
 */
package org.webrtc;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

// Runs one of several deferred WebRTC actions, selected by the kind passed to the constructor.
public final class TurboR implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public TurboR(Object target, Object argument, int kind) {
        this.a = kind;
        this.b = target;
        this.c = argument;
    }

    @Override
    public final void run() {
        // The casts on b and c are unchecked, so a pair that does not match its kind throws
        // ClassCastException when run, not at construction.
        switch (a) {
            case 0:
                TextureBufferImpl.a((TextureBufferImpl) b, (TextureBufferImpl.RefCountMonitor) c);
                break;
            case 1:
                EglRenderer.h((EglRenderer) b, (GlGenericDrawer.TextureCallback) c);
                break;
            case 2:
                EglRenderer.c((EglRenderer) b, (CountDownLatch) c);
                break;
            case 3:
                EglRenderer.i((EglRenderer) b, (Looper) c);
                break;
            case 4:
                VideoFileRenderer.b((VideoFileRenderer) b, (VideoFrame) c);
                break;
            case 5:
                VideoFileRenderer.d((VideoFileRenderer) b, (CountDownLatch) c);
                break;
            // Any kind other than 0 to 5 lands here, including negative values.
            default:
                VideoSource.b((VideoSource) b, (VideoFrame) c);
                break;
        }
    }
}
