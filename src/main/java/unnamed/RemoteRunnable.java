package unnamed;

import android.os.RemoteException;

/** A call to the widget client that may fail across the process boundary. */
public interface RemoteRunnable {
    void run() throws RemoteException;
}
