/*
 * Serves the widget engine interface over Binder. onTransact unmarshals each call in the order the
 * client wrote its fields and forwards it to a method here, which mostly passes the handle
 * straight to WidgetSandboxNative. create refuses to start an instance when the native library did
 * not load or the seccomp filter is missing. Otherwise it resolves the bundle through the owning
 * service and wraps the caller's callback in a WidgetEngineBackend. create raises EngineCounter
 * and the asynchronous WidgetDestroyTask lowers it, while transaction 13 prepares fonts and the
 * bundle ahead of the first instance.
 */
package org.telegram.utils.twidget;

import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import unnamed.AssetSource;
import unnamed.DevLog;
import unnamed.EngineCounter;
import unnamed.IWidgetEngine;
import unnamed.WidgetEngineCallback;
import unnamed.WidgetEngineCallbackProxy;

public final class WidgetEngineBinder extends Binder implements IWidgetEngine {
    public static final int VERSION = 0;

    /**
     * The owning service supplies the assets and display metrics that create and the warmup
     * transaction need.
     */
    public final WidgetEngineService service;

    public WidgetEngineBinder(WidgetEngineService service) {
        this.service = service;
        // Registering the descriptor lets queryLocalInterface on this binder return this object
        // inside the same process; it is the same string checked in onTransact.
        attachInterface(this, "org.telegram.utils.twidget.IWidgetEngine");
    }

    @Override
    public long create(byte[] createWidgetAsset, byte[] resourcePath, float width, float height, int naturalHeightMode, byte[] resourceData, byte[] startArguments, byte[] jsonOptions, byte[] extraData, boolean isSingleEvent, WidgetEngineCallback engineCallback) {
        // Both early exits return handle 0 and leave EngineCounter untouched.
        if (!WidgetSandboxNative.available()) {
            String tag = WidgetEngineService.TAG;
            DevLog.logWithPrefix(WidgetSandboxNative.loadError(), "Widget engine: libtwidget did not load: ");
            return 0;
        }
        if (WidgetEngineService.widgetSeccompUnavailable) {
            DevLog.log("Widget engine: no seccomp filter on this device");
            return 0;
        }
        SystemClock.uptimeMillis();
        AssetManager assets = this.service.getAssets();
        // loadBundles returns the bundle directory as a path string, which is handed to native
        // code as UTF-8 bytes.
        String bundlePath = WidgetEngineService.loadBundles(new AssetSource(assets, (byte) 18));
        SystemClock.uptimeMillis();
        // The backend built from the caller's callback and the initial height is what the native
        // instance is created with.
        WidgetEngineBackend engineBackend = new WidgetEngineBackend(engineCallback, height);
        long instanceHandle = WidgetSandboxNative.create(bundlePath.getBytes(StandardCharsets.UTF_8), createWidgetAsset, resourcePath, width, height, naturalHeightMode, resourceData, startArguments, jsonOptions, extraData, isSingleEvent, engineBackend);
        // The count is raised after every create that gets this far, even if the native call
        // returned 0, and notifyAll wakes every thread waiting on the lock.
        synchronized (EngineCounter.lock) {
            EngineCounter.count++;
            EngineCounter.lock.notifyAll();
        }
        return instanceHandle;
    }

    @Override
    public void attachBinder(IBinder untrustedBinder) {
        if (!WidgetSandboxNative.available()) {
            String tag = WidgetEngineService.TAG;
            DevLog.logWithPrefix(WidgetSandboxNative.loadError(), "Widget engine: libtwidget did not load: ");
            return;
        }
        // The binder reaches guardBinder only when the seccomp filter is present and the API level
        // is at least 29; otherwise the call does nothing beyond the library check.
        if (!WidgetEngineService.widgetSeccompUnavailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           WidgetEngineService.applyFileGate(untrustedBinder);
        }
    }

