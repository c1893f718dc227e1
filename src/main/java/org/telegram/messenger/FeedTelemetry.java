/*
 * Turns on-screen feed activity into analytics records and delivers them in batches. inView and
 * albumBounds reduce a post's screen rect to an Entry. Reads follows each visible Entry through
 * reading phases and emits Metric values, while Timed, ListViews, Visit and the link helpers shape
 * Event records. Events go into Outbox, which stores the whole queue through Env as tab-separated
 * lines and sends batches one at a time; the sending and timer flags allow one flush at a time,
 * and the generation counter makes late answers to earlier sends do nothing. All storage, timers
 * and network calls go through Env.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Feed analytics without Android: classifying what happened, deciding when an event is final, and
 * batching the result into reportFeedEvents.
 */
public final class FeedTelemetry {

    // Largest chunk calls() makes.
    public static final int MAX_CALL = 100;

    /** Where a post came from in the feed. */
    public static final class Attribution {
        /**
         * May be null; toString then writes "-" in its place.
         */
        public final Long id;
        public final int rank;
        public final String role;

        public Attribution(Long id, int rank, String role) {
            this.id = id;
            this.rank = rank;
            this.role = role;
        }

        /**
         * Keeps id and rank and replaces only the role; Visit.of uses this to tag a post "opened"
         * or "neighbour".
         */
        public Attribution with(String newRole) {
            return new Attribution(id, rank, newRole);
        }

        // Canonical string; equals and hashCode compare it.
        @Override
        public String toString() {
            // Example: id 5, rank 2, role "opened" gives "5#2 opened"; id null, rank 0, role null
            // gives "-#0 -", the same text as NO_SLATE.
            return (id == null ? "-" : id.toString()) + "#" + rank + " " + (role != null ? role : "-");
        }

        @Override
        public boolean equals(Object o) {
            // Two Attributions are equal when their canonical strings match, so the Long id is
            // compared by value, not by reference.
            return o instanceof Attribution && o.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * Matches the toString of an Attribution with null id, rank 0 and null role, so a missing
     * attribution prints the same way as an empty one.
     */
    static final String NO_SLATE = "-#0 -";

    /**
     * The visible part of a post within the viewport. key is dialogId:msgId for posts and
     * dialogId:g<groupId> for albums.
     */
    public static final class Entry {
        /**
         * top and bottom are offsets from the post's own top, height is the post's full height and
         * viewport is the height of the visible region, all as inView computes them.
         */
        final long dialogId;
        final int msgId;
        final long groupId;
        final float top, bottom, height, viewport;
        final Attribution attr;
        /**
         * Albums share one key through groupId, so Reads times an album as a single item. Example:
         * dialog -100, msg 7, group 0 gives "-100:7"; group 55 gives "-100:g55".
         */
        public String key() { return dialogId + ":" + (groupId != 0 ? "g" + groupId : msgId); }
        public Entry(long dialogId, int msgId, long groupId, float top, float bottom, float height, float viewport, Attribution attr) {
            this.dialogId = dialogId;
            this.msgId = msgId;
            this.groupId = groupId;
            this.top = top;
            this.bottom = bottom;
            this.height = height;
            this.viewport = viewport;
            this.attr = attr;
        }
        // The forwarded post's source chat and message, when there is one.
        public long via; public int viaMsg;
    }

    /**
     * Intersect a post's screen rect with the visible region. Null when they don't overlap, or when
     * the overlap is under half the smaller of the post height and the viewport.
     */
    public static Entry inView(long dialogId, int msgId, long groupId, float postTop, float postBottom, float visTop, float visBottom, Attribution attr) {
        // dist is the height of the visible region, and top..bottom is the overlap in screen
        // coordinates.
        float dist = visBottom - visTop;
        float top = Math.max(postTop, visTop);
        float bottom = Math.min(postBottom, visBottom);
        // Example: post 100..400 in visible 0..1000 overlaps 300, which is at least min(300, 1000)
        // / 2 = 150, so the Entry has top 0, bottom 300, height 300, viewport 1000. Post 900..1500
        // overlaps only 100, below min(600, 1000) / 2 = 300, so it gives null.
        if (!(dist <= 0) && !(top >= bottom) && !(bottom - top < Math.min(postBottom - postTop, dist) / 2)) {
            return new Entry(dialogId, msgId, groupId, top - postTop, bottom - postTop, postBottom - postTop, dist, attr);
        }
        return null;
    }

    /**
     * Widen top..bottom to a whole album: the pieces first..last span frameTop..frameBottom, and the
     * pieces before and after them are scaled by the same factor.
     */
    public static float[] albumBounds(float top, float bottom, float frameTop, float frameBottom, float[] sizes, int first, int last) {
        // flat sums the pieces before first, hidden the pieces after last, and shown the pieces
        // first..last that are laid out in the frame.
        float scale = 0, shown = 0, flat = 0, hidden = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (i < first) flat += sizes[i];
            else if (i > last) hidden += sizes[i];
            else shown += sizes[i];
        }
        // scale is pixels per size unit. When nothing is shown it stays 0, and the result is just
        // min(top, frameTop) and max(bottom, frameBottom).
        if (shown > 0) {
            scale = (frameBottom - frameTop) / shown;
        }
        // Example: sizes {10, 20, 30}, first = last = 1, frame 100..300 gives scale 10, so the top
        // reaches 100 - 10 * 10 = 0 and the bottom 300 + 30 * 10 = 600.
        return new float[] {
            Math.min(top, frameTop - flat * scale),
            Math.max(bottom, hidden * scale + frameBottom)
        };
    }

