/*
 * Fetches one-second parts of a live stream through a host and hands them to a player, in one of
 * two modes. Watchers load single parts at an adaptive quality and play them through a unified
 * position; listeners load an audio part plus one video part per requested endpoint, then announce
 * each segment with a server-time play order. Control runs start → requestEdge → onLiveEdge → pump
 * → issue → onAnswer → deliverReady, with every host answer re-posted through host.schedule at
 * zero delay and dropped if its generation or issue id is stale. The loads map, inFlightCount,
 * deliveredEndMs/pendingStartMs and the per-network estimators are shared by all paths. A 100 ms
 * abandon timer re-issues slow loads lower, stalls raise the target latency, and watchers speed up
 * playback to catch up.
 */
package org.telegram.messenger.broadcast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lifecycle is construct, start, feed updatePlayback (and rejoined after a rejoin request), then
 * stop; the state field moves IDLE → WAITING_EDGE → RUNNING, may go to REJOINING and back, and
 * stop makes it STOPPED for good.
 */
public final class BroadcastController {

    /**
     * Levels index SEED_BITRATES and bitrateHistory, so they must stay within 0..2.
     */
    public static final int QUALITY_THUMBNAIL = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_FULL = 2;

    /**
     * Handles returned by the host for timers and part requests; the private cancel helper skips
     * null handles.
     */
    public interface Cancellable {
        void cancel();
    }

    public interface LiveEdgeCallback {
        void onLiveEdge(long liveStreamDurationMs);
    }

    /**
     * Every side effect and every clock read goes through this interface; the controller reads
     * time only via nowMs.
     */
    public interface Host {
        long nowMs();

        /**
         * Host answers are always re-posted here with delay 0 before they touch controller state.
         */
        Cancellable schedule(long delayMs, Runnable task);

        void requestLiveEdge(LiveEdgeCallback callback);

        /**
         * The returned handle is kept only if the request is still in flight when loadPart
         * returns; if the answer was already processed, the handle is discarded.
         */
        Cancellable loadPart(PartRequest request, PartCallback callback);

        void deliver(Segment segment);

        void setUnifiedPosition(long unifiedMs);

        void setPlaybackRate(float rate);

        void requestRejoin();

        // A listener segment play order: play the segment at `timestampMs` at
        // server time `serverMs`, starting `offsetMs` into it.
        void play(long timestampMs, long serverMs, int offsetMs);

        void log(String message);
    }

    /**
     * Listener segments are also kept in unplayed, and a finished refetch replaces entries of
     * videoParts in place after delivery.
     */
    public static final class Segment {
        public final long timestampMs;
        public final int quality; // 0..2, 0 for listener segments (video is in videoParts)
        // null for segments that only carry re-fetched video parts.
        public final byte[] data;
        public final int length;
        public final int durationMs;
        public final ArrayList<VideoPart> videoParts = new ArrayList<>();

        public Segment(long timestampMs, int quality, byte[] data, int length, int durationMs) {
            this.timestampMs = timestampMs;
            this.quality = quality;
            this.data = data;
            this.length = length;
            this.durationMs = durationMs;
        }
    }

    public static final class VideoPart {
        public final String endpointId;
        public final int channel;
        public final int quality;
        public final byte[] data;
        public final int length;

        public VideoPart(String endpointId, int channel, int quality, byte[] data, int length) {
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
            this.data = data;
            this.length = length;
        }
    }

    /**
     * Watcher loads use channel 1 with the chosen level, listener audio uses channel 0 and quality
     * 0, and video parts and refetches use their own channel and quality.
     */
    public static final class PartRequest {
        public final long timestampMs;
        public final int videoChannel;
        public final int videoQuality;

        public PartRequest(long timestampMs, int videoChannel, int videoQuality) {
            this.timestampMs = timestampMs;
            this.videoChannel = videoChannel;
            this.videoQuality = videoQuality;
        }

        @Override
        public String toString() {
            return "part{" + timestampMs + ", ch=" + videoChannel + ", q=" + videoQuality + "}";
        }
    }

    /**
     * Instances are immutable; withDuration and withAudioInfo return copies.
     */
    public static final class PartAnswer {
        public static final int DATA = 0;
        public static final int NOT_READY = 1;
        public static final int RESYNC = 2;
        public static final int REJOIN = 3;

        public final int type;
        public final byte[] data;
        public final int length;
        public final long responseTimestampMs;
        public final int durationMs;
        // Listener answers only: channel per video endpoint; null when unknown.
        public final Map<String, Integer> videoChannels;

        private PartAnswer(int type, byte[] data, int length, long responseTimestampMs) {
            this(type, data, length, responseTimestampMs, 0, null);
        }

        private PartAnswer(int type, byte[] data, int length, long responseTimestampMs, int durationMs, Map<String, Integer> videoChannels) {
            this.type = type;
            this.data = data;
            this.length = length;
            this.responseTimestampMs = responseTimestampMs;
            this.durationMs = durationMs;
            this.videoChannels = videoChannels;
        }

        public static PartAnswer data(byte[] data, int length, long responseTimestampMs) {
            return new PartAnswer(DATA, data, length, responseTimestampMs);
        }

        public static PartAnswer notReady(long responseTimestampMs) {
            return new PartAnswer(NOT_READY, null, 0, responseTimestampMs);
        }

        /**
         * The live stream duration travels in responseTimestampMs; resyncListener reads it from
         * there.
         */
        public static PartAnswer resync(long liveStreamDurationMs) {
            return new PartAnswer(RESYNC, null, 0, liveStreamDurationMs);
        }

        public static PartAnswer rejoin() {
            return new PartAnswer(REJOIN, null, 0, 0);
        }

        public PartAnswer withDuration(int durationMs) {
            return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
        }

        public PartAnswer withAudioInfo(int durationMs, Map<String, Integer> videoChannels) {
            return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
        }
    }

    public interface PartCallback {
        void onAnswer(PartAnswer answer);
    }

    /**
     * START_BUFFER_MS is the contiguous span needed before the first watcher handover, and
     * RESUME_BUFFER_MS the span needed after a stall.
     */
    static final long START_BUFFER_MS = 2000;
    static final long RESUME_BUFFER_MS = 2000;
    /**
     * MAX_BUFFER_MS caps how far pump fetches ahead of the playhead, and also how long a rejoin
     * may take before a resync.
     */
    static final long MAX_BUFFER_MS = 30000;
    static final long WINDOW_MS = 30000;
    /**
     * Base latency behind the edge; targetLatencyMs adds at most one STALL_LATENCY_STEP_MS to it.
     */
    static final long TARGET_LATENCY_MS = 3000;

    static final double BW_FACTOR = 0.95;
    // Stricter factor when switching up to a level above the last loaded one.
    static final double BW_UP_FACTOR = 0.7;

    /**
     * Period of the abandon timer, armed on first playback and re-armed until stop.
     */
    static final long ABANDON_CHECK_MS = 100;

    /**
     * Every load covers one part, and load timestamps are multiples of it through floorToPart.
     */
    static final long PART_MS = 1000;

    public static final int NETWORK_WIFI = 0;
    public static final int NETWORK_CELLULAR = 1;

    // Seeds of the per-level bitrate estimate.
    private static final long AUDIO_BITRATE = 100000;
    /**
     * In bits per second, the unit recordBitrate stores; levelBitrate returns the seed while a
     * level has no history.
     */
    private static final long[] SEED_BITRATES = {300_000, 1_000_000, 3_300_000};

    // How many segments may be loading at once.
    static final int MAX_LOADING_SEGMENTS = 2;

    /**
     * Buffer needed before the first listener announcement; later restarts need RESUME_BUFFER_MS.
     */
    static final long LISTENER_START_BUFFER_MS = 1000;
    static final long NOT_READY_RETRY_MS = 100;
    static final long EDGE_RETRY_MS = 1000;

    static final long PLAYBACK_POLL_MS = 100;
    static final long STALL_LATENCY_STEP_MS = 1000;

    // Playback-rate catch-up (watchers only).
    static final float CATCH_UP_RATE = 1.05f;
    /**
     * Hysteresis: catch-up starts when latency exceeds the target by more than 500 ms and stops
     * once the excess is 100 ms or less.
     */
    static final long CATCH_UP_START_MS = 500;
    static final long CATCH_UP_STOP_MS = 100;
    /**
     * Catch-up needs more than this much delivered ahead of the player position.
     */
    static final long CATCH_UP_MIN_BUFFER_MS = 1000;
    /**
     * An edge measurement older than this is refreshed before the rate is raised.
     */
    static final long CATCH_UP_EDGE_MAX_AGE_MS = 10_000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING_EDGE = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_REJOINING = 3;
    private static final int STATE_STOPPED = 4;

