/*
 * Tests FeedTelemetry's parts with fakes and hand-set clocks: the Outbox that stores events, sends
 * them in batches and reacts to each answer; the text encoding of events; which posts count as in
 * view; the classification of links, places, sources and forwards; reading metrics from Reads;
 * durations from Timed; still rows from ListViews; and repeats in SameLink. No real network or
 * timer runs: the fake Env records sends and posted tasks, and each test runs them and answers
 * them by hand.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class FeedTelemetryTest {

    /** Storage, timers and sends of an Outbox, on a virtual clock. */
    static final class Env implements FeedTelemetry.Outbox.Env {
        /**
         * Starts empty, so a new Outbox begins with an empty queue; save replaces it, so a second
         * Outbox on the same Env reloads what the first one saved.
         */
        String stored = "";
        /**
         * Wall clock in seconds, equal to the event time that event() sets, so those events count
         * as fresh.
         */
        int wall = 10_000;
        final List<List<FeedTelemetry.Event>> sent = new ArrayList<>();
        /**
         * Done callbacks in send order, parallel to sent; answer always completes the latest one.
         */
        final List<FeedTelemetry.Outbox.Done> answers = new ArrayList<>();
        /**
         * Each entry is {task, delay in ms}. Delays are never added up, so this is not a timeline,
         * only a queue picked by delay.
         */
        final List<Object[]> posted = new ArrayList<>();

        @Override public void cancel(Runnable task) { posted.removeIf(p -> p[0] == task); }
        @Override public String load() { return stored; }
        @Override public void log(String message) { }
        @Override public void post(Runnable task, long delay) { posted.add(new Object[]{task, delay}); }
        @Override public void save(String data) { stored = data; }
        /**
         * Nothing goes out: the batch and its callback are kept until a test answers, through
         * answer or through the callback itself.
         */
        @Override public Runnable send(List<FeedTelemetry.Event> batch, FeedTelemetry.Outbox.Done done) {
            sent.add(batch);
            answers.add(done);
            return null;
        }
        @Override public int wallSeconds() { return wall; }

        /** Runs the earliest posted task; returns its delay. */
        long runNext() {
            Object[] next = posted.get(0);
            for (Object[] p : posted) if ((long) p[1] < (long) next[1]) next = p;
            posted.remove(next);
            ((Runnable) next[0]).run();
            return (long) next[1];
        }

        void answer(int result) {
            answers.get(answers.size() - 1).done(result);
        }
    }

    private static FeedTelemetry.Event event(String action, long randomId) {
        // Only the action and random id vary; the int cast of randomId also fills the third
        // argument, and the event time of 10_000 matches Env.wall.
        return new FeedTelemetry.Event(-100, 7, (int) randomId, action, null, "channel",
                new FeedTelemetry.Attribution(5L, 2, "opened"), 10_000, randomId);
    }

    @Test
    public void eventsAreStoredAndSentInBatches() {
        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 500, 1000);
        outbox.enqueue(event("view", 1));
        outbox.enqueue(event("view", 2));
        // Two enqueues leave one pending task: the second event joins the waiting batch instead of
        // scheduling another send.
        assertEquals(1, env.posted.size());
        // 500, the first constructor argument, is the wait before a batch goes out, and both
        // events travel in that one batch.
        assertEquals(500L, env.runNext());
        assertEquals(2, env.sent.get(0).size());

        // The queue survives a restart until the batch is accepted.
        FeedTelemetry.Outbox restarted = new FeedTelemetry.Outbox(env, 500, 1000);
        // That batch was never answered, so the saved queue still holds both events for a new
        // Outbox on the same storage.
        assertEquals(2, restarted.size());
        restarted.resume();
        // resume schedules the send, but the queue keeps both events until an answer arrives.
        env.runNext();
        assertEquals(2, restarted.size());
        // No error, code 0 and true count as acceptance: the queue empties and is saved back as
        // the empty string.
        env.answer(FeedTelemetry.Outbox.classify(null, 0, true));
        assertEquals(0, restarted.size());
        assertEquals("", env.stored);
    }

    @Test
    public void aRefusedBatchIsHalvedUntilTheBadEventStandsAloneThenDropped() {
        Env env = new Env();
        // A wait of 0 sends at once; 1000 is the base delay for retries, seen below.
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        for (int i = 1; i <= 4; i++) outbox.enqueue(event("view", i));
        env.runNext();
        env.answer(FeedTelemetry.Outbox.REFUSED);
        // After the first send is refused, the next batch carries two events, and after that
        // refusal, one.
        env.runNext();
        assertEquals(2, env.sent.get(1).size());
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.runNext();
        assertEquals(1, env.sent.get(2).size());
        // Refused alone: it goes behind the others, which are sent first.
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.runNext();
        // The lone refused event went behind the other three, which now go out together.
        assertEquals(3, env.sent.get(3).size());
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        // Once they are accepted only the bad event remains; refused alone again, it is retried
        // after the 1000 ms base delay.
        env.runNext();
        env.answer(FeedTelemetry.Outbox.REFUSED);
        assertEquals(1000L, env.runNext());
        assertEquals(1, env.sent.get(5).get(0).randomId);
        env.answer(FeedTelemetry.Outbox.REFUSED);
        // That refusal drops it and empties the queue; the event with random id 1 was refused
        // alone three times in all.
        assertEquals(0, outbox.size());
    }

    @Test
    public void likesGoAloneAndOldEventsAreDropped() {
        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        FeedTelemetry.Event old = event("view", 9);
        // At 1000 s and with wall at 4600, the event is 3600 s old and is dropped; the others
        // carry 10_000, later than wall, and stay.
        old.eventTime = 1000;
        outbox.enqueue(old);
        outbox.enqueue(event("view", 1));
        outbox.enqueue(event(FeedTelemetry.Event.LIKE, 2));
        outbox.enqueue(event("view", 3));
        env.wall = 1000 + 3600;
        env.runNext();
        // Only event 1 goes: the like ends the batch, so event 3 behind it waits as well.
        assertEquals(1, env.sent.get(0).size());
        assertEquals(1, env.sent.get(0).get(0).randomId);
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.runNext();
        assertEquals(FeedTelemetry.Event.LIKE, env.sent.get(1).get(0).action);
        assertEquals(1, env.sent.get(1).size());
    }

    @Test
    public void failuresBackOffAndFloodWaitsAreObeyed() {
        // A FLOOD_WAIT error maps to its seconds, 30 here; 403 access denied maps to DENIED, a 500
        // to RETRY and a 400 to REFUSED.
        assertEquals(30, FeedTelemetry.Outbox.classify("FLOOD_WAIT_30", 420, true));
        assertEquals(FeedTelemetry.Outbox.DENIED, FeedTelemetry.Outbox.classify("ACCESS_DENIED", 403, true));
        assertEquals(FeedTelemetry.Outbox.RETRY, FeedTelemetry.Outbox.classify("INTERNAL", 500, true));
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify("BAD_REQUEST", 400, true));
        // No error but a false flag also counts as refused.
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify(null, 0, false));

        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        outbox.enqueue(event("view", 1));
        env.runNext();
        env.answer(30);
        // A flood-wait answer of 30 delays the retry by 30 × 1000 = 30_000 ms.
        assertEquals(30_000L, env.runNext());
        env.answer(FeedTelemetry.Outbox.RETRY);
        // Plain retries start from the base delay and double: 1000, then 2000.
        assertEquals(1000L, env.runNext());
        env.answer(FeedTelemetry.Outbox.RETRY);
        assertEquals(2000L, env.runNext());
        // The answer timeout reports no answer; the late real answer then does nothing.
        FeedTelemetry.Outbox.Done late = env.answers.get(env.answers.size() - 1);
        Object[] timeout = env.posted.get(env.posted.size() - 1);
        // The last task posted by that send is the 60 s answer timeout.
        assertEquals(60_000L, timeout[1]);
        ((Runnable) timeout[0]).run();
        late.done(FeedTelemetry.Outbox.ACCEPTED);
        // The timeout counts as no answer, so the later ACCEPTED from the stale callback is
        // ignored and the event stays queued.
        assertEquals(1, outbox.size());
    }

    @Test
    public void anEventSurvivesItsTextEncoding() {
        FeedTelemetry.Event event = event("open", 42);
        event.duration = 1200;
        event.via = -5;
        event.viaMsg = 3;
        FeedTelemetry.Event back = FeedTelemetry.Event.decode(event.encode());
        // Equal toString output before and after shows that the round trip keeps every field
        // toString prints; via is checked apart, since the printed form leaves it out.
        assertEquals(event.toString(), back.toString());
        assertEquals("open 100:42 channel 5#2 opened 1200ms", back.toString());
        assertEquals(-5, back.via);

        FeedTelemetry.Event bare = new FeedTelemetry.Event(1, 0, 1, "x", null, "chat", null, 0, 1);
        assertNull(FeedTelemetry.Event.decode(bare.encode()).attr);
    }

    @Test
    public void postsAreSeenWhenHalfInView() {
        // Top 100 and bottom 400 lie wholly inside the 0 to 1000 viewport, so the post counts as
        // in view, keyed by dialog and message id.
        FeedTelemetry.Entry entry = FeedTelemetry.inView(-100, 7, 0, 100, 400, 0, 1000, null);
        assertEquals("-100:7", entry.key());
        // 900 to 1500 shows only 100 of its 600 units, less than half, so there is no entry.
        assertNull(FeedTelemetry.inView(-100, 8, 0, 900, 1500, 0, 1000, null));
        // A non-zero third argument keys the entry by that group instead, with a g in front.
        assertEquals("-100:g55", FeedTelemetry.inView(-100, 8, 55, 0, 10, 0, 1000, null).key());

        float[] album = FeedTelemetry.albumBounds(150, 250, 100, 300, new float[]{10, 20, 30}, 1, 1);
        assertEquals(0, album[0], 0);
        assertEquals(600, album[1], 0);
    }

    @Test
    public void linksPlacesAndSourcesAreClassified() {
        assertEquals("in_app", FeedTelemetry.linkKind("tg://resolve", false));
        assertEquals("iv", FeedTelemetry.linkKind("https://telegra.ph/page", false));
        assertEquals("external", FeedTelemetry.linkKind("https://example.org", false));
        assertEquals("in_app", FeedTelemetry.linkKind("https://example.org", true));
        assertNull(FeedTelemetry.linkKind("mailto:a@b.c", false));

        assertEquals("saved", FeedTelemetry.place(-1, true, false, false, true));
        assertEquals("bot", FeedTelemetry.place(5, false, false, true, false));
        assertEquals("discussion", FeedTelemetry.place(-5, false, true, false, false));

        assertEquals(-9, FeedTelemetry.source(false, 1, 2, 9, 4)[0]);
        assertNull(FeedTelemetry.source(false, 1, 2, 9, 0));
        assertNull(FeedTelemetry.forwardHeader("saved", 1, 2, 3, 4, 5, 6));
        // The fourth argument, 3, comes back as dialog id -3.
        assertEquals(-3, FeedTelemetry.forwardHeader("channel", 1, 2, 3, 4, 5, 6).dialogId);

        FeedTelemetry.Visit visit = new FeedTelemetry.Visit(new FeedTelemetry.Attribution(5L, 2, "rec"), new int[]{5, 6}, 77, 0);
        // An id in the visit's array, or a match on its third value, 77, gives the role opened;
        // anything else is a neighbour.
        assertEquals("opened", visit.of(6, 0).role);
        assertEquals("opened", visit.of(1, 77).role);
        assertEquals("neighbour", visit.of(9, 0).role);
    }

    @Test
    public void readingPhasesBecomeMetrics() {
        long[] now = {0};
        List<FeedTelemetry.Metric> metrics = new ArrayList<>();
        FeedTelemetry.Reads reads = new FeedTelemetry.Reads(() -> now[0], "channel", metrics::add);
        reads.setActive(true);
        FeedTelemetry.Entry top = new FeedTelemetry.Entry(-100, 7, 0, 0, 300, 1000, 1000, null);
        reads.update(List.of(top));
        now[0] = 20_000;
        // The post moves down to 200..500 but stays in view.
        reads.update(List.of(new FeedTelemetry.Entry(-100, 7, 0, 200, 500, 1000, 1000, null)));
        now[0] = 30_000;
        // It leaves the view at 30 s, which makes the 30_000 ms in view that the metric reports.
        reads.update(List.of());
        now[0] = 30_200;
        reads.tick();
        // 200 ms after it left there is still no metric, but by 300 ms there is one, so the report
        // waits for a pause somewhere in between.
        assertTrue(metrics.isEmpty());
        now[0] = 30_300;
        reads.tick();

        FeedTelemetry.Metric metric = metrics.get(0);
        assertEquals(30_000, metric.inView);
        assertEquals(15_000, metric.active);
        assertEquals(500, metric.seen);
        assertEquals(1000, metric.height);
        assertTrue(reads.idle());

        reads.update(List.of(top));
        now[0] += 200;
        reads.setActive(false);
        // Going inactive after only 200 ms in view emits no second metric.
        assertEquals(1, metrics.size());
    }

    @Test
    public void timedEventsReportTheirDurationOnceSeen() {
        long[] now = {1000};
        List<Integer> durations = new ArrayList<>();
        FeedTelemetry.Timed timed = new FeedTelemetry.Timed(() -> now[0], (e, d) -> durations.add(d));
        Object screen = new Object();

        timed.begin(event("open", 1), false, true);
        now[0] = 4000;
        // The first active tick, 3000 ms after begin, reports 3000; the inactive and active ticks
        // after it add nothing.
        timed.tick(false, true, false, screen);
        timed.tick(false, false, false, screen);
        timed.tick(false, true, false, screen);
        assertEquals(List.of(3000), durations);

        timed.begin(event("open", 2), false, true);
        // close ends the open event with a null duration instead of a measured one.
        timed.close();
        timed.begin(event("play", 3), true, true);
        now[0] = 6000;
        // The play event, begun with the first flag true, ends on a tick with that flag true and
        // no screen, after 6000 - 4000 = 2000 ms.
        timed.tick(true, true, false, null);
        assertEquals(Arrays.asList(3000, null, 2000), durations);

        // Begun while inactive, it ends on the first tick back in the foreground.
        timed.tick(false, false, false, screen);
        timed.begin(event("open", 4), false, true);
        now[0] = 7000;
        timed.tick(false, true, false, screen);
        // Begun at 6000 after an inactive tick, it reports 7000 - 6000 = 1000 ms on the first
        // active tick.
        assertEquals(Arrays.asList(3000, null, 2000, 1000), durations);
    }

    @Test
    public void stillRowsAreReportedOnce() {
        long[] now = {1000};
        List<String> reported = new ArrayList<>();
        HashSet<String> sent = new HashSet<>();
        FeedTelemetry.ListViews views = new FeedTelemetry.ListViews(() -> now[0], sent, (d, m, s, n) -> reported.add(m + "@" + s));
        views.still(List.of(new long[]{1, 10, 0}, new long[]{1, 11, 0}));
        now[0] = 3500;
        // Row 11 drops out at 3500, after being still since 1000, so 2500 ms in all.
        views.still(List.of(new long[]{1, 10, 0}));
        now[0] = 4000;
        views.moved();
        // Each report carries the time the row became still, 1000; row 11 is reported when it
        // drops out, row 10 when the list moves.
        assertEquals(List.of("11@1000", "10@1000"), reported);
        views.still(List.of(new long[]{1, 10, 0}, new long[]{1, 12, 0}));
        now[0] = 5000;
        views.still(List.of(new long[]{1, 10, 0}));
        now[0] = 9000;
        views.moved();
        // No new reports: row 10 is already in the sent set, and row 12 was still for only 1000
        // ms.
        assertEquals(2, reported.size());

        FeedTelemetry.SameLink same = new FeedTelemetry.SameLink();
        assertFalse(same.repeat("a", 0));
        // The same link again at 900 counts as a repeat; at 1500 it does not.
        assertTrue(same.repeat("a", 900));
        assertFalse(same.repeat("a", 1500));
    }
}