    /** Split a key list into runs of at most MAX_CALL. */
    public static <T> List<List<T>> calls(List<T> keys) {
        // Example: 250 keys give runs of 100, 100 and 50, and an empty list gives no runs. The
        // runs are subList views, so a structural change to keys afterwards makes them unusable.
        List<List<T>> runs = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += MAX_CALL) {
            runs.add(keys.subList(i, Math.min(keys.size(), i + MAX_CALL)));
        }
        return runs;
    }

    /** Keeps the smaller of the stored and the given value under key. */
    public static void keepLowest(HashMap<String, Integer> map, String key, int value) {
        Integer current = map.get(key);
        // A missing key is always written; an equal value leaves the map untouched.
        if (current != null && value >= current) {
            return;
        }
        map.put(key, value);
    }

    /** Requests awaiting an answer, as {setId, nonce, sentAt}. */
    public static final class InFlight {
        /**
         * A sentAt of 0 marks a request with no send time; dropped and due skip those.
         */
        private final ArrayList<int[]> requests = new ArrayList<>();

        public void add(int setId, int nonce, int sentAt) {
            requests.add(new int[]{setId, nonce, sentAt});
        }

        /** Removes the requests of setId, only those with this nonce unless it is 0. */
        public void answered(int setId, int nonce) {
            take(setId, nonce, false, 0);
        }

        /** Removes and returns the requests of setId that have a send time. */
        public List<int[]> dropped(int setId) {
            return take(setId, 0, true, 0);
        }

        /** Removes and returns the requests sent at or before deadline. */
        public List<int[]> due(int deadline) {
            return take(0, 0, true, deadline);
        }

        public List<int[]> take(int setId, int nonce) {
            return take(setId, nonce, false, 0);
        }

        /**
         * When limit is non-zero a request matches on sentAt <= limit, whatever its set. Otherwise
         * it matches on setId, and also on nonce unless nonce is 0. dueOrDrop additionally
         * excludes requests whose sentAt is 0.
         */
        private List<int[]> take(int setId, int nonce, boolean dueOrDrop, int limit) {
            List<int[]> taken = new ArrayList<>();
            // Iterating a copy lets requests shrink inside the loop without a
            // ConcurrentModificationException. remove finds the array by identity, so only that
            // exact entry goes.
            for (int[] request : new ArrayList<>(requests)) {
                if ((!dueOrDrop || request[2] != 0)
                        && (limit != 0 ? request[2] <= limit
                        : request[0] == setId && (nonce == 0 || request[1] == nonce))) {
                    taken.add(request);
                    requests.remove(request);
                }
            }
            return taken;
        }
    }

    /**
     * A visit opened from a recommendation: posts among ids, or in the album groupId, count as
     * opened, the rest as neighbours.
     */
    public static final class Visit {
        public final Attribution rec;
        public final long groupId, since;

        private final int[] ids;

        public Visit(Attribution rec, int[] ids, long groupId, long since) {
            this.rec = rec;
            this.ids = ids;
            this.groupId = groupId;
            this.since = since;
        }

        /** The attribution for a post seen during this visit. */
        public Attribution of(int sourceId, long groupedId) {
            // A groupedId of 0 never matches the album. Example: ids {5, 6} with sourceId 6 gives
            // role "opened", and sourceId 9 in another album gives "neighbour".
            boolean first = groupedId != 0 && groupedId == groupId;
            for (int id : ids) first |= id == sourceId;
            return rec.with(first ? "opened" : "neighbour");
        }
    }

    /** The latest screen opened per level. */
    public static final class Screens {
        /**
         * Screens are compared by identity, not equals.
         */
        private final HashMap<Integer, Object> latest = new HashMap<>();

        public void open(int level, Object screen) { latest.put(level, screen); }
        /**
         * Closing a screen that a newer one already replaced at the same level leaves the newer
         * one recorded.
         */
        public void close(int level, Object screen) { if (latest.get(level) == screen) latest.remove(level); }
        /** Whether screen is the latest one opened at level. */
        public boolean isLatest(int level, Object screen) { return latest.get(level) == screen; }
    }

    /** The open_channel event of a forward header, null on the saved surface. */
    public static Event forwardHeader(String kind, long via, int viaMsg, long channelId, int msgId, int eventTime, long randomId) {
        // kind must not be null, since equals is called on it.
        if (kind.equals("saved")) {
            return null;
        }
        // The kind argument becomes the event's surface while the event's own kind stays null. The
        // dialog is the negated channelId, accessHash is 0 and there is no attribution.
        Event event = new Event(-channelId, 0L, msgId, "open_channel", null, kind, null, eventTime, randomId);
        event.via = via;
        event.viaMsg = viaMsg;
        return event;
    }

