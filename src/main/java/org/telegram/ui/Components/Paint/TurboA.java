/*
 * Routes a view's focus change to one of two static handlers on ColorPickerBottomSheet. The type
 * byte picks the handler, and the stored group is cast to that handler's view type.
 */
package org.telegram.ui.Components.Paint;

import android.view.View;
import android.view.ViewGroup;

public final class TurboA implements android.view.View.OnFocusChangeListener {
    public final byte type;
    public final ViewGroup group;

    public TurboA(ViewGroup viewGroup, byte i) {
        this.type = i;
        this.group = viewGroup;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        // Type 0 goes to SliderCell, and every other value goes to SlidersPickerView, so a group
        // that does not match its type fails the cast with ClassCastException.
        switch (this.type) {
            case 0:
                ColorPickerBottomSheet.SliderCell.onInputFocusChanged((ColorPickerBottomSheet.SliderCell) this.group, view, z);
                return;
            default:
                ColorPickerBottomSheet.SlidersPickerView.onInputFocusChanged((ColorPickerBottomSheet.SlidersPickerView) this.group, view, z);
                return;
        }
    }
}
