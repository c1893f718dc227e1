package org.telegram.ui.Components;

import android.view.animation.Interpolator;

/** An easing curve given by the two control points of a cubic Bézier from (0, 0) to (1, 1). */
public class CubicBezierInterpolator implements Interpolator {
    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(0.22, 1, 0.36, 1);

    private final double x1, y1, x2, y2;

    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static double bezier(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    /** Finds the curve parameter whose x is the input, by bisection, and gives its y. */
    @Override
    public float getInterpolation(float input) {
        if (input <= 0 || input >= 1) {
            return input <= 0 ? 0 : 1;
        }
        double low = 0, high = 1, t = input;
        for (int i = 0; i < 40; i++) {
            t = (low + high) / 2;
            if (bezier(t, x1, x2) < input) {
                low = t;
            } else {
                high = t;
            }
        }
        return (float) bezier(t, y1, y2);
    }
}
