/*
 * Tests a wrapper around a WebRTC CapturerObserver that is expected to rewrite each captured
 * frame's rotation from the display rotation and from which camera is active. The test sets the
 * display rotation through Robolectric's display shadow and feeds frames to the wrapper. It then
 * checks what reached the recording target below. Start and stop calls are logged as strings, so
 * their forwarding and order can be checked.
 */
package org.telegram.messenger.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.TurboT;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class CameraRotationObserverTest {

    /**
     * Frames that the wrapper passed on, in arrival order; indexes 0 to 2 match the three captures
     * in the test.
     */
    private final List<VideoFrame> frames = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final CapturerObserver target = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { events.add("started " + success); }
        @Override public void onCapturerStopped() { events.add("stopped"); }
        @Override public void onFrameCaptured(VideoFrame frame) { frames.add(frame); }
    };

    /**
     * Sets the rotation the default display reports, so frames captured after this call see it.
     */
    private static void displayRotation(int rotation) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(rotation);
    }

    private static VideoFrame frame(int rotation) {
        // A 2x2 NV21 image needs 2*2 luma bytes plus 2 chroma bytes, hence 6. The timestamp 1234
        // lets the test check that it survives the rewrite.
        return new VideoFrame(new NV21Buffer(new byte[6], 2, 2, null), rotation, 1234);
    }

    @Test
    public void framesAreTurnedByTheDisplayRotationPerCamera() {
        CameraRotationObserver observer = new CameraRotationObserver(target, false);
        observer.onCapturerStarted(true);
        displayRotation(Surface.ROTATION_90);

        // Back camera with the display at 90 degrees: a frame captured at 0 is expected to come
        // out at 90, with its timestamp kept.
        observer.onFrameCaptured(frame(0));
        assertEquals(90, frames.get(0).getRotation());
        assertEquals(1234, frames.get(0).getTimestampNs());

        observer.setFrontFacing(true);
        displayRotation(Surface.ROTATION_270);
        // Front camera with the display at 270: the expected 90 equals 360 - 270.
        observer.onFrameCaptured(frame(0));
        assertEquals(90, frames.get(1).getRotation());

        displayRotation(Surface.ROTATION_0);
        VideoFrame same = frame(180);
        // At display rotation 0 the same frame object is expected to be passed through unchanged,
        // even though it carries 180, and the shared cameraRotation field reads 0.
        observer.onFrameCaptured(same);
        assertSame(same, frames.get(2));
        assertEquals(0, OrientationHelper.cameraRotation);

        observer.onCapturerStopped();
        assertEquals(List.of("started true", "stopped"), events);
        assertEquals(0, TurboT.a(null, 5));
    }
}