    @Override
    public void destroyAsync(long handle) {
        // Destruction runs on the service executor, so the Binder thread returns at once. The
        // instance stays live until the WidgetDestroyTask runs, and the count drops only then.
        WidgetEngineService.executor.execute(new WidgetDestroyTask(handle));
    }

    @Override
    public void repaint(long handle) {
        WidgetSandboxNative.repaint(handle);
    }

    @Override
    public void setWidth(long handle, float width) {
        WidgetSandboxNative.width(handle, width);
    }

    @Override
    public void setVisible(long handle, boolean visible) {
        WidgetSandboxNative.visible(handle, visible);
    }

    @Override
    public void setData(long handle, byte[] data) {
        WidgetSandboxNative.data(handle, data);
    }

    @Override
    public void setSafeArea(long handle, byte[] data) {
        WidgetSandboxNative.safeArea(handle, data);
    }

    @Override
    public void answerRequest(long handle, long requestId, int arg,
                              byte[] data) {
        WidgetSandboxNative.answerRequest(handle, requestId, arg, data);
    }

    @Override
    public void tick(long handle, float alpha, boolean hasFocus, boolean starMotionEnabled, boolean isTinyDevice) {
        WidgetSandboxNative.tick(handle, alpha, hasFocus, starMotionEnabled, isTinyDevice);
    }

