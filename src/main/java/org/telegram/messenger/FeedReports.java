/*
 * Collects feed telemetry for each logged-in account and sends it to the server: list views, timed
 * events, held link openings, read metrics, and likes or dislikes. Events are stamped with server
 * time and posted onto the single "feedEvents" queue, where a per-owner Outbox batches them,
 * persists them through Env and asks Env to send them. Env turns a batch into one reportFeedEvents
 * request, or into a single like or dislike request, and posts the classified result back onto
 * that queue. Read metrics skip the outbox: Reads buffers them for a second and flushes them
 * grouped by peer. Every request goes through sendAs, which registers it with the shared InFlight
 * tracker so it can be cancelled on disconnect, on logout, when its deadline passes, or when the
 * outbox asks. The static view helpers decide whether a fragment or view counts as seen, and a
 * foreground listener ends visits that were interrupted by a long stay in background.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.BubbleActivity;
import org.telegram.ui.Components.ForegroundDetector;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.PhotoViewer;

import unnamed.HostFragment;

public final class FeedReports {

    /**
     * Per-account record of opened and closed chat screens, filled by openChat and closeChat;
     * isVisitOn asks it whether a screen is still the latest one.
     */
    private static final FeedTelemetry.Screens screens = new FeedTelemetry.Screens();
    /**
     * One set per account, created lazily in listViews and shared by every ListViews tracker
     * handed out for that account, so its contents outlive any single tracker.
     */
    private static final HashMap<Integer, HashSet<String>> listViewsSent = new HashMap<>();
    /**
     * Single thread for all outbox work: outbox() is only called from runnables posted here, so
     * the outboxes map and each Outbox are touched from this thread alone.
     */
    private static final DispatchQueue queue = new DispatchQueue("feedEvents");
    private static final HashMap<String, FeedTelemetry.Outbox> outboxes = new HashMap<>();
    public static final FeedTelemetry.PendingLink pendingLink = new FeedTelemetry.PendingLink();
    /**
     * Holds the requests issued by sendAs, keyed by account and request id with a deadline; the
     * cancel helper receives its answers as {account, requestId} pairs.
     */
    private static final FeedTelemetry.InFlight inFlight = new FeedTelemetry.InFlight();
    /**
     * The live event remembered by hold while a link is open; instantViewAnswered may rewrite it,
     * and timed clears it once that event is queued.
     */
    private static FeedTelemetry.Event ivEvent;
    private static String ivUrl;
    /**
     * elapsedRealtime when the app went to background, and 0 while it is in foreground.
     */
    private static long backgroundSince;
    /**
     * Return time from a background stay longer than five minutes, on the same elapsedRealtime
     * clock as Visit.since. For example, background at 100000 ms and foreground at 460000 ms gives
     * 360000 > 300000, so this becomes 460000; a visit since 50000 is then off, while one since
     * 470000 stays on.
     */
    private static long longAwayEnded;

    static {
        // The listener is only registered if a detector exists when the class loads; otherwise
        // longAwayEnded stays 0 and never ends a visit.
        if (ForegroundDetector.getInstance() != null) {
            ForegroundDetector.getInstance().addListener(new ForegroundDetector.Listener() {
                @Override
                public void onBecameForeground() {
                    long now = SystemClock.elapsedRealtime();
                    // more than five minutes in background ends the visits started before
                    if (backgroundSince != 0 && now - backgroundSince > 5 * 60 * 1000) {
                        longAwayEnded = now;
                    }
                    backgroundSince = 0;
                }

                @Override
                public void onBecameBackground() {
                    backgroundSince = SystemClock.elapsedRealtime();
                }
            });
        }
    }

    /**
     * Each callback becomes a "list_view" event on the chat list. The access hash is taken only
     * from a cached non-min chat and is otherwise 0, which leaves peer() to resolve it at send
     * time.
     */
    public static FeedTelemetry.ListViews listViews(int account) {
        if (!listViewsSent.containsKey(account)) {
            listViewsSent.put(account, new HashSet<>());
        }
        return new FeedTelemetry.ListViews(SystemClock::uptimeMillis, listViewsSent.get(account), (dialogId, msgId, since, at) -> {
            TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
            // Backdates the event to the moment the view began. For example, with since = 10000
            // and uptime now 25000, the event time is the server time minus 15 seconds; duration
            // is then at - since in milliseconds.
            final int eventTime = now(account) - (int) ((SystemClock.uptimeMillis() - since) / 1000L);
            FeedTelemetry.Event event = new FeedTelemetry.Event(dialogId, chat != null && !chat.min ? chat.access_hash : 0L, msgId, "list_view", null, "chat_list", null, eventTime, Utilities.random.nextLong());
            event.duration = (int) (at - since);
            event(account, event);
        });
    }

    /**
     * The owner is captured when the tracker is created, so finished events go to the outbox of
     * the user who was logged in at that moment. With a null owner they are dropped. When the held
     * instant-view event finishes, the hold on it is released, so a later answer can no longer
     * relabel it.
     */
    public static FeedTelemetry.Timed timed(int account) {
        final var owner = owner(account);
        return new FeedTelemetry.Timed(SystemClock::uptimeMillis, (event, duration) -> {
            if (event == ivEvent) {
                ivEvent = null;
            }
            event.duration = duration;
            enqueue(owner, event);
        });
    }

    /**
     * Stamps the visit with elapsedRealtime, the clock longAwayEnded uses, so isVisitOn can
     * compare the two directly.
     */
    public static FeedTelemetry.Visit newVisit(FeedTelemetry.Attribution attr, int[] forScreens, long last) {
        return new FeedTelemetry.Visit(attr, forScreens, last, SystemClock.elapsedRealtime());
    }

    public static boolean isVisitOn(int account, Object screen, FeedTelemetry.Visit visit) {
        return screens.isLatest(account, screen) && longAwayEnded <= visit.since;
    }

    public static void closeChat(int account, Object screen) {
        screens.close(account, screen);
    }

    public static void openChat(int account, Object screen) {
        screens.open(account, screen);
    }

    /**
     * The event stays rewritable through instantViewAnswered only when a URL was opened. The
     * outbox receives an encode/decode round trip of the event as it stands at this call, on the
     * queue thread.
     */
    public static void hold(int account, FeedTelemetry.Event event, String openedUrl) {
        ivEvent = openedUrl != null ? event : null;
        ivUrl = openedUrl;
        String owner = owner(account);
        final var copy = FeedTelemetry.Event.decode(event.encode());
        if (owner != null) {
            queue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    outbox(owner).hold(copy);
                }
            });
        }
    }

    /**
     * Only an answer for the URL being held counts. Clearing ivUrl makes later answers for that
     * URL no-ops, while ivEvent stays set so timed still recognises the event. A declined instant
     * view relabels the event as an external link opening before it is sent.
     */
    public static void instantViewAnswered(String url, boolean kept) {
        if (ivEvent != null && url.equals(ivUrl)) {
            ivUrl = null;
            if (!kept) {
                ivEvent.action = "open_link";
                ivEvent.kind = "external";
            }
        }
    }

    public static void event(int account, FeedTelemetry.Event event) {
        enqueue(owner(account), event);
    }

    /**
     * Lazily creates one Outbox per owner, backed by an Env for that owner; it must only be called
     * on the queue thread.
     */
    private static FeedTelemetry.Outbox outbox(String owner) {
        if (outboxes.get(owner) == null) {
            outboxes.put(owner, new FeedTelemetry.Outbox(new Env(owner), 1000L, 2000L));
        }
        return outboxes.get(owner);
    }

    /**
     * Any state other than connected or updating cancels, at ConnectionsManager, the account's
     * requests that inFlight reports as dropped.
     */
    public static void connectionChanged(int account, int state) {
        if (state != ConnectionsManager.ConnectionStateConnected
                && state != ConnectionsManager.ConnectionStateUpdating) {
            cancel(inFlight.dropped(account));
        }
    }

    /**
     * The checks run in order and the first match wins: stickers and animated stickers give null,
     * and a message with no document falls through to "photo".
     */
    public static String mediaKind(MessageObject message) {
        if (message.isSticker() || message.isAnimatedSticker()) {
            return null;
        } else if (message.isRoundVideo()) {
            return "round";
        } else if (message.isGif()) {
            return "gif";
        } else if (message.isVideo()) {
            return "video";
        } else if (message.isVoice()) {
            return "voice";
        } else if (message.getDocument() != null) {
            return "document";
        } else {
            return "photo";
        }
    }

    /**
     * Buffers metrics reported by its tracker and sends them as reportReadMetrics requests, at
     * most one second after the first metric of a batch, or at once on finish.
     */
    public static final class Reads implements FeedTelemetry.Reads.Sink {
        private final int account;
        private final String owner;
        public final FeedTelemetry.Reads tracker;
        private final ArrayList<FeedTelemetry.Metric> pending = new ArrayList<>();
        /**
         * A single Runnable instance, so cancelRunOnUIThread inside flush removes the pending
         * timer when flush is called directly from finish.
         */
        private final Runnable flush = () -> flush();

        public Reads(int account, String clientId) {
            this.account = account;
            owner = owner(account);
            tracker = new FeedTelemetry.Reads(SystemClock::uptimeMillis, clientId, this);
        }

        @Override
        public void add(FeedTelemetry.Metric metric) {
            // Stamps each metric with server time when it arrives, not when it is sent.
            metric.eventTime = now(account);
            // Only the first metric of an empty buffer arms the timer; later ones ride along with
            // that flush.
            if (pending.isEmpty()) {
                AndroidUtilities.runOnUIThread(flush, 1000L);
            }
            pending.add(metric);
        }

        private void flush() {
            AndroidUtilities.cancelRunOnUIThread(flush);
            // Wall time is in elapsedRealtime seconds, the unit of the wall + 3600 deadline given
            // to sendAs below. Requests that inFlight.due returns for this second are cancelled
            // before new ones are sent.
            int wall = (int) (SystemClock.elapsedRealtime() / 1000L);
            cancel(inFlight.due(wall));
            // metrics are grouped by the peer they are reported through
            LinkedHashMap<String, ArrayList<FeedTelemetry.Metric>> groups = new LinkedHashMap<>();
            HashMap<String, TLRPC.InputPeer> peers = new HashMap<>();
            for (FeedTelemetry.Metric metric : pending) {
                TLRPC.InputPeer peer = peer(account, metric.dialogId, 0L, metric.via, metric.viaMsg);
                if (peer != null) {
                    // A channel reached through its own access hash is keyed by dialog alone; one
                    // reached through a message also keys on via and viaMsg, since each such peer
                    // names a different message. For example, dialog -100 via 5 message 7 gives
                    // "-100/5:7". Metrics with no resolvable peer are skipped.
                    final String key = metric.dialogId + (peer instanceof TLRPC.TL_inputPeerChannelFromMessage ? "/" + metric.via + ":" + metric.viaMsg : "");
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<>());
                    }
                    groups.get(key).add(metric);
                    peers.put(key, peer);
                }
            }
            // The buffer is cleared whether or not a metric found a peer, so skipped metrics are
            // not retried.
            pending.clear();
            for (String key : groups.keySet()) {
                // FeedTelemetry.calls splits each peer's metrics into the lists sent as separate
                // requests.
                for (List<FeedTelemetry.Metric> call : FeedTelemetry.calls(groups.get(key))) {
                    TLRPC.TL_messages_reportReadMetrics request = new TLRPC.TL_messages_reportReadMetrics();
                    request.peer = peers.get(key);
                    request.metrics = new ArrayList<>();
                    for (FeedTelemetry.Metric metric : call) {
                        TLRPC.TL_inputMessageReadMetric at = new TLRPC.TL_inputMessageReadMetric();
                        at.msg_id = metric.msgId;
                        at.view_id = metric.viewId;
                        at.time_in_view_ms = metric.inView;
                        at.active_time_in_view_ms = metric.active;
                        at.height_to_viewport_ratio_permille = metric.height;
                        at.seen_range_ratio_permille = metric.seen;
                        // The base flags are fixed; the attribution bits are ORed in only when the
                        // matching attribution fields exist, and recommendation_id falls back to 0
                        // without an id.
                        at.flags = 24;
                        at.surface = metric.surface;
                        at.event_time = metric.eventTime;
                        if (metric.attr != null) {
                            at.flags |= (metric.attr.role != null ? 4 : 0) | (metric.attr.id != null ? 3 : 0);
                            at.recommendation_id = metric.attr.id != null ? metric.attr.id : 0;
                            at.recommendation_rank = metric.attr.rank;
                            at.recommendation_role = metric.attr.role;
                        }
                        request.metrics.add(at);
                    }
                    // The response is ignored, so read metrics are sent once and never retried;
                    // the request is cancelled if still in flight an hour later.
                    sendAs(owner, account, request, (response, error) -> {
                    }, 2, wall + 3600);
                }
            }
        }

        /**
         * Deactivates the tracker before flushing, so whatever it had pending goes out now instead
         * of after the timer.
         */
        public void finish() {
            tracker.setActive(false);
            flush();
        }
    }

    /**
     * Connects one owner's Outbox to the network, the queue thread and SharedPreferences storage.
     */
    final static class Env implements FeedTelemetry.Outbox.Env {
        private final String owner;

        public Env(String owner) {
            this.owner = owner;
        }

        @Override
        public void log(String message) {
        }

        /**
         * The owner is mapped back to an account by scanning slots 0 to 9, and the last match
         * wins. Both early failures are reported on the queue with a null return, so the outbox
         * has nothing to cancel. One unresolvable peer fails the whole batch.
         */
        @Override
        public Runnable send(List<FeedTelemetry.Event> kept, FeedTelemetry.Outbox.Done done) {
            int account = -1;
            for (int index = 0; index < 10; index++) {
                if (owner.equals(owner(index))) {
                    account = index;
                }
            }
            if (account < 0) {
                queue.postRunnable(() -> done.done(-4), 0);
                return null;
            }
            TLRPC.TL_messages_reportFeedEvents request = new TLRPC.TL_messages_reportFeedEvents();
            TLObject rest = request;
            for (FeedTelemetry.Event event : kept) {
                TLRPC.InputPeer peer = peer(account, event.dialogId, event.accessHash, event.via, event.viaMsg);
                if (peer == null) {
                    queue.postRunnable(() -> done.done(-3), 0);
                    return null;
                }
                if (!event.isCall()) {
                    TLRPC.TL_inputFeedEvent at = new TLRPC.TL_inputFeedEvent();
                    at.peer = peer;
                    at.msg_id = event.msgId;
                    at.action = event.action;
                    at.surface = event.surface;
                    // Fixed base flags; the attribution, kind and duration bits below are added
                    // only when those fields are present.
                    at.flags = 96;
                    if (event.attr != null) {
                        at.flags |= (event.attr.role != null ? 4 : 0) | (event.attr.id != null ? 3 : 0);
                        at.recommendation_id = event.attr.id != null ? event.attr.id : 0;
                        at.recommendation_rank = event.attr.rank;
                        at.recommendation_role = event.attr.role;
                    }
                    if (event.kind != null) {
                        at.flags |= 8;
                        at.kind = event.kind;
                    }
                    if (event.duration != null) {
                        at.flags |= 16;
                        at.duration_ms = event.duration;
                    }
                    at.event_time = event.eventTime;
                    at.random_id = event.randomId;
                    request.events.add(at);
                } else {
                    // a like or dislike is sent as its own request instead of the batch
                    if (event.action.equals("feed.likePost")) {
                        TL_feed.TL_feed_likePost like = new TL_feed.TL_feed_likePost();
                        rest = like;
                        like.peer = peer;
                        like.msg_id = event.msgId;
                    } else {
                        TL_feed.TL_feed_dislikePost dislike = new TL_feed.TL_feed_dislikePost();
                        rest = dislike;
                        dislike.peer = peer;
                        dislike.msg_id = event.msgId;
                    }
                    break;
                }
            }

            // The holder lets the cancel runnable read the request id that is assigned later on
            // the UI thread. The send and the cancel are both posted to the UI thread, so a cancel
            // posted after the send sees its id. Results go back to the queue thread, where the
            // outbox runs, and a send refused by sendAs is reported as -4.
            int[] holder = new int[1];
            final int account1 = account;
            final TLObject request2 = rest;
            AndroidUtilities.runOnUIThread(() -> {
                holder[0] = sendAs(owner, account1, request2, (response, error) -> {
                    String text = error != null ? error.text : null;
                    int code = error != null ? error.code : 0;
                    // classify receives the error text and code, plus whether the response was
                    // boolTrue.
                    final int result = FeedTelemetry.Outbox.classify(text, code, response instanceof TLRPC.TL_boolTrue);
                    queue.postRunnable(() -> done.done(result), 0);
                }, 2, 0);
                if (holder[0] == 0) {
                    queue.postRunnable(() -> done.done(-4), 0);
                }
            });
            // cancels the request once it has been sent
            return () -> AndroidUtilities.runOnUIThread(() -> {
                // An id of 0 means sendAs sent nothing, so there is nothing to cancel.
                final int reqId = holder[0];
                if (reqId != 0) {
                    cancelSent(account1, reqId);
                }
            });
        }

        private static SharedPreferences prefs() {
            return ApplicationLoader.applicationContext.getSharedPreferences("feed_events", Context.MODE_PRIVATE);
        }

        @Override
        public int wallSeconds() {
            // Falls back to the selected account when no slot from 0 to 9 belongs to this owner.
            int account = UserConfig.selectedAccount;
            for (int index = 0; index < 10; index++) {
                if (owner.equals(owner(index))) {
                    account = index;
                }
            }
            return now(account);
        }

        @Override
        public void post(Runnable task, long delay) {
            queue.postRunnable(task, delay);
        }

        @Override
        public void cancel(Runnable task) {
            queue.cancelRunnable(task);
        }

        @Override
        public String load() {
            // Each owner gets its own key, so outboxes of different users or backends never share
            // data; nothing saved yields the empty string.
            return prefs().getString("outbox" + owner, "");
        }

        @Override
        public void save(String data) {
            prefs().edit().putString("outbox" + owner, data).apply();
        }
    }

    /**
     * Each entry is {account, requestId}.
     */
    private static void cancel(List<int[]> canceled) {
        for (int[] request : canceled) {
            ConnectionsManager.getInstance(request[0]).cancelRequest(request[1], false);
        }
    }

    /**
     * Cancels whatever inFlight.take returns for this account when given id 0.
     */
    public static void loggedOut(int account) {
        cancelSent(account, 0);
    }

    private static void cancelSent(int account, int id) {
        cancel(inFlight.take(account, id));
    }

    /**
     * Server-adjusted time in seconds, the base for every event and metric timestamp.
     */
    public static int now(int account) {
        return ConnectionsManager.getInstance(account).getCurrentTime();
    }

    /**
     * The owner is the user id, with "t" appended on the test backend, so the same id on both
     * backends keeps separate outboxes and preference keys. It is null while the account is not
     * activated, which turns hold, resume, enqueue and sendAs into no-ops.
     */
    private static String owner(int account) {
        UserConfig user = UserConfig.getInstance(account);
        return user.isClientActivated() ? user.getClientUserId() + (ConnectionsManager.getInstance(account).isTestBackend() ? "t" : "") : null;
    }

    /**
     * Prefers the given access hash, then a cached non-min chat's hash, and builds a channel peer
     * with channel_id = -dialogId. Failing that, it builds a channel-from-message peer through the
     * via peer and viaMsg. For example, dialog -123 with no hash and a known via 456 gives
     * channel_id 123 inside the via peer. It returns null when neither works.
     */
    private static TLRPC.InputPeer peer(int account, long dialogId, long access, long via, int viaMsg) {
        long hash = access != 0 ? access : 0L;
        final var chat = hash == 0 ? MessagesController.getInstance(account).getChat(-dialogId) : null;
        if (chat != null && !chat.min && chat.access_hash != 0) {
            hash = chat.access_hash;
        }
        if (hash != 0) {
            TLRPC.InputPeer peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = -dialogId;
            peer.access_hash = hash;
            return peer;
        }
        final var channelPeer = via != 0 ? MessagesController.getInstance(account).getInputPeer(via) : null;
        if (channelPeer != null && !(channelPeer instanceof TLRPC.TL_inputPeerEmpty)) {
            TLRPC.TL_inputPeerChannelFromMessage at = new TLRPC.TL_inputPeerChannelFromMessage();
            at.peer = channelPeer;
            at.msg_id = viaMsg;
            at.channel_id = -dialogId;
            return at;
        } else {
            return null;
        }
    }

    /**
     * A null fragment or a missing layout counts as covered, as does any overlay: not the top
     * fragment, a sheet or dialog, the passcode screen, a non-empty overlay layout or stacked
     * layout above it, or a visible photo viewer.
     */
    public static boolean isCovered(BaseFragment fragment) {
        final var layout = fragment != null ? fragment.getParentLayout() : null;
        final var activity = fragment != null && fragment.getParentActivity() instanceof LaunchActivity ? (LaunchActivity) fragment.getParentActivity() : null;
        final var behind = activity != null ? activity.overlayLayout : null;
        final var above = activity != null && !activity.layoutStack.isEmpty() ? activity.layoutStack.get(activity.layoutStack.size() - 1) : null;

        return layout == null
                || layout.getSafeLastFragment() != fragment
                || BaseFragment.hasSheets(fragment)
                || hasDialog(fragment)
                || SharedConfig.isWaitingForPasscodeEnter
                || (behind != null && behind != layout && behind.getLastFragment() != null)
                || (above != null && above != layout)
                || (PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible());
    }

    /**
     * A fragment hosted inside a HostFragment is not itself on the stack, so its visibility comes
     * from the host, plus a separate check of the inner fragment's own dialog.
     */
    public static boolean isOnView(BaseFragment fragment) {
        if (fragment.getParentLayout() != null) {
            for (BaseFragment parent : fragment.getParentLayout().getFragmentStack()) {
                if (parent instanceof HostFragment && ((HostFragment) parent).getInnerFragment() == fragment) {
                    return isVisible(parent) && !hasDialog(fragment);
                }
            }
        }
        return isVisible(fragment);
    }

    /**
     * Bubble activities follow the external-interface pause flag, and all other activities the
     * main one.
     */
    public static boolean isVisible(BaseFragment fragment) {
        final var activity = fragment != null ? fragment.getParentActivity() : null;
        return (activity instanceof BubbleActivity
                ? !ApplicationLoader.externalInterfacePaused
                : !ApplicationLoader.mainInterfacePaused)
                && !isCovered(fragment);
    }

    /**
     * The alpha product over all ancestors must reach 0.5, and at least half the width must lie
     * horizontally inside the root view; vertical position is not checked. For example, width 200
     * at x = -120 shows 80 px, less than 100, so the result is false.
     */
    public static boolean isHalfOnScreen(View view) {
        if (view != null && view.isShown() && view.getWidth() > 0) {
            float alpha = 1.0F;
            View walk = view;
            while (walk != null) {
                alpha *= walk.getAlpha();
                walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
            }

            int[] pos = new int[2];
            view.getLocationInWindow(pos);
            if (alpha >= 0.5F && Math.min(pos[0] + view.getWidth(), view.getRootView().getWidth()) - Math.max(pos[0], 0) >= view.getWidth() / 2.0F) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDialog(BaseFragment fragment) {
        return fragment.getVisibleDialog() != null && fragment.getVisibleDialog().isShowing();
    }

    /**
     * Looks first at the topmost stacked layout, then at the overlay layout, then at the
     * fragment's own layout, returning that layout's last fragment.
     */
    public static Object top(BaseFragment fragment) {
        final var activity = fragment != null && fragment.getParentActivity() instanceof LaunchActivity ? (LaunchActivity) fragment.getParentActivity() : null;
        final var stacked = activity != null ? activity.layoutStack : null;
        if (activity != null && !stacked.isEmpty()) {
            return stacked.get(stacked.size() - 1).getLastFragment();
        }
        final var overlay = activity != null ? activity.overlayLayout : null;
        if (overlay != null && overlay.getLastFragment() != null) {
            return overlay.getLastFragment();
        }
        return fragment != null && fragment.getParentLayout() != null ? fragment.getParentLayout().getSafeLastFragment() : null;
    }

    /**
     * Sends only while the owner is still the account's current user, so a queued item from one
     * user never goes out under another; otherwise it returns 0. The request id exists only after
     * sendRequestSync returns, hence the holder. The response marks the request answered on the UI
     * thread before the delegate runs on the response's own thread.
     */
    private static int sendAs(String owner, int account, TLObject request, RequestDelegate delegate, int flags, int due) {
        if (owner != null && owner.equals(owner(account))) {
            final int[] holder = new int[1];
            holder[0] = ConnectionsManager.getInstance(account).sendRequestSync(request, new RequestDelegate() {
                @Override
                public void run(TLObject response, TLRPC.TL_error error) {
                    AndroidUtilities.runOnUIThread(() -> inFlight.answered(account, holder[0]));
                    delegate.run(response, error);
                }
            }, null, null, flags, Integer.MAX_VALUE, ConnectionsManager.ConnectionTypeGeneric, true);
            inFlight.add(account, holder[0], due);
            return holder[0];
        } else {
            return 0;
        }
    }

    public static void resume(int account) {
        String owner = owner(account);
        if (owner != null) {
            queue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    outbox(owner).resume();
                }
            });
        }
    }

    /**
     * A null owner drops the event silently; otherwise it joins that owner's outbox on the queue
     * thread.
     */
    private static void enqueue(String owner, FeedTelemetry.Event event) {
        if (owner != null) {
            queue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    outbox(owner).enqueue(event);
                }
            });
        }
    }
}
