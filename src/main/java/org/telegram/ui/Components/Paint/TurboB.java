/*
 * Forwards a text field's editor action to the static handler of SliderCell or SlidersPickerView,
 * chosen by the type byte, and returns that handler's consumed flag.
 */
package org.telegram.ui.Components.Paint;

import android.view.KeyEvent;
import android.widget.TextView;

public final class TurboB implements TextView.OnEditorActionListener {
    public final byte type;

    public TurboB(byte i) {
        this.type = i;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Any type other than 0 falls through to SlidersPickerView.
        switch (this.type) {
            case 0:
                return ColorPickerBottomSheet.SliderCell.onInputEditorAction(textView, i, keyEvent);
            default:
                return ColorPickerBottomSheet.SlidersPickerView.onInputEditorAction(textView, i, keyEvent);
        }
    }
}