    /**
     * One announced listener segment with the server time it starts at.
     */
    private static final class Play {
        final long timestampMs;
        final long startMs; // server time it starts at
        final int offsetMs; // media into the segment
        final int durationMs;
        final Segment segment;

        public Play(Segment segment, long startMs, int offsetMs) {
            this.timestampMs = segment.timestampMs;
            this.startMs = startMs;
            this.offsetMs = offsetMs;
            this.durationMs = segment.durationMs;
            this.segment = segment;
        }

        /**
         * Example: startMs 5000, offsetMs 300, durationMs 800 gives an audio end of 5500, while
         * latestEndMs gives 5000 + 700 = 5700.
         */
        public long audioEndMs() {
            return startMs + Math.max(durationMs - offsetMs, 0);
        }

        public long latestEndMs() {
            return startMs + Math.max(PART_MS - offsetMs, 0);
        }
    }

    /**
     * maxQuality is clamped to at least minQuality, so a request of (1, 0) becomes (1, 1).
     */
    public static final class VideoChannelRequest {
        public final String endpointId;
        public final int minQuality;
        public final int maxQuality;

        public VideoChannelRequest(String endpointId, int minQuality, int maxQuality) {
            this.endpointId = endpointId;
            this.minQuality = minQuality;
            this.maxQuality = Math.max(minQuality, maxQuality);
        }
    }

    /**
     * One video part of a listener segment; issueId rises on each issue and cancel, so an answer
     * tagged with an older id is dropped.
     */
    private final class VideoLoad {
        final String endpointId;
        int channel;
        int quality;
        byte[] data;
        int length;
        int issueId;
        Cancellable request;
        Cancellable retry;
        long requestStartMs;
        /**
         * True when the request started with no other request in flight; only then is its answer
         * time a TTFB sample.
         */
        boolean startedOnIdleLink;

        public VideoLoad(String endpointId, int channel, int quality) {
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
        }

        public boolean isInFlight() {
            return request != null;
        }
    }

    /**
     * One part being fetched, stored in loads under timestampMs until it is handed over; a
     * non-null request means in flight, including the CANCELLED placeholder.
     */
    final class Load {
        final long timestampMs;
        int quality; // 0..2 upstream level, listener mode: 0
        byte[] data;
        int length;
        int durationMs;
        int issueId;
        Cancellable request;
        Cancellable retry;
        long requestStartMs;
        boolean startedOnIdleLink;
        // Listener part only: the video parts of this segment, per endpoint.
        final LinkedHashMap<String, VideoLoad> video = new LinkedHashMap<>();
        // Listener mode: bytes of the audio and all video parts, sampled at completion.
        long segmentBytes;
        long segmentStartMs;
        boolean segmentStartedOnIdleLink;

        public Load(long timestampMs) {
            this.timestampMs = timestampMs;
        }

        /**
         * Watcher loads have no video entries, so for them this equals isLoaded.
         */
        public boolean isComplete() {
            if (data == null) {
                return false;
            }
            for (VideoLoad vp : video.values()) {
                if (vp.data == null) {
                    return false;
                }
            }
            return true;
        }

        public boolean isInFlight() {
            return request != null;
        }

        public boolean isLoaded() {
            return this.data != null;
        }
    }

    // Re-fetch of one video part of an already delivered segment at a higher quality.
    final class Refetch {
        final Segment segment;
        final String endpointId;
        final int channel;
        final int quality;
        int issueId;
        Cancellable request;
        Cancellable retry;
        long requestStartMs;
        boolean startedOnIdleLink;

        public Refetch(Segment segment, String endpointId, int channel, int quality) {
            this.segment = segment;
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
        }
    }

    private final Host host;
    private final boolean listener;

    private int state = STATE_IDLE;
    /**
     * Captured at every issue and edge request and bumped by stop, so callbacks issued before stop
     * are ignored.
     */
    private int generation;

    /**
     * Undelivered parts sorted by timestamp; handover removes them from the lowest delivered
     * position upward.
     */
    private final TreeMap<Long, Load> loads = new TreeMap<>();
    /**
     * Counts every outstanding request: main loads, video parts and refetches. Each issue adds one
     * and each answer or cancel removes one; a request issued while it is zero counts as started
     * on an idle link.
     */
    private int inFlightCount;

    /**
     * deliveredEndMs is the timestamp of the next part to hand over, -1 before any start;
     * pendingStartMs is a start position still waiting for its buffer, -1 when none.
     */
    private long deliveredEndMs = -1;
    private long pendingStartMs = -1;

    /**
     * Timestamp of the next part pump will create a load for.
     */
    private long nextFetchMs;
    /**
     * Last live-edge value from the host; edgeNowMs extrapolates it with the elapsed host time.
     */
    private long liveEdgeMs;
    // Host time when liveEdgeMs was measured.
    private long liveEdgeAtMs;

    // The player's current unified position and whether it is playing.
    private long playerPositionMs = -1;
    private boolean playerIsPlaying;
    /**
     * While true, watcher handover waits for RESUME_BUFFER_MS ahead of the player position.
     */
    private boolean holdingForStall;
    // Set when playback was (re)started; a pause reported before playing is not a stall.
    private boolean awaitingPlayback;
    private int stallCount;

    /**
     * Bandwidth and abandon timing measure from the later of request start and this time, so
     * overlapping loads do not count the same interval twice.
     */
    private long lastLoadCompletedAtMs;
    /**
     * Watcher level of the last completed load; moving above it uses the stricter BW_UP_FACTOR.
     */
    private int lastLoadedQuality = -1;
    private Cancellable wakeTimer;
    private Cancellable edgeRetry;
    private Cancellable abandonTimer;
    /**
     * Gates abandon checks; the first play, reported by the player or announced in listener mode,
     * arms the abandon timer.
     */
    private boolean hasPlayed;

    // Playback rate applied last.
    private float playbackRate = 1.0f;
    private Cancellable listenerTimer;
    private long rejoinStartedAtMs;

    // One bandwidth estimator per network class.
    private int networkClass = NETWORK_WIFI;
    /**
     * Created lazily by estimatorOrCreate, so estimator() can return null.
     */
    private final EwmaBandwidthEstimator[] estimators = new EwmaBandwidthEstimator[2];
    // Set when an abandon replaced the class's estimator with a fresh one.
    private final boolean[] estimateReset = new boolean[2];
    // Per level, the bitrates of recently loaded parts — the level's bitrate estimate.
    static final int BITRATE_HISTORY = 10;
    /**
     * Ring buffer per level: bitrateHistoryNext is the slot to write next, and bitrateHistoryCount
     * saturates at BITRATE_HISTORY.
     */
    private final long[][] bitrateHistory = new long[3][BITRATE_HISTORY];
    private final int[] bitrateHistoryCount = new int[3];
    private final int[] bitrateHistoryNext = new int[3];
    /**
     * chooseQuality and watcher abandons never go below this level.
     */
    private final int minQuality = 1;
    /**
     * Ceiling for chooseQuality, set by setVideoWatched.
     */
    private int maxQuality = QUALITY_FULL;

    /**
     * How far into the first segment the first listener announcement starts; it counts only while
     * lastPlay is null.
     */
    private int listenerStartOffsetMs;
    private boolean listenerPlaying;
    private Play lastPlay;
    /**
     * Listener segments delivered to the host but not yet announced, in timestamp order.
     */
    private final ArrayDeque<Segment> unplayed = new ArrayDeque<>();
    private final ArrayList<VideoChannelRequest> videoRequests = new ArrayList<>();
    // Per endpoint: the quality of the last video part loaded for it.
    private final Map<String, Integer> lastVideoQuality = new HashMap<>();
    // Per endpoint: the quality last delivered, for logging quality changes.
    private final Map<String, Integer> deliveredVideoQuality = new HashMap<>();
    // The video channels from the latest listener answer.
    private Map<String, Integer> latestVideoChannels;
    private final ArrayList<Refetch> refetches = new ArrayList<>();
    /**
     * Keeps at most one edge refresh outstanding.
     */
    private boolean edgeRefreshInFlight;

    public BroadcastController(Host host) {
        this(host, false);
    }

