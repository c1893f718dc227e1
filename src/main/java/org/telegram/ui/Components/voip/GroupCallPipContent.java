/*
 * Supplies the content for a system picture-in-picture window during a group call and draws it as
 * a MosaicView that tiles remote video streams. It reports no playback and gives a content size
 * built from an aspect ratio. The static update() keeps one shared instance and its session alive
 * while a call runs, and planAspect() estimates the window aspect from the call's video list
 * before any view exists. After the system enters the window, onSystemEnter() starts the mosaic.
 * Every 250 ms the mosaic compares the wanted streams with its tiles, solves a new layout and
 * animates tiles between rectangles. onSystemExit() stops the mosaic and copies its aspect back
 * into plannedAspect.
 */
package org.telegram.ui.Components.voip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.GroupCallActivity;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import unnamed.MosaicLayout;
import unnamed.MosaicSolver;
import unnamed.PipContent;
import unnamed.PipRunnable;
import unnamed.PipSession;
import unnamed.PipSessionManager;
import unnamed.PrimaryVideo;
import unnamed.SystemAction;

public class GroupCallPipContent implements PipContent {

    /**
     * Key of the placeholder avatar tile used when the call has no remote video; video tiles are
     * keyed by their endpoint string instead.
     */
    private static final String AVATAR_KEY = "avatar";
    /**
     * Bounds on the container aspect (width / height) passed to MosaicSolver for a free layout; a
     * layout refitted to the real window uses the window's own aspect instead.
     */
    private static final float MAX_ASPECT = 2.35f;
    private static final float MIN_ASPECT = 0.45f;
    /**
     * Solver weight given to presentation streams; camera streams are weighted 1.
     */
    private static final float PRESENTATION_CROP_WEIGHT = 2f;
    private static final int PRIORITY = 10;

    /**
     * Single shared content object, created and cleared only by update(); isInSystemPip() and
     * onBubbleChanged() read it.
     */
    private static GroupCallPipContent instance;

    /**
     * Session obtained from PipSessionManager in update(); it is cleared on dismissal or release,
     * after which the next update() creates a new one.
     */
    private PipSession session;
    /**
     * Non-null only between onSystemEnter() and onSystemExit() or releaseSystemView();
     * isInSystemPip() reports whether it is set, and while it is set planAspect() does nothing.
     */
    @Nullable
    private MosaicView mosaic;
    /**
     * Aspect used while no mosaic is live. planAspect() sets it from the call's video list,
     * onSystemExit() copies it back from the mosaic, and a new MosaicView starts from it.
     */
    private float plannedAspect = 1f;
    /**
     * Keys and rounded aspects of the last planned video list, so planAspect() reruns the solver
     * only when that list changes.
     */
    @Nullable
    private String plannedSignature;

    /**
     * Prefers the live mosaic's aspect, so the reported content size follows its relayouts while
     * in the window.
     */
    private float getAspect() {
        if (mosaic != null) return mosaic.containerAspect;
        return plannedAspect;
    }

    /**
     * Reads the static instance, so it answers false before the first update() and after the call
     * ends.
     */
    public static boolean isInSystemPip() {
        GroupCallPipContent content = instance;
        return content != null && content.mosaic != null;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    /**
     * Playback queries describe a live stream with no timeline: always playing, zero duration,
     * position and buffer, and play, pause and seek do nothing.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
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
        return 0;
    }

    @Override
    public void seekTo(long ms) {
    }

    public boolean isCompleted() {
        return false;
    }

    @Override
    @Nullable
    public Player getMediaSessionPlayer() {
        return null;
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
        return true;
    }

    /**
     * A window is wanted only for a live call. No service, no call, a hangup in progress or a
     * scheduled call all give false, and calls flagged rtmp_stream are excluded. A call whose TL
     * object is still null counts as live.
     */
    @Override
    public boolean needsPipOutsideApp() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        if (service == null || call == null || service.isHangingUp() || call.isScheduled()) {
            return false;
        }
        return call.call == null || !call.call.rtmp_stream;
    }

    /**
     * The primary UI counts as visible only while the group call dialog exists and its UI flag is
     * set.
     */
    @Override
    public boolean isPrimaryVisible() {
        return GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallUiVisible;
    }

    @Override
    public void onExpandRequested() {
    }

