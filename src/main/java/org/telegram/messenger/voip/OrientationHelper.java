package org.telegram.messenger.voip;

import android.view.OrientationEventListener;

import org.telegram.messenger.ApplicationLoader;

/**
 * Follows the device's orientation, rounded to 0, 90, 180 or 270 degrees, while started. The
 * camera's last orientation and rotation are published in the static fields.
 */
public class OrientationHelper {
    public static volatile int cameraOrientation;
    public static volatile int cameraRotation;

    private final OrientationEventListener listener;
    private volatile int orientation;

    public OrientationHelper() {
        listener = new OrientationEventListener(ApplicationLoader.applicationContext) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    orientation = (degrees + 45) / 90 % 4 * 90;
                }
            }
        };
    }

    public void start() {
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    public void stop() {
        listener.disable();
    }

    public int getOrientation() {
        return orientation;
    }
}
