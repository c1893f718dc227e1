package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Holds the executor that the widget engine's bundle work runs on. */
public final class BundleCache {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
