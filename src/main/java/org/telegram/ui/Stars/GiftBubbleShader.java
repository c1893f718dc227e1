/*
 * Builds an anti-aliased Paint whose shader is a runtime shader compiled from a raw resource. The
 * center and edge colors, radius and glow are set as uniforms. The shader source is read once and
 * kept in a static field, while each call compiles a fresh shader and a new Paint.
 */
package org.telegram.ui.Stars;

import android.graphics.Paint;
import android.graphics.RuntimeShader;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;

import unnamed.ShaderFactory;

@RequiresApi(api = 33)
public final class GiftBubbleShader {

    private GiftBubbleShader() {}

    /**
     * Stays null until the first successful read, so a failed read is tried again on the next
     * call.
     */
    private static String code;

    @Nullable
    public static Paint createPaint(int colorCenter, int colorEdge, float radius, float glow) {
        // Any exception is logged and becomes a null return, so callers must handle null. This
        // covers the resource read, the shader build, and a uniform name the shader does not
        // declare.
        try {
            if (code == null) {
                code = AndroidUtilities.readRes(R.raw.gift_bubble);
            }

            ShaderFactory.init();
            RuntimeShader shader = ShaderFactory.create(code);
            shader.setFloatUniform("radius", radius);
            shader.setFloatUniform("glow", glow);
            shader.setColorUniform("centerColor", colorCenter);
            shader.setColorUniform("edgeColor", colorEdge);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(shader);
            return p;
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }

}
