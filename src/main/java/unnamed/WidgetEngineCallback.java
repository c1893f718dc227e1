package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The widget client's callback, descriptor "org.telegram.utils.twidget.IWidgetEngineCallback":
 * what the engine asks of the client that shows its widgets. Transaction codes follow the order
 * of the methods here, from 1 (createFont) to 13 (sendPart).
 */
public interface WidgetEngineCallback extends IInterface {
    String DESCRIPTOR = "org.telegram.utils.twidget.IWidgetEngineCallback";

    /** Returns the font's six metrics in dp, or null when the client has no such font. */
    float[] createFont(int font, byte[] family, float size, int styleFlags, boolean force, byte[] tag) throws RemoteException;

    byte[] readCanvas(int target, int x, int y, int width, int height) throws RemoteException;

    void releaseCanvas(int target) throws RemoteException;

    void runCanvas(int target, int paintedCount, int rasterEmptyCount, int[] commands) throws RemoteException;

    void deleteFont(int font) throws RemoteException;

    /** ARGB_8888 pixels of a loaded image; null when they came before in parts. */
    void putImage(int image, int width, int height, byte[] pixels) throws RemoteException;

    void record(byte[] ops, byte[] floats, double time, int width, int height, float scaleX, float scaleY, int step, int flags) throws RemoteException;

    void recordLayer(int root, int template, byte[] params) throws RemoteException;

    void selectableText(byte[] text) throws RemoteException;

    void signal(int kind, byte[] channel) throws RemoteException;

    void state(float value, int kind) throws RemoteException;

    /** Width in dp of the UTF-8 text in the given font. */
    float textWidth(int font, byte[] text) throws RemoteException;

    /** One part of a payload too large for one transaction; the call that follows gets null. */
    void sendPart(byte[] part) throws RemoteException;
}
