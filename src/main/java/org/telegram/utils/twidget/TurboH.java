/*
 * Task whose role is set by how it is called and by its mode byte. As a data callback it routes
 * payloads to a backend's selectable-text handler. As a remote task in mode 1 it sends an empty
 * message through a WidgetDataCallback. In any other mode it self-tests
 * WidgetClientNative.filterPixels and writes the outcome into a boolean array.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.os.RemoteException;

import unnamed.RemoteRunnable;
import unnamed.WidgetDataCallback;
import unnamed.WidgetPixelCheck;

public final class TurboH implements WidgetDataCallback, RemoteRunnable, WidgetPixelCheck {
    public final byte mode;
    public final Object target;

    public TurboH(Object obj, byte mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onData(byte[] payload) throws RemoteException {
        WidgetEngineBackend.runSelectableText((WidgetEngineBackend) this.target, payload);
    }

    @Override
    public final void runRemote() throws RemoteException {
        switch (this.mode) {
            case 1:
                WidgetEngineBackend.runSendEmpty((WidgetDataCallback) this.target);
                return;
            default:
                // Self-test of the native pixel filter on a large bitmap and on oversized inputs
                boolean[] results = (boolean[]) this.target;
                Bitmap bitmap = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff00aa00);
                int[] ints = {0, -16777216};
                WidgetClientNative.filterPixels(bitmap, new int[] { 0, 9 }, new float[] { 40, 40 }, new float[] { 0, 4 }, new float[] { 0, 4 }, ints, 3);
                // results[0] is true only when both the center and the corner pixel still hold the
                // fill color after the first call.
                results[0] = bitmap.getPixel(1500, 1500) == 0xff00aa00 && bitmap.getPixel(0, 0) == 0xff00aa00;
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff00aa00);
                // The second call passes 4096-element arrays for a 64x64 bitmap; results[0] stays
                // true only if the corner pixel is again unchanged.
                WidgetClientNative.filterPixels(bitmap, new int[64 * 64], new float[64 * 64], new float[64 * 64], new float[64 * 64], new int[64 * 64], 1);
                results[0] &= bitmap.getPixel(0, 0) == 0xff00aa00;
                WidgetClientNative.filterPixels(bitmap, new int[] { 0 }, new float[] { 4 }, new float[] { 0 }, new float[] { 0 }, new int[] { 0 }, 1);
                // results[1] is true only when the last call, with a single entry, changes the
                // corner pixel.
                results[1] = bitmap.getPixel(0, 0) != 0xff00aa00;
                bitmap.recycle();
                return;
        }
    }
}
