/*
 * Carries an image or canvas request for either side of the widget link. runRemote always forwards
 * it to WidgetEngineBackend.runCanvas with data as an int array. run works on a TurboV target and
 * either replays canvas data (mode 1) or defines an image from bytes that the TurboV decodes.
 */
package org.telegram.utils.twidget;

import android.os.RemoteException;

import unnamed.RemoteRunnable;
import unnamed.ResultTask;

public final class TurboJ implements RemoteRunnable, ResultTask {
    public final byte mode;
    public final Object canvas;
    public final int imageId;
    public final int widthPx;
    public final int heightPx;
    public final Object data;

    public TurboJ(Object obj, int id, int widthPx, int heightPx, Object data, byte mode) {
        this.mode = mode;
        canvas = obj;
        imageId = id;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.data = data;
    }

    @Override
    public final void runRemote() throws RemoteException {
        WidgetEngineBackend backend = (WidgetEngineBackend) canvas;
        // runRemote ignores mode, so data must be an int array or null here.
        int[] ints = (int[]) data;
        WidgetEngineBackend.runCanvas(backend, imageId, widthPx, heightPx, ints);
    }

    @Override
    public final Object run() {
        switch (this.mode) {
            case 1:
                int[] ints = (int[]) this.data;
                // A null int array is sent as an empty one, so canvasRun always receives an array.
                if (ints == null) {
                    ints = new int[0];
                }
                ((TurboV) this.canvas).client.canvasRun(this.imageId, this.widthPx, this.heightPx, ints);
                return null;
            default:
                ((TurboV) canvas).client.defineImage(imageId, widthPx, heightPx, ((TurboV) canvas).decode((byte[]) data));
                return null;
        }
    }
}
