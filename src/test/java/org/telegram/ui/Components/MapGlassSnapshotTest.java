/*
 * Exercises a helper that repeatedly copies what a SurfaceView shows into its own bitmap and draws
 * that copy at a given alpha. A Robolectric activity with native graphics holds a SurfaceView
 * subclass backed by an ImageReader surface. The test checks the helper's child search, then
 * drives the snapshot through three states: running without a surface, running with one, and
 * released. Time moves forward only through the main looper and a paused Choreographer. A counter
 * bumped by the helper's callback shows whether copies happened.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapGlassSnapshotTest {

    /** Robolectric's SurfaceView holds no valid Surface; this one hands out a real one. */
    static class ValidSurfaceView extends SurfaceView {
        /**
         * One 400x200 reader surface is made per view and returned from every holder call, so the
         * snapshot always sees the same Surface; its size matches the layout size used in the
         * test.
         */
        private final Surface valid = ImageReader.newInstance(400, 200, PixelFormat.RGBA_8888, 1).getSurface();

        ValidSurfaceView(Context context) {
            super(context);
        }

        /** Stands for what the surface shows, such as a map: red on the left, blue on the right. */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.drawColor(Color.RED);
            // Clipping to the right half before the second fill leaves red where x < width/2 and
            // blue elsewhere; a 400-wide view splits at 200.
            canvas.clipRect(getWidth() / 2, 0, getWidth(), getHeight());
            canvas.drawColor(Color.BLUE);
        }

        @Override
        public SurfaceHolder getHolder() {
            // A dynamic proxy answers only getSurface and getSurfaceFrame; every other
            // SurfaceHolder call gets null.
            return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getSurface": return valid;
                            case "getSurfaceFrame": return new Rect(0, 0, getWidth(), getHeight());
                            default: return null;
                        }
                    });
        }
    }

    @Test
    public void aRunningSnapshotCopiesItsSurfaceUntilReleased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ValidSurfaceView surface = new ValidSurfaceView(activity);
        root.addView(surface, new FrameLayout.LayoutParams(400, 200));
        activity.setContentView(root);
        // Runs pending main-thread work so layout gives the view its 400x200 size before the view
        // is searched for or copied.
        shadowOf(Looper.getMainLooper()).idle();
        // The search starts at the decor view and is expected to reach the SurfaceView nested
        // under the content root. Asking for a class with no match gives null.
        assertSame(surface, MapGlassSnapshot.findChild(activity.getWindow().getDecorView(), SurfaceView.class));
        assertNull(MapGlassSnapshot.findChild(root, TextView.class));

        int[] updates = {0};
        // The int array lets the lambda count copies.
        MapGlassSnapshot snapshot = new MapGlassSnapshot(() -> updates[0]++);
        Bitmap target = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        RectF dest = new RectF(0, 0, 100, 50);
        // Without a surface nothing is copied or drawn.
        snapshot.setRunning(true);
        // A full second passes while running with no surface. The counter stays 0 and the target
        // pixel stays fully transparent (0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        snapshot.draw(new Canvas(target), dest, 1f);
        assertEquals(0, updates[0]);
        assertEquals(0, target.getPixel(25, 25));

        // With the Choreographer paused and a fixed 16 ms frame delay, frames fire only as looper
        // time advances. 50 ms covers about three frames.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        snapshot.setSurface(surface);
        assertTrue(snapshot.hasSurface());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(updates[0] > 0);
        // The copy of the whole view, drawn at half alpha.
        snapshot.draw(new Canvas(target), dest, 0.5f);
        // Point (25,25) falls in the left half of the 100x50 destination and (75,25) in the right
        // half, so they read red and blue. Alpha 0.5 of 255 is 127.5, stored as 0x7f.
        assertEquals(0x7fff0000, target.getPixel(25, 25));
        assertEquals(0x7f0000ff, target.getPixel(75, 25));

        // After release, another second of looper time adds no copies, and the surface is dropped.
        snapshot.release();
        int copies = updates[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(copies, updates[0]);
        assertFalse(snapshot.hasSurface());
    }
}