    // The link's target kind: external, in_app or iv (null for other schemes). Instant View is
    // approximated by telegra.ph, te.legra.ph and graph.org URLs and telegram.org faq, privacy and
    // blog pages. github makes other web links count as in_app.
    public static String linkKind(String url, boolean github) {
        if (url == null) return null;
        // Only a colon after at least one character marks a scheme. Without one, protocol is "",
        // and the URL is then classified only by a leading "@".
        int scheme = url.indexOf(':');
        String protocol = scheme > 0 ? url.substring(0, scheme).toLowerCase() : "";
        String lower = url.toLowerCase();
        if (url.startsWith("@") || protocol.equals("tg")) {
            return "in_app";
        }
        // Any scheme other than tg, http, https or tonsite, such as mailto, gives null.
        if (!protocol.equals("http") && !protocol.equals("https") && !protocol.equals("tonsite")) {
            return null;
        }
        String host = lower.substring(protocol.length() + 1).replaceFirst("^//", "").split("[/?#:]", 2)[0];
        boolean iv = host.equals("telegra.ph") || host.equals("te.legra.ph") || host.equals("graph.org")
            || host.equals("telegram.org") && lower.matches(".*telegram\\.org/(faq|privacy|blog).*");
        if (iv) {
            return "iv";
        }
        return github ? "in_app" : "external";
    }

    /** The "place" surface tag: where an item lives in the client. */
    public static String place(long dialogId, boolean broadcast, boolean forum, boolean bot, boolean saved) {
        // saved wins over everything else. A positive dialogId is bot or chat. Otherwise broadcast
        // gives channel, then forum gives discussion, and anything left is group.
        return saved ? "saved" : dialogId > 0 ? (bot ? "bot" : "chat") : broadcast ? "channel" : forum ? "discussion" : "group";
    }

    /**
     * The post an item was opened from: the channel post itself, else the group's message when both
     * ids are set, else null.
     */
    public static long[] source(boolean instantView, long channelId, int channelMessageId, long groupId, int replyToId) {
        // Returns {dialogId, msgId}. The group form negates groupId into a dialog id, and
        // instantView takes precedence even when groupId and replyToId are set.
        return instantView ? new long[]{channelId, channelMessageId} : groupId != 0 && replyToId != 0 ? new long[]{-groupId, replyToId} : null;
    }

    /**
     * Everything stored about one item. The same record is the outbox entry, which is why it has a
     * text encoding.
     */
    public static final class Event {
        // Calls go out in a batch of their own.
        public static final String LIKE = "feed.likePost";
        /**
         * Outbox.flush never puts an event whose isCall is true in a batch together with other
         * events.
         */
        public static final String DISLIKE = "feed.dislikePost";
        public final long dialogId;
        public final long accessHash;
        public final int msgId;
        /**
         * Mutable, unlike the identity fields, so a record can be reclassified before it is
         * queued.
         */
        public String action, kind;
        public final String surface;
        public final Attribution attr;
        public Integer duration;  // ms
        /**
         * Outbox measures age as now minus eventTime minus duration in whole seconds, so a long
         * view still counts from its end.
         */
        public int eventTime;     // wall clock seconds
        public final long randomId;
        // The forwarded post's source chat and message, when there is one.
        public long via; public int viaMsg;

        public Event(long dialogId, long accessHash, int msgId, String action, String kind, String surface, Attribution attr, int eventTime, long randomId) {
            this.dialogId = dialogId;
            this.accessHash = accessHash;
            this.msgId = msgId;
            this.action = action;
            this.kind = kind;
            this.surface = surface;
            this.attr = attr;
            this.eventTime = eventTime;
            this.randomId = randomId;
        }

        public boolean isCall() {
            return action.equals(LIKE) || action.equals(DISLIKE);
        }

        @Override
        public String toString() {
            // Prints the negated dialogId. Example: dialog -100, msg 5 with a 1200 ms duration
            // shows "open_channel(x) 100:5 channel 5#2 opened 1200ms".
            return action + (kind != null ? "(" + kind + ")" : "") + " " + (-dialogId) + ":" + msgId
                + " " + surface + " " + (attr == null ? NO_SLATE : attr)
                + (duration != null ? " " + duration + "ms" : "");
        }

        // One tab-separated line; missing values are written as "null".
        public String encode() {
            // Always writes 14 fields: dialogId, accessHash, msgId, action, kind, surface, attr
            // id, rank, role, duration, eventTime, randomId, via, viaMsg. No field may contain a
            // tab or newline, since decode splits on tabs and Outbox.load on newlines.
            return dialogId + "\t" + accessHash + "\t" + msgId + "\t" + action + "\t" + kind
                + "\t" + surface + "\t" + (attr == null ? "null\t0\tnull" : attr.id + "\t" + attr.rank + "\t" + attr.role)
                + "\t" + duration + "\t" + eventTime + "\t" + randomId + "\t" + via + "\t" + viaMsg;
        }

        private static String nul(String s) { return s.equals("null") ? null : s; }

        public static Event decode(String line) {
            // Trailing empty strings are dropped by split, which is harmless because the last
            // field is always a number. A short or non-numeric line throws a RuntimeException,
            // which Outbox.load catches.
            String[] f = line.split("\t");
            // f[6] holds the attribution id.
            Long rank = f[6].equals("null") ? null : Long.valueOf(f[6]);
            // The attribution is rebuilt as null only when both its id and role read "null",
            // whatever the rank. An Attribution(null, 0, null) therefore comes back as a null
            // attr.
            Event e = new Event(Long.parseLong(f[0]), Long.parseLong(f[1]), Integer.parseInt(f[2]), f[3], nul(f[4]),
                f[5], rank == null && f[8].equals("null") ? null : new Attribution(rank, Integer.parseInt(f[7]), nul(f[8])),
                Integer.parseInt(f[10]), Long.parseLong(f[11]));
            e.duration = f[9].equals("null") ? null : Integer.valueOf(f[9]);
            e.via = Long.parseLong(f[12]);
            e.viaMsg = Integer.parseInt(f[13]);
            return e;
        }
    }

