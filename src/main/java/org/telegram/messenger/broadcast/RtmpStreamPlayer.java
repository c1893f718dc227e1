/*
 * Plays a live stream of framed media parts by appending each part's MP4 slice to an ExoPlayer
 * playlist on a dedicated handler thread. Public methods post their work to that thread, and
 * BroadcastController drives fetching through the Host callbacks (loadPart, requestLiveEdge,
 * schedule, deliver). deliver turns each part into a playlist item and records its stream start
 * time in itemTimestamps at the same index. A 100 ms poll trims played items, maps the player
 * position back to stream time for the controller, and attaches or detaches the video surface
 * depending on whether the output is watched. release stops the controller, the player and the
 * thread, after which failed posts fall back to running callbacks directly.
 */
package org.telegram.messenger.broadcast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

public final class RtmpStreamPlayer implements BroadcastController.Host {

    private static final String TAG = "[RtmpStream] ";

    /**
     * Sets the playback and rebuffer thresholds to 200 ms and the minimum buffer to five times
     * that, 1000 ms, in createPlayer.
     */
    private static final int BUFFER_FOR_PLAYBACK_MS = 200;

    /**
     * Written into every audio track format by PartExtractor, so each part reports the same
     * maximum input size to the audio decoder.
     */
    private static final int AUDIO_MAX_INPUT_SIZE = 8192;

    // For this long after video is toggled, playback position is only reported while playing.
    private static final long VIDEO_TOGGLE_GRACE_MS = 500;
    // Delay before video is turned off once it stops being watched; turning it on is immediate.
    private static final long VIDEO_OFF_DELAY_MS = 1500;

