/*
 * Drives BroadcastController through a fake Host with a virtual clock. Scheduled tasks run only
 * when a test calls advance, in order of due time. Edge and part requests are recorded, and the
 * test answers them by hand, at chosen delays and in any order. The fake thereby controls download
 * time and arrival order. Tests check the start point behind the live edge, in-order delivery,
 * waiting for the edge, stall and catch-up handling, rejoin, retries, stop, quality drops and
 * listener mode.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.junit.Test;

/** The controller driven through a Host that the test hands in, as a caller would. */
public class BroadcastControllerTest {

    /** A host on a virtual clock that records what the controller asks of it. */
    static final class Host implements BroadcastController.Host {
        /**
         * The clock moves only through advance, and each scheduled delay counts from this value.
         */
        long now = 100_000;
        /**
         * A sequence number, so that tasks due at the same time run in the order they were
         * scheduled.
         */
        private long order;
        /**
         * Each entry is {due time, sequence, index into tasks}, ordered by due time and then by
         * sequence.
         */
        final PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        final List<Runnable> tasks = new ArrayList<>();
        final List<BroadcastController.LiveEdgeCallback> edgeRequests = new ArrayList<>();
        final List<BroadcastController.PartRequest> requests = new ArrayList<>();
        final List<BroadcastController.PartCallback> callbacks = new ArrayList<>();
        final List<Long> delivered = new ArrayList<>();
        final List<String> plays = new ArrayList<>();
        long unifiedPosition = -1;
        float rate = 1f;
        int rejoins;

        @Override public long nowMs() { return now; }

        @Override
        public BroadcastController.Cancellable schedule(long delayMs, Runnable task) {
            // At now = 100000, schedule(500, t) queues {100500, n, index of t}.
            long[] entry = {now + delayMs, order++, tasks.size()};
            tasks.add(task);
            queue.add(entry);
            // PriorityQueue.remove uses equals, which for arrays is identity, so cancelling
            // removes only this entry and its task never runs.
            return () -> queue.remove(entry);
        }

        /**
         * Edge requests stay unanswered until a test calls edge.
         */
        @Override public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) { edgeRequests.add(callback); }