    /** A persistent queue of events, sent in batches with retries. */
    public static final class Outbox {
        /**
         * Outcome codes are negative so that any result of 0 or more can carry a flood wait in
         * seconds.
         */
        public static final int ACCEPTED = -1;
        /**
         * In ms; flush posts a timeout that reports NO_ANSWER after this long.
         */
        static final long ANSWER_TIMEOUT = 60000L;
        public static final int DENIED = -2;
        /**
         * In seconds, compared with Env.wallSeconds in flush.
         */
        static final int MAX_AGE = 3600;
        public static final int NO_ANSWER = -5;
        public static final int REFUSED = -3;
        public static final int RETRY = -4;
        // A pending retry timer may be cut short by a new event.
        private boolean cuttable;
        /**
         * Consecutive failed sends, capped at 8; the retry delay is shifted left by failures - 1.
         */
        private int failures;
        /**
         * Incremented on each send. done ignores any answer or timeout whose captured generation
         * differs.
         */
        private int generation;
        /**
         * At most one unfinished event, saved after the queue with a "~" prefix.
         */
        private Event held;
        private boolean loaded;
        /**
         * True from send until the first done for that send; while it is set, schedule and flush
         * do nothing.
         */
        private boolean sending;
        /**
         * True while a flush is posted, so schedule never queues a second one.
         */
        private boolean timer;
        private final ArrayList<Event> events = new ArrayList<>();
        /**
         * Maps randomId to how many times that event was refused on its own.
         */
        private final HashMap<Long, Integer> refusals = new HashMap<>();
        /**
         * Kept as one instance so env.cancel can remove exactly the posted flush.
         */
        private final Runnable flush = () -> flush();
        /**
         * Shrinks by halving while batches are refused and returns to MAX_CALL after progress.
         */
        private int batchLimit = MAX_CALL;
        private final Env env;
        private final long batchDelay;
        private final long retryDelay;

        public Outbox(Env env, long batchDelay, long retryDelay) {
            this.env = env;
            this.batchDelay = batchDelay;
            this.retryDelay = retryDelay;
        }

        /** Maps a send outcome to ACCEPTED, DENIED, REFUSED, RETRY, or a flood wait in seconds. */
        public static int classify(String error, int code, boolean answered) {
            // No error without an answer falls through to REFUSED.
            if (error == null) {
                if (answered) {
                    return ACCEPTED;
                }
            } else {
                if (error.equals("ACCESS_DENIED")) {
                    return DENIED;
                }
                // Example: "FLOOD_WAIT_30" with code 420 gives 30, and a negative suffix gives 0.
                // An unparsable suffix falls through to the checks below.
                if (code == 420) {
                    try {
                        return Math.max(0, Integer.parseInt(error.substring(error.lastIndexOf('_') + 1)));
                    } catch (NumberFormatException ignored) {}
                }
                // Negative codes, server errors of 500 and up, and TIMEOUT-type errors are RETRY;
                // every other error is REFUSED.
                if (code < 0 || code >= 500 || error.contains("TIMEOUT") || error.equals("ENGINE_SWITCHED")
                        || error.equals("TL_VERIFICATION_ERROR")) {
                    return RETRY;
                }
            }
            return REFUSED;
        }

        private void done(int sendGeneration, List<Event> batch, int result) {
            // Whichever of the real answer and the timeout arrives first wins; the other then
            // finds sending false or a newer generation and returns.
            if (sendGeneration != generation || !sending) {
                return;
            }
            sending = false;
            int size = batch.size();
            if (result != ACCEPTED && result != DENIED) {
                if (result >= 0) {
                    env.log("reportFeedEvents(" + size + "): flood wait " + result + " s");
                    // Waits at least retryDelay and does not count a failure. Example: 30 s
                    // against a retryDelay of 5000 waits 30000 ms.
                    schedule(Math.max(result * 1000L, retryDelay));
                    return;
                }
                env.log("reportFeedEvents(" + size + "): "
                        + (result == NO_ANSWER ? "no answer in 60 s" : result == REFUSED ? "refused" : "failed")
                        + ", retrying");
                // A refused batch is halved until the refused event stands alone.
                if (result == REFUSED && size > 1) {
                    // Example: a refused batch of 100 is retried as 50, 25, 12, 6, 3 and finally
                    // 1. schedule(0) resends at once, and flush again takes from the front of the
                    // queue.
                    batchLimit = size / 2;
                    schedule(0L);
                    return;
                }
                if (result == REFUSED) {
                    // With size 1 the refused event sits at the front. Events are only appended
                    // meanwhile, so the front is still the one that was sent.
                    Event event = events.remove(0);
                    Integer count = refusals.remove(event.randomId);
                    int refused = count == null ? 1 : count + 1;
                    // Moves the event to the back and counts the refusal; on its third refusal
                    // alone it is dropped.
                    if (refused < 3) {
                        events.add(event);
                        refusals.put(event.randomId, refused);
                    } else {
                        env.log("reportFeedEvents(1): dropped (refused alone 3 times)");
                    }
                    save();
                    batchLimit = MAX_CALL;
                    // Sends at once while any event has never been refused. When every event has
                    // been refused, it backs off instead.
                    for (Event pending : events) {
                        if (!refusals.containsKey(pending.randomId)) {
                            schedule(0L);
                            return;
                        }
                    }
                }
                // A missing answer keeps the failure count and retries after the base delay.
                if (result != NO_ANSWER) {
                    failures = Math.min(failures + 1, 8);
                }
                cuttable = result == REFUSED;
                // Example with retryDelay 1000: failures 1, 2, 3 wait 1, 2, 4 s, and the cap of 8
                // limits the wait to 128 s.
                schedule(result != NO_ANSWER ? retryDelay << (failures - 1) : retryDelay);
                return;
            }
            if (result == DENIED) {
                env.log("reportFeedEvents(" + size + "): access denied, dropped");
            }
            // The batch was the front of the list when it was sent. Only enqueue adds events
            // meanwhile, and it appends, so the first size events are still the batch. DENIED
            // drops the batch the same way as ACCEPTED.
            events.subList(0, size).clear();
            for (Event event : batch) {
                refusals.remove(event.randomId);
            }
            save();
            batchLimit = MAX_CALL;
            failures = 0;
            if (!events.isEmpty()) {
                schedule(0L);
            }
        }