    /**
     * onStreamChannels is fed by the network through notifyStreamChannels; onRejoinRequested is
     * fired when the controller calls requestRejoin.
     */
    public interface Listener {
        void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels);
        void onRejoinRequested();
    }

    /**
     * getSurface is read whenever video is attached, isWatched is polled every 100 ms by
     * updateVideoEnabled, and onVideoSizeChanged is only called with positive width and height.
     */
    public interface VideoOutput {
        Surface getSurface();
        boolean isWatched();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees);
    }

    /**
     * The player is built on this thread's looper, so every ExoPlayer call must run on it; the
     * public methods reach it through handler.
     */
    private final HandlerThread thread;
    private final Handler handler;

    private final BroadcastNetwork network;
    private final BroadcastController controller;
    private final Listener listener;
    /**
     * Chooses between voice-communication and media audio attributes in createPlayer.
     */
    private final boolean callAudio;

    /**
     * Null until startNow has run and again after doRelease; every Host method that touches the
     * player checks for null first.
     */
    private ExoPlayer player;
    private VideoOutput videoOutput;
    private float volume = 1f;
    // Start timestamp of each media item in the player's playlist, kept in lockstep with `player`.
    private final ArrayDeque<Long> itemTimestamps = new ArrayDeque<>();
    // stream time (ms) to seek to once the next part is appended; -1 when no seek is pending.
    private long pendingSeekOffsetMs = -1;
    // last quality a part was appended at, to log quality transitions; -1 until the first part.
    private int lastDeliveredQuality = -1;
    /**
     * Mirrors Player.STATE_ENDED so deliver knows it must seek into the item it has just appended.
     */
    private boolean ended;
    /**
     * Set once by doRelease; startNow, pollPlayback and scheduled tasks check it and do nothing
     * afterwards.
     */
    private boolean released;
    /**
     * A single Runnable instance so doRelease can cancel the pending poll with removeCallbacks.
     */
    private final Runnable playbackPoll = this::pollPlayback;
    // Whether the video surface is attached to the player; parts keep being appended either way.
    private boolean videoEnabled = true;
    /**
     * Clock time when the output was first seen unwatched; -1 while it is watched.
     */
    private long unwatchedSinceMs = -1;
    /**
     * Clock time of the last video on/off switch; -1 if video has never been toggled.
     */
    private long videoToggledAtMs = -1;

    /**
     * The thread starts here but the player is not created until start() runs on it; the network
     * receives post and notifyStreamChannels as its callbacks.
     */
    public RtmpStreamPlayer(int currentAccount, TLRPC.InputGroupCall call, int dcId,
                            boolean callAudio, Listener listener) {
        this.callAudio = callAudio;
        this.listener = listener;

        thread = new HandlerThread("RtmpStreamPlayer");
        thread.start();
        handler = new Handler(thread.getLooper());

        network = new BroadcastNetwork(currentAccount, call, dcId, true, this::post, this::notifyStreamChannels);

        controller = new BroadcastController(this);
    }

    /**
     * Must be called before any part can be delivered, since deliver and the other Host methods
     * ignore calls while player is null.
     */
    public void start() {
        post(this::startNow);
    }

    /**
     * If the thread has already quit, handler.post fails and the callback is run directly on the
     * caller; otherwise it runs on the player thread after release.
     */
    public void release(Runnable callback) {
        postOrRun(callback, () -> doRelease(callback));
    }

    public void setVolume(float volume) {
        post(() -> {
            this.volume = volume;
            Player p = player;
            if (p != null) {
                p.setVolume(volume);
            }
        });
    }

    /**
     * Wi-Fi maps to network class 0, anything else to 1.
     */
    public void setNetworkClass(boolean wifi) {
        post(() -> controller.setNetworkClass(wifi ? 0 : 1));
    }

    public void rejoined() {
        post(controller::rejoined);
    }

    /**
     * Like release, the callback still runs on the caller if the thread has already quit.
     */
    public void setVideoOutput(VideoOutput output, Runnable callback) {
        postOrRun(callback, () -> applyVideoOutputNow(output, callback));
    }

    private void notifyStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
        Listener l = listener;
        if (l != null) {
            l.onStreamChannels(channels);
        }
    }

    /**
     * Does nothing if release was processed first; the first poll runs 100 ms after the controller
     * starts.
     */
    private void startNow() {
        if (released) {
            return;
        }
        createPlayer();
        controller.start();
        handler.postDelayed(playbackPoll, 100);
    }

    /**
     * The surface is attached only while video is enabled, and a video size already known is
     * replayed to the new output so it need not wait for the next change; callback always runs,
     * even when the output is unchanged.
     */
    private void applyVideoOutputNow(VideoOutput output, Runnable callback) {
        if (videoOutput != output) {
            videoOutput = output;
            Player p = player;
            if (p != null) {
                p.setVideoSurface(videoEnabled && output != null ? output.getSurface() : null);
                if (output != null) {
                    VideoSize videoSize = player.getVideoSize();
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        output.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees);
                    }
                }
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Load control: 1000 ms minimum buffer, 30 s maximum, 200 ms to start and 200 ms to resume
     * after rebuffering, set identically for local playback.
     */
    private void createPlayer() {
        ExoPlayer ep = new ExoPlayer.Builder(ApplicationLoader.applicationContext,
                new StreamRenderersFactory(ApplicationLoader.applicationContext))
                .setLooper(thread.getLooper())
                // Only 200 ms must be buffered before playback starts or resumes.
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(BUFFER_FOR_PLAYBACK_MS * 5, 30_000, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_MS)
                        .setBufferDurationsMsForLocalPlayback(BUFFER_FOR_PLAYBACK_MS * 5, 30_000, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_MS)
                        .build())
                .build();
        player = ep;

        // Call audio plays as voice communication, otherwise as media; audio focus is not handled.
        ep.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(callAudio ? C.USAGE_VOICE_COMMUNICATION : C.USAGE_MEDIA)
                .setContentType(callAudio ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), false);
        ep.setVolume(volume);
        ep.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                FileLog.e(TAG + "player error", error);
                itemTimestamps.clear();
                ExoPlayer p = player;
                if (p != null) {
                    p.clearMediaItems();
                    p.prepare();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                ended = state == Player.STATE_ENDED;
                if (player != null) {
                    log("player state " + stateName(state) + " at item " + player.getCurrentMediaItemIndex()
                            + "/" + itemTimestamps.size() + " +" + player.getCurrentPosition() + " ms");
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Zero-sized reports are skipped so the output only ever sees real dimensions.
                VideoOutput output = videoOutput;
                if (output != null && videoSize.width > 0 && videoSize.height > 0) {
                    output.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees);
                }
            }
        });
        // Covers an output that was set before the player existed.
        if (videoOutput != null && videoEnabled) {
            ep.setVideoSurface(videoOutput.getSurface());
        }
        // Playback begins as soon as the first prepared part has 200 ms buffered.
        ep.setPlayWhenReady(true);
    }

    /**
     * Re-posts itself every 100 ms until released; once player is null or released it stops
     * scheduling itself.
     */
    private void pollPlayback() {
        if (released || player == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        updateVideoEnabled(now);
        // Drop played items from the playlist, keeping only the one before the current item.
        int current = player.getCurrentMediaItemIndex();
        // Example: at index 3, items 0 and 1 are removed, the current item becomes index 1, and
        // two timestamps are polled to stay in step.
        if (current > 1) {
            player.removeMediaItems(0, current - 1);
            for (int i = 0; i < current - 1 && !itemTimestamps.isEmpty(); i++) {
                itemTimestamps.pollFirst();
            }
        }
        // Re-read because the removal above shifts the current index.
        int idx = player.getCurrentMediaItemIndex();
        long wall = -1;
        // Finds the current item's start time; e.g. an item starting at 60000 with position 350
        // gives wall 60350. wall stays -1 if the index has no timestamp, as right after the
        // playlist is cleared.
        int index = 0;
        for (Long itemStart : itemTimestamps) {
            if (index++ == idx) {
                wall = itemStart + Math.max(0, player.getCurrentPosition());
                break;
            }
        }
        boolean playing = player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
        if (wall >= 0) {
            // Never toggled counts as an infinite age, so reporting is unrestricted; e.g. 300 ms
            // after a toggle while buffering, nothing is reported.
            long toggleAge = videoToggledAtMs < 0 ? Long.MAX_VALUE : now - videoToggledAtMs;
            if (playing || toggleAge >= VIDEO_TOGGLE_GRACE_MS) {
                controller.updatePlayback(wall, playing);
            }
        }
        // Reposted even when no position was reported, so polling never stops before release.
        handler.postDelayed(playbackPoll, 100);
    }

    /**
     * Used only for log text; unknown states are printed as their number.
     */
    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "idle";
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return String.valueOf(state);
        }
    }

    // Turns video rendering off once it has been unwatched for VIDEO_OFF_DELAY_MS; turning it on
    // is immediate. The controller is told of every change.
    private void updateVideoEnabled(long now) {
        VideoOutput out = videoOutput;
        boolean watched = out != null && out.isWatched();
        if (watched) {
            unwatchedSinceMs = -1;
        } else if (unwatchedSinceMs < 0) {
            unwatchedSinceMs = now;
        }
        // Example: unwatched from 10000, video stays on at 11400 (1400 < 1500) and goes off at
        // 11500.
        boolean wantVideo = watched || (now - unwatchedSinceMs) < VIDEO_OFF_DELAY_MS;
        if (wantVideo == videoEnabled) {
            return;
        }
        videoEnabled = wantVideo;
        videoToggledAtMs = now;
        log("video " + (wantVideo ? "on" : "off"));
        // A null surface detaches video; parts keep being appended and decoded for audio.
        player.setVideoSurface(wantVideo && videoOutput != null ? videoOutput.getSurface() : null);
        controller.setVideoWatched(wantVideo);
    }

    /**
     * Idempotent, but callback runs on every call. The controller stops first so no more parts are
     * delivered, the poll is cancelled, and the player is released on its own thread before
     * quitSafely ends the looper; messages already due still run but see released.
     */
    private void doRelease(Runnable callback) {
        if (!released) {
            released = true;
            controller.stop();
            handler.removeCallbacks(playbackPoll);
            if (player != null) {
                player.release();
                player = null;
            }
            videoOutput = null;
            thread.quitSafely();
        }
        if (callback != null) {
            callback.run();
        }
    }

    // Controller -> host.

    @Override
    public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
        // Forwarded unchanged to the network.
        return network.loadPart(request, callback);
    }

    @Override
    public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
        network.requestLiveEdge(callback);
    }

    @Override
    public BroadcastController.Cancellable schedule(long delayMs, Runnable task) {
        Runnable body = () -> runIfNotReleased(task);
        handler.postDelayed(body, Math.max(0, delayMs));
        return () -> cancelScheduled(body);
    }

    @Override
    public void setPlaybackRate(float rate) {
        // Ignored while there is no player; the controller's rate change is applied as the
        // playback speed.
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(rate));
        }
    }

    @Override
    public void setUnifiedPosition(long streamOffsetMs) {
        if (player == null) {
            return;
        }
        // Clear the playlist now and remember the stream offset to seek to once the next part
        // is appended.
        itemTimestamps.clear();
        player.clearMediaItems();
        // Consumed by deliver, because the now empty itemTimestamps makes the next part a startup.
        pendingSeekOffsetMs = streamOffsetMs;
    }

    @Override
    public void deliver(BroadcastController.Segment part) {
        if (player == null) {
            return;
        }
        // Parts whose header fails to parse or has no slice are logged and dropped, leaving the
        // playlist untouched.
        BroadcastPartHeader header = BroadcastPartHeader.parse(part.data, part.length);
        if (header == null || header.sliceLength <= 0) {
            log("bad part " + part.timestampMs);
            return;
        }

        // Cut the media slice out of the framed part and play it through ExoPlayer's MP4 extractor.
        byte[] slice = Arrays.copyOfRange(part.data, header.sliceOffset, header.sliceOffset + header.sliceLength);
        // The URI only names the item; the bytes come from buildByteSource over the copied slice,
        // so the source does not depend on part.data afterwards.
        ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(() -> buildByteSource(slice), RtmpStreamPlayer::newExtractors)
                .createMediaSource(MediaItem.fromUri(Uri.parse("tgstream://part/" + part.timestampMs)));
        if (part.quality != lastDeliveredQuality) {
            log("quality " + lastDeliveredQuality + " -> " + part.quality + " at " + part.timestampMs);
            lastDeliveredQuality = part.quality;
        }
        // The playlist is empty for the first part, after setUnifiedPosition, or after a player
        // error.
        boolean startup = itemTimestamps.isEmpty();
        player.addMediaSource(source);
        itemTimestamps.addLast(part.timestampMs);
        if (startup) {
            // Start at the pending stream offset if one is set, else at the start of the part.
            long seekMs = pendingSeekOffsetMs >= 0 ? Math.max(0, pendingSeekOffsetMs - part.timestampMs) : 0;
            pendingSeekOffsetMs = -1;
            // Seeks to the first item, then prepares so the player loads it.
            player.seekTo(0, seekMs);
            player.prepare();
        } else if (ended) {
            // Playback ran out of items; continue from the newest one.
            ended = false;
            // The last index is the part just appended.
            player.seekTo(itemTimestamps.size() - 1, 0);
        }
    }

    @Override
    public void requestRejoin() {
        // Forwards the controller's request to the listener, if one was given.
        if (listener != null) {
            listener.onRejoinRequested();
        }
    }

    @Override
    public long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public final void play(long seq, long timestampMs, int videoAttennuation) {
        // Playback is driven by ExoPlayer through deliver().
    }

    @Override
    public void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d(TAG + message);
        }
    }

    // Threading helpers for the player thread; scheduled tasks are dropped once released.

    private void post(Runnable r) {
        handler.post(r);
    }

    /**
     * The fallback runs on the caller's thread only when posting fails.
     */
    private void postOrRun(Runnable fallback, Runnable r) {
        if (!handler.post(r) && fallback != null) {
            fallback.run();
        }
    }

    private void runIfNotReleased(Runnable r) {
        if (!released) {
            r.run();
        }
    }

    private void cancelScheduled(Runnable r) {
        handler.removeCallbacks(r);
    }

    // Renderers for short standalone parts.
    private static final class StreamRenderersFactory extends DefaultRenderersFactory {
        public StreamRenderersFactory(Context context) {
            super(context);
        }

        @Override
        public void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
                long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
            out.add(new StreamVideoRenderer(new MediaCodecVideoRenderer.Builder(context)
                    .setCodecAdapterFactory(getCodecAdapterFactory())
                    .setMediaCodecSelector(mediaCodecSelector)
                    .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                    .setEnableDecoderFallback(enableDecoderFallback)
                    .setEventHandler(eventHandler)
                    .setEventListener(eventListener)
                    .setMaxDroppedFramesToNotify(50)));
        }

        @Override
        public void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler,
                AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
            out.add(new MediaCodecAudioRenderer(context, getCodecAdapterFactory(), mediaCodecSelector,
                    enableDecoderFallback, eventHandler, eventListener, audioSink) {
                @Override
                public DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat, boolean allowMimeChange) {
                    // Where the decoder would be reused with a flush, reuse it without one.
                    DecoderReuseEvaluation evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat, allowMimeChange);
                    // No discard reasons are given with the new result; every other result from
                    // the superclass is returned unchanged.
                    return evaluation.result == DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_FLUSH
                            ? new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION, 0)
                            : evaluation;
                }
            });
        }
    }

    // Video renderer that never uses a detached or placeholder surface.
    private static final class StreamVideoRenderer extends MediaCodecVideoRenderer {
        public StreamVideoRenderer(Builder builder) {
            super(builder);
        }

        @Override
        public boolean shouldUseDetachedSurface(MediaCodecInfo codecInfo) {
            return false;
        }

        @Override
        public boolean shouldUsePlaceholderSurface(MediaCodecInfo codecInfo) {
            return false;
        }
    }

    // Extractors for a single part.
    private static Extractor[] newExtractors() {
        return new Extractor[] {new PartExtractor()};
    }

    // MP4 extractor that rewrites the audio track's format.
    private static final class PartExtractor extends ForwardingExtractor {
        public PartExtractor() {
            super(new Mp4Extractor());
        }

        @Override
        public void init(ExtractorOutput output) {
            super.init(new ForwardingExtractorOutput(output) {
                @Override
                public TrackOutput track(int id, int type) {
                    TrackOutput track = super.track(id, type);
                    if (type != C.TRACK_TYPE_AUDIO) {
                        return track;
                    }
                    // Drop the encoder delay and padding of every part and fix its maximum input size.
                    return new ForwardingTrackOutput(track) {
                        @Override
                        public void format(Format format) {
                            super.format(format.buildUpon()
                                    .setEncoderDelay(0)
                                    .setEncoderPadding(0)
                                    .setMaxInputSize(RtmpStreamPlayer.AUDIO_MAX_INPUT_SIZE)
                                    .build());
                        }
                    };
                }
            });
        }
    }

    /**
     * Called by the source factory whenever a DataSource is needed; each one reads the same slice
     * array.
     */
    private static DataSource buildByteSource(byte[] bytes) {
        return new ByteArrayDataSource(bytes);
    }
}
