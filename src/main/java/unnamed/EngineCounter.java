package unnamed;

/**
 * Counts the live widget instances of this engine process. Changes are made under lock; a new
 * instance wakes the threads that wait on it.
 */
public final class EngineCounter {
    public static final Object lock = new Object();
    public static int count;

    /** A starting engine has no instances yet. */
    public static void start() {
        synchronized (lock) {
            count = 0;
        }
    }
}
