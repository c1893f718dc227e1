package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapGlassSnapshotTest {

    @Test
    public void theSnapshotFollowsItsSurfaceUntilReleased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        SurfaceView surface = new SurfaceView(activity);
        root.addView(surface, new FrameLayout.LayoutParams(400, 200));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(surface, MapGlassSnapshot.findChild(activity.getWindow().getDecorView(), SurfaceView.class));

        int[] updates = {0};
        MapGlassSnapshot snapshot = new MapGlassSnapshot(() -> updates[0]++);
        snapshot.setSurface(surface);
        assertTrue(snapshot.hasSurface());
        snapshot.setRunning(true);
        // Robolectric's SurfaceView holds no valid Surface, so no copy is requested and nothing
        // is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, updates[0]);
        snapshot.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)), new RectF(0, 0, 100, 50), 1f);

        snapshot.release();
        assertFalse(snapshot.hasSurface());
        assertNull(MapGlassSnapshot.findChild(root, TextView.class));
    }
}