        private void flush() {
            // This run is the scheduled one, so the timer flags are cleared. If a send is still
            // out, its done will reschedule.
            cuttable = false;
            timer = false;
            if (sending) {
                return;
            }
            load();
            int now = env.wallSeconds();
            int before = events.size();
            Iterator<Event> iterator = events.iterator();
            while (iterator.hasNext()) {
                Event event = iterator.next();
                // Example: eventTime 1000, duration 125000 ms, now 4800 gives age 4800 - 1000 -
                // 125 = 3675 >= 3600, so the event is dropped.
                int age = now - event.eventTime - (event.duration != null ? event.duration / 1000 : 0);
                if (age >= MAX_AGE) {
                    env.log("reportFeedEvents: " + event + " dropped, too old");
                    iterator.remove();
                    refusals.remove(event.randomId);
                }
            }
            // Writes only when something was dropped.
            if (events.size() < before) {
                save();
            }
            if (events.isEmpty()) {
                return;
            }
            // Events refused before go after the rest.
            ArrayList<Event> fresh = new ArrayList<>();
            ArrayList<Event> refused = new ArrayList<>();
            for (Event event : events) {
                (refusals.containsKey(event.randomId) ? refused : fresh).add(event);
            }
            events.clear();
            events.addAll(fresh);
            events.addAll(refused);
            // With only refused events left, a single one is sent so that it can be counted alone.
            int count = fresh.isEmpty() ? 1 : Math.min(batchLimit, fresh.size());
            // A like or dislike at index 0 shrinks count to 1 so it goes alone; at a later index
            // count becomes i and the batch stops before it. Example: [view, view, like, view]
            // sends [view, view], and the next flush sends the like by itself.
            for (int i = 0; i < count; i++) {
                if (events.get(i).isCall()) {
                    count = Math.max(1, i);
                }
            }
            // Copied so that later changes to events cannot alter what is sent or what done
            // clears.
            ArrayList<Event> batch = new ArrayList<>(events.subList(0, count));
            sending = true;
            int sendGeneration = ++generation;
            Runnable cancel = env.send(batch, result -> done(sendGeneration, batch, result));
            // After ANSWER_TIMEOUT the request is cancelled if it is still pending, then NO_ANSWER
            // is reported. If the real answer already came, done ignores it.
            env.post(() -> {
                if (sendGeneration == generation && sending && cancel != null) {
                    cancel.run();
                }
                done(sendGeneration, batch, NO_ANSWER);
            }, ANSWER_TIMEOUT);
        }

        private void load() {
            if (loaded) {
                return;
            }
            // Runs once per Outbox; every public entry point calls it before touching events.
            loaded = true;
            ArrayList<Event> stored = new ArrayList<>();
            boolean dirty = false;
            // An empty store splits into one blank line, which is skipped.
            for (String line : env.load().split("\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                try {
                    // A held event left over from before is queued like any other.
                    boolean wasHeld = trimmed.startsWith("~");
                    if (wasHeld) {
                        trimmed = trimmed.substring(1);
                    }
                    stored.add(Event.decode(trimmed));
                    dirty |= wasHeld;
                } catch (RuntimeException e) {
                    env.log("The event outbox has an unreadable line, dropped");
                    dirty = true;
                }
            }
            // Stored events go ahead of any already in memory, keeping the oldest first.
            events.addAll(0, stored);
            if (dirty) {
                save();
            }
        }

        private void save() {
            // Rewrites the entire queue on every change, with the held event as the last line.
            StringBuilder builder = new StringBuilder();
            for (Event event : events) {
                builder.append(event.encode());
                builder.append('\n');
            }
            if (held != null) {
                builder.append('~');
                builder.append(held.encode());
                builder.append('\n');
            }
            env.save(builder.toString());
        }

        private void schedule(long delay) {
            // While sending, done takes care of rescheduling. An already pending timer keeps its
            // delay, so later events join that flush.
            if (!timer && !sending) {
                timer = true;
                env.post(flush, delay);
            }
        }