    public BroadcastController(Host host, boolean listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Only an idle controller starts; after stop the state stays STOPPED and start does nothing.
     */
    public void start() {
        if (state != STATE_IDLE) {
            return;
        }
        host.log("start");
        requestEdge();
    }

    // Stops the controller: no more loads, timers or play calls.
    public void stop() {
        if (state == STATE_STOPPED) {
            return;
        }
        host.log("stop");
        state = STATE_STOPPED;
        // Stale answers arriving after this bump are ignored by the generation check.
        generation++;
        // Removes complete loads too, unlike the cancelLoads(false) used by resync and rejoin.
        cancelLoads(true);
        cancel(wakeTimer);
        cancel(edgeRetry);
        cancel(abandonTimer);
        cancel(listenerTimer);
        listenerTimer = null;
        abandonTimer = null;
        edgeRetry = null;
        wakeTimer = null;
        unplayed.clear();
        lastPlay = null;
        listenerPlaying = false;
        cancelRefetches();
    }

    // The player reports the unified position and whether it is playing.
    public void updatePlayback(long positionMs, boolean isPlaying) {
        this.playerPositionMs = positionMs;
        boolean wasPlaying = this.playerIsPlaying;
        this.playerIsPlaying = isPlaying;
        // The first report of playing arms the periodic abandon check.
        if (isPlaying && !hasPlayed) {
            hasPlayed = true;
            scheduleAbandonCheck();
        }
        if (state == STATE_STOPPED || pendingStartMs >= 0 || deliveredEndMs < 0) {
            updatePlaybackRate();
            return;
        }
        if (isPlaying) {
            awaitingPlayback = false;
        } else if (hasPlayed && !holdingForStall && !awaitingPlayback) {
            holdingForStall = true;
            stallCount++;
            host.log("stall at " + positionMs + ", buffered to " + deliveredEndMs);
            updatePlaybackRate();
            deliverReady();
            pump();
            return;
        }
        // The player resuming by itself also ends the hold.
        if (isPlaying && !wasPlaying && holdingForStall) {
            holdingForStall = false;
        }
        updatePlaybackRate();
        deliverReady();
        pump();
    }

    public int getStallCount() {
        return stallCount;
    }

    public float playbackRate() {
        return playbackRate;
    }

    public double ttfbEstimateMs() {
        return estimatorOrCreate().getEstimateTTFB();
    }

    // Distance from the current live edge to the player's position, -1 when unknown.
    public long latencyMs() {
        // Returns -1 before any edge has been measured or before the player reported a position.
        if (liveEdgeAtMs <= 0 || playerPositionMs < 0) {
            return -1;
        }
        return edgeNowMs() - playerPositionMs;
    }

    /**
     * Watchers only: with target 3000 ms, latency 3600 gives an excess of 600 > 500, so the rate
     * goes to 1.05; at 1.05 it stays until the excess is 100 or less, for example at latency 3100.
     * Any unmet condition sets the rate back to 1.0.
     */
    private void updatePlaybackRate() {
        long latency = latencyMs();
        float desired = 1.0f;
        if (!listener && state == STATE_RUNNING && playerIsPlaying && !holdingForStall && pendingStartMs < 0
                && latency >= 0 && deliveredEndMs - playerPositionMs > CATCH_UP_MIN_BUFFER_MS) {
            long wall = playbackRate > 1.0f ? CATCH_UP_STOP_MS : CATCH_UP_START_MS;
            if (latency - targetLatencyMs() > wall) {
                // An old edge measurement is refreshed first; the rate stays until it arrives.
                if (host.nowMs() - liveEdgeAtMs > CATCH_UP_EDGE_MAX_AGE_MS) {
                    refreshEdge();
                    // Keeping the current rate avoids toggling while the refreshed edge is
                    // pending; the refresh answer calls this method again.
                    desired = playbackRate;
                } else {
                    desired = CATCH_UP_RATE;
                }
            }
        }
        if (desired != playbackRate) {
            playbackRate = desired;
            host.log("playback rate " + desired + ", latency " + latency + " ms, target "
                    + targetLatencyMs() + " ms");
            host.setPlaybackRate(desired);
        }
    }

    /**
     * Ignored unless a rejoin was requested. Complete loads survived the rejoin, so a short outage
     * resumes fetching at the buffer end.
     */
    public void rejoined() {
        if (state != STATE_REJOINING) {
            return;
        }
        long downMs = host.nowMs() - rejoinStartedAtMs;
        host.log("rejoined after " + downMs + " ms");
        // After more than MAX_BUFFER_MS down, the position is recomputed from a fresh edge.
        if (downMs > MAX_BUFFER_MS) {
            resync();
        } else {
            state = STATE_RUNNING;
            nextFetchMs = bufferEndMs();
            pump();
        }
    }

    /**
     * Only affects the watcher ceiling in chooseQuality.
     */
    public void setVideoWatched(boolean watched) {
        this.maxQuality = watched ? QUALITY_FULL : QUALITY_MEDIUM;
    }

    public void setNetworkClass(int networkClass) {
        // Any value other than NETWORK_CELLULAR selects the wifi estimator.
        this.networkClass = networkClass == NETWORK_CELLULAR ? NETWORK_CELLULAR : NETWORK_WIFI;
    }

    // The video channels to fetch for the next segments, in priority order.
    // Removed videos stop fetching; a raised maxQuality re-fetches the video's
    // undelivered-to-playback parts.
    public void setRequestedVideoChannels(List<VideoChannelRequest> requests) {
        // Old maxima are taken before the list is replaced so raised ceilings can be detected.
        Map<String, Integer> oldMax = new HashMap<>();
        for (VideoChannelRequest r : videoRequests) {
            oldMax.put(r.endpointId, r.maxQuality);
        }
        videoRequests.clear();
        videoRequests.addAll(requests);
        for (VideoChannelRequest request : videoRequests) {
            Integer old = oldMax.get(request.endpointId);
            if (old != null && request.maxQuality > old) {
                refetchRaised(request.endpointId);
            }
        }
        // Iterates backwards so remove(i) does not shift entries still to visit.
        for (int i = refetches.size() - 1; i >= 0; i--) {
            if (findRequest(refetches.get(i).endpointId) == null) {
                cancelRefetch(refetches.remove(i));
            }
        }
        // Dropping removed endpoints' parts lets isComplete stop waiting for them.
        for (Load segment : loads.values()) {
            Iterator<VideoLoad> iter = segment.video.values().iterator();
            while (iter.hasNext()) {
                VideoLoad vp = iter.next();
                if (findRequest(vp.endpointId) == null) {
                    cancelVideo(vp);
                    iter.remove();
                }
            }
        }
        // Dropped parts can make segments complete, so delivery and fetching are retried at once.
        if (state == STATE_RUNNING) {
            deliverReady();
            pump();
        }
    }

    private VideoChannelRequest findRequest(String endpointId) {
        for (VideoChannelRequest request : videoRequests) {
            if (request.endpointId.equals(endpointId)) {
                return request;
            }
        }
        return null;
    }

    private EwmaBandwidthEstimator estimator() {
        return estimators[networkClass];
    }

    private EwmaBandwidthEstimator estimatorOrCreate() {
        EwmaBandwidthEstimator estimator = estimators[networkClass];
        if (estimator == null) {
            // The seed estimate used until samples arrive.
            estimator = new EwmaBandwidthEstimator(500_000.0);
            estimators[networkClass] = estimator;
        }
        return estimator;
    }

    // End of the contiguous run of complete loads from the start of the range.
    private long bufferEndMs() {
        long start = pendingStartMs >= 0
                ? floorToPart(pendingStartMs)
                : Math.max(deliveredEndMs, 0);
        for (;;) {
            Load segment = loads.get(start);
            if (segment == null || !segment.isComplete()) {
                break;
            }
            start += PART_MS;
        }
        return (pendingStartMs >= 0 || deliveredEndMs >= 0) ? start : 0;
    }

    /**
     * Two tests: the level bitrate must stay within the factor of bandwidth, and one part's
     * download time (bitrate / bandwidth seconds plus TTFB) must fit in the remaining seconds.
     * Example with bandwidth 2,000,000: level 2 at 3,300,000 fails, level 1 at 1,000,000 passes if
     * 0.5 s plus TTFB is within remaining.
     */
    private boolean fits(int quality, double bandwidth, double ttfb, double remaining) {
        long bitrate = levelBitrate(quality);
        int lastLevel = lastLoadedQuality;
        double factor = (lastLevel >= 0 && quality > lastLevel) ? BW_UP_FACTOR : BW_FACTOR;
        return bitrate <= factor * bandwidth && bitrate * 1.0 / bandwidth + ttfb <= remaining;
    }

    private boolean hasEstimate(EwmaBandwidthEstimator estimator) {
        // Right after an abandon reset the new estimator counts as usable even before it has
        // samples.
        return estimator != null && (estimator.canEstimate() || estimateReset[networkClass]);
    }

    // Whether a listener segment fits: audio plus all video parts at the given qualities.
    private boolean segmentFits(int[] qualities, double bandwidth, double ttfb, double remaining) {
        long videoRate = AUDIO_BITRATE;
        boolean anyRaised = false;
        for (int i = 0; i < qualities.length; i++) {
            videoRate += levelBitrate(qualities[i]);
            Integer last = lastVideoQuality.get(videoRequests.get(i).endpointId);
            if (last != null && qualities[i] > last) {
                anyRaised = true;
            }
        }
        double factor = anyRaised ? BW_UP_FACTOR : BW_FACTOR;
        return videoRate <= factor * bandwidth && videoRate * 1.0 / bandwidth + ttfb <= remaining;
    }

    /**
     * Mean of up to the last ten recorded bitrates for the level; watcher parts, video parts and
     * refetches all feed the same per-level history.
     */
    public long levelBitrate(int quality) {
        int count = bitrateHistoryCount[quality];
        if (count == 0) {
            return SEED_BITRATES[quality];
        }
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bitrateHistory[quality][i];
        }
        return sum / count;
    }