        @Override
        public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
            requests.add(request);
            callbacks.add(callback);
            // Cancelling a load does nothing here, so after stop the test can still answer old
            // loads and check that the controller ignores them.
            return () -> { };
        }

        @Override public void deliver(BroadcastController.Segment segment) { delivered.add(segment.timestampMs); }
        @Override public void setUnifiedPosition(long unifiedMs) { unifiedPosition = unifiedMs; }
        @Override public void setPlaybackRate(float rate) { this.rate = rate; }
        @Override public void requestRejoin() { rejoins++; }
        /**
         * Records each play call as "timestamp@serverTime+offset".
         */
        @Override public void play(long timestampMs, long serverMs, int offsetMs) { plays.add(timestampMs + "@" + serverMs + "+" + offsetMs); }
        @Override public void log(String message) { }

        /** Moves the clock on, running every task that falls due on the way. */
        void advance(long ms) {
            long end = now + ms;
            // Tasks that a running task schedules also run if they fall due before end, and each
            // runs with the clock at its own due time.
            while (!queue.isEmpty() && queue.peek()[0] <= end) {
                long[] entry = queue.poll();
                // Math.max keeps the clock from moving back if an entry is due before now.
                now = Math.max(now, entry[0]);
                tasks.get((int) entry[2]).run();
            }
            // The clock reaches end even when no task was due.
            now = end;
        }

        void edge(long liveMs) {
            // Answers the most recent edge request, then runs whatever became due at once.
            edgeRequests.get(edgeRequests.size() - 1).onLiveEdge(liveMs);
            advance(0);
        }

        /** Answers request i after the given time with a part of the given size. */
        void answer(int i, long afterMs, int bytes) {
            answer(i, afterMs, BroadcastController.PartAnswer.data(new byte[bytes], bytes, 0));
        }

        void answer(int i, long afterMs, BroadcastController.PartAnswer answer) {
            // The clock moves first, so afterMs becomes the download time the controller sees; the
            // slow-link test uses this.
            advance(afterMs);
            callbacks.get(i).onAnswer(answer);
            advance(0);
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with a fresh host and clock.
     */
    private final Host host = new Host();

    @Test
    public void aWatcherStartsBehindTheEdgeAndDeliversPartsInOrder() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);

        // With the edge at 20000, the first part starts 3000 ms behind it, and a watcher (the
        // one-argument constructor) asks for video channel 1 at full quality.
        assertEquals(2, host.requests.size());
        assertEquals(17_000, host.requests.get(0).timestampMs);
        assertEquals(1, host.requests.get(0).videoChannel);
        assertEquals(BroadcastController.QUALITY_FULL, host.requests.get(0).videoQuality);

        // The part at 18000 arrives first but is held, because the part at 17000 before it has not
        // come.
        host.answer(1, 200, 400_000);
        assertEquals(List.of(), host.delivered);
        host.answer(0, 100, 400_000);
        assertEquals(17_000, host.unifiedPosition);
        // Once 17000 arrives, both are delivered in timestamp order, and the unified position is
        // set to the first part.
        assertEquals(List.of(17_000L, 18_000L), host.delivered);
        // Parts are 1000 ms apart, so the next request is 19000.
        assertEquals(19_000, host.requests.get(2).timestampMs);
        // 400000 bytes in a one-second part is 400000 * 8 = 3.2 Mbit/s for that level.
        assertEquals(400_000 * 8, controller.levelBitrate(BroadcastController.QUALITY_FULL));
    }

    @Test
    public void partsWaitForTheEdgeToPassThem() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(17_500);
        // Starts at 14500: parts 14000..16000 are past the edge, 17000 is not yet.
        for (int i = 0; i < 3; i++) host.answer(i, 10, 1000);
        // The answers took 30 ms, so the edge now stands near 17530, short of the 18000 end of
        // part 17000, and no fourth request is made.
        assertEquals(16_000, host.requests.get(2).timestampMs);
        assertEquals(3, host.requests.size());

        host.advance(500);
        // 500 ms later the edge has moved to about 18030, past 18000, so part 17000 is requested.
        assertEquals(17_000, host.requests.get(3).timestampMs);
    }

    @Test
    public void aStallRaisesTheTargetLatencyOnce() {
        BroadcastController controller = new BroadcastController(host);
        // Before any stall the sync point sits 3000 ms behind the given edge.
        assertEquals(17_000, controller.liveSyncPosition(20_000));
        controller.start();
        host.edge(20_000);
        host.answer(0, 10, 1000);
        host.answer(1, 10, 1000);

        controller.updatePlayback(17_000, true);
        controller.updatePlayback(17_500, false);
        controller.updatePlayback(17_500, true);
        // Each move from playing to not playing counts as a stall, giving 2.
        controller.updatePlayback(17_600, false);

        assertEquals(2, controller.getStallCount());
        // Two stalls move the sync point only 1000 ms further back, from 17000 to 16000.
        assertEquals(16_000, controller.liveSyncPosition(20_000));
    }

    @Test
    public void aWatcherFarBehindTheEdgeSpeedsUpUntilCaughtUp() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);
        host.answer(0, 10, 1000);
        host.answer(1, 10, 1000);
        host.answer(2, 10, 1000);
        // Advancing 2000 ms moves the edge on, and the requests it opens are answered at once so
        // the buffer reaches it.
        host.advance(2_000);
        for (int i = 3; i < host.requests.size(); i++) host.answer(i, 0, 1000);

        controller.updatePlayback(17_000, true);
        assertTrue(controller.latencyMs() > 3_500);
        // Far behind the edge, the controller asks the host for a rate of 1.05.
        assertEquals(1.05f, host.rate, 0f);

        controller.updatePlayback(18_950, true);
        // Once playback is near the target, the normal rate is restored.
        assertEquals(1f, host.rate, 0f);
    }

    @Test
    public void aRejoinResumesAtTheBufferEndAndALongOneResyncs() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);
        host.answer(0, 10, 1000);
        host.answer(1, 10, BroadcastController.PartAnswer.rejoin());
        // A rejoin answer makes the controller ask the host to rejoin.
        assertEquals(1, host.rejoins);

        int before = host.requests.size();
        controller.rejoined();
        // After rejoining, loading resumes at 18000, the end of the buffered part 17000, and not
        // at a new edge.
        assertEquals(18_000, host.requests.get(before).timestampMs);

        host.answer(before, 10, BroadcastController.PartAnswer.rejoin());
        host.advance(31_000);
        int edges = host.edgeRequests.size();
        controller.rejoined();
        // After 31000 ms away, rejoined asks for a fresh live edge instead.
        assertEquals(edges + 1, host.edgeRequests.size());
    }

    @Test
    public void aNotReadyPartIsAskedAgainAfterAPause() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);
        host.answer(0, 10, BroadcastController.PartAnswer.notReady(0));
        int before = host.requests.size();

        host.advance(100);
        // A not-ready answer makes the controller ask for the same part 17000 again after a pause,
        // within 100 ms here.
        assertEquals(17_000, host.requests.get(before).timestampMs);
    }

    @Test
    public void anEdgeThatIsNotYetKnownIsAskedAgain() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(0);
        assertEquals(1, host.edgeRequests.size());
        host.advance(1_000);
        // An edge of 0 counts as unknown, and another edge request follows within 1000 ms.
        assertEquals(2, host.edgeRequests.size());
    }

    @Test
    public void stopEndsLoadingAndIgnoresLateAnswers() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);
        controller.stop();

        host.answer(0, 10, 1000);
        host.answer(1, 10, 1000);
        host.advance(10_000);
        controller.start();
        // Answers to loads made before stop deliver nothing and start no new loads, and the later
        // start adds no edge request.
        assertEquals(2, host.requests.size());
        assertEquals(List.of(), host.delivered);
        assertEquals(1, host.edgeRequests.size());
    }

    @Test
    public void aSlowLinkLowersTheQualityOfNewParts() {
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        host.edge(20_000);
        // A full-level part of 400,000 bytes (3.2 Mbit/s) took 2 s: about 1.7 Mbit/s.
        host.answer(0, 2_000, 400_000);
        // The request made after the slow part is the newest one, and it is at medium quality.
        BroadcastController.PartRequest next = host.requests.get(host.requests.size() - 1);
        assertEquals(BroadcastController.QUALITY_MEDIUM, next.videoQuality);
        assertEquals(BroadcastController.QUALITY_MEDIUM, controller.chooseQuality());
    }

    @Test
    public void aListenerLoadsAudioAndVideoAndAnnouncesEachSegment() {
        // The second argument turns on listener mode, which loads audio as well as video.
        BroadcastController controller = new BroadcastController(host, true);
        controller.setRequestedVideoChannels(List.of(new BroadcastController.VideoChannelRequest("cam", 0, 2)));
        controller.start();
        host.edge(20_000);
        assertEquals(0, host.requests.get(0).videoChannel);
        // The first request is for audio: video channel 0 and quality 0.
        assertEquals(0, host.requests.get(0).videoQuality);

        host.answer(0, 10, BroadcastController.PartAnswer.data(new byte[100], 100, 0).withAudioInfo(1000, Map.of("cam", 3)));
        BroadcastController.PartRequest video = host.requests.get(2);
        assertEquals(17_000, video.timestampMs);
        // The audio answer maps "cam" to 3, so the video request for the same 17000 part uses
        // channel 3.
        assertEquals(3, video.videoChannel);
        // Nothing is delivered until the video part for that timestamp arrives.
        assertEquals(List.of(), host.delivered);

        host.answer(2, 10, 5000);
        assertEquals(List.of(17_000L), host.delivered);
        // play gets the part timestamp, the host clock at delivery and an offset of 0.
        assertEquals(List.of("17000@" + host.now + "+0"), host.plays);
    }
}