        public void enqueue(Event event) {
            load();
            // The held event has now finished, matched by randomId, so it is stored only as a
            // queued event.
            if (held != null && held.randomId == event.randomId) {
                held = null;
            }
            events.add(event);
            save();
            // Cancels a post-refusal backoff so the new event goes out after batchDelay instead.
            if (cuttable) {
                env.cancel(flush);
                timer = false;
                cuttable = false;
            }
            schedule(batchDelay);
        }

        /** Stores an event that is not finished yet, so it survives a restart. */
        public void hold(Event event) {
            // Only one event can be held; a later hold replaces the previous held event in
            // storage.
            load();
            held = event;
            save();
        }

        public void resume() {
            // Starts a flush right away unless one is posted or a send is out, so stored events
            // are loaded and sent.
            schedule(0L);
        }

        public int size() {
            load();
            return events.size();
        }

        public interface Env {
            void cancel(Runnable task);

            String load();

            void log(String message);

            void post(Runnable task, long delay);

            void save(String data);

            // Returns a task that cancels the request, or null.
            Runnable send(List<Event> batch, Done done);

            int wallSeconds();
        }

        /**
         * result should come from classify's range: a negative code, or a flood wait in seconds.
         */
        public interface Done {
            void done(int result);
        }
    }

    /** Times one opened event; the sink gets its duration in ms, or null if it was not seen. */
    public static final class Timed {
        /**
         * One hour in ms; tick ends a timed event after this long even if its other end conditions
         * are not met.
         */
        static final long HOLD = 60 * 60 * 1000L;
        public Event event;
        private final Clock clock;
        private final Sink sink;
        public long start;
        /**
         * seen decides whether the sink gets a duration at all. wasActive is the previous tick's
         * active flag, used to catch a return to the foreground.
         */
        private boolean media, seen, wasActive;
        // What was in front when the event first went out of view; a different one ends it.
        private Object cover;

        public Timed(Clock clock, Sink sink) {
            this.clock = clock;
            this.sink = sink;
            wasActive = true;
        }

        /** Open a new one, ending any running one first. */
        public void begin(Event event, boolean media, boolean shown) {
            end();
            this.event = event;
            start = clock.now();
            this.media = media;
            // Media that starts on screen counts as seen at once; anything else becomes seen when
            // it leaves view or expires.
            seen = media && shown;
            cover = null;
        }

        public void close() {
            // Non-media events closed this way report a null duration.
            seen &= media;
            end();
        }

        public void end() {
            Event e = event;
            if (e == null) return;
            event = null;
            // The duration is the ms from begin to now, read from the Clock.
            sink.end(e, seen ? Integer.valueOf((int) (clock.now() - start)) : null);
        }

        public void tick(boolean viewing, boolean active, boolean inputLive, Object cover) {
            boolean expiring = event != null && clock.now() - start >= HOLD;
            // Leaving view, or reaching HOLD, marks the event as seen.
            if (event != null && (!viewing || expiring)) seen = true;
            // Remembers only the first cover seen while out of view.
            if (event != null && !viewing && this.cover == null) this.cover = cover;
            // The cover is compared by identity, so a different object in front ends a non-media
            // event.
            boolean coverSwitched = this.cover != null && cover != this.cover;
            // Media ends when input is no longer live. Other events end on a return from inactive
            // to active, or when the cover switches. Reaching HOLD ends either kind.
            if (event != null && seen && (expiring ||
                    (media ? !inputLive :
                    active && !wasActive || coverSwitched))) end();
            // Updated on every tick, even with no event running, so a later begin compares against
            // a current value.
            wasActive = active;
        }

        public void touch(long now) {
            // Media that has already been seen is left to tick.
            if (event == null || media && seen) return;
            // Example: start 5000 and now 6000 ends the event.
            if (now >= start + 1000) end();
        }

        public interface Sink {
            void end(Event event, Integer duration);
        }
    }

    /** An action held until its key is opened; left() drops it when the key is a String. */
    public static final class PendingLink {
        private Object key;
        private Runnable action;
        public void hold(Object key, Runnable run) {
            this.key = key;
            this.action = run;
        }
        public void opened(Object key) {
            Runnable action = this.action;
            if (action == null || !key.equals(this.key)) return;
            this.action = null;
            action.run();
        }
        public void left() { if (key instanceof String) action = null; }
    }

    /** The same link opened again within a second is a repeat. */
    public static final class SameLink {
        private String link;
        private long seen;
        public boolean repeat(String link, long now) {
            // The time is kept from the first open, since a repeat does not update seen. Example:
            // opens at 0 and 900 make the second a repeat, but a third at 1500 is not, being 1500
            // ms after 0.
            if (link != null && link.equals(this.link) && now - seen < 1000) {
                return true;
            }
            // A null link is recorded but never counts as a repeat.
            this.link = link;
            seen = now;
            return false;
        }
    }

    /** The time source of the recorders, in ms. */
    public interface Clock { long now(); }

    /**
     * Rows that stay unchanged on screen for at least STILL ms are reported, each only once (sent
     * remembers them). Moving the content ends every row.
     */
    public static final class ListViews {
        static final long STILL = 2000;
        private final Clock clock;
        /**
         * Owned by the caller and passed in, so any ListViews sharing the set report a row at most
         * once between them.
         */
        private final java.util.HashSet<String> sent;
        private final Sink sink;
        /**
         * Keyed "dialogId:msgId", each value {dialogId, msgId, tag, start}. Insertion order
         * decides the order of reports.
         */
        private HashMap<String, long[]> rows = new LinkedHashMap<>();

