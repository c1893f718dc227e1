/*
 * Shows the local camera preview as a small rounded tile in the top-right corner of the
 * picture-in-picture window. start registers frameSink as an extra local sink on the call; frames
 * arrive off the UI thread, are rendered into the texture view and record their size and time in
 * volatile fields. The first frame after more than STALL_MS without one posts update to the UI
 * thread, which syncs mirroring and aspect and fades the tile in only while the camera is active,
 * not screencasting and frames are recent. update is also meant to be called from outside, since
 * nothing here notices frames stopping; stop must pair with start to unregister the sink and
 * release the renderer.
 */
package org.telegram.ui.Components.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Outline;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.Instance;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

@SuppressLint("ViewConstructor")
final class CallPipSelfView extends ViewGroup {

    private final FrameLayout frame;
    private final VoIPTextureView textureView;

    private final int margin = AndroidUtilities.dp(6);
    private final int radius = AndroidUtilities.dp(6);
    private boolean mirror = true;
    private boolean started;
    private float frameAspect;
    /**
     * Written by the frame thread and read by update on the UI thread, hence volatile.
     */
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile long lastFrameTime;
    /**
     * Guards against posting more than one pending update at a time; cleared when the posted
     * update runs or on stop.
     */
    private volatile boolean updatePosted;
    private boolean shown;

    private static final float DEFAULT_ASPECT = 0.75f;
    private static final float AREA_FRACTION = 0.10f;
    private static final float MAX_SIDE_FRACTION = 0.42f;
    private static final long STALL_MS = 1000;

    private final Runnable postedUpdate = () -> {
        updatePosted = false;
        update();
    };
    private final VideoSink frameSink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame frame) {
            // Computed before lastFrameTime is overwritten, so it compares against the previous
            // frame.
            boolean freshUpdate = SystemClock.elapsedRealtime() - lastFrameTime > STALL_MS;
            lastFrameTime = SystemClock.elapsedRealtime();
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            textureView.renderer.onFrame(frame);
            // the first frame after a stall triggers a UI update
            if (freshUpdate && !updatePosted) {
                updatePosted = true;
                AndroidUtilities.runOnUIThread(postedUpdate);
            }
        }
    };

    public CallPipSelfView(Context context) {
        super(context);
        frame = new FrameLayout(context);
        frame.setBackgroundColor(0xFF1B1F23);
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        frame.setClipToOutline(true);
        frame.setElevation(AndroidUtilities.dp(2));
        // The texture view's background view is hidden so only the rounded frame colour shows
        // behind the video.
        textureView = new VoIPTextureView(context, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setMirror(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(GONE);
        }
        frame.addView(textureView);
        // Starts at the hidden state that setShown animates from, matching shown being false.
        frame.setAlpha(0f);
        frame.setScaleX(0.6f);
        frame.setScaleY(0.6f);
        frame.setVisibility(INVISIBLE);
        addView(frame);
    }

    /**
     * Repeated calls with the same value do nothing, so update may call this every time; the hide
     * animation sets INVISIBLE only once it finishes.
     */
    private void setShown(boolean shown) {
        if (this.shown == shown) {
            return;
        }
        this.shown = shown;
        frame.animate().cancel();
        if (shown) {
            frame.setVisibility(VISIBLE);
            frame.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(220)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .withEndAction(null)
                .start();
        } else {
            frame.animate()
                .alpha(0f).scaleX(0.6f).scaleY(0.6f)
                .setDuration(180)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT)
                .withEndAction(() -> frame.setVisibility(INVISIBLE))
                .start();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int r = right - left - margin;
        int t = margin;
        frame.layout(r - frame.getMeasuredWidth(), t, r, t + frame.getMeasuredHeight());
        // Pivot at the top-right corner makes the show and hide scaling grow from and shrink into
        // that corner.
        frame.setPivotX(frame.getMeasuredWidth());
        frame.setPivotY(0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // The tile covers 10 percent of the view area at the frame's aspect, then shrinks so
        // neither side exceeds 42 percent; in 400 by 600 with aspect 0.75, height is sqrt(24000 /
        // 0.75) ≈ 179 and width ≈ 134, both under the 168 and 252 limits.
        float aspect = frameAspect > 0 ? frameAspect : DEFAULT_ASPECT;
        float area = AREA_FRACTION * w * h;
        float height = (float) Math.sqrt(area / aspect);
        float width = height * aspect;
        float shrink = Math.min(1f, Math.min(w * MAX_SIDE_FRACTION / Math.max(1f, width), h * MAX_SIDE_FRACTION / Math.max(1f, height)));
        frame.measure(
            MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(width * shrink)), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(height * shrink)), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Idempotent through started; the renderer is initialized with the shared capture EGL context
     * before any frame can reach it.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.addExtraLocalSink(frameSink);
        }
        update();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // The sink is removed before the renderer is released so no new frame is handed to it,
            // and a pending posted update is cancelled.
            service.removeExtraLocalSink(frameSink);
        }
        AndroidUtilities.cancelRunOnUIThread(postedUpdate);
        updatePosted = false;
        textureView.renderer.release();
    }

    public void update() {
        if (!started) {
            return;
        }
        VoIPService service = VoIPService.getSharedInstance();
        boolean want = isCameraOn(service);
        // Frames older than STALL_MS count as stalled, so a camera that is on but silent stays
        // hidden.
        boolean alive = SystemClock.elapsedRealtime() - lastFrameTime < STALL_MS;
        if (service != null && mirror != service.isFrontFaceCamera()) {
            mirror = service.isFrontFaceCamera();
            textureView.renderer.setMirror(mirror);
        }
        float aspect = frameWidth > 0 && frameHeight > 0 ? frameWidth / (float) frameHeight : 0;
        // Ignores aspect changes under 0.01 so small jitter does not trigger relayout.
        if (aspect > 0 && Math.abs(aspect - frameAspect) > 0.01f) {
            frameAspect = aspect;
            requestLayout();
        }
        setShown(want && alive);
    }

    /**
     * A screencast also makes the video state active but is not shown as a camera preview.
     */
    public static boolean isCameraOn(VoIPService service) {
        return service != null
            && service.getVideoState(false) == Instance.VIDEO_STATE_ACTIVE
            && !service.isScreencast();
    }
}
