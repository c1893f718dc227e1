/*
 * Draws a speaker's round avatar over a dimmed, blurred copy of their picture, with blob waves
 * that pulse with voice level while they speak. setPeer loads both images and setSpeaking stores a
 * target level; onDraw eases the shown amplitude and a speaking fade toward those targets using
 * the time between frames, then keeps invalidating itself until both settle. The two
 * ImageReceivers are tied to this view's window lifecycle through the attach and detach overrides.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BlobDrawable;

final class CallPipAvatarView extends View {

    private final ImageReceiver avatarImage = new ImageReceiver(this);
    private final ImageReceiver backgroundImage = new ImageReceiver(this);
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();

    /**
     * Blob radii are in units of REFERENCE_SIZE and are scaled to the avatar size when drawn.
     */
    private final BlobDrawable tinyWave = new BlobDrawable(9);
    private final BlobDrawable bigWave = new BlobDrawable(12);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();

    private float amplitude;
    private float targetAmplitude;
    private float speakingProgress;
    private boolean speaking;
    private long lastFrameTime;

    private static final float REFERENCE_SIZE = 100f;

    public CallPipAvatarView(Context context) {
        super(context);
        dimPaint.setColor(0x80000000);
        wavePaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
        tinyWave.minRadius = 48f;
        tinyWave.maxRadius = 58.999996f;
        bigWave.minRadius = 51f;
        bigWave.maxRadius = 61f;
        tinyWave.generateBlob();
        bigWave.generateBlob();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatarImage.onAttachedToWindow();
        backgroundImage.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        avatarImage.onDetachedFromWindow();
        backgroundImage.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        backgroundImage.setImageCoords(0, 0, w, h);
        backgroundImage.draw(canvas);
        canvas.drawRect(0, 0, w, h, dimPaint);

        long now = SystemClock.uptimeMillis();
        // The first frame of an animation assumes 16 ms, and longer gaps are capped at 48 ms so a
        // stall cannot make the easing jump.
        long delta = lastFrameTime == 0 ? 16 : Math.min(48, now - lastFrameTime);
        lastFrameTime = now;
        // Each frame closes a fraction delta/120 of the gap to the target: at 16 ms that is about
        // 13 percent, while speakingProgress closes 8 percent.
        amplitude += (targetAmplitude - amplitude) * Math.min(1f, delta / 120f);
        speakingProgress += ((speaking ? 1f : 0f) - speakingProgress) * Math.min(1f, delta / 200f);

        // Avatar diameter is 42 percent of the shorter side and its centre is raised by 4 percent
        // of it; a 300 by 200 view gives an 84 px avatar centred at y 92.
        float baseSize = Math.min(w, h) * 0.42f;
        float cx = w / 2f, cy = h / 2f - Math.min(w, h) * 0.04f;

        if (speakingProgress > 0.01f) {
            bigWave.update(amplitude, 1f);
            tinyWave.update(amplitude, 1f);
            // Maps REFERENCE_SIZE units to pixels and grows with amplitude: amplitude 0.5 with an
            // 84 px avatar gives 1.4 * 0.84 = 1.176.
            float waveScale = (1f + amplitude * 0.8f) * baseSize / REFERENCE_SIZE;
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(waveScale, waveScale);
            wavePaint.setAlpha((int) (76 * speakingProgress));
            bigWave.draw(0, 0, canvas, wavePaint);
            wavePaint.setAlpha((int) (110 * speakingProgress));
            tinyWave.draw(0, 0, canvas, wavePaint);
            canvas.restore();
        }

        // The avatar swells by at most 20 percent, at full amplitude while fully speaking.
        float scale = 1f + 0.2f * amplitude * speakingProgress;
        avatarImage.setRoundRadius((int) (baseSize / 2));
        avatarImage.setImageCoords(cx - baseSize / 2, cy - baseSize / 2, baseSize, baseSize);
        canvas.save();
        canvas.scale(scale, scale, cx, cy);
        avatarImage.draw(canvas);
        canvas.restore();

        // While speaking, speakingProgress stays near 1 so frames keep coming; once idle,
        // lastFrameTime is reset so the next animation starts from the 16 ms default.
        if (speakingProgress > 0.01f || Math.abs(targetAmplitude - amplitude) > 0.005f) {
            invalidate();
        } else {
            lastFrameTime = 0;
        }
    }

    public void setPeer(int accountId, TLObject peer) {
        avatarDrawable.setInfo(accountId, peer);
        avatarImage.setForUserOrChat(peer, avatarDrawable);

        ImageLocation location = null;
        if (peer instanceof TLRPC.User) {
            location = ImageLocation.getForUser((TLRPC.User) peer, ImageLocation.TYPE_SMALL);
        } else if (peer instanceof TLRPC.Chat) {
            location = ImageLocation.getForChat((TLRPC.Chat) peer, ImageLocation.TYPE_SMALL);
        }
        // The background is the small peer photo with the filter string, falling back to a solid
        // theme colour.
        backgroundImage.setImage(location, "50_50_b",
            new ColorDrawable(Theme.getColor(Theme.key_voipgroup_listViewBackground)), null, peer, 0);
        invalidate();
    }

    public void setSpeaking(boolean speaking, float level) {
        this.speaking = speaking;
        // Level is scaled by 15/80 and clamped to 0..1, so a level of 2 gives 0.375 and anything
        // from about 5.33 up gives 1.
        targetAmplitude = Math.min(1f, Math.max(0, level * 15f / 80f));
        invalidate();
    }
}
