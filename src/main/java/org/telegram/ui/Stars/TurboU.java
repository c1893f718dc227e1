/*
 * Adapts a timer view to the theme binding interfaces by passing color reads and writes to the
 * static helpers on StarsController.ThemedTimerView; a view of any other type throws
 * ClassCastException at the cast.
 */
package org.telegram.ui.Stars;

import android.view.View;

import org.telegram.ui.ActionBar.ThemeBind;

public final class TurboU implements ThemeBind.ViewColorGetter, ThemeBind.ViewColorSetter {
    @Override
    public final int get(View view) {
        return StarsController.ThemedTimerView.getTimerColor((StarsController.ThemedTimerView) view);
    }

    @Override
    public final void set(View view, int color) {
        StarsController.ThemedTimerView.setTimerColor((StarsController.ThemedTimerView) view, color);
    }
}
