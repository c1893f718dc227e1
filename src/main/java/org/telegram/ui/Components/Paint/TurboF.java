/*
 * Wraps one of three static callbacks on RenderView.CanvasInternal as a Runnable so it can be
 * posted for later execution. The type byte picks which callback runs on the stored canvas.
 */
package org.telegram.ui.Components.Paint;

public final class TurboF implements Runnable {
    public final byte type;
    public final RenderView.CanvasInternal canvasInternal;

    public TurboF(RenderView.CanvasInternal canvasInternal, byte i) {
        this.type = i;
        this.canvasInternal = canvasInternal;
    }

    @Override
    public final void run() {
        RenderView.CanvasInternal canvasInternal = this.canvasInternal;
        // Types 0 and 1 are matched explicitly, and any other value runs onDeferredRun.
        switch (this.type) {
            case 0:
                RenderView.CanvasInternal.onQueuedRun(canvasInternal);
                return;
            case 1:
                RenderView.CanvasInternal.onPendingRun(canvasInternal);
                return;
            default:
                RenderView.CanvasInternal.onDeferredRun(canvasInternal);
                return;
        }
    }
}