        public ListViews(Clock clock, java.util.HashSet<String> sent, Sink sink) {
            this.clock = clock;
            this.sent = sent;
            this.sink = sink;
        }

        private void end(long[] row, long now) {
            // Reports only rows that stayed at least STILL ms. sent.add returns false for a row
            // reported before, so it is not reported again.
            if (now - row[3] >= STILL && sent.add(row[0] + ":" + row[1])) {
                sink.add(row[0], (int) row[1], row[3], now);
            }
        }

        // Content moved under the reader.
        public void moved() {
            long now = clock.now();
            for (long[] row : rows.values()) end(row, now);
            rows = new LinkedHashMap<>();
        }

        // The rows now on screen, as {dialogId, msgId, tag}; a row whose tag changed starts over,
        // and rows no longer on screen end.
        public void still(List<long[]> visible) {
            long now = clock.now();
            LinkedHashMap<String, long[]> next = new LinkedHashMap<>();
            for (long[] row : visible) {
                // Removing matched rows leaves in rows only those that left the screen.
                long[] prev = rows.remove(row[0] + ":" + row[1]);
                if (prev != null && prev[2] != row[2]) end(prev, now);
                // A row with the same tag keeps its old start. Example: a row seen at 1000 and
                // still there with the same tag at 3500 keeps start 1000; if it is gone at 4000 it
                // is reported, 3000 ms being at least 2000.
                next.put(row[0] + ":" + row[1], prev != null && prev[2] == row[2] ? prev : new long[]{row[0], row[1], row[2], now});
            }
            // Ends the leftover rows that are no longer visible, then the next map replaces them.
            moved();
            rows = next;
        }

        public interface Sink { void add(long dialogId, int msgId, long start, long now); }
    }

    /**
     * Reading time per visible post on one surface. A phase runs while the post is in view, ends
     * GRACE ms after it leaves or at CAP, and counts time as active up to ACTIVE ms after the last
     * user activity.
     */
    public static final class Reads {
        static final long GRACE = 300;
        static final long MIN = 300;
        static final long CAP = 300_000;
        private static final Random random = new Random();
        static final long ACTIVE = 15_000;

        private final class Phase {
            final long start;
            final Entry first;
            /**
             * A random id per phase, so each reading phase gets a distinct Metric.viewId.
             */
            final long viewId = random.nextLong();
            /**
             * A negative lastTick marks a phase out of view and in its grace period; graceStart is
             * when it left.
             */
            long total, activeTime, partStart, lastTick, graceStart;
            /**
             * A parked phase accrues nothing, and its end emits no Metric.
             */
            boolean parked;
            /**
             * partTop at Float.MAX_VALUE with partBottom 0 means no part is open.
             */
            float partTop = Float.MAX_VALUE, partBottom, height, viewport, lastTop, lastBottom;
            final ArrayList<float[]> seenParts = new ArrayList<>();

            public Phase(Entry first, long now) {
                this.start = partStart = lastTick = now;
                this.first = first;
                see(first, now);
            }

            public void accrue(long now) {
                // Example: lastTick 10000, now 30000, lastActivity 8000 counts activity only until
                // 23000, adding 20000 total and 13000 active. Activity older than ACTIVE adds no
                // active time.
                if (lastTick < 0 || parked) return;
                total += now - lastTick;
                activeTime += Math.max(0, Math.min(now, lastActivity + ACTIVE) - lastTick);
                lastTick = now;
            }

            public void see(Entry e, long now) {
                // A jump to a part that doesn't touch the last one starts a new part.
                if (partBottom > 0 && (e.top > lastBottom || e.bottom < lastTop)) {
                    if (now - partStart >= MIN) seenParts.add(new float[]{partTop, partBottom});
                    partTop = Float.MAX_VALUE;
                    partBottom = 0;
                    partStart = now;
                }
                partTop = Math.min(partTop, lastTop = e.top);
                partBottom = Math.max(partBottom, lastBottom = e.bottom);
                // Height and viewport follow the latest Entry, so metric uses the last layout.
                height = e.height;
                viewport = e.viewport;
            }

            /** Null under MIN. */
            public Metric metric() {
                if (total < MIN) return null;
                ArrayList<float[]> all = new ArrayList<>(seenParts);
                all.add(new float[]{partTop, partBottom});
                // Example: parts [0, 300] and [200, 500] of a 1000-high post unite to 500, so seen
                // is 500 per mille.
                int seen = Math.round(union(all, height) / height * 1000);
                // Both times are capped at CAP. Example: height 1500 against viewport 1000 gives
                // 1500 per mille.
                Metric metric = new Metric(first.dialogId, first.msgId, viewId,
                    (int) Math.min(total, CAP), (int) Math.min(activeTime, CAP),
                    Math.round(height / viewport * 1000), seen, first.attr, surface);
                metric.via = first.via;
                metric.viaMsg = first.viaMsg;
                return metric;
            }
        }

        private final Clock clock;
        private final String surface;
        private final Sink sink;
        private final HashMap<String, Phase> phases = new HashMap<>();
        private boolean active;
        private List<Entry> visible = new ArrayList<>();

        public Reads(Clock clock, String surface, Sink sink) {
            this.clock = clock;
            this.surface = surface;
            this.sink = sink;
            this.lastActivity = clock.now();
        }

