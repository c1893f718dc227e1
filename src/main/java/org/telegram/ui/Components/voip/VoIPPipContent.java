/*
 * Presents an ongoing call as picture-in-picture content. The static update() keeps one shared
 * instance alive while a VoIPService and some call UI (VoIPFragment or VoIPPiPView) exist.
 * updateState re-acquires the PipSession when it is inactive and pushes the in-app and overlay
 * flags into it. When the system PiP view is entered, onSystemEnter stores it and starts a 500 ms
 * actionsTick loop, and the call video is routed to it either through VoIPPiPView right away or
 * through the fragment in onSystemEntered. onSystemExit, releaseSystemView and onDismissed stop
 * the loop or tear things down, while playback and rewind methods are fixed stubs because a call
 * is live.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.messenger.voip.render.TextureViewRenderer;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.VoIPFragment;

import unnamed.ActionTask;
import unnamed.PipContent;
import unnamed.PipSession;
import unnamed.PipSessionManager;
import unnamed.PrimaryVideo;
import unnamed.SystemAction;

/**
 * PiP content for an ongoing call. One instance while the call UI exists;
 * the underlying PipSession is re-acquired whenever it is no longer active.
 *
 * - System PiP: the call video is routed into the system PiP view's renderer
 *   by VoIPFragment if it is open, otherwise by VoIPPiPView.
 * - In-app PiP: VoIPPiPView renders itself.
 */
public class VoIPPipContent implements PipContent {

    /**
     * Fixed value returned by getPriority.
     */
    private static final int PRIORITY = 10;

    /**
     * Shared instance; only update() creates or clears it, and onDismissed also clears it when it
     * still points here.
     */
    private static VoIPPipContent instance;

    /**
     * Replaced in updateState whenever it is null or inactive; release and onDismissed set it to
     * null.
     */
    private PipSession session;

