/*
 * Wraps another CapturerObserver and rewrites each captured frame's rotation from the display
 * rotation, the camera facing and a device orientation read from an OrientationHelper. The helper
 * is created and started on a successful capture start and stopped on capture stop, under the
 * object's lock because frame callbacks can race with start and stop; the computed orientation is
 * also published through OrientationHelper's static cameraOrientation and cameraRotation fields.
 */
package org.telegram.messenger.voip;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import org.telegram.messenger.ApplicationLoader;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

import unnamed.OrientationGate;

final class CameraRotationObserver implements CapturerObserver {
    private final CapturerObserver target;
    private volatile boolean frontFacing;
    private OrientationHelper orientationHelper;

    public CameraRotationObserver(CapturerObserver target, boolean frontFacing) {
        this.target = target;
        this.frontFacing = frontFacing;
    }

    private static int getDisplayRotation() {
        WindowManager wm = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        if (success) {
            synchronized (this) {
                if (orientationHelper == null) {
                    orientationHelper = new OrientationHelper();
                    orientationHelper.start();
                }
            }
        }
        target.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        synchronized (this) {
            if (orientationHelper != null) {
                orientationHelper.stop();
                orientationHelper = null;
            }
        }
        target.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        int rotation;
        boolean front = frontFacing;
        rotation = getDisplayRotation();
        // The back camera uses the complement of the display rotation, so display 90 becomes 270,
        // while the front camera keeps it as is.
        if (!front) {
            rotation = (360 - rotation) % 360;
        }
        int orientation;
        synchronized (this) {
            // Device orientation is read only while OrientationGate.disabled is null and a helper
            // is running; otherwise it counts as 0.
            if (OrientationGate.disabled == null && orientationHelper != null) {
                orientation = orientationHelper.getOrientation();
            } else {
                orientation = 0;
            }
        }
        OrientationHelper.cameraOrientation = orientation;
        if (front) {
            orientation = (360 - orientation) % 360;
        }
        OrientationHelper.cameraRotation = orientation;
        // combine frame, display and device rotation into a value within [0, 360)
        int adjusted = videoFrame.getRotation() - rotation + orientation;
        adjusted %= 360;
        // Java's % keeps the sign, so adding 360 folds negatives into range: frame 0, front
        // camera, display 270, orientation 0 gives 0 - 270 + 0 = -270, which becomes 90.
        adjusted = ((adjusted % 360) + 360) % 360;
        // When the result matches, the original frame passes through; otherwise a new VideoFrame
        // wraps the same buffer with the new rotation and the old timestamp.
        if (adjusted == videoFrame.getRotation()) {
            target.onFrameCaptured(videoFrame);
        } else {
            videoFrame = new VideoFrame(videoFrame.getBuffer(), adjusted, videoFrame.getTimestampNs());
            target.onFrameCaptured(videoFrame);
        }
    }

    public void setFrontFacing(boolean value) {
        frontFacing = value;
    }
}
