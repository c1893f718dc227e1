/*
 * Task whose behavior depends on which interface method is called. runRemote sends the payload
 * through a WidgetEngineBackend helper chosen by mode. run decodes the payload with a TurboV
 * target and hands the result to its client's selectableText. The target must have the type the
 * chosen path casts it to, or a ClassCastException follows.
 */
package org.telegram.utils.twidget;

import android.os.RemoteException;

import unnamed.RemoteRunnable;
import unnamed.ResultTask;
import unnamed.WidgetDataCallback;

public final class TurboE implements RemoteRunnable, ResultTask {
    public final byte mode;
    public final Object target;
    public final byte[] payload;

    public TurboE(Object obj, byte[] payload, byte mode) {
        this.mode = mode;
        target = obj;
        this.payload = payload;
    }

    @Override
    public final void runRemote() throws RemoteException {
        // Mode 0 treats target as a WidgetDataCallback; every other mode treats it as a
        // WidgetEngineBackend.
        switch (this.mode) {
            case 0:
                WidgetEngineBackend.runSendWith((WidgetDataCallback) this.target, this.payload);
                return;
            default:
                WidgetEngineBackend.runSend((WidgetEngineBackend) this.target, this.payload);
                return;
        }
    }

    @Override
    public final Object run() {
        ((TurboV) this.target).client.selectableText(((TurboV) this.target).decode(this.payload));
        return null;
    }
}
