/*
 * Hosts one widget instance inside a sandbox engine, which is the native singleton or the
 * lock-based fallback picked by SandboxEngine.useNative. createSession runs off the main thread.
 * It merges safe-area data into the context JSON and calls engine.createWidget, then posts the
 * handle to the main thread in a CreatedTask. Once nativeHandle is nonzero, the setters, input and
 * event methods forward to the engine, and each one skips that step while the handle is 0. Engine
 * threads hand finished frames to the main thread through submitRender, and release cancels posted
 * work and disposes the handle on BundleCache.executor. Most fields are volatile or atomic because
 * they are read across these threads.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

import unnamed.DevLog;
import unnamed.SimBindConfig;
import unnamed.GlyphCache;
import unnamed.FrameRenderer;
import unnamed.SessionTask;
import unnamed.AnimLayer;
import unnamed.FrameBitmap;
import unnamed.CreatedTask;
import unnamed.FrameCallbackTask;
import unnamed.FrameSink;
import unnamed.WidgetThemes;
import unnamed.WidgetFrame;
import unnamed.BundleCache;
import unnamed.LayoutSpec;
import unnamed.FailureTask;
import unnamed.SurfaceRef;
import unnamed.InteractionStats;
import unnamed.DisposeTask;

public final class WidgetSandboxSession {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context appContext;
    public final float density;
    public final String widgetId;

    public volatile boolean hasFrame;
    public volatile long createdAtMillis;
    // Time of the first push to the widget
    public volatile long firstRequestTime;
    // Time of the first animated push
    public volatile long readyTime;
    public String label;
    public volatile boolean released;
    public volatile boolean profileSurface;
    public final String configJson;
    public final boolean enabled;
    public volatile int layoutType;
    public volatile boolean animating;

    public final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
    /**
     * The engine is chosen once per session, so changing SandboxEngine.useNative later does not
     * affect sessions that already exist.
     */
    public final SandboxEngine engine = SandboxEngine.useNative ? NativeEngine.INSTANCE : SandboxEngine.sandboxLock;
    /**
     * setContextJson replaces this object as a whole. Readers copy the reference into a local and
     * synchronize on that copy, so one update always lands in a single instance.
     */
    public volatile InteractionStats frameStats = new InteractionStats(null);
    /**
     * Defaults to "{}" so that createSession can parse it even if setContextJson was never called.
     */
    public volatile String contextJsonText = "{}";
    public final long startNanos = System.nanoTime();
    /**
     * scheduleFrame reads these flags. needsFrame alone is enough to post a frame, the next three
     * count only while visible, and frozen blocks posting entirely.
     */
    public final AtomicBoolean needsFrame = new AtomicBoolean();
    public final AtomicBoolean frozen = new AtomicBoolean();
    public final AtomicBoolean sizeChanged = new AtomicBoolean();
    public final AtomicBoolean surfaceReady = new AtomicBoolean();
    public final AtomicBoolean dirtyRegion = new AtomicBoolean();
    /**
     * Guards the hand-off of pendingRender and frameScheduled between submitRender and release,
     * and the clearing of contextJson.
     */
    public final Object renderLock = new Object();
    public final HashMap pendingEvents = new HashMap<>();
    public final AtomicBoolean closing = new AtomicBoolean();
    /**
     * 0 means no live engine widget. Every forwarding method reads this once into a local and
     * checks it before calling the engine.
     */
    public volatile long nativeHandle;
    /**
     * Holds the first nonzero displayId passed to createSession. A call that passes 0 leaves it
     * unset for a later call to fill.
     */
    public int firstDisplayId;
    public volatile float scaleText;
    public final String locale;
    public String theme;
    public volatile String dataJson;
    public volatile Utilities.Callback callback;
    public volatile byte[] cachedBytes;
    public volatile FrameSink frameSink;
    public volatile SurfaceRef surfaceRef;
    public volatile GlyphCache glyphCache;
    public volatile boolean visible;
    public volatile boolean cacheEnabled;
    public int maxFrameRate;
    public volatile long lastFrameNanos;
    public float[] matrix;
    public WidgetFrame currentFrame;
    /**
     * Holds the newest frame not yet consumed. A replaced frame has its renderer released first.
     */
    public WidgetFrame pendingRender;
    public volatile boolean transparent;
    /**
     * Keeps the frame callback from being posted to the Choreographer more than once at a time.
     */
    public boolean frameCallbackPosted;
    /**
     * Set when renderRunnable is posted, so a burst of submitRender calls causes only one post.
     */
    public boolean frameScheduled;
    public LayoutSpec pendingLayout;
    public boolean boundsDirty;
    public LayoutSpec lastFrameSize;
    public long lastRenderNanos;
    public boolean resumed, legacyLayout;
    public long visibleSince;
    public JSONObject contextJson; // may be null
    public volatile boolean debugMode;
    public boolean paused;
    public JSONObject stateJson = new JSONObject();

    public final SessionTask renderRunnable = new SessionTask(this, (byte) 6);
    public final SessionTask startRunnable = new SessionTask(this, (byte) 7);
    public final SessionTask timeoutRunnable = new SessionTask(this, (byte) 8);
    public final FrameCallbackTask frameCallback = new FrameCallbackTask(this, (byte) 3);
    public final SessionTask pauseRunnable = new SessionTask(this, (byte) 9);
    public final SessionTask resumeRunnable = new SessionTask(this, (byte) 10);

    /**
     * Keeps the application context rather than the caller's context. A null locale becomes
     * "en-US" and a null configJson becomes "{}". enabled is always true here.
     */
    public WidgetSandboxSession(Context context, String widgetId, String theme, String locale, String configJson) {
        appContext = context.getApplicationContext();
        this.widgetId = widgetId;
        this.theme = theme;
        theme.contains("\"dark\"");
        enabled = true;
        this.locale = locale == null ? "en-US" : locale;
        this.configJson = configJson == null ? "{}" : configJson;
        density = context.getResources().getDisplayMetrics().density;
    }

    // puts displayId + 1 into the top byte of the handle
    public static long encodeHandle(int displayId, long createResult) {
        return createResult == 0 ? 0 : ((long) (displayId + 1) << 56) ^ createResult;
    }

    /**
     * Scans account slots 0 to 9 and returns true at the first activated account whose
     * widgetsDisabled config value is true.
     */
    public static boolean anyWidgetsDisabled() {
        for (int account = 0; account < 10; account++) {
            if (UserConfig.getInstance(account).isClientActivated()
                    && ((SimBindConfig) AppGlobalConfig.getInstance(account).widgetsDisabled).value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called off the main looper. It returns silently on the main thread, when widgets are
     * disabled, or after release. On any failure it posts a FailureTask and rethrows.
     */
    public void createSession(final int displayId) throws RemoteException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DevLog.log("Start WidgetSandboxSession off UI");
            return;
        }
        if (anyWidgetsDisabled()) {
            DevLog.log("Widgets are disabled by the app config");
            return;
        }

        if (firstDisplayId == 0) {
            firstDisplayId = displayId;
        }

        SystemClock.uptimeMillis();
        Trace.beginSection("WidgetSandbox:Create");
        long handle = 0;
        try {
            if (released) {
                return;
            }
            // Both volatile values are read once so the JSON built below and the data passed to
            // CreatedTask match.
            String data = this.dataJson;
            String context = contextJsonText;
            if (data != null) {
                JSONObject dataJson = new JSONObject(data);
                JSONObject contextJson;
                // With a "content" key, the data is treated as content, device and viewportHeight
                // parts. Otherwise the whole object becomes contentSafeArea, so {"top":10} gives
                // contentSafeArea {"top":10}.
                if (dataJson.has("content")) {
                    contextJson = new JSONObject(context);
                    contextJson.put("contentSafeArea", dataJson.optJSONObject("content"));
                    contextJson.put("safeArea", dataJson.optJSONObject("device"));
                    contextJson.put("viewportHeight", dataJson.optDouble("viewportHeight", 0));
                } else {
                    contextJson = new JSONObject(context);
                    contextJson.put("contentSafeArea", dataJson);
                }
                context = contextJson.toString();
            }
            // Passes displayId divided by density, so 1080 with density 2.75 becomes about 392.7.
            // The visible flag passed is the one current at creation time.
            handle = engine.createWidget(appContext, widgetId, theme, displayId / density, density,
                    enabled ? 1 : 0, locale, configJson, context, LocaleController.getString(R.string.WidgetStopped),
                    visible, backend);
            createdAtMillis = SystemClock.uptimeMillis();
            // setTheme and setData skip the engine while nativeHandle is 0, so the theme and data
            // tied to creation travel with the handle to the main thread.
            String lastTheme = this.theme;
            mainHandler.post(new CreatedTask(this, handle, displayId, lastTheme,
                    data, (byte) 13));
        } catch (Exception uiError) {
            // If the engine widget was already created when a later step threw, it is disposed on
            // the executor so the handle is not leaked.
            if (handle != 0) {
                BundleCache.executor.execute(new DisposeTask(this, handle, (byte) 3));
            }
            mainHandler.post(new FailureTask(this, uiError, (byte) 25));
            throw uiError;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * A kind 0 input while visible is counted as a touch even when no engine widget is live.
     * Forwarding to the engine happens only after that.
     */
    public void sendFrameInput(int kind, float x, float y, int direct, boolean override, boolean extra, int alpha, int index) {
        if (kind == 0 && visible) {
            InteractionStats s = frameStats;
            synchronized (s) {
                s.touchCount++;
                s.lastTouchTime = SystemClock.elapsedRealtime();
            }
        }
        long pIsolate = nativeHandle;
        if (released || pIsolate == 0) {
            return;
        }
        engine.touch(pIsolate, kind, x, y, direct, override, extra, alpha, index);
    }

    /**
     * callbackId 0 counts as success. lastAnswerTime moves only if an answer was awaited, but both
     * pending flags are cleared in every case. A null payload is sent as null bytes.
     */
    public void sendEvent(int callbackId, String payload, long id) {
        InteractionStats s = frameStats;
        boolean isSuccess = callbackId == 0;
        synchronized (s) {
            if (s.awaitingAnswer && isSuccess) {
                s.lastAnswerTime = SystemClock.elapsedRealtime();
            }
            s.awaitingAnswer = s.answerPending = false;
        }
        long pIsolate = nativeHandle;
        if (released || pIsolate == 0) {
            return;
        }
        engine.answerRequest(pIsolate, id, callbackId, payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
    }

    public void submitRender(FrameRenderer render, AnimLayer[] records,
                             double width, int height, int frameWidth,
                             int frameHeight, FrameBitmap bitmap) {
        boolean keepAwake = animating;
        // Timing is recorded only until readyTime is set. firstRequestTime marks the first push,
        // and readyTime marks the first push made while animating. After that, neither value
        // changes.
        if (readyTime == 0) {
            long l = SystemClock.uptimeMillis();
            if (firstRequestTime == 0) {
                firstRequestTime = l;
            }
            if (keepAwake) {
                readyTime = l;
            }
        }
        synchronized (renderLock) {
            // After release nothing will consume the frame, so its renderer is released at once.
            if (released) {
                render.release();
                return;
            }
            if (pendingRender != null) {
                pendingRender.renderer.release();
            }
            pendingRender = new WidgetFrame(render, records, width, height, frameWidth, frameHeight, bitmap, keepAwake, transparent);
            // Later frames only replace pendingRender until the posted renderRunnable runs.
            if (!frameScheduled) {
                frameScheduled = true;
                mainHandler.post(renderRunnable);
            }
        }
        layoutType = frameWidth;
        hasFrame = true;
    }

    // idempotent
    public void release() {
        if (released) {
            return;
        }
        released = true;
        pendingLayout = null;
        mainHandler.removeCallbacks(startRunnable);
        mainHandler.removeCallbacks(renderRunnable);
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(pauseRunnable);
        if (frameCallbackPosted) {
            // Choreographer.getInstance is per thread, so this removes the callback only when
            // called on the thread that posted it.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            frameCallbackPosted = false;
        }
        synchronized (renderLock) {
            if (pendingRender != null) {
                pendingRender.renderer.release();
                pendingRender = null;
            }
            contextJson = null;
        }
        long h = nativeHandle;
        nativeHandle = 0;
        if (h != 0) {
            BundleCache.executor.execute(new DisposeTask(this, h, (byte) 3));
        }
    }

    /**
     * Null, unchanged or post-release values are ignored. The value is stored even without a
     * handle so that createSession can use it. The live engine gets the raw JSON through
     * setSafeArea, without the merging done at creation.
     */
    public void setData(String dataJson) {
        if (this.released || dataJson == null || dataJson.equals(this.dataJson)) {
            return;
        }
        this.dataJson = dataJson;
        long h = this.nativeHandle;
        if (h != 0) {
            this.engine.setSafeArea(h, dataJson.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Becoming visible stamps visibleSince and then tries scheduleFrame, because visible gates
     * three of its flags.
     */
    public void setVisible(boolean visible) {
        if (released || this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (visible) {
            visibleSince = SystemClock.uptimeMillis();
        }
        long h = nativeHandle;
        if (h != 0) {
            engine.setVisible(h, visible);
        }
        if (visible) {
            scheduleFrame();
        }
    }

    /**
     * The text is kept even if it fails to parse. profileSurface is true only when context.surface
     * is "profile", and on a parse failure it keeps its previous value while frameStats resets to
     * stats with a null context.
     */
    public void setContextJson(String contextJson) {
        if (contextJson == null) {
            return;
        }
        contextJsonText = contextJson;
        try {
            JSONObject root = new JSONObject(contextJson);
            JSONObject context = root.optJSONObject("context");
            profileSurface = context != null && "profile".equals(context.optString("surface"));
            frameStats = new InteractionStats(context);
        } catch (Exception ignore) {
            frameStats = new InteractionStats(null);
        }
    }

    /**
     * Null, unchanged or post-release themes are ignored. The new theme is sent to the engine as
     * UTF-8 bytes only when a handle exists.
     */
    public void setTheme(String theme) {
        if (released || theme == null || theme.equals(this.theme)) {
            return;
        }
        this.theme = theme;
        theme.contains("\"dark\"");
        long h = nativeHandle;
        if (h != 0) {
            engine.setTheme(h, theme.getBytes(StandardCharsets.UTF_8));
        }
    }

    // posts a frame callback while there is something to draw
    public void scheduleFrame() {
        if (released || nativeHandle == 0 || frameCallbackPosted || frozen.get()) {
            return;
        }
        if (needsFrame.get()
                || visible && (sizeChanged.get() || surfaceReady.get() || dirtyRegion.get())) {
            frameCallbackPosted = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /**
     * The theme JSON comes from WidgetThemes.json(dark), and the null locale and config fall back
     * to "en-US" and "{}".
     */
    public WidgetSandboxSession(Context context, String widgetId, boolean dark) {
        this(context, widgetId, WidgetThemes.json(dark), null, null);
    }
}
