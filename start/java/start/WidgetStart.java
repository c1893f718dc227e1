/*
 * Binds WidgetEngineService and drives it through binder transactions built by hand, each parcel
 * starting with the same interface token. Transaction 1 takes the widget's setup fields and
 * returns a handle. The per-handle calls then put that handle first and their own argument after
 * it. Destroying and then waiting on the service's executor comes before the final count is
 * printed.
 */
package start;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.utils.twidget.WidgetEngineService;

import unnamed.EngineCounter;

/**
 * Start (b): binds WidgetEngineService, creates a widget through its binder (transaction 1) with a
 * client callback, makes a few per-handle calls, destroys it, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {
    /**
     * Written as the interface token at the head of every parcel sent to the engine.
     */
    private static final String ENGINE = "org.telegram.utils.twidget.IWidgetEngine";

    /**
     * Starts a per-handle parcel with the token and then the handle; callers append that call's
     * own arguments.
     */
    private static Parcel call(long handle) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ENGINE);
        data.writeLong(handle);
        return data;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        IBinder engine = Robolectric.buildService(WidgetEngineService.class).create().get().onBind(new Intent());
        System.out.println("engine:        " + engine.getInterfaceDescriptor());

        // Fields are read back by position, so the order and types here must match what
        // transaction 1 reads; text goes as UTF-8 byte arrays.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(ENGINE);
        data.writeByteArray(utf8("example_bot:clock"));
        data.writeByteArray(utf8("{\"bg\":\"#ffffff\"}"));
        data.writeFloat(360f);
        data.writeFloat(2f);
        data.writeInt(1);
        data.writeByteArray(utf8("en-US"));
        data.writeByteArray(utf8("{}"));
        data.writeByteArray(utf8("{}"));
        data.writeByteArray(utf8("Stopped"));
        data.writeInt(1);
        data.writeStrongBinder(new Binder());
        engine.transact(1, data, reply, 0);
        // Rethrows any exception the service wrote into the reply, before the handle is read.
        reply.readException();
        long handle = reply.readLong();
        System.out.println("bundle token:  " + WidgetEngineService.bundleVersion);
        System.out.println("handle:        " + handle);
        System.out.println("live widgets:  " + EngineCounter.count);

        Parcel width = call(handle);
        width.writeFloat(420f);
        // Prints transact's boolean result, which says whether the call was handled; the reply
        // itself is not read.
        System.out.println("setWidth:      " + engine.transact(5, width, Parcel.obtain(), 0));
        Parcel visible = call(handle);
        visible.writeInt(1);
        System.out.println("setVisible:    " + engine.transact(3, visible, Parcel.obtain(), 0));
        System.out.println("repaint:       " + engine.transact(9, call(handle), Parcel.obtain(), 0));

        // Transaction 2 destroys the widget with this handle.
        engine.transact(2, call(handle), Parcel.obtain(), 0);
        // Waits for an empty task on the service's executor, so work queued there before it can
        // finish before the count is read.
        WidgetEngineService.executor.submit(() -> { }).get();
        System.out.println("destroyed; live widgets: " + EngineCounter.count);
    }
}
