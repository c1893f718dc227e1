/*
 * Shows an RTMP livestream group call in picture-in-picture, both as an in-app floating window
 * drawn by a PipEglRenderer and as a system PiP view. One static instance exists while a stream
 * call is active: update() and openFloating() create it on demand, and update() releases it once
 * the call ends. A single FrameFanout is registered with VoIPService as an extra remote sink for
 * the first visible video participant, and it copies each frame to whichever of the two renderers
 * is attached. Every change to those renderers must be followed by bindStream(), so the sink stays
 * registered only while something consumes frames. While the floating window shows no video, a
 * repeating UI-thread tick feeds it a placeholder frame built from the chat avatar.
 */
package org.telegram.ui.Components.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.nio.ByteBuffer;
import java.util.List;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlphaAnimator;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import unnamed.CallSheet;
import unnamed.PipContent;
import unnamed.PipSession;
import unnamed.PipSessionManager;
import unnamed.PrimaryVideo;

public class RtmpStreamPipContent implements PipContent, NotificationCenter.NotificationCenterDelegate {

    /**
     * Returned unchanged from getPriority.
     */
    private static final int PRIORITY = 10;

    /**
     * Grace period before the first frame counts as missing; also the delay before the first stall
     * tick.
     */
    private static final long NO_FRAMES_MS = 700;
    /**
     * A frame gap longer than this counts as a stall, and the first frame after such a gap forces
     * a size refresh.
     */
    private static final long STALL_MS = 5000;

    /**
     * Cleared in update before release runs; onDismissed leaves it set and only drops the session.
     */
    @Nullable
    private static RtmpStreamPipContent instance;

    /**
     * Fixed at construction so release removes observers from the same NotificationCenter they
     * were added to.
     */
    private final int account;

    /**
     * Replaced by ensureSession when null or inactive; nulled by onDismissed and release.
     */
    @Nullable
    private PipSession session;
    @Nullable
    private StreamSystemView systemView;
    @Nullable
    private PipEglRenderer floatingRenderer;
    @Nullable
    private StallPlaceholder stallPlaceholder;

    /**
     * The one sink object handed to VoIPService; the same reference must be passed to
     * removeExtraRemoteSink for removal to match.
     */
    private final FrameFanout fanout = new FrameFanout();
    /**
     * Baseline for the stall tick's grace period, reset each time a floating renderer is attached.
     */
    private long floatingStartTime;
    /**
     * The participant and stream kind currently registered with VoIPService; a null participant
     * means nothing is bound.
     */
    @Nullable
    private TLRPC.GroupCallParticipant boundParticipant;
    private boolean boundPresentation;

    public static boolean isFloating() {
        return instance != null && instance.session != null && instance.session.isShowing();
    }

    /**
     * With no stream call, the static field is nulled before release so nested calls already see
     * no instance.
     */
    public static void update() {
        if (getStreamCall() == null) {
            if (instance != null) {
                RtmpStreamPipContent content = instance;
                instance = null;
                content.release();
            }
            return;
        }
        RtmpStreamPipContent content = obtain();
        content.ensureSession();
        instance.bindStream();
        instance.session.refresh();
    }

    /**
     * The floating window is closed only when it is actually showing; the system PiP view is left
     * alone.
     */
    public static void onSheetShown() {
        if (instance != null && instance.session != null && instance.session.isShowing()) {
            instance.closeFloatingForSheet();
        }
    }

    /**
     * A session in any nonzero state is not acquired again; the result only reports whether it is
     * already showing. fanout.floating is set before bindStream because bindStream registers the
     * sink only when a renderer is attached.
     */
    public static boolean openFloating(Activity activity) {
        if (getStreamCall() == null) return false;
        RtmpStreamPipContent content = obtain();
        content.ensureSession();
        PipSession session = content.session;
        if (session.state != 0) return session.isShowing();
        PrimaryVideo primary = session.acquire(activity, null, true);
        if (primary == null) return false;
        content.floatingRenderer = new PipEglRenderer(primary);
        content.fanout.floating = content.floatingRenderer;
        content.bindStream();
        content.startStallWatch();
        if (GroupCallActivity.groupCallInstance != null) {
            GroupCallActivity.groupCallInstance.dismiss();
        }
        if (CallSheet.current != null) {
            CallSheet.current.dismiss();
        }
        notifyVisibility();
        return true;
    }

    @NonNull
    private static RtmpStreamPipContent obtain() {
        if (instance == null) {
            VoIPService service = VoIPService.getSharedInstance();
            instance = new RtmpStreamPipContent(service != null ? service.getAccount() : UserConfig.selectedAccount);
        }
        return instance;
    }

