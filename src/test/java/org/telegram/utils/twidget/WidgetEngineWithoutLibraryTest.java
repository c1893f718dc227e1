/*
 * Checks that, with the native sandbox reported unavailable, binding WidgetEngineService leaves it
 * unstarted, a create call through its binder gives 0, the EngineCounter count stays 0, and
 * loading an archive leaves bundleVersion null.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.EngineCounter;

/** Runs in its own surefire execution, without libtwidget on the library path. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEngineWithoutLibraryTest {

    @Test
    public void withoutTheLibraryNothingStartsAndNoWidgetIsMade() throws Exception {
        // The later assertions only describe the no-library path, so this precondition is checked
        // first.
        assertFalse(WidgetSandboxNative.available());

        IBinder engine = Robolectric.buildService(WidgetEngineService.class).create().get().onBind(new Intent());
        assertFalse(WidgetEngineService.started);
        // A zero result, together with the unchanged counter below, shows that no widget was made.
        assertEquals(0, WidgetEngineServiceTest.create(engine, new Binder()));
        assertEquals(0, EngineCounter.count);

        // A name that matches no file; without the library no bundle version is recorded.
        WidgetEngineService.loadArchive("no such apk");
        assertNull(WidgetEngineService.bundleVersion);
    }
}
