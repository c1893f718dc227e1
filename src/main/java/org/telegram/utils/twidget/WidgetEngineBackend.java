package org.telegram.utils.twidget;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DevLog;
import unnamed.LruMap;
import unnamed.WidgetDataCallback;
import unnamed.RemoteRunnable;
import unnamed.WidgetEngineCallback;
import unnamed.Errors;
import unnamed.IntlFormatter;

final class WidgetEngineBackend {
    private static final int PART = 256 * 1024;
    private static final int MAX_CACHED_WIDTHS = 8192;
    private final ConcurrentHashMap<Integer, Paint> deviceFonts =
            new ConcurrentHashMap<>();
    private static final LinkedHashMap<String, Float> WIDTHS =
            new LruMap(4096, 0.75f, true, (byte) 1);

    private final float density;
    private int nextFont;
    private final WidgetEngineCallback client;

    public WidgetEngineBackend(WidgetEngineCallback client, float density) {
        this.client = client;
        this.density = density;
    }

    private static void call(RemoteRunnable r) {
        try {
            r.run();
        } catch (RemoteException e) {
            Errors.log(e, "Widget client: ");
        }
    }

    public float[] createFont(byte[] family, float size, int styleFlags,
                              boolean force, byte[] tag) {
        final int id;
        synchronized (fontKeys) {
            id = ++nextFont;
        }
        final float[][] out = new float[1][];
        call(() -> out[0] = client.createFont(id, family, size, styleFlags, force, tag));
        final float[] result = out[0];
        if (result == null || result.length != 6) {
            DevLog.log("Widget client: font");
            return null;
        }

        Paint paint = localFonts ? localFont(family, size, styleFlags, force, tag) : null;
        if (paint != null) {
            deviceFonts.put(id, paint);
        } else {
            fontKeys.put(id, WidgetSandboxBackend.text(family) + '\u0001' + size + '\u0001' + styleFlags + '\u0001'
                    + force + '\u0001' + WidgetSandboxBackend.text(tag) + '\u0001');
        }
        return out[0];
    }

    private static final int TEXT_PIECE = 64 * 1024;
    private final Object largeLock = new Object();
    private long imageBytes;
    private static final int MAX_CACHED_TEXT = 1024;

    public byte[] canvasRead(int target, int x, int y, int width, int height) {
        final byte[][] out = new byte[1][];
        call(() -> out[0] = client.readCanvas(target, x, y, width, height));
        return out[0];
    }

    public void canvasRelease(int target) {
        try {
            client.releaseCanvas(target);
        } catch (RemoteException ignore) {
        }
    }

    public void canvasRun(int target, int paintedCount, int rasterEmptyCount, int[] commands) {
        call(() -> client.runCanvas(target, paintedCount, rasterEmptyCount, commands));
    }

    public void deleteFont(int font) {
        deviceFonts.remove(font);
        fontKeys.remove(font);
        try {
            client.deleteFont(font);
        } catch (RemoteException ignore) {
        }
    }

    public byte[] formatIntl(byte[] locale) {
        return IntlFormatter.format(WidgetSandboxBackend.text(locale)).getBytes(StandardCharsets.UTF_8);
    }

    public float[] loadImage(int image, byte[] source) {
        final android.graphics.Bitmap bitmap = WidgetSandboxBackend.decodeImage(
                WidgetSandboxBackend.text(source), imageBytes);
        if (bitmap == null) {
            return null;
        }
        imageBytes += bitmap.getAllocationByteCount();
        android.graphics.Bitmap argb8 = bitmap.getConfig()
                == android.graphics.Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        if (argb8 == null) {
            return null;
        }
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(
                argb8.getWidth() * argb8.getHeight() << 2);
        argb8.copyPixelsToBuffer(buffer);
        final int w = argb8.getWidth();
        final int h = argb8.getHeight();
        send(buffer.array(), bytes -> client.putImage(image, w, h, bytes));
        return new float[]{w, h};
    }

