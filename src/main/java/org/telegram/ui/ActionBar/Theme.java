package org.telegram.ui.ActionBar;

import android.graphics.Color;

/** The app's colours. */
public class Theme {
    /** The colour with its alpha multiplied, kept within 0..255. */
    public static int multAlpha(int color, float multiply) {
        int alpha = Math.max(0, Math.min(255, (int) (Color.alpha(color) * multiply)));
        return (color & 0x00FFFFFF) | alpha << 24;
    }
}
