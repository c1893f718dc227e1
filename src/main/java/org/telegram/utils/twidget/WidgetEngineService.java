/*
 * Runs the widget engine as a bound service. The first bind with the native library present does
 * the start-up once per process: it records whether unbinding should end the process, starts the
 * single worker thread, loads and hash-checks the JS bundles from the app assets, and installs a
 * seccomp filter. loadBundles reads manifest.txt, checks each listed bundle against its SHA-256,
 * and registers the sandbox, validator and renderer bundles with a version token, which it caches.
 * loadArchive does the same from an APK path and preloads the engine classes. isWidgetProcess
 * checks for isolation or the ":widgets" process name.
 */
package org.telegram.utils.twidget;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import unnamed.AssetSource;
import unnamed.BundleCache;
import unnamed.DevLog;
import unnamed.EngineCounter;
import unnamed.NamedThreadFactory;

public class WidgetEngineService extends Service {
    public static final String TAG = "WidgetEngine";
    /** Suffix of the widget process name. */
    private static final String WIDGET_PROCESS_SUFFIX = ":widgets";
    /**
     * Cached process name for isWidgetProcess: null until first read, empty string if reading
     * /proc/self/cmdline failed; volatile so every thread sees the cached value.
     */
    public static volatile String widgetProcessName;

    /** Set when the kernel has no seccomp support; the engine then makes no session. */
    public static volatile boolean widgetSeccompUnavailable;

    /** Set when the engine is not shared; unbinding then ends the process. */
    public static volatile boolean widgetStopOnUnbind;

    /**
     * One core and one maximum thread with an unbounded queue, so tasks run one at a time in
     * submission order; onBind prestarts its thread.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory((byte) 8));

    /**
     * Token cached by loadBundles; it stays null until a load fully succeeds, so a failed load is
     * tried again on the next call.
     */
    public static String bundleVersion;

    private static native void fileGate(IBinder binder);

    public static void applyFileGate(IBinder binder) {
        fileGate(binder);
    }

    /** Set once the engine has been started. */
    public static boolean started;

    /**
     * The same binder is returned by every onBind, even when the native library did not load and
     * nothing was started.
     */
    public final WidgetEngineBinder binder = new WidgetEngineBinder(this);

    /**
     * Adds nothing; every lifecycle method is final, so it behaves exactly like the parent
     * service.
     */
    public static final class Forked extends WidgetEngineService {}