    /**
     * Marks the load in flight, tags the request with the current generation and a fresh issue id,
     * and routes the answer back through issueIfCurrent.
     */
    private void issue(Load load) {
        load.retry = null;
        load.requestStartMs = host.nowMs();
        load.startedOnIdleLink = inFlightCount == 0;
        inFlightCount++;
        int issueGeneration = generation;
        int issueId = ++load.issueId;
        PartRequest request = listener
                ? new PartRequest(load.timestampMs, 0, 0)
                : new PartRequest(load.timestampMs, 1, load.quality);
        // The placeholder is set before loadPart so the load already reads as in flight if the
        // answer is processed before loadPart returns.
        load.request = CANCELLED;
        Cancellable handle = host.loadPart(request, answer -> host.schedule(0, () -> issueIfCurrent(
                issueGeneration, load, issueId, answer)));
        if (handle != null && load.issueId == issueId && load.isInFlight()) {
            load.request = handle;
        }
    }

    /**
     * Drops answers from before stop, from a superseded issue (such as an abandon re-issue), for a
     * load no longer in the map, or for a cancelled request.
     */
    private void issueIfCurrent(int issueGeneration, Load load, int issueId, PartAnswer answer) {
        if (issueGeneration != generation || load.issueId != issueId
                || loads.get(load.timestampMs) != load || !load.isInFlight()) {
            return;
        }
        onAnswer(load, answer);
    }

    /**
     * The retry re-issues only if the same load is still mapped, still unloaded and the controller
     * is running.
     */
    private void retryAfter(Load load, long delayMs) {
        load.retry = host.schedule(delayMs, new Runnable() {
            @Override
            public void run() {
                if (loads.get(load.timestampMs) == load && !load.isLoaded() && state == STATE_RUNNING) {
                    issue(load);
                }
            }
        });
    }

    /**
     * Seconds of media left before the player starves; 0 while starting. Watcher example: buffer
     * end 15000 and player at 12500 give 2.5 s.
     */
    private double bufferStarvationSec() {
        double bufferMs = pendingStartMs >= 0 || deliveredEndMs < 0 ? 0
                : listener ? listenerAheadMs()
                : Math.max(0, bufferEndMs() - (playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs));
        return bufferMs / 1000;
    }

    /**
     * Example: request started at 1000, the previous load completed at 1400, now 2000 gives a 600
     * ms slot; for an idle-link start the TTFB estimate is subtracted, since that wait carried no
     * data.
     */
    private void sampleBandwidth(Load load, long nowMs, int length) {
        EwmaBandwidthEstimator estimator = estimatorOrCreate();
        double slot = nowMs - Math.max(load.requestStartMs, lastLoadCompletedAtMs);
        estimator.sample(load.startedOnIdleLink ? slot - estimator.getEstimateTTFB() : slot, length);
    }

    // Samples the answer time as TTFB only for a request that had the link to itself.
    private void sampleTTFBIfAlone(Load load, long nowMs) {
        sampleTTFBIfAlone(load.startedOnIdleLink, load.requestStartMs, nowMs);
    }

    private void sampleTTFBIfAlone(boolean startedOnIdleLink, long requestStartMs, long nowMs) {
        // Requires that the request started alone and nothing else is still in flight, so the wait
        // is not stretched by other traffic.
        if (startedOnIdleLink && inFlightCount == 0) {
            estimatorOrCreate().sampleTTFB(nowMs - requestStartMs);
        }
    }

    private void onAnswer(Load load, PartAnswer answer) {
        long now = host.nowMs();
        load.request = null;
        // The count drops before the switch because every answer type ends this request.
        inFlightCount--;
        switch (answer.type) {
            case PartAnswer.NOT_READY:
                sampleTTFBIfAlone(load, now);
                // Retried after 100 ms by retryAfter, not by pump.
                retryAfter(load, NOT_READY_RETRY_MS);
                break;
            case PartAnswer.RESYNC:
                sampleTTFBIfAlone(load, now);
                host.log("resync at " + load.timestampMs);
                if (listener) {
                    resyncListener(answer.responseTimestampMs);
                } else {
                    resync();
                }
                break;
            case PartAnswer.REJOIN:
                host.log("rejoin needed at " + load.timestampMs);
                // Complete loads are kept so rejoined can continue from the buffer end.
                cancelLoads(false);
                state = STATE_REJOINING;
                rejoinStartedAtMs = now;
                host.requestRejoin();
                break;
            case PartAnswer.DATA:
                load.data = answer.data;
                load.length = answer.length;
                load.durationMs = answer.durationMs;
                // Listener bandwidth is sampled in completeIfLoaded over the audio and video bytes
                // together; the channel map is also kept for segments pump creates later.
                if (listener) {
                    load.segmentBytes += load.length;
                    if (answer.videoChannels != null) {
                        latestVideoChannels = answer.videoChannels;
                        planVideo(load, answer.videoChannels);
                    }
                    completeIfLoaded(load, now);
                    break;
                }
                // Watcher path: the answer updates bandwidth, the level's bitrate history and the
                // level comparison used by fits before delivery.
                sampleBandwidth(load, now, answer.length);
                recordBitrate(load.quality, answer.length);
                lastLoadCompletedAtMs = now;
                lastLoadedQuality = load.quality;
                deliverReady();
                pump();
                break;
        }
    }

    // Listener mode: samples the bandwidth once the audio and all video parts
    // of the segment are in, then delivers.
    private void completeIfLoaded(Load load, long nowMs) {
        if (!load.isComplete()) {
            return;
        }
        // An audio-only segment with zero duration is handed on without a bandwidth sample.
        if (load.video.isEmpty() && load.durationMs == 0) {
            lastLoadCompletedAtMs = nowMs;
            deliverReady();
            pump();
            return;
        }
        EwmaBandwidthEstimator estimator = estimatorOrCreate();
        long requestStartMs = load.requestStartMs;
        boolean startedOnIdleLink = load.startedOnIdleLink;
        // The slot starts at the earliest request among the audio and video parts, and its
        // idle-link flag follows that request.
        for (VideoLoad vp : load.video.values()) {
            if (vp.requestStartMs < requestStartMs) {
                startedOnIdleLink = vp.startedOnIdleLink;
                requestStartMs = vp.requestStartMs;
            }
        }
        double slot = nowMs - Math.max(requestStartMs, lastLoadCompletedAtMs);
        estimator.sample(startedOnIdleLink ? slot - estimator.getEstimateTTFB() : slot, load.segmentBytes);
        lastLoadCompletedAtMs = nowMs;
        deliverReady();
        pump();
    }

    // Hands loaded segments over to the player once enough is buffered.
    private void deliverReady() {
        if (listener) {
            deliverListener();
            return;
        }
        if (pendingStartMs >= 0) {
            long availableMs = bufferEndMs() - pendingStartMs;
            if (availableMs < START_BUFFER_MS) {
                return;
            }
            long positionMs = pendingStartMs;
            pendingStartMs = -1;
            holdingForStall = false;
            host.log("player starts at " + positionMs);
            awaitingPlayback = true;
            host.setUnifiedPosition(positionMs);
            // Flooring makes handover begin with the part that contains the start position.
            deliveredEndMs = floorToPart(positionMs);
        } else if (deliveredEndMs >= 0) {
            // Example: player at 20400, buffer end 22000 gives 1600 < 2000, so handover waits; at
            // 23000 it resumes.
            if (holdingForStall) {
                long resumeFromMs = playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs;
                if (bufferEndMs() - resumeFromMs < RESUME_BUFFER_MS) {
                    return;
                }
                host.log("resume buffer loaded ahead of " + resumeFromMs);
                holdingForStall = false;
                awaitingPlayback = true;
            }
        } else {
            return;
        }
        handOver();
    }

