/*
 * Runs in the app zygote on API 29 and above, loading the widget engine archive from the app's
 * source path. Any failure is logged and never thrown.
 */
package org.telegram.utils.twidget;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(29)
public final class WidgetEnginePreload implements ZygotePreload {
    @Override
    public void doPreload(ApplicationInfo appInfo) {
        try {
            WidgetEngineService.loadArchive(appInfo.sourceDir);
        } catch (Throwable e) {
            Log.e("WidgetEngine", "app zygote preload failed", e);
        }
    }
}
