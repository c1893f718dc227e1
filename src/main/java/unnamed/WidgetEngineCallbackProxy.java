/*
 * Marshals each WidgetEngineCallback method into a Parcel and sends it over the client's binder as
 * a blocking transaction, with codes 1 to 13 in the interface's method order. Every request starts
 * with the token from begin, then writes its arguments in a fixed order that the receiving side
 * must read in the same order. call runs the transaction and rethrows any exception the remote
 * wrote; methods with a result read it from the reply and recycle it, the rest go through
 * callVoid.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Sends WidgetEngineCallback calls to the client's callback binder in another process. */
public final class WidgetEngineCallbackProxy implements WidgetEngineCallback {
    private final IBinder remote;

    public WidgetEngineCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A standard generated stub checks this token with enforceInterface before it reads any
     * argument, so it must come first.
     */
    private static Parcel begin() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /** Runs the transaction and returns its reply, past any exception that it carries. */
    private Parcel call(int code, Parcel data) throws RemoteException {
        // On success the reply belongs to the caller, who must recycle it; on any failure it is
        // recycled here before the exception is rethrown.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a two-way call: the calling thread blocks until the client's side
            // returns.
            remote.transact(code, data, reply, 0);
            // Rethrows, as a local exception, any exception that the client's side wrote into the
            // reply.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on every path, so no caller may touch data after passing it
            // to call.
            data.recycle();
        }
    }

    private void callVoid(int code, Parcel data) throws RemoteException {
        call(code, data).recycle();
    }

    @Override
    public float[] createFont(int font, byte[] family, float size, int styleFlags, boolean force, byte[] tag) throws RemoteException {
        Parcel data = begin();
        data.writeInt(font);
        data.writeByteArray(family);
        data.writeFloat(size);
        data.writeInt(styleFlags);
        // The flag travels as the int 1 or 0, which the reader must turn back into a boolean.
        data.writeInt(force ? 1 : 0);
        data.writeByteArray(tag);
        Parcel reply = call(1, data);
        // createFloatArray gives null when the client wrote a null array, which is how it reports
        // that it has no such font.
        float[] metrics = reply.createFloatArray();
        reply.recycle();
        return metrics;
    }

    @Override
    public byte[] readCanvas(int target, int x, int y, int width, int height) throws RemoteException {
        Parcel data = begin();
        data.writeInt(target);
        data.writeInt(x);
        data.writeInt(y);
        data.writeInt(width);
        data.writeInt(height);
        Parcel reply = call(2, data);
        byte[] pixels = reply.createByteArray();
        reply.recycle();
        return pixels;
    }

    @Override
    public void releaseCanvas(int target) throws RemoteException {
        Parcel data = begin();
        data.writeInt(target);
        callVoid(3, data);
    }

    @Override
    public void runCanvas(int target, int paintedCount, int rasterEmptyCount, int[] commands) throws RemoteException {
        Parcel data = begin();
        data.writeInt(target);
        data.writeInt(paintedCount);
        data.writeInt(rasterEmptyCount);
        data.writeIntArray(commands);
        callVoid(4, data);
    }

    @Override
    public void deleteFont(int font) throws RemoteException {
        Parcel data = begin();
        data.writeInt(font);
        callVoid(5, data);
    }

    @Override
    public void putImage(int image, int width, int height, byte[] pixels) throws RemoteException {
        Parcel data = begin();
        data.writeInt(image);
        data.writeInt(width);
        data.writeInt(height);
        // A null pixels array is written as absent and arrives as null, the form used when the
        // pixels came before in parts.
        data.writeByteArray(pixels);
        callVoid(6, data);
    }

    @Override
    public void record(byte[] ops, byte[] floats, double time, int width, int height, float scaleX, float scaleY, int step, int flags) throws RemoteException {
        Parcel data = begin();
        data.writeByteArray(ops);
        data.writeByteArray(floats);
        data.writeDouble(time);
        data.writeInt(width);
        data.writeInt(height);
        data.writeFloat(scaleX);
        data.writeFloat(scaleY);
        data.writeInt(step);
        data.writeInt(flags);
        callVoid(7, data);
    }

    @Override
    public void recordLayer(int root, int template, byte[] params) throws RemoteException {
        Parcel data = begin();
        data.writeInt(root);
        data.writeInt(template);
        data.writeByteArray(params);
        callVoid(8, data);
    }

    @Override
    public void selectableText(byte[] text) throws RemoteException {
        Parcel data = begin();
        data.writeByteArray(text);
        callVoid(9, data);
    }

    @Override
    public void signal(int kind, byte[] channel) throws RemoteException {
        Parcel data = begin();
        data.writeInt(kind);
        data.writeByteArray(channel);
        callVoid(10, data);
    }

    @Override
    public void state(float value, int kind) throws RemoteException {
        Parcel data = begin();
        data.writeFloat(value);
        data.writeInt(kind);
        callVoid(11, data);
    }

    @Override
    public float textWidth(int font, byte[] text) throws RemoteException {
        Parcel data = begin();
        data.writeInt(font);
        data.writeByteArray(text);
        Parcel reply = call(12, data);
        // A bare float with no presence marker, so the client must write one on every successful
        // reply.
        float width = reply.readFloat();
        reply.recycle();
        return width;
    }

    @Override
    public void sendPart(byte[] part) throws RemoteException {
        Parcel data = begin();
        data.writeByteArray(part);
        // A null part arrives as null, which ends a payload sent in parts.
        callVoid(13, data);
    }
}