    /**
     * Hands over consecutive loaded parts from deliveredEndMs, removing each from loads, and stops
     * at the first gap or unloaded part.
     */
    private void handOver() {
        while (true) {
            Load segment = loads.get(deliveredEndMs);
            if (segment == null || !segment.isLoaded()) {
                return;
            }
            loads.remove(deliveredEndMs);
            deliveredEndMs += PART_MS;
            host.deliver(new Segment(segment.timestampMs, segment.quality, segment.data, segment.length, segment.durationMs));
        }
    }

    // ---- listener mode ----

    // Delivers complete segments in order and queues them for play announcements.
    private void deliverListener() {
        // A listener start waits only for the part containing pendingStartMs; example 12300 starts
        // at part 12000 with an offset of 300.
        if (pendingStartMs >= 0) {
            long startSegment = floorToPart(pendingStartMs);
            Load segment = loads.get(startSegment);
            if (segment == null || !segment.isComplete()) {
                return;
            }
            listenerStartOffsetMs = (int) (pendingStartMs - startSegment);
            deliveredEndMs = startSegment;
            pendingStartMs = -1;
        }
        if (deliveredEndMs < 0) {
            return;
        }
        while (true) {
            Load segment = loads.get(deliveredEndMs);
            if (segment == null || !segment.isComplete()) {
                break;
            }
            loads.remove(deliveredEndMs);
            deliveredEndMs += PART_MS;
            // A segment with video always spans one part.
            int durationMs = segment.video.isEmpty() ? segment.durationMs : 1000;
            Segment out = new Segment(segment.timestampMs, 0, segment.data, segment.length, durationMs);
            for (VideoLoad vp : segment.video.values()) {
                out.videoParts.add(new VideoPart(vp.endpointId, vp.channel, vp.quality, vp.data, vp.length));
                Integer prev = deliveredVideoQuality.put(vp.endpointId, vp.quality);
                if (prev == null || prev != vp.quality) {
                    host.log("video " + vp.endpointId + " quality " + prev + " -> "
                            + vp.quality + " at " + segment.timestampMs);
                }
            }
            host.deliver(out);
            // Queued so listenerTick can announce it with a play order.
            unplayed.addLast(out);
        }
        listenerTick();
    }

    /**
     * Used by pump against MAX_BUFFER_MS. Listeners add the fetched-but-undelivered span to
     * listenerAheadMs, and watchers measure from the playhead.
     */
    private long aheadOfPlayheadMs() {
        if (listener && pendingStartMs < 0 && deliveredEndMs >= 0) {
            return nextFetchMs - deliveredEndMs + listenerAheadMs();
        }
        return nextFetchMs - playheadMs();
    }

    // Listener buffer: the rest of the segment playing now plus the unplayed segments.
    private long listenerAheadMs() {
        long unplayedMs = unplayedBufferMs();
        if (lastPlay != null && listenerPlaying) {
            return Math.max(0, lastPlay.latestEndMs() - host.nowMs()) + unplayedMs;
        }
        return unplayedMs;
    }

    /**
     * Reschedules the listener timer on every run: it announces the first segment once enough is
     * buffered, announces each following one when the previous is due, and detects stalls when the
     * schedule runs dry.
     */
    private void listenerTick() {
        if (state == STATE_STOPPED) {
            return;
        }
        cancel(listenerTimer);
        listenerTimer = null;
        long nowMs = host.nowMs();
        if (!listenerPlaying) {
            // The first announcement needs less buffer than a restart after a stall.
            long wallMs = lastPlay == null ? LISTENER_START_BUFFER_MS : RESUME_BUFFER_MS;
            if (unplayed.isEmpty() || unplayedBufferMs() < wallMs) {
                return;
            }
            // Only the very first announcement starts partway into its segment.
            int offsetMs = lastPlay == null ? listenerStartOffsetMs : 0;
            announce(unplayed.pollFirst(), nowMs, offsetMs);
            listenerPlaying = true;
            if (!hasPlayed) {
                hasPlayed = true;
                scheduleAbandonCheck();
            }
        }
        long videoEndMs = lastPlay.latestEndMs();
        // The last announcement starts in the future, so the next check waits for that start.
        if (nowMs < lastPlay.startMs) {
            listenerTimer = host.schedule(lastPlay.startMs - nowMs, rejoinTask);
            return;
        }
        if (!unplayed.isEmpty()) {
            long audioEndMs = lastPlay.audioEndMs();
            // Example: audio ends at 5500 and the part at 5700. With two or more unplayed the next
            // is due at 5500; with exactly one, the condition below moves it to 5700.
            long dueMs = Math.min(audioEndMs, videoEndMs);
            // With only one segment left, the next one is announced at the part's end.
            if (dueMs < videoEndMs && (unplayed.size() - 1) * PART_MS < PART_MS) {
                dueMs = videoEndMs;
            }
            // A due time in the past is moved to now.
            dueMs = Math.max(dueMs, nowMs);
            // If the timer fires after videoEndMs, the next segment is not announced late; the
            // stall branch below restarts the schedule through the resume-buffer rule instead.
            if (dueMs <= videoEndMs) {
                announce(unplayed.pollFirst(), dueMs, 0);
                listenerTimer = host.schedule(dueMs - nowMs, rejoinTask);
                return;
            }
        }
        // The last announced segment ended with nothing unplayed: a stall.
        if (nowMs >= videoEndMs) {
            listenerPlaying = false;
            stallCount++;
            host.log("stall after " + lastPlay.timestampMs + ", buffered to " + deliveredEndMs);
            // The nested tick can restart at once if at least RESUME_BUFFER_MS is unplayed.
            listenerTick();
            return;
        }
        listenerTimer = host.schedule(videoEndMs - nowMs, rejoinTask);
    }

    /**
     * nowMs is the server time the segment starts at, which can be in the future.
     */
    private void announce(Segment segment, long nowMs, int offsetMs) {
        lastPlay = new Play(segment, nowMs, offsetMs);
        host.play(segment.timestampMs, nowMs, offsetMs);
    }

    /**
     * Example: three unplayed segments before the first announcement with an offset of 300 give
     * 2700; after the first announcement the offset no longer counts.
     */
    private long unplayedBufferMs() {
        if (unplayed.isEmpty()) {
            return 0;
        }
        int offsetMs = lastPlay == null ? listenerStartOffsetMs : 0;
        return unplayed.size() * PART_MS - offsetMs;
    }

    /**
     * Watchers use the player's position when reported, else the delivered position; listeners use
     * the announcement schedule.
     */
    private long playheadMs() {
        if (listener) {
            return listenerPositionMs();
        }
        if (pendingStartMs >= 0) {
            return pendingStartMs;
        }
        return playerPositionMs >= 0 ? playerPositionMs : Math.max(deliveredEndMs, 0);
    }

    // The current stream position of the announcement schedule.
    private long listenerPositionMs() {
        if (pendingStartMs >= 0) {
            return pendingStartMs;
        }
        long nowMs = host.nowMs();
        if (lastPlay != null && listenerPlaying && lastPlay.startMs <= nowMs) {
            long elapsedMs = Math.min(nowMs - lastPlay.startMs, 1000 - lastPlay.offsetMs);
            return lastPlay.timestampMs + lastPlay.offsetMs + elapsedMs;
        }
        // Before the first segment starts this is the head of the queue, or the delivered position
        // if the queue is empty.
        return !unplayed.isEmpty() ? unplayed.peekFirst().timestampMs : Math.max(deliveredEndMs, 0);
    }

    /**
     * Aligns a segment's video parts with the requests and the channel map: endpoints without a
     * channel lose their part, new ones are created at the chosen quality and issued, and changed
     * channels are re-issued. An existing part keeps its quality here.
     */
    private void planVideo(Load segment, Map<String, Integer> channels) {
        if (channels == null || videoRequests.isEmpty()) {
            return;
        }
        int[] qualities = chooseVideoQualities();
        for (int i = 0; i < videoRequests.size(); i++) {
            VideoChannelRequest request = videoRequests.get(i);
            Integer channel = channels.get(request.endpointId);
            VideoLoad part = segment.video.get(request.endpointId);
            if (channel == null) {
                if (part != null) {
                    cancelVideo(part);
                    segment.video.remove(request.endpointId);
                }
            } else if (part == null) {
                part = new VideoLoad(request.endpointId, channel, qualities[i]);
                segment.video.put(request.endpointId, part);
                issueVideo(segment, part);
            } else if (part.channel != channel) {
                cancelVideo(part);
                part.channel = channel;
                part.data = null;
                issueVideo(segment, part);
            }
        }
    }

