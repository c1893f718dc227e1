/*
 * Keeps a downscaled copy of a SurfaceView's pixels for drawing as a backdrop, refreshed by
 * repeated PixelCopy requests. setSurface and setRunning start a tick loop that copies once per
 * frame while recently poked and every 400 ms otherwise. Each finished copy swaps two bitmaps and
 * runs onUpdated, so the owner can redraw through draw. Copy results and idle ticks arrive through
 * the main-looper handler, and release stops the loop and drops the surface and both bitmaps.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import org.telegram.messenger.FileLog;

public class MapGlassSnapshot {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable onUpdated;

    @Nullable
    private SurfaceView surface;
    /**
     * shown is the last finished copy, used by draw; spare is the target of the next copy, so a
     * copy never writes into the bitmap being drawn.
     */
    @Nullable
    private Bitmap shown;
    @Nullable
    private Bitmap spare;

    /**
     * True while a PixelCopy request is outstanding, so a tick never starts a second one.
     */
    private boolean copying;
    private boolean running;
    private boolean released;

    private boolean scheduledIdle;
    private static final long IDLE_INTERVAL_MS = 400;
    private final Runnable idleCallback = this::onIdle;

    private boolean scheduledFrame;
    private final Choreographer.FrameCallback frameCallback = this::onFrame;

    private long activeUntil;
    private static final long ACTIVE_MS = 1500;

    /**
     * Copies are a quarter of the view size in each dimension: a 1080 by 1920 surface gives a 270
     * by 480 bitmap.
     */
    private static final int SCALE = 4;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MapGlassSnapshot(Runnable onUpdated) {
        this.onUpdated = onUpdated;
    }

    private void copy() {
        // PixelCopy from a SurfaceView needs API level 24, so older devices never get a snapshot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        SurfaceView v = surface;
        if (v == null || !v.isAttachedToWindow() || v.getWidth() <= 0 || v.getHeight() <= 0) return;
        Surface vs = v.getHolder().getSurface();
        if (vs == null || !vs.isValid()) return;

        int w = Math.max(1, v.getWidth() / SCALE);
        int h = Math.max(1, v.getHeight() / SCALE);
        // The spare bitmap is reused while the size is unchanged and replaced when the view is
        // resized.
        if (spare == null || spare.getWidth() != w || spare.getHeight() != h) {
            spare = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Bitmap dst = spare;

        copying = true;
        try {
            // dst is captured, so the callback swaps in exactly the bitmap that was filled.
            PixelCopy.request(v, dst, copyResult -> onCopyDone(dst, copyResult), handler);
        } catch (Exception ex) {
            copying = false;
            FileLog.e(ex);
        }
    }

    private void onCopyDone(Bitmap dst, int copyResult) {
        copying = false;
        // After release, or when the copy fails with a non-zero result, both buffers stay as they
        // were.
        if (released || copyResult != 0) return;

        // The old shown bitmap becomes the next copy target.
        spare = shown;
        shown = dst;
        onUpdated.run();
    }

    private void onFrame(long ignoredFrameTimeNanos) {
        scheduledFrame = false;
        tick();
    }

    private void onIdle() {
        scheduledIdle = false;
        tick();
    }

    private void schedule() {
        if (!running || released || surface == null) return;
        if (scheduledFrame || scheduledIdle) return;

        // Within the active window, ticks follow display frames; afterwards they fall back to the
        // idle interval. The early return above keeps at most one tick pending.
        if (SystemClock.uptimeMillis() < activeUntil) {
            scheduledFrame = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else {
            scheduledIdle = true;
            handler.postDelayed(idleCallback, IDLE_INTERVAL_MS);
        }
    }

    private void tick() {
        if (!running || released) return;

        if (!copying) copy();
        schedule();
    }

    private void unschedule() {
        if (scheduledFrame) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            scheduledFrame = false;
        }
        if (scheduledIdle) {
            handler.removeCallbacks(idleCallback);
            scheduledIdle = false;
        }
    }

    @Nullable
    public static <T extends View> T findChild(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                T found = findChild(vg.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Public

    public void draw(Canvas canvas, RectF dest, float alpha) {
        Bitmap bitmap = this.shown;
        if (bitmap == null || bitmap.isRecycled() || alpha <= 0f) return;

        // Alpha above 1 is clamped: 0.5 gives 127 and 2 gives 255.
        paint.setAlpha((int) (255 * Math.min(1, alpha)));
        canvas.drawBitmap(bitmap, null, dest, paint);
    }

    public boolean hasSurface() {
        return surface != null && surface.isAttachedToWindow();
    }

    // Switches to per-frame snapshots for the next ACTIVE_MS
    public void poke() {
        activeUntil = SystemClock.uptimeMillis() + ACTIVE_MS;
        // A pending idle tick is dropped, so schedule can post a frame callback at once instead of
        // waiting up to 400 ms.
        if (scheduledIdle) {
            handler.removeCallbacks(idleCallback);
            scheduledIdle = false;
        }

        schedule();
    }

    public void release() {
        // released is never cleared, so after this no tick, copy result or setRunning call brings
        // snapshots back.
        released = true;
        running = false;
        unschedule();
        surface = null;
        shown = null;
        spare = null;
    }

    public void setRunning(boolean running) {
        if (this.running == running) return;
        this.running = running;
        if (running) {
            // poke opens the active window, so the loop starts with per-frame copies.
            poke();
        } else {
            unschedule();
        }
    }

    public void setSurface(SurfaceView surface) {
        if (this.surface == surface) return;
        this.surface = surface;
        // A new surface starts a burst of per-frame copies; with null, schedule posts nothing.
        poke();
    }
}