    public void record(byte[] ops, byte[] floats, double time, int w, int h, float sx, float sy, int step, int flags) {
        send(ops, bytes -> client.record(bytes, floats, time, w, h, sx, sy, step, flags));
    }

    public void recordLayer(int root, int template, byte[] params) {
        send(params, bytes -> client.recordLayer(root, template, bytes));
    }

    public void selectableText(byte[] value) {
        send(value, bytes -> client.selectableText(bytes));
    }

    public void signal(int kind, byte[] channel) {
        send(channel, bytes -> client.signal(kind, bytes));
    }

    public void state(int kind, float value) {
        call(() -> client.state(value, kind));
    }

    private static volatile boolean localFonts = true;
    private final ConcurrentHashMap<Integer, String> fontKeys = new ConcurrentHashMap<>();

    private Paint localFont(byte[] family, float size, int styleFlags,
                            boolean force, byte[] tag) {
        try {
            return WidgetSandboxBackend.paints(
                    WidgetSandboxBackend.text(family), size, styleFlags, force,
                    WidgetSandboxBackend.text(tag), density)[1];
        } catch (RuntimeException e) {
            localFonts = false;
            Log.w("WidgetEngine", "no fonts in this process (" + e.getClass().getSimpleName()
                    + "): widths come from the client");
            return null;
        }
    }

    private float remoteWidth(int font, byte[] bytes) {
        final float[] out = {Float.NaN};
        call(() -> out[0] = client.textWidth(font, bytes));
        return out[0];
    }

    public static void warmFonts(float density) {
        try {
            final Rect bounds = new Rect();
            for (int weight : new int[]{400, 700}) {
                Paint paint = WidgetSandboxBackend.paints(
                        "sans-serif", 14f, weight, false, "", density)[1];
                WidgetSandboxBackend.metrics(0, paint, density, bounds);
                paint.measureText("Widget 0123");
            }
        } catch (RuntimeException ignore) {
            localFonts = false;
        }
    }

    public float textWidth(int font, byte[] text) {
        final Paint paint = deviceFonts.get(font);
        if (paint != null) {
            return paint.measureText(WidgetSandboxBackend.text(text)) / density;
        }
        if (text == null || text.length == 0) {
            return 0f;
        }
        final String decoded = WidgetSandboxBackend.text(text);
        String fontKey = fontKeys.get(font);
        // widths of short texts are cached per font key
        final String key = fontKey == null || decoded.length() > MAX_CACHED_TEXT
                ? null : fontKey + decoded;
        if (key != null) {
            synchronized (WIDTHS) {
                Float cached = WIDTHS.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        float width;
        if (text.length <= PART) {
            width = remoteWidth(font, text);
        } else {
            // measure in pieces of TEXT_PIECE chars without splitting a surrogate pair
            width = 0f;
            for (int index = 0; index < decoded.length(); ) {
                int end = Math.min(decoded.length(), index + TEXT_PIECE);
                if (end < decoded.length() && Character.isHighSurrogate(decoded.charAt(end - 1))) {
                    --end;
                }
                width += remoteWidth(font, decoded.substring(index, end)
                        .getBytes(StandardCharsets.UTF_8));
                index = end;
            }
        }
        if (key != null && !Float.isNaN(width)) {
            synchronized (WIDTHS) {
                WIDTHS.put(key, width);
            }
        }
        return Float.isNaN(width) ? 0f : width;
    }

    private void send(byte[] bytes, WidgetDataCallback transfer) {
        if (bytes != null && bytes.length > PART) {
            // larger payloads go to the client in parts, then the callback gets null
            synchronized (largeLock) {
                for (int offset = 0; offset < bytes.length; offset += PART) {
                    final int length = Math.min(PART, bytes.length - offset);
                    final byte[] chunk = new byte[length];
                    System.arraycopy(bytes, offset, chunk, 0, length);
                    call(() -> client.sendPart(chunk));
                }
                call(() -> transfer.onData(null));
            }
        } else {
            call(() -> transfer.onData(bytes));
        }
    }
}