    // System PiP state.
    @Nullable
    private CallSystemPipView systemView;
    /**
     * Runs every 500 ms while the system PiP is shown. It always redraws the system view, but
     * refreshes the session only when CallPipActions.stateKey() or remote-video presence differs
     * from the last seen values. It reposts itself unconditionally, so only cancelRunOnUIThread in
     * onSystemEnter, onSystemExit or releaseSystemView stops it.
     */
    private final Runnable actionsTick = new Runnable() {
        @Override
        public void run() {
            // Read the field once so the null check and the update use the same view.
            CallSystemPipView view = systemView;
            if (view != null) {
                view.update();
            }
            final long actionsState = CallPipActions.stateKey();
            final boolean remoteVideo = CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance());
            if (actionsState != actionsKey || remoteVideo != lastRemoteVideo) {
                actionsKey = actionsState;
                lastRemoteVideo = remoteVideo;
                final PipSession currentSession = session;
                if (currentSession != null) {
                    currentSession.refresh();
                }
            }
            AndroidUtilities.runOnUIThread(this, 500L);
        }
    };
    /**
     * Makes the fragment's enterSystemPip run at most once per system PiP entry; onSystemEnter
     * resets it.
     */
    private boolean fragmentInSystem;
    /**
     * Last seen action state key and remote-video flag; onSystemEnter seeds both so the first tick
     * does not refresh for no change.
     */
    private long actionsKey;
    private boolean lastRemoteVideo;

    /**
     * Prefers the fragment's calling-user view when it is a VoIPTextureView, then the in-app PiP
     * view's renderer, else null.
     */
    @Nullable
    private static TextureViewRenderer getRemoteRenderer() {
        VoIPFragment fragment = VoIPFragment.getInstance();
        if (fragment != null && fragment.getCallingUserVideoView() instanceof VoIPTextureView) {
            return ((VoIPTextureView) fragment.getCallingUserVideoView()).renderer;
        }
        VoIPPiPView pip = VoIPPiPView.getInstance();
        if (pip != null) {
            return pip.callingUserTextureView.renderer;
        }
        return null;
    }

    /**
     * Uses the system view's renderer only once it reports a frame width, so a view with no frame
     * yet does not give a zero size; otherwise it falls back to getRemoteRenderer.
     */
    @Nullable
    private TextureViewRenderer getSizeRenderer() {
        CallSystemPipView view = systemView;
        if (view != null) {
            TextureViewRenderer renderer = view.textureView.renderer;
            if (renderer.rotatedFrameWidth > 0) return renderer;
        }
        return getRemoteRenderer();
    }

    private void release() {
        // The field is cleared before s.release() runs, so it is already null during the release.
        if (session != null) {
            PipSession s = session;
            session = null;
            s.release();
        }
    }

    public static void update() {
        VoIPService voipService = VoIPService.getSharedInstance();
        boolean anyCallUi = VoIPFragment.getInstance() != null || VoIPPiPView.getInstance() != null;
        // With no service or no call UI, the instance is dropped. Otherwise one is created if
        // needed and synced.
        if (voipService == null || !anyCallUi) {
            if (instance != null) {
                VoIPPipContent content = instance;
                instance = null;
                content.release();
            }
            return;
        }
        if (instance == null) {
            instance = new VoIPPipContent();
        }
        instance.updateState();
    }

    private void updateState() {
        // A dismissed or released session is not reused; a new one is requested from
        // PipSessionManager.
        if (session == null || !session.isActive()) {
            session = PipSessionManager.getInstance().createSession(this);
        }
        // Mode 1 while only the in-app PiP view is shown, 0 otherwise.
        VoIPPiPView pip = (VoIPFragment.getInstance() == null)
                ? VoIPPiPView.getInstance()
                : null;
        // inApp is true only when the fragment is gone and the in-app PiP view exists; overlay
        // also needs pip.isOverlay().
        boolean inApp = pip != null;
        boolean overlay = inApp && pip.isOverlay();
        byte state = session.mode;
        // In state 3 nothing is rewritten; otherwise the flags are set, the mode becomes 1 for
        // in-app or 0, and the controller is notified before the refresh.
        if (state != 3) {
            session.inApp = inApp;
            session.overlay = overlay;
            if (state == 2) {
                session.pendingMode = (byte) (inApp ? 1 : 0);
            } else {
                session.mode = (byte) (inApp ? 1 : 0);
            }
            session.host.controller.onModeChanged();
        }
        session.refresh();
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean needsPipOutsideApp() {
        VoIPService s = VoIPService.getSharedInstance();
        // True while a service exists, is not hanging up and its call state is neither 10 nor 11.
        return s != null
                && !s.isHangingUp()
                && s.getCallState() != 11
                && s.getCallState() != 10;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean pausesWhenAppHidden() {
        return true;
    }

    @Override
    public boolean resumesWithApp() {
        return false;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return false;
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    // === Playback: a call is live and is not paused or rewound via PiP ===

    @Override
    public void play() {
        // Always live; nothing to resume
    }

    @Override
    public void pause() {
        // Cannot be paused
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0f;
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public boolean startRewind(boolean forward, float speed, SeekSpeedDrawable drawable) {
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

    // === Content geometry: remote video size, 1x1 without remote video ===

    @Override
    public int getContentWidth() {
        // Without remote video the content is 1x1. With it, the renderer's rotated frame size is
        // used, falling back to 9 by 16 when no renderer or frame size is known yet. For example,
        // a 720x1280 frame reports width 720.
        if (!CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance())) return 1;
        TextureViewRenderer renderer = getSizeRenderer();
        return (renderer != null && renderer.rotatedFrameWidth > 0) ? renderer.rotatedFrameWidth : 9;
    }

    @Override
    public int getContentHeight() {
        if (!CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance())) return 1;
        TextureViewRenderer renderer = getSizeRenderer();
        return (renderer != null && renderer.rotatedFrameHeight > 0) ? renderer.rotatedFrameHeight : 16;
    }

    // === Shape ===

    @Override
    public int getFloatingShape() {
        return 0;
    }

    // === Overlay: no decoration ===

    @Override
    public void drawFloatingOverlay(Canvas canvas, int w, int h) {
        // Intentionally empty — call PiP has no decoration.
    }

    // === Floating view: none ===

    @Override
    @Nullable
    public View getFloatingView() {
        return null;
    }

    // === Primary content ===

    @Override
    public boolean isPrimaryVisible() {
        // Visible only while the fragment's calling-user video view is attached to a window.
        VoIPFragment fragment = VoIPFragment.getInstance();
        return fragment != null && fragment.getCallingUserVideoView().isAttachedToWindow();
    }

    @Override
    public void getPrimaryVideoRect(Rect outRect) {
        // An empty rect means no primary video region is exposed.
        outRect.setEmpty();
    }

    @Override
    public void releasePrimary(PrimaryVideo pv) {
        // The shared call renderer is not released from here.
    }

    @Override
    public void restorePrimary(SurfaceTexture st, Bitmap thumb) {
        // The thumbnail is ignored.
        restorePrimary(st);
    }

    @Override
    public void restorePrimary(SurfaceTexture st) {
        // outRect is empty (see getPrimaryVideoRect), so nothing is bound to
        // the texture; just release it.
        st.release();
    }

    // === Media session: none ===

    @Nullable
    @Override
    public Player getMediaSessionPlayer() {
        return null;
    }

    @Override
    public void releaseSystemView(android.view.View view) {
        // The tick is stopped before the view is released so it cannot update a released view. The
        // field is cleared only if it holds this same view, so releasing an older view leaves a
        // newer one in place.
        org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread(actionsTick);
        if (systemView == view) {
            systemView = null;
        }
        ((CallSystemPipView) view).release();
    }

    // === System PiP ===

    @Override
    public View createSystemView(Context context) {
        return new CallSystemPipView(context);
    }

    @Override
    public void onSystemEnter(View view) {
        CallPipActions.onSystemEnter();
        // systemView must be set before the tick runs, because the tick reads it.
        systemView = (CallSystemPipView) view;
        systemView.update();
        actionsKey = CallPipActions.stateKey();
        lastRemoteVideo = CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance());
        // Cancel before posting so repeated entries never run two tick loops at once.
        org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread(actionsTick);
        org.telegram.messenger.AndroidUtilities.runOnUIThread(actionsTick, 500);
        fragmentInSystem = false;
        // With only the in-app PiP view open, route its video into the
        // system PiP surface; the fragment does so in onSystemEntered.
        if (VoIPFragment.getInstance() == null && VoIPPiPView.getInstance() != null) {
            VoIPPiPView.getInstance().enterSystemPip(systemView.textureView);
        }
    }

    @Override
    public void onSystemEntered(View view) {
        VoIPFragment fragment = VoIPFragment.getInstance();
        // Acts only for the current system view and only once per entry, handing the fragment the
        // system view's texture after restarting its frame wait.
        if (fragment != null && systemView == view && !fragmentInSystem) {
            fragmentInSystem = true;
            systemView.restartFrameWait();
            fragment.enterSystemPip(systemView.textureView);
        }
    }

    @Override
    public void onSystemExit(View view) {
        CallPipActions.onSystemExit();
        org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread(actionsTick);
        // Cleared so getSizeRenderer no longer uses this view.
        systemView = null;
        VoIPFragment fragment = VoIPFragment.getInstance();
        // The fragment takes the video back when it exists; otherwise the in-app PiP view does.
        if (fragment != null) {
            fragment.exitSystemPip();
        } else if (VoIPPiPView.getInstance() != null) {
            // Hand the video back to the in-app PiP view.
            VoIPPiPView.getInstance().exitSystemPip();
        }
    }

    @Override
    public void getSystemActions(List<SystemAction> list, int sv) {
        // Passes false to CallPipActions.build, and onSystemAction passes the same flag to
        // perform.
        CallPipActions.build(list, sv, false);
    }

    @Override
    public void onSystemAction(int actionId) {
        CallPipActions.perform(actionId, false);
        // Posts an ActionTask 300 ms after the action runs.
        org.telegram.messenger.AndroidUtilities.runOnUIThread(
                new ActionTask((byte) 25), 300L);
    }

    @Override
    public void onExpandRequested() {
    }

    @Override
    public void onDismissed() {
        // Detach first so a synchronous dismiss can never re-enter here, then
        // close the call screen without PiP and drop any in-app PiP view.
        session = null;
        // Cleared only if the static field still refers to this object, so a newer instance is
        // kept.
        if (instance == this) {
            instance = null;
        }
        VoIPFragment fragment = VoIPFragment.getInstance();
        if (fragment != null) {
            fragment.closeWithoutPip();
        }
        // Runs whether or not a fragment existed.
        VoIPPiPView.finish();
    }
}