    @Override
    @Nullable
    public View getFloatingView() {
        return null;
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    @Override
    public int getFloatingShape() {
        return 0;
    }

    /**
     * There is no single primary video to animate from, so the rectangle is always empty.
     */
    @Override
    public void getPrimaryVideoRect(Rect out) {
        out.setEmpty();
    }

    @Override
    public void drawFloatingOverlay(Canvas canvas, int w, int h) {
    }

    /**
     * No primary surface is kept, so a returned SurfaceTexture is released at once and the bitmap
     * is ignored.
     */
    @Override
    public void restorePrimary(SurfaceTexture texture, Bitmap bitmap) {
        restorePrimary(texture);
    }

    @Override
    public void restorePrimary(SurfaceTexture texture) {
        texture.release();
    }

    @Override
    public void releasePrimary(PrimaryVideo video) {
    }

    /**
     * The view is stored in mosaic before anything else, so Tile callbacks (onVideoChanged) find
     * it and isInSystemPip() is already true when GroupCallPip.updateVisibility runs last. The
     * call dialog is paused and its decor view hidden before the mosaic starts pulling frames.
     */
    @Override
    public void onSystemEnter(View view) {
        CallPipActions.onSystemEnter();
        MosaicView mosaic = (MosaicView) view;
        this.mosaic = mosaic;
        GroupCallActivity activity = GroupCallActivity.groupCallInstance;
        if (activity != null) {
            activity.onPause();
            if (activity.getWindow() != null) {
                activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }
        mosaic.start();
        GroupCallPip.updateVisibility(view.getContext());
    }

    @Override
    public void onSystemEntered(View view) {
    }

    /**
     * The exiting view is always stopped, but only the current mosaic hands its containerAspect
     * back to plannedAspect, so the next window opens at the last shape. The dialog's decor view
     * is shown again before onResume(), the reverse of onSystemEnter().
     */
    @Override
    public void onSystemExit(View view) {
        CallPipActions.onSystemExit();
        MosaicView mosaicView = (MosaicView) view;
        mosaicView.stop();
        if (mosaic == mosaicView) {
            plannedAspect = mosaic.containerAspect;
            mosaic = null;
        }
        GroupCallActivity activity = GroupCallActivity.groupCallInstance;
        if (activity != null) {
            if (activity.getWindow() != null) {
                activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            activity.onResume();
        }
        GroupCallPip.updateVisibility(mosaicView.getContext());
    }

    /**
     * Width is the aspect scaled against the fixed height of 1000, so only the ratio matters; for
     * example, aspect 1.78 gives 1780 x 1000.
     */
    @Override
    public int getContentWidth() {
        return Math.round(getAspect() * 1000f);
    }

    @Override
    public int getContentHeight() {
        return 1000;
    }

    @Override
    public View createSystemView(Context context) {
        return new MosaicView(context);
    }

    /**
     * Stops the view and forgets it if it is the current one; unlike onSystemExit() it leaves
     * plannedAspect and the call dialog untouched.
     */
    @Override
    public void releaseSystemView(View view) {
        ((MosaicView) view).stop();
        if (mosaic == view) mosaic = null;
    }

    /**
     * Rewind is never started for a live call, and the other rewind callbacks ignore their input.
     */
    @Override
    public boolean startRewind(boolean backward, float speed, SeekSpeedDrawable indicator) {
        return false;
    }

    @Override
    public void updateRewind(float speed) {
        // Ignored
    }

    @Override
    public void cancelRewind() {
        // Ignored
    }

    @Override
    public boolean isRewinding() {
        return false;
    }

    /**
     * Hands the tapped action to CallPipActions with its flag true, then posts a PipRunnable with
     * code 2 to the UI thread 300 ms later.
     */
    @Override
    public void onSystemAction(int actionId) {
        CallPipActions.perform(actionId, true);
        AndroidUtilities.runOnUIThread(new PipRunnable((byte) 2), 300);
    }

    /**
     * The action list comes from CallPipActions; updateOverlays() asks the session for an update
     * whenever CallPipActions.stateKey() changes, so the list can be fetched again.
     */
    @Override
    public void getSystemActions(List<SystemAction> actions, int heightPx) {
        CallPipActions.build(actions, heightPx, true);
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Drops the session so the next update() creates a fresh one, and makes the dialog's decor
     * view visible again, which onSystemEnter() had hidden.
     */
    @Override
    public void onDismissed() {
        session = null;
        Dialog dialog = GroupCallActivity.groupCallInstance;
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        AndroidUtilities.runOnUIThread(new PipRunnable((byte) 2));
    }

    /**
     * Grid of Tile children placed by MosaicSolver in normalized coordinates (0..1 of width and
     * height), with a mic icon, a status line and the self view drawn above them. Each tile sits
     * in one list: tiles (in the layout), pending (attached but invisible until an aspect or a
     * timeout arrives) or removing (fading out until the animation ends). The shared progress
     * value, 0 to 1, moves every tile from its fromRect to its toRect.
     */
    final class MosaicView extends ViewGroup {
        /**
         * Log-ratio threshold for an aspect change: |ln(new / old)| above 0.1 triggers a relayout,
         * so 1.78 to 1.6 (0.107) counts but 1.78 to 1.7 (0.046) does not.
         */
        private static final float ASPECT_EPSILON = 0.1f;
        /**
         * How long a new tile may wait in pending for an aspect, and how long a young tile with no
         * aspect holds back aspect-only relayouts.
         */
        private static final long NEW_VIDEO_TIMEOUT_MS = 2000;
        /**
         * isWindowInPip() ignores the first second after start(), so window sizes seen during
         * entry are not taken as the settled PIP size.
         */
        private static final long ENTER_GRACE_MS = 1000;

        private final ArrayList<Tile> tiles = new ArrayList<>();
        private final ArrayList<Tile> removing = new ArrayList<>();
        private final ArrayList<Tile> pending = new ArrayList<>();
        private final ImageView micView;
        private final TextView statusView;
        private final CallPipSelfView selfView;
        /**
         * Spacing between neighbouring tiles; layoutTile() takes half of it off each inner edge.
         */
        private final int gap = AndroidUtilities.dp(2);

        /**
         * Animation position shared by all tiles; 1 means every tile sits at its toRect.
         */
        private float progress = 1f;
        @Nullable
        private ValueAnimator animator;
        /**
         * Cached child order for getChildDrawingOrder(); set to null whenever the lists or the
         * children change, so it is rebuilt on the next draw.
         */
        @Nullable
        private int[] drawingOrder;
        /**
         * Aspect the mosaic has asked the session for; getContentWidth() reports it while the
         * mosaic is live.
         */
        float containerAspect;
        /**
         * Aspect of the last solved layout. It differs from containerAspect when the layout was
         * refitted to the actual window.
         */
        private float layoutContainerAspect;
        private long lastActionsKey;
        private long startTime;
        /**
         * Last peer treated as the speaker, so avatar tiles keep showing it when nobody is
         * speaking.
         */
        private long lastSpeakerId;
        private boolean started;

        private static final long ANIMATION_MS = 420;
        private static final long TICK_MS = 250;
        /**
         * Set when a relayout changed the container aspect and the animation waits for the window
         * to take the new shape. startAnimation(), relayout() and stop() clear it.
         */
        private boolean animationPending;
        /**
         * Longest wait for that window resize before the animation starts anyway.
         */
        private static final long WINDOW_RESIZE_TIMEOUT_MS = 500;

        /**
         * One Runnable instance so it can be cancelled with cancelRunOnUIThread and posted from
         * onSizeChanged.
         */
        private final Runnable startPendingAnimation = this::runDeferredStart;

        /**
         * The mic, status and self views are added first, so later tiles get higher child indexes;
         * getChildDrawingOrder() still draws these three last, above the tiles. containerAspect
         * starts from plannedAspect, so the first layout matches the size the session was already
         * given.
         */
        public MosaicView(android.content.Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            setChildrenDrawingOrderEnabled(true);
            containerAspect = plannedAspect;
            micView = new ImageView(context);
            micView.setScaleType(ImageView.ScaleType.CENTER);
            micView.setColorFilter(Color.WHITE);
            micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
            addView(micView);
            statusView = new TextView(context);
            statusView.setTextColor(0xb3ffffff);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            statusView.setSingleLine();
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
            statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            statusView.setVisibility(GONE);
            addView(statusView);
            selfView = new CallPipSelfView(context);
            addView(selfView);
        }

        /**
         * Does nothing if already started. It records the current actions key as a baseline, so
         * the first tick does not request a session update for an unchanged state. It then runs an
         * immediate update that places tiles without animation and starts the tick loop.
         */
        public void start() {
            if (started) return;
            started = true;
            startTime = SystemClock.elapsedRealtime();
            VoIPService service = VoIPService.getSharedInstance();
            lastActionsKey = CallPipActions.stateKey();
            selfView.start();
            update(true);
            AndroidUtilities.runOnUIThread(tick, TICK_MS);
        }

        /**
         * Does nothing if not started. It cancels the tick and any waiting or running animation
         * before releasing tiles. Listeners are removed before cancel(), because cancel also fires
         * onAnimationEnd, which would run finishRemoving() on lists being cleared. Every tile in
         * all three lists is released and detached, and progress returns to 1.
         */
        public void stop() {
            if (!started) return;
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
            selfView.stop();
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            for (Tile tile : tiles) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : pending) {
                tile.release();
                removeView(tile);
            }
            tiles.clear();
            removing.clear();
            pending.clear();
            progress = 1f;
        }

        /**
         * Reschedules itself only while started; stop() cancels the queued post, and the started
         * check covers a run that was already dequeued.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                update(false);
                AndroidUtilities.runOnUIThread(this, TICK_MS);
            }
        };

        /**
         * Reconciles tiles with the call's current video list. It refreshes the overlays and
         * builds the wanted streams keyed by endpoint. Unwanted tiles move to removing, new
         * streams get tiles, and pending tiles are promoted once they have an aspect or have
         * waited. The avatar is dropped when video is laid out, aspect changes are detected, and a
         * relayout runs if anything changed. Last, it picks the peer shown on avatar tiles.
         */
        public void update(boolean immediate) {
            if (!started) return;
            VoIPService service = VoIPService.getSharedInstance();
            ChatObject.Call call = getCall();
            if (service == null || call == null) return;

            long selfId = service.getSelfId();
            long now = SystemClock.elapsedRealtime();
            updateOverlays(service);

            // LinkedHashMap keeps the collectVideos order (fullscreen participant first); two
            // entries with the same key collapse into the later one.
            LinkedHashMap<String, ChatObject.VideoParticipant> desired = new LinkedHashMap<>();
            for (ChatObject.VideoParticipant vp : collectVideos(call, selfId)) desired.put(keyOf(vp), vp);
            // True whenever the wanted list is empty right now, not only at start; then every
            // video tile goes and only the avatar placeholder is kept.
            boolean neverHadVideos = desired.isEmpty();

            boolean changed = false;
            // Walks backwards so remove(i) skips nothing. Removed tiles are unsubscribed at once
            // so no more frames arrive, but they stay attached in removing so they can fade out.
            for (int i = tiles.size() - 1; i >= 0; i--) {
                Tile tile = tiles.get(i);
                boolean shouldRemove = neverHadVideos ? !tile.isAvatar() : !tile.isAvatar() && !desired.containsKey(tile.key);
                if (shouldRemove) {
                    tiles.remove(i);
                    tile.unsubscribe();
                    removing.add(tile);
                    changed = true;
                }
            }
            // Pending tiles were never laid out, so a dropped one is released and detached at
            // once, with no animation.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Tile tile = pending.get(i);
                if (!desired.containsKey(tile.key)) {
                    pending.remove(i);
                    tile.release();
                    removeView(tile);
                    drawingOrder = null;
                }
            }
            if (neverHadVideos) {
                if (tiles.isEmpty()) {
                    // Placeholder tile built without video, so it has no texture view and
                    // isAvatar() is true.
                    addTile(new Tile(getContext(), AVATAR_KEY, null));
                    changed = true;
                }
            } else {
                for (ChatObject.VideoParticipant vp : desired.values()) {
                    String key = keyOf(vp);
                    Tile existing = findTile(tiles, key);
                    if (existing == null) existing = findTile(pending, key);
                    // A stream already in tiles or pending only gets its VideoParticipant
                    // refreshed. A new stream is laid out at once on an immediate pass. Otherwise
                    // it waits hidden (alpha 0) in pending, attached so its renderer can receive
                    // frames and learn the aspect before the tile enters the layout.
                    if (existing == null) {
                        Tile tile = new Tile(getContext(), key, vp);
                        if (immediate) {
                            addTile(tile);
                            changed = true;
                        } else {
                            tile.pendingSince = now;
                            tile.setAlpha(0f);
                            pending.add(tile);
                            addView(tile);
                        }
                    } else {
                        existing.video = vp;
                    }
                }
            }

            // A pending tile joins the layout once updateAspect(false) finds a real frame size
            // (participant metadata is not used here) or after 2000 ms. A tile pending since
            // t=10000 is promoted by t=12000 at the latest. The i-- keeps the index valid after
            // removal.
            for (int i = 0; i < pending.size(); i++) {
                Tile tile = pending.get(i);
                tile.updateAspect(false);
                if (tile.aspect > 0 || now - tile.pendingSince >= NEW_VIDEO_TIMEOUT_MS) {
                    pending.remove(i--);
                    tiles.add(tile);
                    drawingOrder = null;
                    changed = true;
                }
            }

            // The avatar fades out only once a video tile is actually in the layout; while all new
            // streams are still pending the avatar stays, so the window never goes empty.
            if (!neverHadVideos) {
                boolean hasVideos = false;
                for (Tile tile : tiles) if (!tile.isAvatar()) hasVideos = true;
                if (hasVideos) {
                    for (int i = tiles.size() - 1; i >= 0; i--) {
                        Tile tile = tiles.get(i);
                        if (tile.isAvatar()) {
                            tiles.remove(i);
                            removing.add(tile);
                            changed = true;
                        }
                    }
                }
            }

            // Compares each tile with the aspect its last relayout used. Gaining or losing an
            // aspect counts as a change, and so does a log ratio above ASPECT_EPSILON. Here
            // updateAspect(true) may fill in the participant's advertised aspectRatio when no
            // frame size is known.
            boolean aspectChanged = false;
            boolean grace = false;
            for (Tile tile : tiles) {
                tile.updateAspect(true);
                boolean old = tile.layoutAspect > 0, new_ = tile.aspect > 0;
                if (old != new_) aspectChanged = true;
                else if (new_ && Math.abs(Math.log(tile.aspect / tile.layoutAspect)) > ASPECT_EPSILON) aspectChanged = true;
                // A video tile younger than 2 s with no aspect vetoes relayouts caused only by
                // aspect changes, so the window is not reshuffled repeatedly while it starts.
                // Membership changes still relayout.
                if (!new_ && !tile.isAvatar() && now - tile.createdAt < NEW_VIDEO_TIMEOUT_MS) grace = true;
            }
            if (aspectChanged && grace) aspectChanged = false;
            changed = changed || aspectChanged;
            // Immediate passes always relayout without animation; other passes relayout with
            // animation only when something changed.
            if (changed || immediate) relayout(!immediate);

            // A current speaker wins. With no speaker, lastSpeakerId falls back to the first
            // tile's video peer. The avatar then shows that peer if it is still in the call, or
            // else the chat itself (as a negative id) or the first other participant.
            long speakerId = pickSpeaker(call, selfId);
            if (speakerId != 0) lastSpeakerId = speakerId;
            else if (!neverHadVideos && !tiles.isEmpty() && tiles.get(0).video != null) {
                lastSpeakerId = MessageObject.getPeerId(tiles.get(0).video.participant.peer);
            }
            long shownPeerId = speakerId;
            if (shownPeerId == 0) {
                if (lastSpeakerId != 0 && call.participants.get(lastSpeakerId) != null) shownPeerId = lastSpeakerId;
                else shownPeerId = service.getChat() != null ? -service.getChat().id : pickParticipant(call, selfId);
            }
            // Video tiles ignore shownPeerId and show their own participant (see
            // Tile.updateState).
            for (Tile tile : tiles) tile.updateState(service, call, now, shownPeerId);
        }

        private void addTile(Tile tile) {
            tiles.add(tile);
            addView(tile);
        }

        @Nullable
        private Tile findTile(ArrayList<Tile> from, String key) {
            for (Tile tile : from) if (TextUtils.equals(tile.key, key)) return tile;
            return null;
        }

        /**
         * Asks the session for an update only when the actions state key changes, so the 250 ms
         * tick does not flood it. Any call state other than reconnecting or established shows the
         * connecting text.
         */
        private void updateOverlays(VoIPService service) {
            micView.setImageResource(service.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
            selfView.update();
            long actionsKey = CallPipActions.stateKey();
            if (actionsKey != lastActionsKey) {
                lastActionsKey = actionsKey;
                PipSession session = GroupCallPipContent.this.session;
                if (session != null) session.requestUpdate();
            }
            int state = service.getCallState();
            if (state == VoIPService.STATE_RECONNECTING) {
                statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
                statusView.setVisibility(VISIBLE);
            } else if (state != VoIPService.STATE_ESTABLISHED) {
                statusView.setText(LocaleController.getString(R.string.VoipConnecting));
                statusView.setVisibility(VISIBLE);
            } else {
                statusView.setVisibility(GONE);
            }
        }

        /**
         * Solves a new mosaic and gives each tile its from and to rectangles. In pin, a tile that
         * already has a place gets its own index and a new tile gets -1. pinAspect is
         * containerAspect, or 0 when some placed tile has just gained its first aspect
         * (layoutAspect <= 0 but aspect > 0).
         */
        private void relayout(boolean animate) {
            int count = tiles.size();
            float[] aspects = new float[count];
            float[] weights = new float[count];
            int[] pin = new int[count];
            boolean hasLayout = false;
            for (int i = 0; i < count; i++) {
                Tile tile = tiles.get(i);
                aspects[i] = tile.aspect;
                weights[i] = tile.video != null && tile.video.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
                pin[i] = tile.hasLayout ? i : -1;
                if (tile.hasLayout && tile.layoutAspect <= 0 && aspects[i] > 0) hasLayout = true;
            }
            float pinAspect = hasLayout ? 0f : containerAspect;
            MosaicLayout layout = MosaicSolver.solve(aspects, weights, MIN_ASPECT, MAX_ASPECT, pin, pinAspect);
            int width = getWidth(), height = getHeight();
            boolean matched = false;
            // If the solver kept the container aspect but the settled PIP window does not match it
            // (log ratio of 0.06 or more), the layout is solved again with both bounds set to the
            // window's own aspect, so the tiles fill the real window. A 1000 x 500 window with
            // containerAspect 1.5 is solved at 2.0. matched then stops the session from being
            // asked to resize.
            if (Math.abs(layout.aspect - containerAspect) <= 0.001f && width > 0 && height > 0
                    && !matchesAspect(width, height) && isWindowInPip()) {
                float windowAspect = (float) width / height;
                layout = MosaicSolver.solve(aspects, weights, windowAspect, windowAspect, pin, 0f);
                matched = true;
            }
            layoutContainerAspect = layout.aspect;
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("group call pip: mosaic " + Arrays.toString(aspects)
                        + (matched ? " in the window" : "") + " -> " + layout);
            }

            // Each tile's current interpolated position becomes its new start, so a relayout
            // during an animation continues from where tiles are drawn instead of jumping.
            for (Tile tile : tiles) tile.captureFrom(progress);
            // Fading tiles keep their place and only their shown value goes to 0.
            for (Tile tile : removing) {
                tile.captureFrom(progress);
                System.arraycopy(tile.fromRect, 0, tile.toRect, 0, 4);
                tile.toShown = 0f;
            }
            // Collects tiles in the solver's drawing order; layout.order indexes the tiles list as
            // it was before reordering, which is also how layout.rects was read above.
            ArrayList<Tile> realRemoving = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Tile tile = tiles.get(i);
                System.arraycopy(layout.rects, i * 4, tile.toRect, 0, 4);
                tile.toShown = 1f;
                tile.layoutAspect = aspects[i];
                // A tile placed for the first time, or any tile in a pass without animation,
                // starts at its target rectangle; with animation it then fades in there instead of
                // sliding.
                if (!tile.hasLayout || !animate) {
                    System.arraycopy(tile.toRect, 0, tile.fromRect, 0, 4);
                    tile.fromShown = animate ? 0f : 1f;
                    tile.hasLayout = true;
                }
            }
            for (int index : layout.order) realRemoving.add(tiles.get(index));
            tiles.clear();
            tiles.addAll(realRemoving);
            drawingOrder = null;

            // Only an unmatched layout whose aspect differs by more than 0.001 changes
            // containerAspect and asks the session to resize the window.
            boolean resized = !matched && Math.abs(layout.aspect - containerAspect) > 0.001f;
            if (resized) {
                containerAspect = layout.aspect;
                PipSession session = GroupCallPipContent.this.session;
                if (session != null) session.requestUpdate();
            }
            // Textures are sized from the new target rectangles before the animation starts.
            updateTextureSizes();
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            // With animation and a pending window resize, tiles hold at progress 0 until
            // onSizeChanged sees the new shape or 500 ms pass; otherwise the animation starts now.
            // Without animation, progress jumps to 1 and fading tiles are dropped at once.
            if (animate) {
                progress = 0f;
                if (resized && getWidth() > 0 && getHeight() > 0 && !matchesAspect(getWidth(), getHeight())) {
                    animationPending = true;
                    AndroidUtilities.runOnUIThread(startPendingAnimation, WINDOW_RESIZE_TIMEOUT_MS);
                } else {
                    startAnimation();
                }
            } else {
                progress = 1f;
                finishRemoving();
            }
            layoutTiles();
        }

        /**
         * Replaces any running animator; its listeners are removed first so the old end callback
         * cannot null the new animator.
         */
        private void startAnimation() {
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ANIMATION_MS);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            // Each frame lays out all tiles again at the new progress.
            animator.addUpdateListener(valueAnimator -> {
                progress = (float) valueAnimator.getAnimatedValue();
                layoutTiles();
            });
            // On end, fading tiles are released and every tile settles at its target; cancel()
            // also reaches this callback, which is why the other cancel sites strip listeners
            // first.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                    progress = 1f;
                    finishRemoving();
                    layoutTiles();
                }
            });
            animator.start();
        }

        private void finishRemoving() {
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            removing.clear();
            drawingOrder = null;
        }

        /**
         * Runs from the timeout or from onSizeChanged; the flag check turns a second trigger into
         * a no-op. Afterwards checkWindowFit() is posted to see whether the window ended up with
         * another shape.
         */
        private void runDeferredStart() {
            if (!animationPending) return;
            startAnimation();
            post(this::checkWindowFit);
        }

        /**
         * Relayouts with animation when the window's aspect differs from the last solved layout by
         * a log ratio above 0.06. A 900 x 600 window (1.5) against a layout of 1.78 gives |ln
         * 0.84| = 0.17, so it relayouts. The check is skipped while stopped, while an animation is
         * waiting, with no tiles, or outside a settled PIP window.
         */
        private void checkWindowFit() {
            int width = getWidth(), height = getHeight();
            if (!started || animationPending || width <= 0 || height <= 0
                    || tiles.isEmpty() || layoutContainerAspect <= 0 || !isWindowInPip()) return;
            if (Math.abs(Math.log((float) width / height / layoutContainerAspect)) > 0.06) {
                relayout(true);
            }
        }

        /**
         * True within about 6% either way, since |ln ratio| < 0.06: 1.0 matches 1.05 but not 1.07.
         */
        private boolean matchesAspect(int width, int height) {
            return Math.abs(Math.log((float) width / height / containerAspect)) < 0.06;
        }

        /**
         * Requires the hosting activity to be in picture-in-picture mode and more than
         * ENTER_GRACE_MS to have passed since start().
         */
        private boolean isWindowInPip() {
            Activity activity = AndroidUtilities.findActivity(getContext());
            return activity != null && AndroidUtilities.isInPictureInPictureMode(activity)
                    && SystemClock.elapsedRealtime() - startTime > ENTER_GRACE_MS;
        }

        /**
         * Skipped until the view has a size; onLayout calls it again once it has one. Fading tiles
         * are placed first.
         */
        private void layoutTiles() {
            int width = getWidth(), height = getHeight();
            if (width == 0 || height == 0) return;
            for (Tile tile : removing) layoutTile(tile, width, height);
            for (Tile tile : tiles) layoutTile(tile, width, height);
            invalidate();
        }

        /**
         * Converts the normalized rectangle to pixels, taking half the gap off each edge not on
         * the container border (within 0.001 of 0 or 1). With a 4 px gap, a tile at 0..0.5 of a
         * 1000 px width spans 0..498 and its neighbour 502..1000. Sizes are at least 1 px and are
         * remeasured only on change. Alpha follows the shown value, and scale runs from 0.8 to 1
         * with it.
         */
        private void layoutTile(Tile tile, int width, int height) {
            float[] rect = tile.currentRect;
            tile.getRect(progress, rect);
            float half = gap / 2f;
            int left = Math.round(rect[0] * width + (rect[0] > 0.001f ? half : 0));
            int top = Math.round(rect[1] * height + (rect[1] > 0.001f ? half : 0));
            int right = Math.round(rect[2] * width - (rect[2] < 0.999f ? half : 0));
            int bottom = Math.round(rect[3] * height - (rect[3] < 0.999f ? half : 0));
            int tileWidth = Math.max(1, right - left), tileHeight = Math.max(1, bottom - top);
            if (tile.getMeasuredWidth() != tileWidth || tile.getMeasuredHeight() != tileHeight || tile.isLayoutRequested()) {
                tile.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
            }
            tile.layout(left, top, left + tileWidth, top + tileHeight);
            float shown = tile.getShown(progress);
            tile.setAlpha(shown);
            float scale = shown * 0.2f + 0.8f;
            tile.setScaleX(scale);
            tile.setScaleY(scale);
        }

        /**
         * Uses toRect, the final rectangle, so textures are not resized on every animation frame;
         * skipped until the view has a size, and onSizeChanged repeats it.
         */
        private void updateTextureSizes() {
            int width = getWidth(), height = getHeight();
            if (width == 0 || height == 0) return;
            for (Tile tile : tiles) {
                tile.setTargetSize(Math.round((tile.toRect[2] - tile.toRect[0]) * width),
                        Math.round((tile.toRect[3] - tile.toRect[1]) * height));
            }
        }

        /**
         * Draws pending (invisible) tiles first, then fading tiles, then laid-out tiles in solver
         * order, then the non-tile overlays on top. If the collected count differs from the child
         * count, identity order is used, so every index is still returned once.
         */
        @Override
        public int getChildDrawingOrder(int count, int drawIndex) {
            if (drawingOrder == null || drawingOrder.length != count) {
                drawingOrder = new int[count];
                int index = 0;
                for (Tile tile : pending) {
                    int child = indexOfChild(tile);
                    if (child >= 0 && index < count) drawingOrder[index++] = child;
                }
                for (Tile tile : removing) {
                    int child = indexOfChild(tile);
                    if (child >= 0 && index < count) drawingOrder[index++] = child;
                }
                for (Tile tile : tiles) {
                    int child = indexOfChild(tile);
                    if (child >= 0 && index < count) drawingOrder[index++] = child;
                }
                for (int i = 0; i < count && index < count; i++) {
                    if (!(getChildAt(i) instanceof Tile)) drawingOrder[index++] = i;
                }
                if (index != count) for (int i = 0; i < count; i++) drawingOrder[i] = i;
            }
            return drawingOrder[drawIndex];
        }

        /**
         * Any added or removed child invalidates the cached order.
         */
        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            drawingOrder = null;
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            drawingOrder = null;
        }

        /**
         * Takes the size it is given. Tiles are not measured here but in layoutTile(), which sizes
         * them from their animated rectangles.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            micView.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY));
            statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(64)), MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
            selfView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        /**
         * Mic at the top-left, status centred near the top, self view over the whole area; tiles
         * are placed by layoutTiles().
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            micView.layout(AndroidUtilities.dp(6), AndroidUtilities.dp(6),
                    AndroidUtilities.dp(6) + micView.getMeasuredWidth(), AndroidUtilities.dp(6) + micView.getMeasuredHeight());
            int statusLeft = (right - left - statusView.getMeasuredWidth()) / 2;
            statusView.layout(statusLeft, AndroidUtilities.dp(8), statusLeft + statusView.getMeasuredWidth(),
                    AndroidUtilities.dp(8) + statusView.getMeasuredHeight());
            selfView.layout(0, 0, right - left, bottom - top);
            layoutTiles();
        }

        /**
         * Textures are resized first. A waiting animation starts once the new size matches
         * containerAspect; with nothing waiting, a fit check runs. Both are posted so they run
         * after the current layout pass.
         */
        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            updateTextureSizes();
            if (animationPending && width > 0 && height > 0 && matchesAspect(width, height)) {
                post(startPendingAnimation);
            } else if (!animationPending) {
                post(this::checkWindowFit);
            }
        }

        /**
         * One participant stream: a VoIPTextureView fed through an extra remote sink, an avatar
         * shown when video is not flowing, a name label and a speaking border. The placeholder
         * tile has no video and shows only the avatar and name.
         */
        final class Tile extends ViewGroup {
            /**
             * Video counts as streaming only if a frame arrived within the last 1.5 s.
             */
            private static final long STALL_MS = 1500;
            /**
             * How long after creation a subscribed, unpaused stream keeps the video shown while it
             * waits for its first frame.
             */
            private static final long FIRST_FRAME_WAIT_MS = 1200;

            final String key;
            @Nullable
            private final VoIPTextureView textureView;
            private final CallPipAvatarView avatarView;
            private final TextView nameView;
            private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF borderRect = new RectF();
            final long createdAt = SystemClock.elapsedRealtime();
            private boolean videoShown = false;
            @Nullable
            ChatObject.VideoParticipant video;
            @Nullable
            private TLRPC.GroupCallParticipant subscribedParticipant;
            private boolean subscribedPresentation;
            /**
             * target is the tile's final pixel size; texture is that size widened to the video's
             * aspect so the texture covers the tile.
             */
            private int targetWidth, targetHeight, textureWidth, textureHeight;
            /**
             * Written in onFrame, which the renderer sink may call off the UI thread, and read by
             * updateAspect() and updateState().
             */
            private volatile int frameWidth, frameHeight;
            private volatile long lastFrameTime;
            private long shownPeerId;
            private boolean speaking;
            private float speakingProgress;
            private long lastDrawTime;
            /**
             * aspect is the latest known width / height, with 0 meaning unknown; layoutAspect is
             * the value the last relayout used.
             */
            float aspect = 0f, layoutAspect = 0f;
            boolean hasLayout;
            /**
             * Time the tile entered pending, for the promotion timeout.
             */
            long pendingSince;
            float fromShown, toShown;
            final float[] fromRect = new float[4], toRect = new float[4], currentRect = new float[4];
            /**
             * Records each frame's time and rotated size, then forwards the frame to the renderer
             * when there is a texture view.
             */
            private final VideoSink frameSink = new VideoSink() {
                @Override
                public void onFrame(VideoFrame frame) {
                    lastFrameTime = SystemClock.elapsedRealtime();
                    frameWidth = frame.getRotatedWidth();
                    frameHeight = frame.getRotatedHeight();
                    VoIPTextureView view = textureView;
                    if (view != null) view.renderer.onFrame(frame);
                }
            };

            /**
             * Video tiles set up a renderer on the shared EGL context. Its first-frame and
             * resolution callbacks move to the UI thread and ask the mosaic to update, so new
             * aspects are picked up sooner than the next tick. Subscription comes last, after the
             * texture view exists.
             */
            public Tile(android.content.Context context, String key, @Nullable ChatObject.VideoParticipant video) {
                super(context);
                this.key = key;
                this.video = video;
                setBackgroundColor(0xff1b1f23);
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(4));
                    }
                });
                setClipToOutline(true);
                if (video != null) {
                    textureView = new VoIPTextureView(context, false, false, false, false);
                    textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    textureView.renderer.setEnableHardwareScaler(true);
                    textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
                    textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                        @Override
                        public void onFirstFrameRendered() {
                            AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                        }

                        @Override
                        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                            AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                        }
                    });
                    if (textureView.backgroundView != null) textureView.backgroundView.setVisibility(GONE);
                    addView(textureView);
                } else {
                    textureView = null;
                }
                avatarView = new CallPipAvatarView(context);
                addView(avatarView);
                nameView = new TextView(context);
                nameView.setTextColor(Color.WHITE);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                nameView.setSingleLine();
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
                addView(nameView);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(AndroidUtilities.dp(2));
                borderPaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
                setWillNotDraw(false);
                subscribe();
            }

            /**
             * Widens the tile size to the video's aspect so the texture covers it: a 400 x 400
             * tile with aspect 1.78 gives 712 x 400. With no known aspect the tile size is used as
             * is. A new layout is requested only when the result changes.
             */
            public void setTargetSize(int width, int height) {
                targetWidth = width;
                targetHeight = height;
                int w = Math.max(1, width), h = Math.max(1, height);
                if (aspect > 0) {
                    if ((float) w / h > aspect) h = Math.round(w / aspect);
                    else w = Math.round(h * aspect);
                }
                if (w != textureWidth || h != textureHeight) {
                    textureWidth = w;
                    textureHeight = h;
                    requestLayout();
                }
            }

            /**
             * The avatar fills the tile. The texture view is measured at the cover size from
             * setTargetSize(), or at the tile size before that is known, and only when it changes.
             */
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(width, height);
                avatarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(12)), MeasureSpec.EXACTLY),
                        MeasureSpec.UNSPECIFIED);
                if (textureView != null) {
                    int viewWidth = textureWidth > 0 ? textureWidth : width;
                    int viewHeight = textureHeight > 0 ? textureHeight : height;
                    if (textureView.getMeasuredWidth() != viewWidth || textureView.getMeasuredHeight() != viewHeight
                            || textureView.isLayoutRequested()) {
                        textureView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                    }
                }
            }

            /**
             * The texture is centred and scaled by the larger of the two ratios, and the outline
             * clip crops the overflow. 712 x 400 in a 400 x 400 tile gives scale max(0.56, 1) = 1,
             * cropping 156 px on each side. The name is hidden on tiles smaller than 72 x 48 dp.
             */
            @Override
            public void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int width = right - left, height = bottom - top;
                avatarView.layout(0, 0, width, height);
                if (textureView != null) {
                    int textureWidth = textureView.getMeasuredWidth(), textureHeight = textureView.getMeasuredHeight();
                    int textureLeft = (width - textureWidth) / 2, textureTop = (height - textureHeight) / 2;
                    textureView.layout(textureLeft, textureTop, textureLeft + textureWidth, textureTop + textureHeight);
                    float scale = Math.max((float) width / textureWidth, (float) height / textureHeight);
                    textureView.setScaleX(scale);
                    textureView.setScaleY(scale);
                }
                nameView.setVisibility(width >= AndroidUtilities.dp(72) && height >= AndroidUtilities.dp(48) ? VISIBLE : GONE);
                int nameTop = height - AndroidUtilities.dp(6) - nameView.getMeasuredHeight();
                nameView.layout(AndroidUtilities.dp(6), nameTop, AndroidUtilities.dp(6) + nameView.getMeasuredWidth(),
                        nameTop + nameView.getMeasuredHeight());
                invalidateOutline();
            }

            /**
             * The speaking border moves toward its target by delta / 150 of the remaining distance
             * per frame, with delta capped at 48 ms and 16 ms assumed for the first frame, so a 16
             * ms frame covers about 11%. Drawing repeats until it is within 0.01, then it snaps to
             * the target and resets the clock. The border shows only while video is shown.
             */
            @Override
            public void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                long now = SystemClock.uptimeMillis();
                long delta = lastDrawTime == 0 ? 16 : Math.min(48, now - lastDrawTime);
                lastDrawTime = now;
                float target = speaking && videoShown ? 1f : 0f;
                speakingProgress += (target - speakingProgress) * Math.min(1f, delta / 150f);
                if (speakingProgress > 0.01f) {
                    float inset = borderPaint.getStrokeWidth() / 2f;
                    borderRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
                    borderPaint.setAlpha((int) (255 * speakingProgress));
                    canvas.drawRoundRect(borderRect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), borderPaint);
                }
                if (Math.abs(target - speakingProgress) > 0.01f) {
                    invalidate();
                } else {
                    speakingProgress = target;
                    lastDrawTime = 0;
                }
            }

            /**
             * True only for the placeholder, since video tiles always create a texture view.
             */
            public boolean isAvatar() {
                return textureView == null;
            }

            /**
             * Snapshots the tile's current interpolated state as the start of the next animation.
             */
            public void captureFrom(float progress) {
                getRect(progress, fromRect);
                fromShown = getShown(progress);
            }

            /**
             * Linear in progress; the easing comes from the animator's interpolator.
             */
            public void getRect(float progress, float[] out) {
                for (int i = 0; i < 4; i++) out[i] = fromRect[i] + (toRect[i] - fromRect[i]) * progress;
            }

            public float getShown(float progress) {
                return fromShown + (toShown - fromShown) * progress;
            }

            /**
             * Switches between video and avatar by hiding the avatar that covers the texture. It
             * is a no-op when unchanged, so the log line marks only transitions.
             */
            private void setVideoShown(boolean shown) {
                if (videoShown == shown) return;
                videoShown = shown;
                avatarView.setVisibility(shown ? GONE : VISIBLE);
                if (BuildVars.LOGS_ENABLED && textureView != null) {
                    long frameAge = lastFrameTime == 0 ? -1 : SystemClock.elapsedRealtime() - lastFrameTime;
                    FileLog.d("group call pip: " + key + (shown ? " video" : " avatar")
                            + ", last frame " + frameAge + " ms ago"
                            + ", subscribed " + (subscribedParticipant != null)
                            + ", rendered " + textureView.renderer.isFirstFrameRendered());
                }
                invalidate();
            }

            /**
             * Retries the subscription on each call in case addExtraRemoteSink failed before.
             * Video is shown while frames flow (first frame rendered, last frame under 1.5 s old).
             * It is also shown for up to 1.2 s after creation while a first frame is awaited on an
             * unpaused stream; otherwise the avatar is shown.
             */
            public void updateState(VoIPService service, ChatObject.Call call, long now, long speakerId) {
                if (subscribedParticipant == null) subscribe();
                boolean streaming = textureView != null && subscribedParticipant != null
                        && textureView.renderer.isFirstFrameRendered()
                        && now - lastFrameTime < STALL_MS;
                boolean starting = textureView != null && subscribedParticipant != null
                        && !textureView.renderer.isFirstFrameRendered() && video != null
                        && !isStreamPaused(video) && now - createdAt < FIRST_FRAME_WAIT_MS;
                setVideoShown(streaming || starting);

                // Video tiles name their own participant, and the placeholder uses the peer chosen
                // by MosaicView.update(); showPeer runs only when that peer changes.
                long peerId = video != null ? MessageObject.getPeerId(video.participant.peer) : speakerId;
                if (peerId != shownPeerId) {
                    shownPeerId = peerId;
                    showPeer(service.getAccount(), peerId);
                }
                // The peer counts as speaking only if it is both in participants and in
                // currentSpeakingPeers; only then is its amplitude passed on.
                TLRPC.GroupCallParticipant participant = call.participants.get(peerId);
                boolean isSpeaking = participant != null && call.currentSpeakingPeers.get(peerId, null) != null;
                avatarView.setSpeaking(isSpeaking, isSpeaking ? participant.amplitude : 0f);
                if (speaking != isSpeaking) {
                    speaking = isSpeaking;
                    invalidate();
                }
            }

            /**
             * A stream with no description counts as paused.
             */
            private boolean isStreamPaused(ChatObject.VideoParticipant vp) {
                TLRPC.TL_groupCallParticipantVideo info = vp.presentation ? vp.participant.presentation : vp.participant.video;
                return info == null || info.paused;
            }

            /**
             * Tries three sources in order: the size of the last delivered frame, then the
             * renderer's rotated frame size after its first frame. Only when asked and with
             * nothing known yet, it falls back to the participant's advertised aspectRatio. A
             * metadata value stays until a frame size replaces it.
             */
            public void updateAspect(boolean fromParticipant) {
                if (frameWidth > 0 && frameHeight > 0) {
                    aspect = frameWidth / (float) frameHeight;
                    return;
                }
                VoIPTextureView view = textureView;
                if (view != null && view.renderer.isFirstFrameRendered()
                        && view.renderer.rotatedFrameWidth > 0 && view.renderer.rotatedFrameHeight > 0) {
                    aspect = view.renderer.rotatedFrameWidth / (float) view.renderer.rotatedFrameHeight;
                    return;
                }
                if (fromParticipant && aspect <= 0 && video != null && video.aspectRatio > 0) {
                    aspect = video.aspectRatio;
                }
            }

            /**
             * Does nothing once subscribed. The participant and presentation flag that were used
             * are remembered, so unsubscribe() removes exactly that sink even if video is later
             * replaced.
             */
            private void subscribe() {
                VoIPService service = VoIPService.getSharedInstance();
                if (video == null || textureView == null || subscribedParticipant != null || service == null) return;
                if (service.addExtraRemoteSink(video.participant, video.presentation, frameSink)) {
                    subscribedParticipant = video.participant;
                    subscribedPresentation = video.presentation;
                }
            }

            /**
             * Always clears the subscription, so a later updateState() may subscribe again.
             */
            public void unsubscribe() {
                VoIPService service = VoIPService.getSharedInstance();
                if (subscribedParticipant != null && service != null) {
                    service.removeExtraRemoteSink(subscribedParticipant, subscribedPresentation, frameSink);
                }
                subscribedParticipant = null;
            }

            /**
             * Ignores callbacks from fading tiles or from tiles of a mosaic that is no longer
             * current.
             */
            private void onVideoChanged() {
                MosaicView view = mosaic;
                if (view != null && (view.tiles.contains(this) || view.pending.contains(this))) {
                    view.update(false);
                }
            }

            /**
             * Leaves the tile unable to render; stop(), finishRemoving() and the pending cleanup
             * in update() detach it right after.
             */
            public void release() {
                unsubscribe();
                if (textureView != null) textureView.renderer.release();
            }

            /**
             * Peers that are not user dialogs are looked up as chats under -peerId, and a chat
             * that cannot be found gives an empty name.
             */
            private void showPeer(int account, long peerId) {
                MessagesController controller = MessagesController.getInstance(account);
                TLObject object;
                String name;
                if (DialogObject.isUserDialog(peerId)) {
                    object = controller.getUser(peerId);
                    name = UserObject.getUserName((TLRPC.User) object);
                } else {
                    object = controller.getChat(-peerId);
                    name = object != null ? ((TLRPC.Chat) object).title : "";
                }
                avatarView.setPeer(account, object);
                nameView.setText(name);
            }
        }
    }

    /**
     * Clears the field before close(), so nothing reaches a session that is being closed through
     * this instance.
     */
    private void release() {
        PipSession session = this.session;
        if (session != null) {
            this.session = null;
            session.close();
        }
    }

    /**
     * Lets RtmpStreamPipContent update first. With no service, no group call or a hangup in
     * progress, the instance is cleared and its session closed. Otherwise one instance is kept and
     * an inactive session is replaced. onBubbleChanged() then pushes the current bubble state into
     * the new session. Finally the planned aspect is refreshed and the session is asked for an
     * update.
     */
    public static void update() {
        RtmpStreamPipContent.update();
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null || service.groupCall == null || service.isHangingUp()) {
            GroupCallPipContent released = instance;
            if (released != null) {
                instance = null;
                released.release();
            }
            return;
        }
        if (instance == null) instance = new GroupCallPipContent();
        GroupCallPipContent content = instance;
        if (content.session == null || !content.session.isActive()) {
            content.session = PipSessionManager.getInstance().createSession(content);
            onBubbleChanged();
        }
        content.planAspect();
        content.session.requestUpdate();
    }

    /**
     * Runs only while no mosaic exists, to estimate the window shape before entry. Streams without
     * a known aspectRatio contribute 0, and with no videos a single 0 entry is solved. Aspects are
     * rounded to hundredths in the signature, so two 16:9 cameras give "keyA:178;keyB:178;" and
     * changes under 0.005 do not re-solve.
     */
    private void planAspect() {
        if (mosaic != null) return;
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        if (service == null || call == null) return;
        ArrayList<ChatObject.VideoParticipant> videos = collectVideos(call, service.getSelfId());
        float[] aspects = new float[Math.max(1, videos.size())];
        float[] weights = new float[aspects.length];
        Arrays.fill(weights, 1f);
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            ChatObject.VideoParticipant vp = videos.get(i);
            aspects[i] = vp.aspectRatio > 0 ? vp.aspectRatio : 0;
            weights[i] = vp.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
            signature.append(keyOf(vp)).append(':').append(Math.round(aspects[i] * 100)).append(';');
        }
        String next = signature.toString();
        if (next.equals(plannedSignature)) return;
        plannedSignature = next;
        plannedAspect = MosaicSolver.solve(aspects, weights, MIN_ASPECT, MAX_ASPECT, null, 0f).aspect;
    }

    /**
     * The call dialog's fullscreen participant comes first, then the visible video participants in
     * order, skipping that same object; each must pass isVideoPresent().
     */
    private static ArrayList<ChatObject.VideoParticipant> collectVideos(ChatObject.Call call, long selfId) {
        ArrayList<ChatObject.VideoParticipant> result = new ArrayList<>();
        ChatObject.VideoParticipant pinned = GroupCallActivity.groupCallInstance != null
                ? GroupCallActivity.groupCallInstance.getFullscreenVideoParticipant() : null;
        if (pinned != null && isVideoPresent(call, pinned, selfId)) result.add(pinned);
        for (int i = 0; i < call.visibleVideoParticipants.size(); i++) {
            ChatObject.VideoParticipant vp = call.visibleVideoParticipants.get(i);
            if (vp == pinned) continue;
            if (isVideoPresent(call, vp, selfId)) result.add(vp);
        }
        return result;
    }

    @Nullable
    private static ChatObject.Call getCall() {
        VoIPService service = VoIPService.getSharedInstance();
        return service != null ? service.groupCall : null;
    }

    /**
     * Rejects the call's unavailable-video entry, own streams (by self flag or self id), peers no
     * longer in participants, and streams without a description or endpoint key.
     */
    private static boolean isVideoPresent(ChatObject.Call call, ChatObject.VideoParticipant vp, long selfId) {
        if (vp == call.videoNotAvailableParticipant || vp.participant == null || vp.participant.self) return false;
        long peerId = MessageObject.getPeerId(vp.participant.peer);
        if (peerId == selfId || call.participants.get(peerId) == null) return false;
        TLRPC.TL_groupCallParticipantVideo info = vp.presentation ? vp.participant.presentation : vp.participant.video;
        return info != null && keyOf(vp) != null;
    }

    /**
     * Returns the speaking peer with the latest lastSpeakTime, skipping self and null entries; 0
     * when nobody qualifies.
     */
    private static long pickSpeaker(ChatObject.Call call, long selfId) {
        long candidate = 0;
        long candidateTime = 0;
        for (int i = 0; i < call.currentSpeakingPeers.size(); i++) {
            TLRPC.GroupCallParticipant participant = call.currentSpeakingPeers.valueAt(i);
            long peerId = call.currentSpeakingPeers.keyAt(i);
            if (participant == null || peerId == selfId) continue;
            if (candidate == 0 || participant.lastSpeakTime > candidateTime) {
                candidate = peerId;
                candidateTime = participant.lastSpeakTime;
            }
        }
        return candidate;
    }

    /**
     * First peer in sortedParticipants that is not self, or the self id when there is none.
     */
    private static long pickParticipant(ChatObject.Call call, long selfId) {
        for (int i = 0; i < call.sortedParticipants.size(); i++) {
            long peerId = MessageObject.getPeerId(call.sortedParticipants.get(i).peer);
            if (peerId != selfId) return peerId;
        }
        return selfId;
    }

    /**
     * Presentation and camera streams of one participant get different keys, so each gets its own
     * tile.
     */
    @Nullable
    private static String keyOf(ChatObject.VideoParticipant vp) {
        return vp.presentation ? vp.participant.presentationEndpoint : vp.participant.videoEndpoint;
    }

    /**
     * Does nothing until update() has an active session. A bubble counts as shown whenever
     * GroupCallPip has an instance, and the overlay flag is read from it. When the bubble state is
     * passed on, the session owner's controller is asked to refresh.
     */
    public static void onBubbleChanged() {
        if (instance == null || instance.session == null || !instance.session.isActive()) return;
        GroupCallPip pip = GroupCallPip.getInstance();
        PipSession session = instance.session;
        boolean hasBubble = pip != null;
        boolean overlay = pip != null && pip.isOverlay();
        // Passes the bubble state to the session unless its state is 3; in state 2 the change is stored for later
        byte state = session.state;
        if (state != 3) {
            session.bubbleShown = hasBubble;
            session.bubbleOverlay = overlay;
            if (state == 2) {
                session.nextState = (byte) (hasBubble ? 1 : 0);
            } else {
                session.state = (byte) (hasBubble ? 1 : 0);
            }
            session.owner.controller.refresh();
        }
    }

}
