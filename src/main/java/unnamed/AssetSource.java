package unnamed;

import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens the widget engine's files under WidgetSandbox/, either from the app's assets or from the
 * APK read as a zip, where assets lie under assets/.
 */
public final class AssetSource {
    private static final String FOLDER = "WidgetSandbox/";

    private final AssetManager assets;
    private final ZipFile apk;

    /** The kind byte tells the sources apart at their call sites; the argument type suffices here. */
    public AssetSource(AssetManager assets, byte kind) {
        this.assets = assets;
        this.apk = null;
    }

    public AssetSource(ZipFile apk, byte kind) {
        this.assets = null;
        this.apk = apk;
    }

    public InputStream open(String path) throws IOException {
        if (assets != null) {
            return assets.open(FOLDER + path);
        }
        ZipEntry entry = apk.getEntry("assets/" + FOLDER + path);
        if (entry == null) {
            throw new FileNotFoundException(path);
        }
        return apk.getInputStream(entry);
    }
}