    /**
     * These two observers are removed in release; until then every notification triggers a rebind.
     */
    private RtmpStreamPipContent(int account) {
        this.account = account;
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
    }

    @Nullable
    private static ChatObject.Call getStreamCall() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        if (service == null || call == null || call.call == null || !call.call.rtmp_stream || service.isHangingUp()) {
            return null;
        }
        return call;
    }

    private void ensureSession() {
        if (session == null || !session.isActive()) {
            session = PipSessionManager.getInstance().createSession(this);
        }
    }

    /**
     * Only the first visible video participant is used, and only while at least one renderer is
     * attached. For example, with both fanout sinks null the target is null, so any bound sink is
     * removed and nothing is added. If addExtraRemoteSink returns false, nothing is recorded as
     * bound, so the next call tries again.
     */
    private void bindStream() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getStreamCall();
        boolean needsSink = fanout.floating != null || fanout.system != null;
        TLRPC.GroupCallParticipant participant = null;
        boolean presentation = false;
        if (needsSink && call != null && !call.visibleVideoParticipants.isEmpty()) {
            ChatObject.VideoParticipant videoParticipant = call.visibleVideoParticipants.get(0);
            participant = videoParticipant.participant;
            presentation = videoParticipant.presentation;
        }
        // Same target as now: re-adding the sink would register it twice.
        if (participant == boundParticipant && presentation == boundPresentation) {
            return;
        }
        unbindStream();
        if (participant != null && service != null && service.addExtraRemoteSink(participant, presentation, fanout)) {
            boundParticipant = participant;
            boundPresentation = presentation;
            log("bound " + (presentation ? participant.presentationEndpoint : participant.videoEndpoint));
        }
    }

    private void unbindStream() {
        if (boundParticipant == null) return;
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.removeExtraRemoteSink(boundParticipant, boundPresentation, fanout);
        }
        // Only the participant is reset; a null participant alone marks the sink as unbound.
        boundParticipant = null;
    }

    /**
     * Cancelling first keeps a single tick chain running; it first fires after NO_FRAMES_MS and
     * then every 500 ms.
     */
    private void startStallWatch() {
        floatingStartTime = SystemClock.elapsedRealtime();
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        AndroidUtilities.runOnUIThread(stallTick, NO_FRAMES_MS);
    }

    // Feeds a placeholder frame to the floating renderer while the stream delivers no video.
    private final Runnable stallTick = new Runnable() {
        @Override
        public void run() {
            PipEglRenderer renderer = floatingRenderer;
            // Returning without reposting ends the chain once the floating renderer is gone.
            if (renderer == null) return;
            // Example: floating starts at t=0 and no frame arrives, so at t=700 the gap is not
            // below NO_FRAMES_MS and the placeholder is drawn. If a frame had arrived at t=300,
            // video counts as showing until t=5300.
            if (!fanout.isShowingVideo(floatingStartTime)) {
                if (stallPlaceholder == null) {
                    stallPlaceholder = new StallPlaceholder();
                }
                stallPlaceholder.drawInto(renderer);
            }
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    /**
     * Runs as the session's close callback; the rebind drops the sink when the system view is also
     * absent.
     */
    private void releaseFloatingRenderer(PipEglRenderer renderer, SurfaceTexture texture) {
        if (renderer != null) {
            renderer.release();
        }
        if (texture != null) {
            texture.release();
        }
        bindStream();
    }

    /**
     * Frames stop reaching the renderer at once, but the renderer is released only when the
     * session calls back with its texture; the null floatingRenderer also ends the stall tick.
     */
    private void closeFloatingForSheet() {
        if (session == null) return;
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        session.setCloseCallback(texture -> releaseFloatingRenderer(renderer, texture));
        notifyVisibility();
    }

    /**
     * Both sinks are cleared before the renderer is released, so the fanout no longer forwards
     * frames to a released renderer; unbinding comes last.
     */
    private void releaseRenderers() {
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        if (stallPlaceholder != null) {
            stallPlaceholder.release();
            stallPlaceholder = null;
        }
        fanout.floating = null;
        fanout.system = null;
        if (floatingRenderer != null) {
            floatingRenderer.release();
            floatingRenderer = null;
        }
        unbindStream();
    }

    /**
     * A stale view from an earlier system session is ignored so it cannot detach the current one.
     */
    private void detachSystemView(View view) {
        if (view != systemView) return;
        systemView.stop();
        systemView = null;
        fanout.system = null;
        bindStream();
    }

    /**
     * Returns 0 when there is no stream call or no visible video participant; callers treat 0 as
     * unknown.
     */
    private static float getParticipantAspect() {
        ChatObject.Call call = getStreamCall();
        return call != null && !call.visibleVideoParticipants.isEmpty()
            ? call.visibleVideoParticipants.get(0).aspectRatio : 0;
    }

    /**
     * The sheets' decor views are hidden rather than the sheets dismissed, so they can be shown
     * again on exit.
     */
    private static void setSheetHidden(boolean hidden) {
        if (GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallInstance.getWindow() != null) {
            GroupCallActivity.groupCallInstance.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (CallSheet.current != null && CallSheet.current.getWindow() != null) {
            CallSheet.current.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private static void postVisibilityChanged() {
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged);
    }

    /**
     * The notification is always posted on the UI thread, whichever thread calls this.
     */
    private static void notifyVisibility() {
        AndroidUtilities.runOnUIThread(RtmpStreamPipContent::postVisibilityChanged);
    }

    private static void log(String msg) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("rtmp pip: " + msg);
        }
    }

    /**
     * The session field is nulled before value.release() runs, so callbacks made during release
     * see no session.
     */
    private void release() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
        if (session != null) {
            PipSession value = session;
            session = null;
            value.release();
        }
        releaseRenderers();
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    @Override
    public boolean needsPipOutsideApp() {
        // Asks for PiP outside the app only while a stream call exists.
        return getStreamCall() != null;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    public boolean isCompleted() {
        return false;
    }

    @Override
    public int getContentWidth() {
        // The real frame size wins. Otherwise the aspect is scaled to a height of 1000: an aspect
        // of 1.5 gives 1500x1000, and an unknown aspect gives 16x9.
        if (fanout.frameWidth > 0) return fanout.frameWidth;
        float aspect = getParticipantAspect();
        return aspect > 0 ? Math.round(aspect * 1000) : 16;
    }

    @Override
    public int getContentHeight() {
        if (fanout.frameHeight > 0) return fanout.frameHeight;
        return getParticipantAspect() > 0 ? 1000 : 9;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(long positionMs) {
    }

    @Override
    public boolean startRewind(boolean forward, float speed, SeekSpeedDrawable icon) {
        return false;
    }

    @Override
    public void updateRewind(float speed) {
    }

    @Override
    public void cancelRewind() {
    }

    @Override
    public boolean isRewinding() {
        return false;
    }

    /**
     * The session hands over its primary video surface; setup matches openFloating, including the
     * stall watch.
     */
    @Override
    public void releasePrimary(PrimaryVideo primary) {
        floatingRenderer = new PipEglRenderer(primary);
        fanout.floating = floatingRenderer;
        bindStream();
        startStallWatch();
    }

    /**
     * The sink is detached and rebound before the renderer is released, so no frame is delivered
     * into a released renderer.
     */
    @Override
    public void restorePrimary(SurfaceTexture oldTexture) {
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        bindStream();
        if (renderer != null) {
            renderer.release();
        }
        oldTexture.release();
    }

    @Override
    public void restorePrimary(SurfaceTexture oldTexture, Bitmap lastFrame) {
        restorePrimary(oldTexture);
    }

    @Override
    public boolean resumesWithApp() {
        return false;
    }

    @Override
    public boolean pausesWhenAppHidden() {
        return true;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return false;
    }

    @Override
    public boolean isPrimaryVisible() {
        // True only while a CallSheet exists and the group call UI is flagged visible.
        return CallSheet.current != null && GroupCallActivity.groupCallUiVisible;
    }

    @Override
    public void onDismissed() {
        session = null;
        if (systemView != null) {
            setSheetHidden(false);
        }
        releaseRenderers();
        notifyVisibility();
        AndroidUtilities.runOnUIThread(PipSessionManager::fitArea);
    }

    @Override
    public void onExpandRequested() {
        VoIPService service = VoIPService.getSharedInstance();
        LaunchActivity activity = LaunchActivity.instance;
        if (service != null && activity != null && getStreamCall() != null) {
            if (GroupCallActivity.groupCallInstance == null && CallSheet.current == null) {
                GroupCallActivity.create(activity, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
            }
            closeFloatingForSheet();
            return;
        }
        if (session != null) {
            session.expand(true, false);
        }
    }

    @Override
    public View createSystemView(Context context) {
        return new StreamSystemView(context);
    }

    @Override
    public void onSystemEnter(View view) {
        systemView = (StreamSystemView) view;
        systemView.start();
        fanout.system = systemView.textureView.renderer;
        bindStream();
    }

    @Override
    public void onSystemEntered(View view) {
        setSheetHidden(true);
    }

    @Override
    public void onSystemExit(View view) {
        setSheetHidden(false);
        detachSystemView(view);
    }

    @Override
    public void releaseSystemView(View view) {
        if (view == systemView) {
            setSheetHidden(false);
        }
        detachSystemView(view);
        ((StreamSystemView) view).release();
    }

    @Override
    public void getSystemActions(List out, int layoutType) {
    }

    @Override
    public void onSystemAction(int icon) {
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.groupCallUpdated || id == NotificationCenter.applyGroupCallVisibleParticipants) {
            bindStream();
            if (systemView != null) {
                systemView.update();
            }
        }
    }

    @Override
    public void drawFloatingOverlay(Canvas canvas, int width, int height) {
    }

    @Override
    public View getFloatingView() {
        return null;
    }

    @Override
    public int getFloatingShape() {
        return 0;
    }

    @Override
    public void getPrimaryVideoRect(Rect out) {
        out.setEmpty();
    }

    @Override
    public Player getMediaSessionPlayer() {
        return null;
    }

    /**
     * Fields are volatile because onFrame reads them while the outer class writes them. frameWidth
     * and frameHeight start at 0, meaning no frame yet.
     */
    final class FrameFanout implements VideoSink {
        @Nullable
        volatile VideoSink floating;
        @Nullable
        volatile VideoSink system;
        volatile int frameWidth;
        volatile int frameHeight;
        volatile long lastFrameTime;

        /**
         * Posted to the UI thread so the session can re-read the content size and the system view
         * its video state.
         */
        private final Runnable onSizeChanged = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    session.refresh();
                }
                if (systemView != null) {
                    systemView.update();
                }
            }
        };

        // Before the first frame after `since`, allow a short grace period; afterwards, treat a long gap as a stall.
        boolean isShowingVideo(long since) {
            long now = SystemClock.elapsedRealtime();
            return (lastFrameTime < since ? now - since < NO_FRAMES_MS : now - lastFrameTime < STALL_MS);
        }

        /**
         * recovered is computed before lastFrameTime is updated. On the very first frame
         * lastFrameTime is 0, so the gap equals elapsed uptime, which normally exceeds STALL_MS
         * and forces a refresh.
         */
        @Override
        public void onFrame(VideoFrame videoFrame) {
            long now = SystemClock.elapsedRealtime();
            boolean recovered = now - lastFrameTime > STALL_MS;
            lastFrameTime = now;
            int width = videoFrame.getRotatedWidth();
            int height = videoFrame.getRotatedHeight();
            if (width != frameWidth || height != frameHeight || recovered) {
                frameWidth = width;
                frameHeight = height;
                AndroidUtilities.runOnUIThread(onSizeChanged);
            }
            // Each volatile field is read once, so a sink cleared on another thread between the
            // null check and the call cannot cause a null dereference.
            VideoSink floatingSink = floating;
            VideoSink systemSink = system;
            if (floatingSink != null) {
                floatingSink.onFrame(videoFrame);
            }
            if (systemSink != null) {
                systemSink.onFrame(videoFrame);
            }
        }
    }

    /**
     * A black layout with the chat avatar under the video texture; the texture fades out while no
     * video arrives, revealing the avatar.
     */
    @SuppressLint("ViewConstructor")
    private final class StreamSystemView extends FrameLayout {
        final VoIPTextureView textureView;
        private final CallPipAvatarView avatarView;
        private final long createdAt = SystemClock.elapsedRealtime();
        private boolean started;
        private boolean videoShown = true;

        /**
         * Reposts itself every 500 ms only while started, so stop() ends the chain even if a run
         * was already queued.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                update();
                if (started) {
                    AndroidUtilities.runOnUIThread(this, 500);
                }
            }
        };

        StreamSystemView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);

            avatarView = new CallPipAvatarView(context);
            addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            // The renderer shares the EGL context from VideoCapturerDevice and fills the view,
            // cropping the video.
            textureView = new VoIPTextureView(context, false, false, false, false);
            textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
            textureView.renderer.setRotateTextureWithScreen(true);
            textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
            if (textureView.backgroundView != null) {
                textureView.backgroundView.setVisibility(GONE);
            }
            addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            ChatObject.Call call = getStreamCall();
            VoIPService service = VoIPService.getSharedInstance();
            if (call != null && service != null && service.getChat() != null) {
                avatarView.setPeer(service.getAccount(), service.getChat());
            }
        }

        void start() {
            // Calling start again does not queue a second tick chain; update runs at once either
            // way.
            if (!started) {
                started = true;
                AndroidUtilities.runOnUIThread(tick, 500);
            }
            update();
        }

        void stop() {
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
        }

        void release() {
            stop();
            textureView.renderer.release();
        }

        void update() {
            // The grace period is measured from the view's creation, not from the floating start
            // time.
            setVideoShown(fanout.isShowingVideo(createdAt));
        }

        /**
         * videoShown starts true, so the first update animates only if video is missing; repeated
         * calls with the same value do nothing.
         */
        private void setVideoShown(boolean shown) {
            if (videoShown == shown) return;
            videoShown = shown;
            textureView.animate().cancel();
            AlphaAnimator.animateAlpha(textureView.animate(), shown ? 1f : 0f, 200);
        }
    }

    /**
     * Builds a 640x360 dark frame with the chat avatar drawn 120 px square in its centre, converts
     * it to an I420 VideoFrame and reuses it on every stall tick.
     */
    static final class StallPlaceholder {
        private static final int WIDTH = 640;
        private static final int HEIGHT = 360;

        private final ImageReceiver imageReceiver = new ImageReceiver();

        @Nullable
        private VideoFrame frame;

        StallPlaceholder() {
            VoIPService service = VoIPService.getSharedInstance();
            TLRPC.Chat chat = service != null ? service.getChat() : null;
            AvatarDrawable drawable = new AvatarDrawable();
            if (chat != null) {
                drawable.setInfo(service.getAccount(), chat);
                imageReceiver.setCurrentAccount(service.getAccount());
            }
            imageReceiver.setRoundRadius(60);
            // Only a final, non-temporary image triggers a rebuild, replacing the frame built from
            // the fallback drawable.
            imageReceiver.setDelegate((receiver, set, temp, thumb) -> handleImageLoaded(receiver, set, temp, thumb));
            // Paired with onDetachedFromWindow in release.
            imageReceiver.onAttachedToWindow();
            imageReceiver.setImage(chat != null ? ImageLocation.getForChat(chat, 1) : null, "100_100", drawable, null, chat, 0);
            rebuild();
        }

        private void handleImageLoaded(ImageReceiver receiver, boolean set, boolean temp, boolean thumb) {
            if (set && !temp) {
                rebuild();
            }
        }

        /**
         * The new frame is fully built before the old one is released, so drawInto never sees a
         * gap.
         */
        private void rebuild() {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF1B1F23);
            // Centre of a 640x360 canvas: (640 - 120) / 2 = 260 and (360 - 120) / 2 = 120.
            imageReceiver.setImageCoords((WIDTH - 120) / 2f, (HEIGHT - 120) / 2f, 120, 120);
            imageReceiver.draw(canvas);
            // The frame uses rotation 0 and timestamp 0.
            VideoFrame newFrame = new VideoFrame(toI420(bitmap), 0, 0);
            bitmap.recycle();
            if (frame != null) {
                frame.release();
            }
            frame = newFrame;
        }

        // ARGB to I420 using integer BT.601 coefficients, chroma sampled at even rows and columns.
        private static JavaI420Buffer toI420(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            ByteBuffer y = buffer.getDataY();
            ByteBuffer u = buffer.getDataU();
            ByteBuffer v = buffer.getDataV();
            int strideY = buffer.getStrideY();
            int strideU = buffer.getStrideU();
            int strideV = buffer.getStrideV();
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int color = argb[j * width + i];
                    int r = (color >> 16) & 0xff;
                    int g = (color >> 8) & 0xff;
                    int b = color & 0xff;
                    // Example: white (255,255,255) gives (220 * 255 + 128) >> 8 = 219, plus 16 =
                    // 235. Black gives 128 >> 8 = 0, plus 16 = 16.
                    int yv = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    y.put(j * strideY + i, (byte) yv);
                    // Each chroma sample takes the top-left pixel of a 2x2 block, so 640x360
                    // yields 320x180 U and V planes. For any gray pixel the U and V weights sum to
                    // zero, giving 128.
                    if ((j & 1) == 0 && (i & 1) == 0) {
                        int uv = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        int vv = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        u.put((j >> 1) * strideU + (i >> 1), (byte) uv);
                        v.put((j >> 1) * strideV + (i >> 1), (byte) vv);
                    }
                }
            }
            return buffer;
        }

        /**
         * Nothing is sent before the first rebuild; afterwards the same frame object goes to the
         * sink on every tick.
         */
        void drawInto(VideoSink sink) {
            if (frame != null) {
                sink.onFrame(frame);
            }
        }

        void release() {
            // Detaching the image receiver matches the attach in the constructor, and the frame is
            // released only once because the field is nulled.
            imageReceiver.onDetachedFromWindow();
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }
    }
}
