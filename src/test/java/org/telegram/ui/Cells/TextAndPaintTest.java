/*
 * Checks that a helper appends the app-name string and a suffix to an existing StringBuilder, and
 * that a paint helper sets a colour whose alpha is scaled by two factors.
 */
package org.telegram.ui.Cells;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.TurboPaint;

import custom.notiy.R;

@RunWith(RobolectricTestRunner.class)
public class TextAndPaintTest {

    @Test
    public void theLocalizedBuilderAppendsTheAppsString() {
        StringBuilder builder = new StringBuilder("> ");
        assertEquals("> Notiy!", LocalizedBuilder.appendLocalized(R.string.app_name, "!", builder).toString());
    }

    @Test
    public void thePaintTakesTheColourWithItsAlphaMultiplied() {
        Paint paint = new Paint();
        // 0xFF times 0.5 times 0.5 is 63.75, stored as 0x3F (63); the RGB part is kept as given.
        TurboPaint.applyAlphaColor(0.5f, 0.5f, 0xFF112233, paint);
        assertEquals(0x3F112233, paint.getColor());
        // 0x80 (128) times 2 is 256, which is held at 0xFF, so the scaled alpha is capped.
        TurboPaint.applyAlphaColor(2f, 1f, 0x80112233, paint);
        assertEquals(0xFF112233, paint.getColor());
    }
}
