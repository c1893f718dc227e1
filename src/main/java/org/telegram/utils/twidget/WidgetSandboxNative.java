package org.telegram.utils.twidget;

/**
 * The Java side of the native widget engine, libtwidget. Loading it once decides available();
 * every other call needs it. A handle of 0 from create means no instance was made.
 */
public final class WidgetSandboxNative {
    private static final Throwable loadFailure;

    static {
        Throwable failure = null;
        try {
            System.loadLibrary("twidget");
        } catch (Throwable e) {
            failure = e;
        }
        loadFailure = failure;
    }

    public static boolean available() {
        return loadFailure == null;
    }

    public static String loadError() {
        return String.valueOf(loadFailure);
    }

    /** Registers a bundle set under its token; throws when it can't, so the token isn't cached. */
    public static native void registerResources(byte[] token, byte[] sandbox, byte[] validator, byte[] renderer);

    /** Warms the engine up for the bundle set of the token. */
    public static native void prepare(byte[] token);

    /** Makes a widget instance of the token's bundle set; the backend receives its upcalls. */
    public static native long create(byte[] token, byte[] widgetId, byte[] theme, float width, float density, int mode, byte[] locale, byte[] config, byte[] context, byte[] stoppedLabel, boolean visible, Object backend);

    public static native void destroy(long handle);

    public static native void width(long handle, float width);

    public static native void visible(long handle, boolean visible);

    public static native void data(long handle, byte[] data);

    public static native void safeArea(long handle, byte[] safeArea);

    public static native void answerRequest(long handle, long requestId, int code, byte[] data);

    public static native void repaint(long handle);

    public static native void tick(long handle, float alpha, boolean hasFocus, boolean starMotionEnabled, boolean isTinyDevice);

    public static native void touch(long handle, int action, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int button);

    public static native void hover(long handle, int action, float x, float y, int modifiers);

    public static native void theme(long handle, byte[] theme);
}
