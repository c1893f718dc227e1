package unnamed;

import android.os.RemoteException;

/** Hands a payload to the widget client; null ends a payload sent in parts. */
public interface WidgetDataCallback {
    void onData(byte[] data) throws RemoteException;
}