        /**
         * Set at construction and on userActivity and setActive(true); accrue counts time as
         * active up to ACTIVE ms past it.
         */
        private long lastActivity;

        public void tick() {
            long now = clock.now();
            for (Phase phase : new ArrayList<>(phases.values())) {
                // capped covers only in-view, unparked phases; a phase out of view past GRACE ends
                // the same way.
                boolean capped = !phase.parked && phase.lastTick >= 0 && now - phase.start >= CAP;
                if (capped || phase.lastTick < 0 && now - phase.graceStart >= GRACE) end(phase, now);
                // Still on screen at the cap: a new phase starts, or this one stays parked when
                // the user has been idle.
                if (capped) for (Entry e : visible) if (e.key().equals(phase.first.key())) {
                    // At this point end has already reported the capped phase. An idle user gets
                    // the same object back, parked, and nothing more is reported for it; otherwise
                    // a fresh phase starts.
                    phase.parked = now - lastActivity > ACTIVE;
                    phase.lastTick = now;
                    phases.put(e.key(), phase.parked ? phase : new Phase(e, now));
                }
            }
        }

        private void end(Phase phase, long now) {
            // Marking lastTick -1 after the final accrue stops any later accrue from adding time.
            phase.accrue(now);
            phase.lastTick = -1;
            phases.remove(phase.first.key());
            Metric metric = phase.parked ? null : phase.metric();
            if (metric != null) sink.add(metric);
        }

        public boolean idle() { return phases.isEmpty(); }

        public void endAll() {
            long now = clock.now();
            for (Phase phase : new ArrayList<>(phases.values())) end(phase, now);
        }

        public void setActive(boolean value) {
            if (active == value) return;
            active = value;
            // Going inactive ends every phase. Becoming active resets the activity time and
            // replays the last visible entries.
            if (!value) endAll();
            else { lastActivity = clock.now(); update(visible); }
        }

        public void userActivity() {
            long now = clock.now();
            // Time up to now is accrued against the old activity time before it moves forward.
            for (Phase phase : phases.values()) phase.accrue(now);
            lastActivity = now;
            // A parked phase is replaced by a fresh one now that the user is back.
            if (active) for (Entry e : visible)
                if (phases.get(e.key()) != null && phases.get(e.key()).parked)
                    phases.put(e.key(), new Phase(e, now));
        }

        public void update(List<Entry> entries) {
            // Stored even while inactive so that setActive(true) can replay it.
            visible = entries;
            if (!active) return;
            long now = clock.now();
            HashSet<String> keys = new HashSet<>();
            for (Entry e : entries) keys.add(e.key());
            for (Phase phase : phases.values()) {
                // A phase whose post left the screen enters grace and is ended later by tick.
                if (phase.lastTick >= 0 && !keys.contains(phase.first.key())) {
                    phase.accrue(now);
                    phase.lastTick = -1;
                    phase.graceStart = now;
                }
            }
            for (Entry e : entries) {
                Phase phase = phases.get(e.key());
                // A changed attribution closes the phase and starts a new one.
                if (phase != null && !java.util.Objects.equals(phase.first.attr, e.attr)) {
                    end(phase, now);
                    phase = null;
                }
                if (phase == null) phases.put(e.key(), new Phase(e, now));
                else {
                    // A phase that returns within grace resumes from now, so the gap is not
                    // counted.
                    if (phase.lastTick < 0) phase.lastTick = now;
                    phase.see(e, now);
                }
            }
        }

        public interface Sink { void add(Metric metric); }

        /** Total length covered by the segments, each clipped to the post's own extent. */
        public static float union(List<float[]> segments, float height) {
            // Sorts the list in place; metric passes a copy.
            Collections.sort(segments, (a, b) -> Float.compare(a[0], b[0]));
            float total = 0, reach = 0;
            for (float[] s : segments) {
                // reach is the furthest end so far, so overlaps count once, and negative starts
                // are clipped at 0. Example: [0, 300], [200, 500], [900, 1200] with height 1000
                // give 300 + 200 + 100 = 600.
                float from = Math.max(s[0], reach), to = Math.min(s[1], height);
                if (to > from) total += to - from;
                reach = Math.max(reach, to);
            }
            return total;
        }
    }

    /**
     * One finished reading phase: ms in view and active, the post's height per mille of the
     * viewport, and the part of it seen per mille.
     */
    public static final class Metric {
        public final long dialogId;
        public final int msgId;
        public final long viewId;
        public final int inView, active, height, seen;
        public final Attribution attr;
        public final String surface;

        public Metric(long dialogId, int msgId, long viewId, int inView, int active, int height, int seen, Attribution attr, String surface) {
            this.dialogId = dialogId;
            this.msgId = msgId;
            this.viewId = viewId;
            this.inView = inView;
            this.active = active;
            this.height = height;
            this.seen = seen;
            this.attr = attr;
            this.surface = surface;
        }

        @Override
        public String toString() {
            // Example: "7 4000/3000ms 1500/600‰ channel 5#2 opened".
            return msgId + " " + inView + "/" + active + "ms " + height + "/" + seen + "\u2030 " + surface
                + " " + (attr == null ? NO_SLATE : attr);
        }

        /**
         * Not set by Reads; the caller fills it in, while via and viaMsg come from the Entry.
         */
        public int eventTime;
        public long via; public int viaMsg;
    }

}
