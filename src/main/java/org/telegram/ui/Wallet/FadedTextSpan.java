/*
 * Character span that draws text at 65% of the paint's current alpha, so 255 becomes 165.
 */
package org.telegram.ui.Wallet;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class FadedTextSpan extends CharacterStyle {
    @Override
    public final void updateDrawState(TextPaint tp) {
        tp.setAlpha((int) (tp.getAlpha() * 0.65f));
    }
}
