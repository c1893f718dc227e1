/*
 * Exposes whatever message MediaController reports as currently playing through the PipContent
 * contract, so that a floating picture-in-picture session can drive round-video playback. The
 * constructor registers this object with the PipSessionManager singleton. show attaches the
 * session to an activity and records the returned target, setHidden fades the session's renderer
 * view in or out, and onDismissed clears the target and tells MediaController. Every playback
 * query looks up the playing message again instead of caching it, so each answer reflects whatever
 * MediaController plays at the moment of the call. Most system, rewind and overlay hooks are empty
 * or return fixed values.
 */
package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.List;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;

public final class RoundVideoPip implements unnamed.PipContent {
    /**
     * Created once in the constructor and kept for the object's lifetime; dismissal, refresh,
     * frame access, hiding and showing all go through it.
     */
    private final unnamed.PipSession session;
    /**
     * Holds the value returned by show and is reset in onDismissed, so it is null before show,
     * after dismissal, or when show itself returned null.
     */
    @Nullable
    private unnamed.PrimaryVideo target;

    /**
     * A null result means nothing is playing: play, pause and seekTo then do nothing, and position
     * and duration report 0.
     */
    @Nullable
    private static MessageObject getMessage() {
        return MediaController.getInstance().getPlayingMessageObject();
    }

    public RoundVideoPip() {
        session = unnamed.PipSessionManager.getInstance().createSession(this);
    }

    public void close() {
        session.dismiss(true, false);
    }

    @Override
    public boolean resumesWithApp() {
        return false;
    }

    @Override
    public boolean pausesWhenAppHidden() {
        return false;
    }

    @Override
    public void play() {
        var message = getMessage();
        if (message != null) {
            MediaController.getInstance().playMessage(message);
        }
    }

    @Override
    public void pause() {
        var message = getMessage();
        if (message != null) {
            MediaController.getInstance().pauseMessage(message);
        }
    }

    @Override
    public boolean isPlaying() {
        // True only when a message is current and MediaController does not report it paused, so
        // having nothing to play counts as not playing.
        return getMessage() != null && !MediaController.getInstance().isMessagePaused();
    }

    @Override
    public void seekTo(long clock) {
        var message = getMessage();
        // clock is in milliseconds, the same unit getDuration returns, and becomes a fraction from
        // 0 to 1; for example, 4500 against a 9000 ms duration seeks to 0.5. A duration of 0 skips
        // the seek, which avoids dividing by zero.
        long duration = getDuration();
        if (message != null && duration > 0) {
            MediaController.getInstance().seekToProgress(message, (float) clock / (float) duration);
        }
    }

    @Override
    public long getCurrentPosition() {
        var message = getMessage();
        if (message != null) {
            // The position is the progress fraction times the duration in seconds, converted to
            // milliseconds; for example, 12 s at 0.25 progress gives 3000 ms, and the cast drops
            // any fraction of a millisecond.
            return (long) (message.getDuration() * (double) message.audioProgress * 1000D);
        }
        return 0;
    }

