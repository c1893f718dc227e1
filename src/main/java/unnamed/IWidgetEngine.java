/*
 * Declares the calls a client makes into the widget engine across a Binder boundary, each able to
 * fail with RemoteException. create starts a widget and returns a long handle that every
 * per-widget call then takes. attachBinder and acknowledge take no handle and address the engine
 * as a whole.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The widget engine's Binder interface, descriptor "org.telegram.utils.twidget.IWidgetEngine".
 * Transactions: 1 create, 2 destroyAsync, 3 setVisible, 4 setTheme, 5 setWidth, 6 setData,
 * 7 setSafeArea, 8 answerRequest, 9 repaint, 10 tick, 11 touch, 12 hover, 13 warm-up,
 * 14 attachBinder, 15 acknowledge.
 */
public interface IWidgetEngine extends IInterface {
    /**
     * The callback passed here is how the engine reaches back into the client, for the calls that
     * WidgetEngineCallback lists.
     */
    long create(byte[] bundle, byte[] widgetId, float width, float density, int naturalHeightMode, byte[] locale, byte[] config, byte[] context, byte[] stoppedLabel, boolean visible, WidgetEngineCallback callback) throws RemoteException;

    void attachBinder(IBinder binder) throws RemoteException;

    void destroyAsync(long handle) throws RemoteException;

    void repaint(long handle) throws RemoteException;

    void setWidth(long handle, float width) throws RemoteException;

    void setVisible(long handle, boolean visible) throws RemoteException;

    /**
     * Data and safe area travel as raw bytes, so both sides must agree on their layout.
     */
    void setData(long handle, byte[] data) throws RemoteException;

    void setSafeArea(long handle, byte[] data) throws RemoteException;

    void answerRequest(long handle, long requestId, int code, byte[] data) throws RemoteException;

    void tick(long handle, float alpha, boolean hasFocus, boolean starMotionEnabled, boolean isTinyDevice) throws RemoteException;

    void touch(long handle, int action, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int button) throws RemoteException;

    void acknowledge(boolean failed, boolean warned, byte[] data) throws RemoteException;

    void hover(long handle, int action, float x, float y, int modifiers) throws RemoteException;

    void setTheme(long handle, byte[] theme) throws RemoteException;
}
