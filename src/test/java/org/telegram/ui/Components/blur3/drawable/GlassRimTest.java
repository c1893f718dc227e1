/*
 * Checks the preset glass rim values and the rules for building rims: which parts (top, bottom,
 * ring, stroke) a rim reports having, how an even rim becomes a single stroke, and when
 * withLightAngle returns the same object or a new one.
 */
package org.telegram.ui.Components.blur3.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;

@RunWith(RobolectricTestRunner.class)
public class GlassRimTest {

    @Test
    public void qrRimsHaveTheirStatedWidthsAndColours() {
        GlassRim big = GlassRim.qrBig();
        assertEquals(AndroidUtilities.dp(1.10f), big.topWidth, 0);
        assertEquals(0x45FFFFFF, big.topColor);
        assertEquals(0.33f, big.ringSides, 1e-6);
        assertTrue(big.hasTop() && big.hasBottom() && big.hasRing());
        assertFalse(big.hasStroke());
        assertFalse(big.isEvenRing());
        // Asking for the light angle the rim already has returns the same instance; a different
        // angle gives a rim that carries that angle.
        assertSame(big, big.withLightAngle(GlassRim.LIGHT_TOP));
        assertEquals(GlassRim.LIGHT_TOP_LEFT, big.withLightAngle(GlassRim.LIGHT_TOP_LEFT).lightAngle, 0);
        assertTrue(GlassRim.qrSwatch().topWidth < big.topWidth);
    }

    @Test
    public void anEvenRimIsOneStroke() {
        GlassRim even = GlassRim.evenOf(2, 0xFFFFFFFF, 1, 0xFF000000, 1, 0xFF000000);
        // evenOf gives a single stroke of width 1.5. Its colour has full alpha and a low byte
        // within 0.5 of 127.5, midway between the white and black inputs.
        assertEquals(1.5f, even.strokeWidth, 0);
        assertEquals(0xFF, even.strokeColor >>> 24);
        assertEquals(127.5, even.strokeColor & 0xFF, 0.5);
        assertFalse(even.hasTop() || even.hasBottom());
        assertTrue(even.hasStroke() && even.isEvenRing());
        // A NaN angle still yields a new object.
        assertNotSame(even, even.withLightAngle(Float.NaN));
        // 0x00FFFFFF has zero alpha, and a rim built with it here reports no top.
        assertFalse(GlassRim.of(0, 1, 0x00FFFFFF, 0.01f, 0xFFFFFFFF, 0, 0).hasTop());
    }
}
