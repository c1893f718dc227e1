package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Text, fonts and images for the widget engine, on the device's own means. */
public final class WidgetSandboxBackend {
    /** Pixel bytes that one engine may hold in decoded images. */
    private static final long IMAGE_BUDGET = 64L << 20;

    public static String text(byte[] utf8) {
        return utf8 == null ? "" : new String(utf8, StandardCharsets.UTF_8);
    }

    /**
     * The font of a family at a size in dp and a weight (100 to 1000), as two paints: [0] sized in
     * dp, [1] in pixels at the density. force makes the weight bold by synthesis; tag holds
     * OpenType feature settings.
     */
    public static Paint[] paints(String family, float size, int weight, boolean force, String tag, float density) {
        Typeface typeface = Typeface.create(Typeface.create(family, Typeface.NORMAL), Math.max(1, Math.min(1000, weight)), false);
        Paint[] paints = new Paint[2];
        for (int i = 0; i < 2; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(typeface);
            paint.setTextSize(i == 0 ? size : size * density);
            paint.setFakeBoldText(force && weight >= 600);
            if (!tag.isEmpty()) {
                paint.setFontFeatureSettings(tag);
            }
            paints[i] = paint;
        }
        return paints;
    }

    /**
     * The six metrics of a pixel-sized paint in dp: ascent, descent, top, bottom, leading and the
     * height of a sample letter ("x" for sample 0, else "H"), whose bounds are left in bounds.
     */
    public static float[] metrics(int sample, Paint paint, float density, Rect bounds) {
        Paint.FontMetrics m = paint.getFontMetrics();
        paint.getTextBounds(sample == 0 ? "x" : "H", 0, 1, bounds);
        return new float[]{m.ascent / density, m.descent / density, m.top / density,
                m.bottom / density, m.leading / density, bounds.height() / density};
    }

    /**
     * Decodes a "data:" image URI (base64) unless its pixels would take the engine past its
     * budget, given the bytes that it already holds; null when it can't.
     */
    public static Bitmap decodeImage(String source, long usedBytes) {
        int comma = source.indexOf(',');
        if (!source.startsWith("data:") || comma < 0 || !source.substring(0, comma).endsWith(";base64")) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0
                || usedBytes + 4L * options.outWidth * options.outHeight > IMAGE_BUDGET) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
