/*
 * Creates widget instances in a native sandbox and drives them by handle. createWidget first
 * pushes the static conformance, scan and limits settings to the native layer. It then makes sure
 * the script bundle from the app assets is extracted to disk and verified, caching the directory
 * in BundleCache. Finally it passes that directory and every string argument as UTF-8 bytes to the
 * native create call. The handle it returns is what all other methods forward unchanged, so
 * callers keep it until destroy.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;

import unnamed.BundleCache;
import unnamed.DevLog;
import unnamed.SandboxLock;

public abstract class TurboA {

    /**
     * Declared volatile so a write from one thread is seen by others without locking.
     */
    public volatile static boolean useNative = true;

    /**
     * These three are read at the start of every createWidget and pushed to the native side, so a
     * change applies only to instances created after it.
     */
    public volatile static boolean conformanceEnabled = false;
    public volatile static boolean attackScanEnabled = false;
    public volatile static byte[] limitsConfig = null;

    public static final SandboxLock sandboxLock = new SandboxLock();

    public long createWidget(Context context, String widgetID, String widgetName, float width, float height, int naturalHeightMode, String colorCode, String createWidgetArgument, String deviceClass, String eventHandler, boolean singleEvent, WidgetSandboxBackend backend) throws RemoteException, IOException, InterruptedException, NoSuchAlgorithmException {
        // Returns handle 0 when the native library is unavailable; in that case nothing is
        // extracted and no setting is pushed.
        if (!WidgetSandboxNative.available()) {
            DevLog.log("libtwidget is missing");
            return 0L;
        }
        WidgetSandboxNative.conformance(conformanceEnabled);
        WidgetSandboxNative.attackScan(attackScanEnabled);
        WidgetSandboxNative.limits(limitsConfig);
        ExecutorService executor = BundleCache.executor;
        File extractedRoot;
        // The class lock lets only one thread extract at a time. The first caller stores the
        // directory, and later callers find BundleCache.bundleDir set and skip straight to create.
        synchronized (BundleCache.class) {
            extractedRoot = BundleCache.bundleDir;
            if (extractedRoot == null) {
                // Extract the bundle once per manifest hash, verifying each file's checksum
                AssetManager assets = context.getApplicationContext().getAssets();
                String manifest;
                try (InputStream in = assets.open("WidgetSandbox/manifest.txt")) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    int count;
                    while ((count = in.read(chunk)) != -1) {
                        buf.write(chunk, 0, count);
                    }
                    manifest = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
                // The directory name is the first 12 bytes of the manifest's SHA-256 written as 24
                // lowercase hex digits, so a changed manifest gets a fresh directory; & 0xff maps
                // each signed byte into 0..255, so byte -1 prints as ff.
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                hash.update(manifest.getBytes(StandardCharsets.UTF_8));
                byte[] digestBytes = hash.digest();
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 12; i++) {
                    hex.append(String.format("%02x", digestBytes[i] & 0xff));
                }
                String digest = hex.toString();
                File root = new File(context.getFilesDir(), "widget-sandbox/" + digest);
                // The ready marker is written only after every file has passed its checksum. A run
                // that threw part way leaves no marker, so the whole bundle is extracted again
                // next time.
                if (!new File(root, "ready").isFile()) {
                    // Each non-empty line must be a hex checksum, one space, then a relative path;
                    // the split stops at the first space, so the path itself may contain spaces.
                    for (String entry : manifest.split("\n")) {
                        if (entry.isEmpty()) {
                            continue;
                        }
                        String[] parts = entry.split(" ", 2);
                        String relativePath = parts[1];
                        // Paths containing .. or starting with a slash are refused, so every
                        // output file lands under root.
                        if (relativePath.contains("..") || relativePath.startsWith("/")) {
                            throw new IllegalArgumentException("Invalid bundle path");
                        }
                        File out = new File(root, relativePath);
                        if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
                            throw new IllegalStateException("Cannot create bundle directory");
                        }
                        MessageDigest fileHash = MessageDigest.getInstance("SHA-256");
                        // The file is hashed while it is copied, so the check covers exactly the
                        // bytes written; on a mismatch the written file stays, but no marker is
                        // made.
                        try (InputStream in = assets.open("WidgetSandbox/WidgetJS/" + relativePath);
                             FileOutputStream fileOut = new FileOutputStream(out)) {
                            byte[] chunk = new byte[16384];
                            int count;
                            while ((count = in.read(chunk)) != -1) {
                                fileHash.update(chunk, 0, count);
                                fileOut.write(chunk, 0, count);
                            }
                        }
                        StringBuilder sum = new StringBuilder();
                        for (byte part : fileHash.digest()) {
                            sum.append(String.format("%02x", part & 0xff));
                        }
                        // The comparison is case-sensitive, so manifest checksums must be
                        // lowercase hex like the computed one.
                        if (!parts[0].equals(sum.toString())) {
                            throw new IllegalStateException("Bundle checksum mismatch: " + relativePath);
                        }
                    }
                    try (FileOutputStream ready = new FileOutputStream(new File(root, "ready"))) {
                        ready.write(1);
                    }
                }
                // Reached only after a verified extraction or when the marker already existed; an
                // exception leaves bundleDir null, so the next call retries.
                extractedRoot = root;
                BundleCache.bundleDir = extractedRoot;
            }
        }
        return WidgetSandboxNative.create(extractedRoot.getAbsolutePath().getBytes(StandardCharsets.UTF_8), widgetID.getBytes(StandardCharsets.UTF_8), widgetName.getBytes(StandardCharsets.UTF_8), width, height, naturalHeightMode, colorCode.getBytes(StandardCharsets.UTF_8), createWidgetArgument.getBytes(StandardCharsets.UTF_8), deviceClass.getBytes(StandardCharsets.UTF_8), eventHandler.getBytes(StandardCharsets.UTF_8), singleEvent, backend);
    }

    /**
     * This and the methods below pass the handle from createWidget straight to the matching native
     * call with no checks here, so the handle must still be live.
     */
    public void destroy(long instanceHandle) {
        WidgetSandboxNative.destroy(instanceHandle);
    }

    public void setWidth(long instanceHandle, float width) {
        WidgetSandboxNative.width(instanceHandle, width);
    }

    public void tick(long instanceHandle, float frameRate, boolean isFrameRateSteady, boolean areAnimationsEnabled, boolean isVisible) {
        WidgetSandboxNative.tick(instanceHandle, frameRate, isFrameRateSteady, areAnimationsEnabled, isVisible);
    }

    public void hover(long instanceHandle, int hoverEventId, float x, float y, int metaState) {
        WidgetSandboxNative.hover(instanceHandle, hoverEventId, x, y, metaState);
    }

    public void touch(long instanceHandle, int touchAction, float x, float y, int touchPointerId, boolean doFilter, boolean eligibility, int numberOfClicks1, int numberOfClicks2) {
        WidgetSandboxNative.touch(instanceHandle, touchAction, x, y, touchPointerId, doFilter, eligibility, numberOfClicks1, numberOfClicks2);
    }

    public void answerRequest(long instanceHandle, long requestId, int arg, byte[] data) {
        WidgetSandboxNative.answerRequest(instanceHandle, requestId, arg, data);
    }

    public void setVisible(long instanceHandle, boolean isVisible) {
        WidgetSandboxNative.visible(instanceHandle, isVisible);
    }

    public void setData(long instanceHandle, byte[] data) {
        WidgetSandboxNative.data(instanceHandle, data);
    }

    public void pause(long instanceHandle) {
    }

    public void setSafeArea(long instanceHandle, byte[] safeArea) {
        WidgetSandboxNative.safeArea(instanceHandle, safeArea);
    }

    public void repaint(long instanceHandle) {
        WidgetSandboxNative.repaint(instanceHandle);
    }

    public void setTheme(long instanceHandle, byte[] colorCode) {
        WidgetSandboxNative.theme(instanceHandle, colorCode);
    }

}