    @Override
    public void touch(long handle, int action, float touchX, float touchY, int touchId, boolean isEscape, boolean itsPrimaryTouch, int clicksCount, int doneClicksCount) {
        WidgetSandboxNative.touch(handle, action, touchX, touchY, touchId, isEscape, itsPrimaryTouch, clicksCount, doneClicksCount);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void acknowledge(boolean failed, boolean warned, byte[] data) {

    }

    @Override
    public void hover(long handle, int action, float x, float y, int metaState) {
        WidgetSandboxNative.hover(handle, action, x, y, metaState);
    }

    @Override
    public void setTheme(long handle, byte[] theme) {
        WidgetSandboxNative.theme(handle, theme);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only application-range codes carry the interface token, so it is checked there and not
        // for system codes such as INTERFACE_TRANSACTION.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("org.telegram.utils.twidget.IWidgetEngine");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("org.telegram.utils.twidget.IWidgetEngine");
            return true;
        } else {
            // Each case reads its fields in the same order the caller wrote them, so a change to
            // the order on one side must be made on the other too; booleans travel as ints, where
            // any non-zero value means true.
            switch (code) {
                case 1:
                    byte[] createWidgetAsset = data.createByteArray();
                    byte[] resourcePath = data.createByteArray();
                    float width = data.readFloat();
                    float height = data.readFloat();
                    int naturalHeightMode = data.readInt();
                    byte[] resourceData = data.createByteArray();
                    byte[] startArguments = data.createByteArray();
                    byte[] jsonOptions = data.createByteArray();
                    byte[] extraData = data.createByteArray();
                    boolean isSingleEvent = data.readInt() != 0;
                    WidgetEngineCallback engineCallback = null;
                    // A null binder leaves engineCallback null. A callback object from this
                    // process is used directly, and one from another process is wrapped in a
                    // proxy.
                    IBinder readStrongBinder = data.readStrongBinder();
                    if (readStrongBinder != null) {
                        IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("org.telegram.utils.twidget.IWidgetEngineCallback");
                        if (queryLocalInterface != null && (queryLocalInterface instanceof WidgetEngineCallback)) {
                            engineCallback = (WidgetEngineCallback) queryLocalInterface;
                        } else {
                            engineCallback = new WidgetEngineCallbackProxy(readStrongBinder);
                        }
                    }
                    // Only cases 1, 14 and 15 write a reply; all other cases return true with an
                    // empty reply parcel.
                    long id = create(createWidgetAsset, resourcePath, width, height, naturalHeightMode, resourceData, startArguments, jsonOptions, extraData, isSingleEvent, engineCallback);
                    reply.writeNoException();
                    reply.writeLong(id);
                    return true;
                case 2:
                    long handle = data.readLong();
                    destroyAsync(handle);
                    return true;
                case 3:
                    long handle4 = data.readLong();
                    boolean visible = data.readInt() != 0;
                    setVisible(handle4, visible);
                    return true;
                case 4:
                    long handle3 = data.readLong();
                    byte[] theme = data.createByteArray();
                    setTheme(handle3, theme);
                    return true;
                case 5:
                    long handle2 = data.readLong();
                    float width2 = data.readFloat();
                    setWidth(handle2, width2);
                    return true;
                case 6:
                    long handle6 = data.readLong();
                    byte[] contactInfo = data.createByteArray();
                    setData(handle6, contactInfo);
                    return true;
                case 7:
                    long handle5 = data.readLong();
                    byte[] safeArea = data.createByteArray();
                    setSafeArea(handle5, safeArea);
                    return true;
                case 8:
                    long handle11 = data.readLong();
                    long requestId = data.readLong();
                    int arg = data.readInt();
                    byte[] response = data.createByteArray();
                    answerRequest(handle11, requestId, arg, response);
                    return true;
                case 9:
                    long handle7 = data.readLong();
                    repaint(handle7);
                    return true;
                case 10:
                    long handle8 = data.readLong();
                    float alpha = data.readFloat();
                    boolean hasFocus = data.readInt() != 0;
                    boolean starMotionEnabled = data.readInt() != 0;
                    boolean isTinyDevice = data.readInt() != 0;
                    tick(handle8, alpha, hasFocus, starMotionEnabled, isTinyDevice);
                    return true;
                case 11:
                    long handle12 = data.readLong();
                    int touchAction = data.readInt();
                    float x = data.readFloat();
                    float y = data.readFloat();
                    int touchId = data.readInt();
                    boolean isEscape = data.readInt() != 0;
                    boolean itsPrimaryTouch = data.readInt() != 0;
                    int clicksCount = data.readInt();
                    int doneClicksCount = data.readInt();
                    touch(handle12, touchAction, x, y, touchId, isEscape, itsPrimaryTouch, clicksCount, doneClicksCount);
                    return true;
                case 12:
                    long handle9 = data.readLong();
                    int hoverEventId = data.readInt();
                    float hoverX = data.readFloat();
                    float hoverY = data.readFloat();
                    int metaState = data.readInt();
                    hover(handle9, hoverEventId, hoverX, hoverY, metaState);
                    return true;
                case 13:
                    // Warm up fonts and the bundle ahead of the first widget; failures are only logged
                    if (WidgetEngineService.widgetSeccompUnavailable || !WidgetSandboxNative.available()) {
                        return true;
                    }
                    // When the engine cannot run, the warmup returns true without any work,
                    // matching create, which reports the same conditions by returning 0.
                    SystemClock.uptimeMillis();
                    try {
                        AssetSource bundleAssets = new AssetSource(this.service.getAssets(), (byte) 18);
                        String warmupBundlePath = WidgetEngineService.loadBundles(bundleAssets);
                        SystemClock.uptimeMillis();
                        // Fonts are warmed at the service's display density before the native side
                        // prepares the resolved bundle path.
                        WidgetEngineBackend.warmFonts(service.getResources().getDisplayMetrics().density);
                        SystemClock.uptimeMillis();
                        WidgetSandboxNative.prepare(warmupBundlePath.getBytes(StandardCharsets.UTF_8));
                    } catch (RuntimeException exception) {
                        Log.e("WidgetEngine", "warmup failed", exception);
                    }
                    return true;
                case 14:
                    IBinder untrustedBinder = data.readStrongBinder();
                    attachBinder(untrustedBinder);
                    reply.writeNoException();
                    return true;
                case 15:
                    int failed = data.readInt();
                    int warned = data.readInt();
                    byte[] message = data.createByteArray();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