    /**
     * Same issue bookkeeping as issue(), plus a check that the part is still mapped under its
     * endpoint.
     */
    private void issueVideo(Load segment, VideoLoad part) {
        part.retry = null;
        part.requestStartMs = host.nowMs();
        part.startedOnIdleLink = inFlightCount == 0;
        inFlightCount++;
        int issueGeneration = generation;
        int issueId = ++part.issueId;
        part.request = CANCELLED;
        Cancellable handle = host.loadPart(
                new PartRequest(segment.timestampMs, part.channel, part.quality),
                answer -> host.schedule(0, () -> {
                    if (issueGeneration != generation || part.issueId != issueId
                            || loads.get(segment.timestampMs) != segment
                            || segment.video.get(part.endpointId) != part
                            || !part.isInFlight()) {
                        return;
                    }
                    onVideoAnswer(segment, part, answer);
                }));
        if (handle != null && part.issueId == issueId && part.isInFlight()) {
            part.request = handle;
        }
    }

    /**
     * DATA records the part's bytes, bitrate and last quality, then tries to complete the segment;
     * the other types mirror the audio handling.
     */
    private void onVideoAnswer(Load segment, VideoLoad part, PartAnswer answer) {
        long now = host.nowMs();
        part.request = null;
        inFlightCount--;
        switch (answer.type) {
            case PartAnswer.DATA:
                part.data = answer.data;
                part.length = answer.length;
                segment.segmentBytes += part.length;
                recordBitrate(part.quality, part.length);
                lastVideoQuality.put(part.endpointId, part.quality);
                completeIfLoaded(segment, now);
                break;
            case PartAnswer.NOT_READY:
                sampleTTFBIfAlone(part.startedOnIdleLink, part.requestStartMs, now);
                part.retry = host.schedule(NOT_READY_RETRY_MS, new Runnable() {
                    @Override
                    public void run() {
                        // The retry runs only if the same part is still wanted, still empty and
                        // the controller is running.
                        if (loads.get(segment.timestampMs) == segment
                                && segment.video.get(part.endpointId) == part
                                && part.data == null
                                && state == STATE_RUNNING) {
                            issueVideo(segment, part);
                        }
                    }
                });
                break;
            case PartAnswer.RESYNC:
                host.log("resync at video " + segment.timestampMs + " ch " + part.channel);
                resyncListener(answer.responseTimestampMs);
                break;
            case PartAnswer.REJOIN:
                host.log("rejoin needed at video " + segment.timestampMs);
                cancelLoads(false);
                state = STATE_REJOINING;
                rejoinStartedAtMs = now;
                host.requestRejoin();
                break;
        }
    }

    // Listener resync to the server-reported live edge: keeps the buffer when the
    // new start falls inside it, otherwise drops it and jumps.
    private void resyncListener(long liveStreamDurationMs) {
        cancelLoads(false);
        cancel(wakeTimer);
        wakeTimer = null;
        // A non-positive duration falls back to a full edge request.
        if (liveStreamDurationMs <= 0) {
            requestEdge();
            return;
        }
        liveEdgeMs = liveStreamDurationMs;
        liveEdgeAtMs = host.nowMs();
        long startMs = liveSyncPosition(liveStreamDurationMs);
        if (deliveredEndMs < 0) {
            startAt(startMs);
        } else {
            long startSegment = floorToPart(startMs);
            long endMs = bufferEndMs();
            if (startSegment > endMs) {
                dropUndelivered();
                deliveredEndMs = startSegment;
                nextFetchMs = startSegment;
            } else {
                nextFetchMs = endMs;
            }
        }
        host.log("listener resync at server time " + liveStreamDurationMs
                + ", fetching from " + nextFetchMs);
        pump();
    }

    // Picks the highest quality whose next part loads before the buffer runs out;
    // the second pass allows one more second.
    public int chooseQuality() {
        EwmaBandwidthEstimator estimator = estimator();
        if (!hasEstimate(estimator)) {
            return maxQuality;
        }
        double bandwidth = estimator.getEstimate();
        double ttfb = estimator.getEstimateTTFB() / 1000;
        double bufferSec = bufferStarvationSec();
        for (int pass = 0; pass < 2; pass++) {
            double remaining = (pass == 0 ? bufferSec : bufferSec + 1);
            for (int quality = maxQuality; quality >= minQuality; quality--) {
                if (fits(quality, bandwidth, ttfb, remaining)) {
                    return quality;
                }
            }
        }
        // Fallback: the minimum level if its bitrate is below that of min(last loaded, max), else
        // that ceiling. Example: last loaded 2 with max 2 returns 1 if level 1 is cheaper.
        int lastLevel = lastLoadedQuality;
        int ceiling = maxQuality;
        if (lastLevel >= 0) {
            ceiling = Math.min(lastLevel, ceiling);
        }
        return levelBitrate(minQuality) < levelBitrate(ceiling) ? minQuality : ceiling;
    }