    @Override
    public final void onCreate() {
        super.onCreate();
        SystemClock.uptimeMillis();
        // A load failure is only logged; the service is still created so onBind can hand out the
        // binder.
        if (!WidgetSandboxNative.available()) {
            Log.e("WidgetEngine",
                    "Widget engine: libtwidget did not load: " + WidgetSandboxNative.loadError());
        }
        SystemClock.uptimeMillis();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Without the native library no start-up runs and started stays false.
        if (!WidgetSandboxNative.available()) {
            return binder;
        }
        // Below API 29 the engine is always persistent; from 29 the "shared" extra decides and
        // defaults to true, so only an explicit false makes unbinding end the process.
        boolean persistent = Build.VERSION.SDK_INT < 29 ||
                intent.getBooleanExtra("shared", true);
        AssetManager assets = getAssets();
        // Serialises concurrent first binds; the nested loadBundles call re-enters this same class
        // monitor because it is static synchronized.
        synchronized (WidgetEngineService.class) {
            if (!started) {
                started = true;
                widgetStopOnUnbind = !persistent;
                SystemClock.uptimeMillis();
                EngineCounter.start();
                executor.prestartCoreThread();
                try {
                    // A bundle failure is caught here so the seccomp filter is still installed;
                    // bundleVersion then stays null.
                    loadBundles(new AssetSource(assets, (byte) 18));
                } catch (RuntimeException exception) {
                    // The engine still starts without bundles.
                    Log.e("WidgetEngine", "bundles", exception);
                }
                Debug.getNativeHeapAllocatedSize();
                SystemClock.uptimeMillis();
                // Returns 0 on success or an errno value; the firewall and landlock flags are set
                // and procGate is not.
                int seccomp = installSeccomp(true, false, true, Build.VERSION.SDK_INT);
                if (seccomp != 0) {
                    // A kernel without seccomp leaves the engine up but sessionless; any other
                    // failure kills the process.
                    if (seccomp == OsConstants.ENOSYS || seccomp == OsConstants.EINVAL) {
                        widgetSeccompUnavailable = true;
                        Log.e("WidgetEngine",
                                "no seccomp filter in this kernel (errno " + seccomp + "): " +
                                        "the engine makes no session");
                    } else {
                        Log.e("WidgetEngine",
                                "seccomp filter refused (errno " + seccomp + "): the engine does not start");
                        Process.killProcess(Process.myPid());
                    }
                }
            }
            // Later binds skip start-up entirely and get the same binder, whatever the first
            // start-up's outcome.
            return binder;
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // exitNow ends the process through native code with status 0, whereas terminate uses 1.
        if (widgetStopOnUnbind) {
            // A non-shared engine ends with its last binding.
            exitNow(0);
        }
        // No onRebind call is wanted.
        return false;
    }

    private static native int installSeccomp(
            boolean firewall, boolean procGate, boolean landlock, int sdkInt);

    public static void terminate() {
        exitNow(1);
    }

    private static native void exitNow(int code);

    /**
     * Reads the bundles listed in the manifest, checks their hashes and registers them to the
     * widget engine. The result is cached.
     *
     * @return Identification token of the bundles hashed from the manifest.
     */
    public static synchronized String loadBundles(AssetSource apk) {
        // Once set, every later call returns this token without opening anything, even when given
        // a different source such as the APK in loadArchive.
        if (bundleVersion != null) {
            return bundleVersion;
        }
        try {
            String manifestText;
            try (InputStream in = apk.open("manifest.txt")) {
                // Makes sure BundleCache is initialized.
                ExecutorService ignored = BundleCache.executor;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                manifestText = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            byte[] sandboxBundle = null;
            byte[] rendererBundle = null;
            byte[] validatorBundle = null;
            // String.split drops trailing empty strings, so a final newline adds no entry, and
            // blank lines in between are skipped below.
            for (String entry : manifestText.split("\n")) {
                if (entry.isEmpty()) {
                    continue;
                }
                // Each line is "<sha-256 hex> <bundle path>".
                String[] parts = entry.split(" ", 2);
                byte[] bundle = readBundle(apk, parts[1]);
                StringBuilder hash = new StringBuilder();
                // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
                // characters; equals is case-sensitive, so manifest hashes must be lowercase.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bundle)) {
                    hash.append(String.format("%02x", b & 0xFF));
                }
                if (!parts[0].equals(hash.toString())) {
                    throw new IllegalStateException("Bundle checksum mismatch: " + parts[1]);
                }
                // Other paths are still read and hash-checked, so a bad one fails the whole load,
                // but they are not registered.
                switch (parts[1]) {
                    case "sandbox-bundle.js":
                        sandboxBundle = bundle;
                        break;
                    case "renderer-bundle.js":
                        rendererBundle = bundle;
                        break;
                    case "validator-bundle.js":
                        validatorBundle = bundle;
                        break;
                    default:
                        break;
                }
            }
            // The renderer bundle is optional and may reach registerResources as null.
            if (sandboxBundle == null || validatorBundle == null) {
                throw new IllegalStateException("Widget bundles are missing");
            }
            // The bundle set is identified by the first 12 bytes of the manifest hash.
            byte[] manifestHash = MessageDigest.getInstance("SHA-256").digest(manifestText.getBytes(StandardCharsets.UTF_8));
            // Twelve bytes give 24 hex digits, so the token is "assets:" plus 24 characters, 31 in
            // all.
            StringBuilder version = new StringBuilder("assets:");
            for (int i = 0; i < 12; i++) {
                version.append(String.format("%02x", manifestHash[i] & 0xFF));
            }
            // Registration comes before caching, so if it throws, bundleVersion stays null.
            WidgetSandboxNative.registerResources(
                    version.toString().getBytes(StandardCharsets.UTF_8),
                    sandboxBundle, validatorBundle, rendererBundle);
            return bundleVersion = version.toString();
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Widget bundles: " + exception);
        }
    }

    /**
     * Loads the bundles from the APK at sourceDir and preloads the engine's classes.
     */
    public static void loadArchive(String sourceDir) throws IOException {
        SystemClock.uptimeMillis();
        // Without the native library this returns quietly and nothing is loaded.
        if (!WidgetSandboxNative.available()) {
            DevLog.warn("libtwidget is missing");
            return;
        }
        // The zip can be closed right after loading because readBundle copies each bundle into a
        // byte array.
        try (ZipFile apk = new ZipFile(sourceDir)) {
            loadBundles(new AssetSource(apk, (byte) 19));
        }
        // Preload the engine's classes; a missing one is skipped.
        for (String name : new String[]{
                "WidgetEngineBackend", "WidgetSandboxBackend", "WidgetSandboxIntl",
                "WidgetPng", "IWidgetEngine$Stub", "IWidgetEngineCallback$Stub$Proxy"}) {
            try {
                // Class.forName also initialises each class; catching Throwable lets a missing
                // class or failing initialiser skip just that name.
                Class.forName("org.telegram.utils.twidget." + name);
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isWidgetProcess() {
        // On API 28 and later an isolated process counts as a widget process without reading its
        // name.
        if (Build.VERSION.SDK_INT >= 28 && Process.isIsolated()) {
            return true;
        }
        String name = widgetProcessName;
        if (name == null) {
            try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
                // The process name is the NUL-terminated start of the command line.
                byte[] str = new byte[256];
                // A single read of at most 256 bytes; a result of -1 becomes 0 through Math.max,
                // giving an empty name.
                int read = in.read(str);
                int length = 0;
                while (length < Math.max(0, read) && str[length] != '\0') {
                    length++;
                }
                name = new String(str, 0, length, StandardCharsets.UTF_8);
            } catch (Exception e) { name = ""; }
            widgetProcessName = name;
        }
        // contains, not endsWith: the suffix may appear anywhere in the name.
        return name.contains(WIDGET_PROCESS_SUFFIX);
    }

    /**
     * Reads a JS bundle from the asset source.
     * Bundle path names an asset under {@code WidgetJS/}, so it must not contain ".." or
     * start with "/".
     */
    public static byte[] readBundle(AssetSource apk, String path) {
        // A rejected path yields null rather than an exception.
        if (path.contains("..") || path.startsWith("/")) {
            DevLog.error("Invalid bundle path");
            return null;
        }
        try (InputStream in = apk.open("WidgetJS/" + path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (Exception exception) {
            // Rethrows the original exception unchanged, checked ones included; the throw keyword
            // only marks that this path ends, since sneakyThrow never returns.
            throw sneakyThrow(exception);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the throwable propagates as
        // is.
        throw (T) thrown;
    }
}
