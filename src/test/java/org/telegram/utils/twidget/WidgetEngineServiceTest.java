/*
 * Tests the widget engine service through its Binder interface, along with the preload step that
 * checks bundled scripts. Parcels are written by hand in the order a client uses. Transactions 1
 * and 2 create and destroy a widget, and a static counter tracks how many engines exist. Destroy
 * work runs on the service's executor, so tests drain it before reading the count. The preload
 * tests build a small zip laid out like an APK with a manifest of SHA-256 hashes, then check
 * whether a bundle version gets registered.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.EngineCounter;

@RunWith(RobolectricTestRunner.class)
public class WidgetEngineServiceTest {
    /**
     * The interface token for every transaction; the service must report the same descriptor.
     */
    private static final String ENGINE = "org.telegram.utils.twidget.IWidgetEngine";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetBundles() {
        // Both fields are static, so they would carry into the next test if not cleared here.
        WidgetEngineService.bundleVersion = null;
        WidgetEngineService.widgetSeccompUnavailable = false;
    }

    private static IBinder bind() {
        // Takes the service through create and returns the Binder from onBind.
        return Robolectric.buildService(WidgetEngineService.class).create().get().onBind(new Intent());
    }

    /** Transaction 1, as a client writes it; returns the handle. */
    static long create(IBinder engine, IBinder callback) throws Exception {
        // The write order must match the order in which the service reads fields, or every later
        // field would be misread.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(ENGINE);
        data.writeByteArray("bot:widget".getBytes(StandardCharsets.UTF_8));
        data.writeByteArray("{}".getBytes(StandardCharsets.UTF_8));
        data.writeFloat(320f);
        data.writeFloat(2f);
        data.writeInt(1);
        data.writeByteArray("en-US".getBytes(StandardCharsets.UTF_8));
        data.writeByteArray("{}".getBytes(StandardCharsets.UTF_8));
        data.writeByteArray("{}".getBytes(StandardCharsets.UTF_8));
        data.writeByteArray("stopped".getBytes(StandardCharsets.UTF_8));
        data.writeInt(1);
        data.writeStrongBinder(callback);
        engine.transact(1, data, reply, 0);
        // readException rethrows a failure reported by the service; otherwise the new handle
        // follows.
        reply.readException();
        return reply.readLong();
    }

    private static void destroy(IBinder engine, long handle) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ENGINE);
        data.writeLong(handle);
        engine.transact(2, data, Parcel.obtain(), 0);
    }

    private static void drainExecutor() throws Exception {
        // Waits up to 5 seconds for an empty task submitted after the work under test, so tasks
        // queued earlier on this executor are expected to have run; the limit fails the test
        // instead of hanging it.
        WidgetEngineService.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void createsAndDestroysAWidgetThroughTheBinder() throws Exception {
        WidgetEngineService service = Robolectric.buildService(WidgetEngineService.class).create().get();
        IBinder engine = service.onBind(new Intent());
        assertTrue(WidgetEngineService.started);
        // Binding twice returns the same Binder.
        assertSame(engine, service.onBind(new Intent()));
        assertEquals(ENGINE, engine.getInterfaceDescriptor());

        long handle = create(engine, new Binder());
        // A nonzero handle means creation succeeded, and exactly one engine exists.
        assertNotEquals(0, handle);
        assertEquals(1, EngineCounter.count);

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ENGINE);
        data.writeLong(handle);
        data.writeFloat(400f);
        // Transaction 5 with the handle and a float is accepted, so transact returns true.
        assertTrue(engine.transact(5, data, Parcel.obtain(), 0));

        destroy(engine, handle);
        drainExecutor();
        assertEquals(0, EngineCounter.count);
        // Destroying the same handle a second time changes nothing: the count stays 0.
        destroy(engine, handle);
        drainExecutor();
        assertEquals(0, EngineCounter.count);
    }

    @Test
    public void withoutSeccompNoWidgetIsMade() throws Exception {
        IBinder engine = bind();
        // The flag is set after binding, so the check takes effect on each create call, not at
        // bind time.
        WidgetEngineService.widgetSeccompUnavailable = true;
        int before = EngineCounter.count;

        // A refused create returns handle 0, and no engine is counted.
        assertEquals(0, create(engine, new Binder()));
        assertEquals(before, EngineCounter.count);
    }

    /** An APK-like zip holding the given manifest and bundles under assets/WidgetSandbox/. */
    private File apk(String manifest, String... bundles) throws Exception {
        File file = new File(folder.newFolder(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("assets/WidgetSandbox/manifest.txt"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            // bundles alternates name and content, so i steps by 2.
            for (int i = 0; i < bundles.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/WidgetSandbox/WidgetJS/" + bundles[i]));
                zip.write(bundles[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, the form the manifest lines in these tests use.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static ApplicationInfo info(File apk) {
        ApplicationInfo info = new ApplicationInfo();
        info.sourceDir = apk.getPath();
        return info;
    }

    @Test
    public void theZygotePreloadRegistersTheApksBundlesUnderTheirToken() throws Exception {
        // Each manifest line is a hash, a space and a path under WidgetJS/; all three hashes match
        // the file contents.
        String manifest = sha256("s") + " sandbox-bundle.js\n" + sha256("v") + " validator-bundle.js\n"
                + sha256("x") + " extra/notes.txt\n";
        File apk = apk(manifest, "sandbox-bundle.js", "s", "validator-bundle.js", "v", "extra/notes.txt", "x");

        new WidgetEnginePreload().doPreload(info(apk));

        // The registered version is "assets:" followed by the first 24 hex digits of the
        // manifest's own hash.
        assertEquals("assets:" + sha256(manifest).substring(0, 24), WidgetEngineService.bundleVersion);
    }

    @Test
    public void aBadBundleSetIsNeitherRegisteredNorCached() throws Exception {
        String[] manifests = {
                // tampered sandbox bundle
                sha256("s") + " sandbox-bundle.js\n" + sha256("v") + " validator-bundle.js\n",
                // the required validator bundle is missing
                sha256("S") + " sandbox-bundle.js\n",
                // a path out of WidgetJS/
                sha256("S") + " sandbox-bundle.js\n" + sha256("v") + " ../validator-bundle.js\n",
        };
        // Each zip holds "S" and "v", so the first manifest's hash of "s" does not match its
        // sandbox bundle. bundleVersion stays null between iterations, so a nonnull value would
        // mean the manifest just checked was accepted.
        for (String manifest : manifests) {
            new WidgetEnginePreload().doPreload(info(apk(manifest, "sandbox-bundle.js", "S", "validator-bundle.js", "v")));
            assertNull(manifest, WidgetEngineService.bundleVersion);
        }
    }
}