    // Per-video qualities for the next listener segment: starts at each video's
    // maximum and lowers one level at a time, videos with the lowest maximum
    // first, until the segment fits.
    public int[] chooseVideoQualities() {
        int size = videoRequests.size();
        int[] qualities = new int[size];
        for (int i = 0; i < size; i++) {
            qualities[i] = videoRequests.get(i).maxQuality;
        }
        EwmaBandwidthEstimator estimator = estimator();
        if (!hasEstimate(estimator) || size == 0) {
            return qualities;
        }
        Integer[] order = new Integer[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compare(videoRequests.get(a).maxQuality, videoRequests.get(b).maxQuality);
            }
        });
        double bandwidth = estimator.getEstimate();
        double ttfb = estimator.getEstimateTTFB() / 1000;
        // Listener buffer ahead, or 0 while starting.
        double bufferSec = (pendingStartMs < 0 && deliveredEndMs >= 0 ? listenerAheadMs() : 0) / 1000.0;
        for (int pass = 0; pass < 2; pass++) {
            double remaining = (pass == 0 ? bufferSec : bufferSec + 1);
            // Each pass restarts from the maxima.
            int[] current = qualities.clone();
            for (;;) {
                if (segmentFits(current, bandwidth, ttfb, remaining)) {
                    return current;
                }
                int slip = -1;
                for (int position = 0; position < size; position++) {
                    int i = order[position];
                    if (current[i] > videoRequests.get(i).minQuality) {
                        slip = i;
                        break;
                    }
                }
                if (slip < 0) {
                    break;
                }
                current[slip]--;
            }
        }
        // Nothing fits: the minimums if they are cheaper than the last loaded
        // qualities, otherwise keep the last loaded ones.
        int[] minimum = new int[size];
        long minimumBitrate = 0;
        long previousBitrate = 0;
        for (int i = 0; i < size; i++) {
            VideoChannelRequest request = videoRequests.get(i);
            minimum[i] = request.minQuality;
            minimumBitrate += levelBitrate(minimum[i]);
            Integer last = lastVideoQuality.get(request.endpointId);
            previousBitrate += levelBitrate(last != null ? last : request.maxQuality);
        }
        if (minimumBitrate < previousBitrate) {
            return minimum;
        }
        for (int i = 0; i < size; i++) {
            Integer last = lastVideoQuality.get(videoRequests.get(i).endpointId);
            qualities[i] = last != null ? last : videoRequests.get(i).maxQuality;
        }
        return qualities;
    }

    /**
     * Bytes of one part to bits per second: 125,000 bytes over 1000 ms gives 1,000,000.
     */
    private void recordBitrate(int quality, int length) {
        long bitrate = (long) length * 8 * 1000 / PART_MS;
        bitrateHistory[quality][bitrateHistoryNext[quality]] = bitrate;
        bitrateHistoryNext[quality] = (bitrateHistoryNext[quality] + 1) % BITRATE_HISTORY;
        bitrateHistoryCount[quality] = Math.min(bitrateHistoryCount[quality] + 1, BITRATE_HISTORY);
    }

    // A raised ceiling re-fetches the video's parts in segments not yet played
    // that were loaded below the new quality.
    private void refetchRaised(String endpointId) {
        // The new ceiling comes from chooseVideoQualities for this endpoint's position, so the
        // raise is bounded by the current bandwidth fit.
        int index = videoRequests.indexOf(findRequest(endpointId));
        if (index < 0) {
            return;
        }
        int ceiling = chooseVideoQualities()[index];
        ArrayList<Segment> candidates = new ArrayList<>();
        // The last announced segment counts only while its start is still in the future.
        if (lastPlay != null && lastPlay.startMs > host.nowMs()) {
            candidates.add(lastPlay.segment);
        }
        candidates.addAll(unplayed);
        for (Segment segment : candidates) {
            for (VideoPart part : segment.videoParts) {
                if (part.endpointId.equals(endpointId) && part.quality < ceiling) {
                    Refetch refetch = new Refetch(segment, endpointId, part.channel, ceiling);
                    refetches.add(refetch);
                    issueRefetch(refetch);
                }
            }
        }
        // The logged count is every refetch in progress, not only those added here.
        host.log("ceiling raised for " + endpointId + ": re-fetching "
                + refetches.size() + " parts at q" + ceiling);
    }

    /**
     * Same issue bookkeeping as issue(); the answer is wanted only while the refetch is still in
     * refetches.
     */
    private void issueRefetch(Refetch refetch) {
        refetch.retry = null;
        refetch.requestStartMs = host.nowMs();
        refetch.startedOnIdleLink = inFlightCount == 0;
        inFlightCount++;
        int issueGeneration = generation;
        int issueId = ++refetch.issueId;
        refetch.request = CANCELLED;
        Cancellable handle = host.loadPart(
                new PartRequest(refetch.segment.timestampMs, refetch.channel, refetch.quality),
                answer -> host.schedule(0, () -> {
                    if (issueGeneration != generation || refetch.issueId != issueId
                            || refetch.request == null || !refetches.contains(refetch)) {
                        return;
                    }
                    refetch.request = null;
                    inFlightCount--;
                    if (answer.type == PartAnswer.NOT_READY) {
                        sampleTTFBIfAlone(refetch.startedOnIdleLink, refetch.requestStartMs, host.nowMs());
                        refetch.retry = host.schedule(NOT_READY_RETRY_MS, new Runnable() {
                            @Override
                            public void run() {
                                issueRefetchIfWanted(refetch);
                            }
                        });
                        return;
                    }
                    // Every answer other than NOT_READY ends the refetch; only DATA changes
                    // anything, and RESYNC or REJOIN answers are ignored here.
                    refetches.remove(refetch);
                    if (answer.type != PartAnswer.DATA) {
                        return;
                    }
                    recordBitrate(refetch.quality, answer.length);
                    VideoPart upgraded = new VideoPart(refetch.endpointId, refetch.channel,
                            refetch.quality, answer.data, answer.length);
                    // The delivered segment object is updated in place, and the host also gets a
                    // fragment with no audio data carrying just the upgraded part.
                    ArrayList<VideoPart> list = refetch.segment.videoParts;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).endpointId.equals(refetch.endpointId)) {
                            list.set(i, upgraded);
                        }
                    }
                    Segment fragment = new Segment(refetch.segment.timestampMs, 0,
                            null, 0, refetch.segment.durationMs);
                    fragment.videoParts.add(upgraded);
                    host.deliver(fragment);
                }));
        if (handle != null && refetch.issueId == issueId && refetch.request != null) {
            refetch.request = handle;
        }
    }

    private void issueRefetchIfWanted(Refetch refetch) {
        if (refetches.contains(refetch)) {
            issueRefetch(refetch);
        }
    }

    /**
     * Bumping issueId makes any answer already queued for this refetch stale.
     */
    private void cancelRefetch(Refetch refetch) {
        if (refetch.request != null) {
            refetch.request.cancel();
            refetch.request = null;
            inFlightCount--;
        }
        refetch.issueId++;
        cancel(refetch.retry);
        refetch.retry = null;
    }

    private void cancelRefetches() {
        for (Refetch refetch : refetches) {
            cancelRefetch(refetch);
        }
        refetches.clear();
    }

    /**
     * Same cancel bookkeeping as cancelRefetch; the part stays in its segment unless the caller
     * removes it.
     */
    private void cancelVideo(VideoLoad part) {
        if (part.isInFlight()) {
            part.request.cancel();
            part.request = null;
            inFlightCount--;
        }
        part.issueId++;
        cancel(part.retry);
        part.retry = null;
    }

    // Re-measures the live edge while running; a failed answer keeps the old one.
    private void refreshEdge() {
        if (edgeRefreshInFlight) {
            return;
        }
        edgeRefreshInFlight = true;
        int issueGeneration = generation;
        host.requestLiveEdge(liveStreamDurationMs -> host.schedule(0, () -> {
            if (issueGeneration != generation) {
                return;
            }
            edgeRefreshInFlight = false;
            if (state != STATE_RUNNING || liveStreamDurationMs <= 0) {
                return;
            }
            liveEdgeMs = liveStreamDurationMs;
            liveEdgeAtMs = host.nowMs();
            updatePlaybackRate();
        }));
    }

    /**
     * Clears the handle before ticking so the tick does not cancel a timer that already fired.
     */
    private void listenerTimerFiredAgain() {
        listenerTimer = null;
        listenerTick();
    }

    private final Runnable rejoinTask = new Runnable() {
        @Override
        public void run() {
            listenerTimerFiredAgain();
        }
    };

    /**
     * Complete loads and deliveredEndMs survive, so onLiveEdge can keep the buffer when the new
     * anchor falls inside it.
     */
    private void resync() {
        cancelLoads(false);
        cancel(wakeTimer);
        wakeTimer = null;
        requestEdge();
    }

    // Placeholder handle: marks a request in flight until the host returns its own.
    private static final Cancellable CANCELLED = () -> {};

    /**
     * Creates loads while fewer than two are incomplete and the fetch position is under 30 s
     * ahead. Example: extrapolated edge 20400 with nextFetchMs 19000 issues part 19000; part 20000
     * would end at 21000 > 20400, so the timer wakes in 600 ms.
     */
    private void pump() {
        if (state != STATE_RUNNING) {
            return;
        }
        cancel(wakeTimer);
        wakeTimer = null;
        while (incompleteCount() < MAX_LOADING_SEGMENTS) {
            if (aheadOfPlayheadMs() >= MAX_BUFFER_MS) {
                break;
            }
            long nowMs = edgeNowMs();
            if (nextFetchMs + PART_MS <= nowMs) {
                Load segment = new Load(nextFetchMs);
                loads.put(segment.timestampMs, segment);
                nextFetchMs += PART_MS;
                // Watcher quality is chosen when the load is created and changes later only by
                // abandon.
                segment.quality = listener ? 0 : chooseQuality();
                segment.segmentStartMs = host.nowMs();
                segment.segmentStartedOnIdleLink = inFlightCount == 0;
                issue(segment);
                if (listener) {
                    // New listener segments start their video parts from the latest known channel
                    // map.
                    planVideo(segment, latestVideoChannels);
                }
            } else {
                // The part is not complete at the edge yet: wake when it is.
                wakeTimer = host.schedule((nextFetchMs + PART_MS) - nowMs, pumpTask);
                break;
            }
        }
    }

    private final Runnable pumpTask = new Runnable() {
        @Override
        public void run() {
            pumpTimerFired();
        }
    };

    private void pumpTimerFired() {
        wakeTimer = null;
        pump();
    }

    /**
     * Cancelling first keeps at most one abandon timer pending.
     */
    private void scheduleAbandonCheck() {
        cancel(abandonTimer);
        abandonTimer = host.schedule(ABANDON_CHECK_MS, abandonCheckTask);
    }

    private final Runnable abandonCheckTask = new Runnable() {
        @Override
        public void run() {
            abandonTimerFired();
        }
    };

    /**
     * Re-arms itself every 100 ms until stop.
     */
    private void abandonTimerFired() {
        abandonTimer = null;
        if (state == STATE_STOPPED) {
            return;
        }
        abandonRulesCheck();
        scheduleAbandonCheck();
    }

    // Re-issues in-flight loads at a lower quality when they are unlikely to
    // finish before the buffer runs out.
    private void abandonRulesCheck() {
        // Runs only while running, after playback has begun, with a usable estimate. Listeners
        // check in-flight video parts above their request's minimum; watchers check in-flight
        // loads above minQuality.
        if (state != STATE_RUNNING || !hasPlayed) {
            return;
        }
        EwmaBandwidthEstimator estimator = estimator();
        if (!hasEstimate(estimator)) {
            return;
        }
        long now = host.nowMs();
        if (listener) {
            List<Load> ordered = new ArrayList<>(loads.values());
            for (Load segment : ordered) {
                List<VideoLoad> parts = new ArrayList<>();
                for (VideoLoad vp : segment.video.values()) {
                    VideoChannelRequest request = findRequest(vp.endpointId);
                    if (vp.isInFlight() && request != null && vp.quality > request.minQuality) {
                        parts.add(vp);
                    }
                }
                for (VideoLoad vp : parts) {
                    VideoChannelRequest request = findRequest(vp.endpointId);
                    int better = abandonTarget(estimator(), now,
                            vp.requestStartMs, vp.quality, request.minQuality,
                            segment.timestampMs);
                    if (better >= 0) {
                        cancelVideo(vp);
                        vp.quality = better;
                        issueVideo(segment, vp);
                    }
                }
            }
        } else {
            List<Load> ordered = new ArrayList<>();
            for (Load segment : loads.values()) {
                if (segment.isInFlight() && segment.quality > minQuality) {
                    ordered.add(segment);
                }
            }
            for (Load segment : ordered) {
                int better = abandonTarget(estimator, now,
                        segment.requestStartMs, segment.quality, minQuality, segment.timestampMs);
                if (better >= 0) {
                    // The load is cancelled here, and issue() then bumps issueId, so a late answer
                    // to the old request is dropped.
                    segment.request.cancel();
                    segment.request = null;
                    inFlightCount--;
                    segment.quality = better;
                    issue(segment);
                }
            }
        }
    }

    // Returns the quality to re-issue a load at, or -1 to let it continue: only
    // when it would not finish within the buffer and a lower level loads faster
    // (within 10s).
    private int abandonTarget(EwmaBandwidthEstimator estimator, long now,
            long requestStartMs, int quality, int minQuality, long timestampMs) {
        double ttfb = estimator.getEstimateTTFB();
        double elapsed = now - Math.max(requestStartMs, lastLoadCompletedAtMs);
        if (elapsed <= Math.max(ttfb, 500)) {
            return -1;
        }
        double starvationSec = bufferStarvationSec();
        double bandwidth = estimator.getEstimate();
        double ttfbSec = ttfb / 1000;
        double myTime = ttfbSec + levelBitrate(quality) * 1.0 / bandwidth;
        if (myTime <= starvationSec) {
            return -1;
        }
        double bestTime = Double.POSITIVE_INFINITY;
        int bestQuality = quality;
        int candidate = quality;
        // Steps down until a level loads within min(buffer, 1 s + TTFB), else ends at the lowest
        // level allowed.
        while (--candidate >= minQuality) {
            bestTime = ttfbSec + levelBitrate(candidate) * 1.0 / bandwidth;
            bestQuality = candidate;
            if (bestTime < Math.min(starvationSec, 1 + ttfbSec)) {
                break;
            }
        }
        if (bestQuality == quality || bestTime >= myTime || bestTime > 10) {
            return -1;
        }
        long newBitrate = levelBitrate(bestQuality);
        if (estimator.getEstimate() * BW_UP_FACTOR > newBitrate) {
            estimators[networkClass] = new EwmaBandwidthEstimator((double) newBitrate);
            estimateReset[networkClass] = true;
        }
        host.log("abandon " + timestampMs + " q" + quality + " -> q" + bestQuality
                + ", loading " + (long) elapsed + " ms, buffer "
                + String.format("%.2f", starvationSec) + " s");
        return bestQuality;
    }

    /**
     * Includes loads waiting for a retry and segments still missing video, since they are not
     * complete.
     */
    private int incompleteCount() {
        int count = 0;
        for (Load segment : loads.values()) {
            if (!segment.isComplete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cancels every main and video request and retry. Without removeAll, complete loads stay;
     * nextFetchMs moves back to the buffer end so removed parts are fetched again. Refetches are
     * not touched here.
     */
    private void cancelLoads(boolean removeAll) {
        Iterator<Map.Entry<Long, Load>> iter = loads.entrySet().iterator();
        while (iter.hasNext()) {
            Load segment = iter.next().getValue();
            if (segment.isInFlight()) {
                segment.request.cancel();
                segment.request = null;
                segment.issueId++;
                inFlightCount--;
            }
            cancel(segment.retry);
            segment.retry = null;
            for (VideoLoad vp : segment.video.values()) {
                cancelVideo(vp);
            }
            if (removeAll || !segment.isComplete()) {
                iter.remove();
            }
        }
        nextFetchMs = bufferEndMs();
    }

    /**
     * The first fetch is the part containing the start position.
     */
    private void startAt(long startMs) {
        pendingStartMs = startMs;
        nextFetchMs = floorToPart(startMs);
    }

    /**
     * Handles a measured edge: a fresh start, a watcher timeline reset, continuing inside the
     * buffer, or a jump ahead.
     */
    private void onLiveEdge(long timeDeltaMs) {
        if (timeDeltaMs <= 0) {
            retryEdgeLater();
            return;
        }
        liveEdgeMs = timeDeltaMs;
        liveEdgeAtMs = host.nowMs();
        long targetMs = liveSyncPosition(timeDeltaMs);
        if (targetMs <= 0) {
            retryEdgeLater();
            return;
        }
        floorToPart(targetMs);
        state = STATE_RUNNING;
        if (deliveredEndMs < 0) {
            host.log("edge " + timeDeltaMs + ", starting at " + targetMs);
            startAt(targetMs);
        } else if (!listener && timeDeltaMs < deliveredEndMs - MAX_BUFFER_MS) {
            host.log("edge " + timeDeltaMs + " behind the buffer at "
                    + deliveredEndMs + ": a new timeline, starting at " + targetMs);
            dropUndelivered();
            startAt(targetMs);
        } else if (targetMs <= deliveredEndMs) {
            // The start position is inside what was already delivered: keep
            // fetching from the buffer end.
            nextFetchMs = Math.max(nextFetchMs, bufferEndMs());
            host.log("edge " + timeDeltaMs + ", anchor " + targetMs
                    + " inside the buffer, continuing at " + nextFetchMs);
        } else {
            host.log("edge " + timeDeltaMs + ", jumping to " + targetMs);
            dropUndelivered();
            startAt(targetMs);
        }
        pump();
    }

    private void dropUndelivered() {
        cancelLoads(true);
        cancelRefetches();
        holdingForStall = false;
    }

    /**
     * Gives 3000 ms with no stalls and 4000 ms after any number of stalls.
     */
    private long targetLatencyMs() {
        return TARGET_LATENCY_MS + Math.min(stallCount * STALL_LATENCY_STEP_MS, STALL_LATENCY_STEP_MS);
    }

    // Current live-edge time: the last measurement plus the time passed since.
    private long edgeNowMs() {
        // Example: edge 20000 measured at host time 100000; at 100400 this returns 20400.
        return liveEdgeMs + (host.nowMs() - liveEdgeAtMs);
    }

    /**
     * The answer is ignored if the controller stopped or left WAITING_EDGE in the meantime.
     */
    private void requestEdge() {
        state = STATE_WAITING_EDGE;
        int issueGeneration = generation;
        host.requestLiveEdge(liveEdgeMs -> host.schedule(0, new Runnable() {
            @Override
            public void run() {
                if (issueGeneration != generation || state != STATE_WAITING_EDGE) {
                    return;
                }
                onLiveEdge(liveEdgeMs);
            }
        }));
    }

    // Where playback starts relative to the live edge: the target latency
    // behind it, at most 30s and at least one part behind.
    public long liveSyncPosition(long timeDeltaMs) {
        long lifetimeMs = timeDeltaMs - MAX_BUFFER_MS;
        long targetMs = timeDeltaMs - targetLatencyMs();
        return Math.min(Math.max(lifetimeMs, targetMs), timeDeltaMs - PART_MS);
    }

    /**
     * floorDiv also floors negatives downward: -2500 becomes -3000.
     */
    private static long floorToPart(long nowMs) {
        return Math.floorDiv(nowMs, PART_MS) * PART_MS;
    }

    /**
     * Replaces any pending edge retry with one in EDGE_RETRY_MS.
     */
    private void retryEdgeLater() {
        cancel(edgeRetry);
        edgeRetry = host.schedule(EDGE_RETRY_MS, edgeRetryTask);
    }

    private final Runnable edgeRetryTask = new Runnable() {
        @Override
        public void run() {
            edgeRetryTimerFired();
        }
    };

    /**
     * Re-requests only while still waiting for an edge.
     */
    private void edgeRetryTimerFired() {
        edgeRetry = null;
        if (state == STATE_WAITING_EDGE) {
            requestEdge();
        }
    }

    private static void cancel(Cancellable cancellable) {
        if (cancellable != null) {
            cancellable.cancel();
        }
    }

}