    @Override
    public long getDuration() {
        var message = getMessage();
        if (message != null) {
            return (long) (1000D * (double) message.getDuration());
        }
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public boolean isSecure() {
        var message = getMessage();
        if (message != null) {
            // Any one condition makes the content secure: a view-once round, a message marked
            // noforwards, an encrypted dialog, or a peer that forbids forwarding. Because && binds
            // tighter than ||, the messageOwner null check guards only the noforwards read.
            return message.isRoundOnce() ||
                message.messageOwner != null && message.messageOwner.noforwards ||
                DialogObject.isEncryptedDialog(message.getDialogId()) ||
                MessagesController.getInstance(message.currentAccount).isPeerNoForwards(message.getDialogId());
        }
        return false;
    }

    @Override
    public int getFloatingShape() {
        return 1;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Nullable
    public unnamed.PrimaryVideo getTarget() {
        return target;
    }

    @Override
    public void restorePrimary(SurfaceTexture renderTarget) {
        // The texture is released here instead of being handed to a primary view, which fits
        // isPrimaryVisible returning false.
        renderTarget.release();
    }

    @Override
    public void getSystemActions(List actions, int size) {
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public void onSystemAction(int id) {
    }

    @Override
    public boolean isOverlayAllowed() {
        return false;
    }

    @Nullable
    @Override
    public View createSystemView(Context context) {
        return null;
    }

    @Override
    public void onSystemEntered(View view) {
    }

    @Override
    public void onSystemEnter(View view) {
    }

    @Override
    public void onSystemExit(View view) {
    }

    @Nullable
    @Override
    public Player getMediaSessionPlayer() {
        return null;
    }

    @Override
    public void onExpandRequested() {
    }

    public void invalidate() {
        session.refresh();
    }

    @Override
    public void onDismissed() {
        target = null;
        // target is cleared before MediaController is notified, so getTarget returns null during
        // and after that callback.
        MediaController.getInstance().onRoundPipDismissed(this, session.owner);
    }

    @Override
    public void restorePrimary(SurfaceTexture renderTarget, @Nullable Bitmap bitmap) {
        // The bitmap is ignored; both overloads only release the texture.
        restorePrimary(renderTarget);
    }

    @Override
    public void releasePrimary(unnamed.PrimaryVideo primary) {
    }

    @Nullable
    public Bitmap getCurrentFrame() {
        // Returns null whenever the session has no renderer.
        if (session.renderer != null) {
            return session.renderer.getFrame();
        }
        return null;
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

    @Override
    public void drawFloatingOverlay(Canvas canvas, int absoluteX, int absoluteY) {
    }

    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean needsPipOutsideApp() {
        return false;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return false;
    }

    @Override
    public boolean isPrimaryVisible() {
        return false;
    }

    @Override
    public void getPrimaryVideoRect(Rect rect) {
        // An empty rect fits the report that no primary video is visible.
        rect.setEmpty();
    }

    @Override
    public int getContentWidth() {
        // Width and height are both 1, which gives a square aspect ratio.
        return 1;
    }

    @Override
    public int getContentHeight() {
        return 1;
    }

    @Nullable
    public unnamed.PrimaryVideo show(Activity activity, Bitmap bitmap) {
        // Assigns and returns in one expression, so getTarget afterwards yields exactly what the
        // caller received, null included.
        return target = session
                .show(activity, bitmap, true);
    }

    public void setHidden(boolean hidden) {
        var renderer = session.renderer;
        // Nothing happens when there is no renderer or it is already in the requested state, so
        // repeated calls do not restart the animation. When the view is null, the hidden flag
        // stays unchanged, so a later call tries again.
        if (renderer != null && renderer.hidden != hidden) {
            if (renderer.view != null) {
                renderer.hidden = hidden;
                if (renderer.hidden) {
                    // Rendering stops before the fade-out; this method never restarts it when
                    // showing.
                    renderer.stopRendering();
                }
                if (renderer.animator != null) {
                    // Cancels a running animation so that two animators do not fight over the same
                    // view's alpha and scale.
                    renderer.animator.cancel();
                }
                renderer.animator = new AnimatorSet();
                renderer.animator.setDuration(150);
                renderer.animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
                // Hiding fades to alpha 0 at 80% scale over 150 ms; showing returns to full alpha
                // and scale.
                renderer.animator.playTogether(
                        ObjectAnimator.ofFloat(renderer.view, View.ALPHA, hidden ? 0f : 1f),
                        ObjectAnimator.ofFloat(renderer.view, View.SCALE_X, hidden ? 0.8f : 1f),
                        ObjectAnimator.ofFloat(renderer.view, View.SCALE_Y, hidden ? 0.8f : 1f)
                );
                renderer.animator.start();
            }
        }
    }
}
