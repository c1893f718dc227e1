/*
 * Supplies blurred-background factories for the profile screen's actions, header, menu and tabs,
 * all reading one shared set of appearance state. Each factory draws through a BlurSource. Source
 * layers a photo capture or a dim rectangle, then a fill in the button color or the colored
 * source, then an optional settings blur faded in by simpleProgress. SettingsSource picks its blur
 * from GlassEngine.settings() on every call, and TabsSource fades its settings blur into the
 * colored source. Each setter acts only on a real change, then calls invalidate(), which refreshes
 * every linked drawable and view so the next draw reads the new values.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.TurboI;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

import unnamed.BlurSource;
import unnamed.DownsampledBlurSource;
import unnamed.FilterGroup;
import unnamed.FilterTarget;
import unnamed.FrostedGlassState;
import unnamed.GlassEngine;
import unnamed.GlassHost;
import unnamed.GlassSettings;
import unnamed.WeakRefList;

public final class ProfileButtonsGlass {
    /**
     * Both factors are folded into PHOTO_MATRIX; PHOTO_BRIGHTNESS is also passed on when a dim
     * rectangle replaces the photo capture.
     */
    private static final float PHOTO_SATURATION = 0.65F;
    private static final float PHOTO_BRIGHTNESS = 0.5F;
    /**
     * Identity color matrix as a flat float array; lerp from it toward PHOTO_MATRIX gives the
     * partial filter, e.g. photoProgress 0.5 puts every entry halfway between the two.
     */
    private static final float[] IDENTITY = new ColorMatrix().getArray();
    private static final float[] PHOTO_MATRIX;
    public static final BlurredBackgroundColorProvider NO_COLORS;

    static {
        // Saturation is applied first and brightness multiplied into the same matrix, so one array
        // carries both adjustments.
        ColorMatrix matrix = new ColorMatrix();
        AndroidUtilities.adjustSaturationColorMatrix(matrix, PHOTO_SATURATION);
        AndroidUtilities.multiplyBrightnessColorMatrix(matrix, PHOTO_BRIGHTNESS);
        PHOTO_MATRIX = matrix.getArray();
        // transparent colors, no outline and no shadow
        NO_COLORS = new BlurredBackgroundColorProvider() {
            @Override
            public int getBackgroundColor() {
                return 0;
            }

            @Override
            public int getOutlineColor() {
                return 0;
            }

            @Override
            public int getOutlineShadowColor() {
                return 0;
            }

            @Override
            public float getOutlineWidth() {
                return 0;
            }

            @Override
            public int getShadowColor() {
                return 0;
            }

            @Override
            public float getShadowDyOverride() {
                return -1;
            }

            @Override
            public float getShadowRadiusOverride() {
                return -1;
            }

            @Override
            public int getStrokeColorBottom() {
                return 0;
            }

            @Override
            public int getStrokeColorTop() {
                return 0;
            }
        };
    }

    /**
     * All four factories are linked to the same views and drawables lists below, so one
     * invalidate() reaches everything any of them created.
     */
    public final BlurredBackgroundDrawableViewFactory actionsFactory;
    public final BlurredBackgroundDrawableViewFactory headerFactory;
    public final BlurredBackgroundDrawableViewFactory menuFactory;
    public final BlurredBackgroundDrawableViewFactory tabsFactory;
    public final FrostedGlassState menuSource;

    /**
     * Filled by the factories through setLinkedViewsRef and setLinkedDrawablesRef and walked by
     * invalidate().
     */
    private final WeakRefList<android.view.View> views = new WeakRefList<>(false);
    private final WeakRefList<BlurredBackgroundDrawable> drawables = new WeakRefList<>(false);

    /**
     * Kept as Object and cast only inside setFilter; null below API 31 or when the host has no
     * capture group.
     */
    @Nullable
    private final Object captureCanvas; // FilterGroup, API 31+
    /**
     * Source read from the capture group; when null, Source draws a dim rectangle instead of a
     * photo.
     */
    @Nullable
    private final BlurSource photoSource;

    /**
     * actionsSource has no simple layer, so simpleProgress never affects it; headerSource fades
     * into the settings blur.
     */
    private final Source actionsSource;
    private final Source headerSource;

    /**
     * State read by the inner sources at draw time; the progress values run from 0, only the first
     * layer, to 1, only the second.
     */
    private int buttonColor;
    private boolean hasColorById;
    @Nullable
    private BlurSource coloredSource;
    private float photoProgress;
    private float simpleProgress;
    private float coloredProgress;

    public ProfileButtonsGlass(GlassEngine engine, GlassHost host) {
        // Capture is switched on before the group is read; older versions keep both capture fields
        // null.
        if (Build.VERSION.SDK_INT >= 31) {
            host.captureEnabled = true;
            FilterGroup filterGroup = host.captureGroup;
            captureCanvas = filterGroup;
            photoSource = filterGroup != null ? backgroundSource(filterGroup) : null;
        } else {
            captureCanvas = null;
            photoSource = null;
        }

        actionsSource = new Source(null);
        headerSource = new Source(new SettingsSource(host.settingsBlur));
        actionsFactory = factory(engine, actionsSource);
        headerFactory = factory(engine, headerSource);
        // Liquid glass is allowed for the header and menu factories only; actions and tabs keep
        // the factory default.
        headerFactory.setLiquidGlassEffectAllowed(true);
        menuSource = new FrostedGlassState(headerSource, new SettingsSource(host.menuBlur));
        menuFactory = factory(engine, menuSource);
        menuFactory.setLiquidGlassEffectAllowed(true);
        tabsFactory = factory(engine, new TabsSource(new SettingsSource(host.settingsBlur)));
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private static BlurSource backgroundSource(FilterGroup filterGroup) {
        return filterGroup.sourceAt(4);
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private static void setFilter(Object /* FilterGroup */ filterGroup, ColorMatrixColorFilter filter) {
        FilterGroup group = (FilterGroup) filterGroup;
        if (group.filter == filter) {
            return;
        }
        group.filter = filter;
        for (int i = 0; i < group.count; i++) {
            ((FilterTarget) group.targets.get(i)).applyFilter(filter);
        }
    }

    public int getButtonColor() {
        return buttonColor;
    }

    /**
     * hasColorById switches drawFill from a flat fill to the colored source or a radial gradient,
     * so either change redraws.
     */
    public void setButtonColor(int color, boolean hasColorById) {
        if (buttonColor == color && this.hasColorById == hasColorById) {
            return;
        }
        buttonColor = color;
        this.hasColorById = hasColorById;
        invalidate();
    }

    public void setColoredSource(@Nullable BlurSource source) {
        if (coloredSource != source) {
            coloredSource = source;
            invalidate();
        }
    }

    /**
     * Redraws only when drawFill or the tabs would read the colored source, i.e. a source is set
     * and hasColorById is true or coloredProgress is positive.
     */
    public void invalidateColoredSource() {
        if (coloredSource != null && (hasColorById || coloredProgress > 0)) {
            invalidate();
        }
    }

    /**
     * A positive progress installs a filter interpolated between identity and PHOTO_MATRIX, and 0
     * removes it; a new filter object is built on each change, so setFilter always pushes it to
     * the targets.
     */
    public void setPhotoProgress(float progress) {
        if (photoProgress != progress) {
            photoProgress = progress;
            if (Build.VERSION.SDK_INT >= 31 && captureCanvas != null) {
                setFilter(captureCanvas, photoProgress > 0 ? new ColorMatrixColorFilter(lerp(IDENTITY, PHOTO_MATRIX, photoProgress)) : null);
            }
            invalidate();
        }
    }

    public void setSimpleProgress(float progress) {
        if (simpleProgress != progress) {
            simpleProgress = progress;
            invalidate();
        }
    }

    public void setColoredProgress(float progress) {
        if (coloredProgress != progress) {
            coloredProgress = progress;
            invalidate();
        }
    }

    private BlurredBackgroundDrawableViewFactory factory(GlassEngine engine, BlurSource source) {
        BlurredBackgroundDrawableViewFactory factory = new BlurredBackgroundDrawableViewFactory(source);
        factory.setGlassEngine(engine);
        factory.setLinkedViewsRef(views);
        factory.setLinkedDrawablesRef(drawables);
        return factory;
    }

    /**
     * Drawables update their colors before the views are invalidated, so the following redraw sees
     * the new colors.
     */
    private void invalidate() {
        for (BlurredBackgroundDrawable drawable : drawables) {
            drawable.updateColors();
        }
        for (android.view.View view : views) {
            view.invalidate();
        }
    }

    /**
     * Element-wise linear interpolation; the result has the length of from, and to must be at
     * least as long.
     */
    private static float[] lerp(float[] from, float[] to, float amount) {
        float[] result = new float[from.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = AndroidUtilities.lerp(from[i], to[i], amount);
        }
        return result;
    }

    // photo / color fill background, crossfaded with the optional simple source
    private final class Source implements BlurSource, BlurredBackgroundDrawableViewFactory.DrawableOwner, DownsampledBlurSource {
        /**
         * Layer faded in by simpleProgress; when null, only the photo and fill layers draw.
         */
        @Nullable
        private final BlurSource simpleSource;
        /**
         * fillPaint holds either a flat color or the cached gradient; dimPaint darkens when the
         * photo capture is not drawn.
         */
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimPaint = new Paint();
        /**
         * Gradient cache, rebuilt only when the button color or the radius changes.
         */
        private RadialGradient gradient;
        private int gradientColor;
        private float gradientRadius;

        private Source(@Nullable BlurSource simpleSource) {
            this.simpleSource = simpleSource;
        }

        public long getGenerationId() {
            return 0;
        }

        @Override
        public BlurredBackgroundDrawable createDrawable() {
            return new BlurredBackgroundDrawable(this);
        }

        @Override
        public void attachDrawable(BlurredBackgroundDrawable drawable) {}

        @Override
        public void draw(Canvas canvas, float x, float y, float width, float height) {
            // With no simple source the simple share is forced to 0, so the base layers always
            // draw fully; e.g. simpleProgress 0.3 draws the base and then the simple source at
            // alpha 76.
            float simple = simpleSource != null ? simpleProgress : 0;
            if (simple < 1) {
                // The capture is drawn only on hardware-accelerated canvases; otherwise a black
                // rectangle darkens by photoProgress, and only when that is positive.
                if (photoSource != null && canvas.isHardwareAccelerated()) {
                    photoSource.draw(canvas, x, y, width, height);
                } else if (photoProgress > 0) {
                    TurboI.applyAlphaColor(photoProgress, PHOTO_BRIGHTNESS, Color.BLACK, dimPaint);
                    canvas.drawRect(x, y, width, height, dimPaint);
                }
                // The fill fades out as the photo fades in: photoProgress 0.25 gives fill alpha
                // 0.75, and at 1 no fill is drawn.
                float frost = 1 - photoProgress;
                if (frost > 0) {
                    drawFill(canvas, x, y, width, height, frost, 0);
                }
            }
            if (simple > 0) {
                if (simple < 1) {
                    // A layer is saved only for partial alpha; at 1 the simple source draws
                    // directly and nothing is restored.
                    canvas.saveLayerAlpha(x, y, width, height, (int) (simple * 255));
                }
                simpleSource.draw(canvas, x, y, width, height);
                if (simple < 1) {
                    canvas.restore();
                }
            }
        }

        @Override
        public int getDownsample() {
            // The three downsample getters all delegate to the lane chosen by finer().
            return finer().getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return finer().getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return finer().getDownsampleOffsetY();
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            DownsampledBlurSource photo = photoDownsampled();
            DownsampledBlurSource simple = simpleDownsampled();
            // Requires a photo lane that supports downsampling with a factor above 1, plus a
            // supporting simple lane whenever a simple source exists.
            return photo != null && photo.isDownsampledSourceSupported() && photo.getDownsample() > 1
                    && (simpleSource == null || simple != null && simple.isDownsampledSourceSupported());
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF rect, int downsample, float offsetX, float offsetY) {
            float simple = simpleSource != null ? simpleProgress : 0;
            if (simple < 1) {
                // The photo lane draws the base; drawFill then runs in full-size coordinates,
                // undoing the scale and offset, inflated by downsample << 1 on each side, e.g. 8
                // at downsample 4. There is no dim fallback here.
                photoDownsampled().drawDownsampled(canvas, rect, downsample, offsetX, offsetY);
                float frost = 1 - photoProgress;
                if (frost > 0) {
                    canvas.save();
                    canvas.scale(1f / downsample, 1f / downsample);
                    canvas.translate(-offsetX, -offsetY);
                    drawFill(canvas, rect.left, rect.top, rect.right, rect.bottom, frost, downsample << 1);
                    canvas.restore();
                }
            }
            if (simple > 0) {
                if (simple < 1) {
                    // Null bounds make the layer span the whole canvas, unlike draw(), which
                    // bounds it to the rect.
                    canvas.saveLayerAlpha(null, (int) (simple * 255));
                }
                simpleDownsampled().drawDownsampled(canvas, rect, downsample, offsetX, offsetY);
                if (simple < 1) {
                    canvas.restore();
                }
            }
        }

        /**
         * Three modes: flat buttonColor at the given alpha without hasColorById, else the colored
         * source under an alpha layer, else a radial gradient centred on the rect. width and
         * height act as right and bottom edges, and inflate widens every side.
         */
        private void drawFill(Canvas canvas, float x, float y, float width, float height, float alpha, float inflate) {
            if (!hasColorById) {
                fillPaint.setShader(null);
                fillPaint.setColor(Theme.multAlpha(buttonColor, alpha));
                canvas.drawRect(x - inflate, y - inflate, width + inflate, height + inflate, fillPaint);
                return;
            }
            BlurSource colored = coloredSource;
            if (colored != null) {
                float l = x - inflate, t = y - inflate, r = width + inflate, b = height + inflate;
                if (alpha < 1) {
                    canvas.saveLayerAlpha(l, t, r, b, (int) (alpha * 255));
                }
                coloredSource.draw(canvas, l, t, r, b);
                if (alpha < 1) {
                    canvas.restore();
                }
                return;
            }
            // Radius is 65% of the rect width, at least 1, so a 200 px wide rect gives 130. The
            // gradient runs from buttonColor at 0.8 alpha in the centre to full buttonColor,
            // clamped beyond the radius.
            float w = width - x;
            float radius = Math.max(1, w * 0.65f);
            if (gradient == null || gradientColor != buttonColor || gradientRadius != radius) {
                gradientColor = buttonColor;
                gradientRadius = radius;
                gradient = new RadialGradient(0, 0, radius,
                        Theme.multAlpha(buttonColor, 0.8f), buttonColor, Shader.TileMode.CLAMP);
            }
            canvas.save();
            // The gradient is built around the origin, so the canvas moves to the rect centre and
            // the rect is drawn as -w/2..w/2 across and half of height - y either way down.
            canvas.translate((x + width) / 2f, (y + height) / 2f);
            fillPaint.setShader(gradient);
            // Black paint color carries only the alpha, which scales the shader output.
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha((int) (alpha * 255));
            canvas.drawRect(-w / 2f - inflate, (y - height) / 2f - inflate,
                    w / 2f + inflate, (height - y) / 2f + inflate, fillPaint);
            canvas.restore();
        }

        @Nullable
        private DownsampledBlurSource photoDownsampled() {
            return photoSource instanceof DownsampledBlurSource ? (DownsampledBlurSource) photoSource : null;
        }

        @Nullable
        private DownsampledBlurSource simpleDownsampled() {
            return simpleSource instanceof DownsampledBlurSource ? (DownsampledBlurSource) simpleSource : null;
        }

        // lane with the finer downsample
        private DownsampledBlurSource finer() {
            DownsampledBlurSource photo = photoDownsampled();
            DownsampledBlurSource simple = simpleDownsampled();
            // Returns the lane with the smaller factor, taking simple on a tie: photo 4 and simple
            // 2 give simple; photo 2 and simple 4 give photo.
            return simple != null && photo.getDownsample() >= simple.getDownsample() ? simple : photo;
        }
    }

    // resolves the factory's source from the current glass settings at every call
    private static final class SettingsSource implements BlurSource, DownsampledBlurSource {
        private final BlurredBackgroundDrawableViewFactory factory;

        private SettingsSource(BlurredBackgroundDrawableViewFactory factory) {
            this.factory = factory;
        }

        public long getGenerationId() {
            return 0;
        }

        /**
         * Disabled settings give the static source; the hardware source needs both the hardware
         * effect and API 33+, otherwise the frosted source. The choice is remade per call, so a
         * settings change applies at the next draw.
         */
        private BlurSource current() {
            GlassSettings settings = GlassEngine.settings();
            if (!settings.enabled) {
                return factory.getStaticSource();
            }
            if (settings.hardwareEffect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return factory.getSource();
            }
            return factory.getFrostedSource();
        }

        @Override
        public void draw(Canvas canvas, float x, float y, float width, float height) {
            current().draw(canvas, x, y, width, height);
        }

        @Override
        public int getDownsample() {
            // Casts current() without a check; isDownsampledSourceSupported() is false whenever
            // the current source lacks the interface.
            return ((DownsampledBlurSource) current()).getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return ((DownsampledBlurSource) current()).getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return ((DownsampledBlurSource) current()).getDownsampleOffsetY();
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            BlurSource source = current();
            return source instanceof DownsampledBlurSource && ((DownsampledBlurSource) source).isDownsampledSourceSupported();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF rect, int downsample, float offsetX, float offsetY) {
            ((DownsampledBlurSource) current()).drawDownsampled(canvas, rect, downsample, offsetX, offsetY);
        }
    }

    // simple source crossfaded into the colored source
    private final class TabsSource implements BlurSource {
        private final BlurSource simpleSource;

        private TabsSource(BlurSource simpleSource) {
            this.simpleSource = simpleSource;
        }

        public long getGenerationId() {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, float x, float y, float width, float height) {
            // With no colored source the blur draws fully; e.g. coloredProgress 0.6 draws the blur
            // and then the colored source at alpha 153.
            float colored = coloredSource != null ? coloredProgress : 0;
            if (colored < 1) {
                simpleSource.draw(canvas, x, y, width, height);
            }
            if (colored > 0) {
                if (colored < 1) {
                    canvas.saveLayerAlpha(x, y, width, height, (int) (colored * 255));


                }

                coloredSource.draw(canvas, x, y, width, height);
                if (colored < 1) {
                    canvas.restore();
                }
            }
        }
    }

}
