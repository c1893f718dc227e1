/*
 * Holds, per account, at most 20 events in insertion order, stored as a Base64 TL blob in the
 * account's own preferences file and loaded lazily on first use. add, onTick and onConfigChanged
 * feed upload, which sends a batch only when a flush is requested, the queue is full or its oldest
 * entry is a day old, and never during a flood or retry wait. send removes exactly the event ids
 * it sent once the server accepts or rejects the batch, so events queued meanwhile survive.
 * beforeLogout blocks all other work until its single completion clears the queue.
 */
package org.telegram.messenger.simbinding;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

import unnamed.SimBindConfig;

/* Per-account queue of SIM binding diagnostic events (inputSimBindDiagnosticEvent),
 * persisted in shared preferences and uploaded in batches while the server
 * config enables diagnostics. */
final class SimBindDiagnostics {

    /**
     * A non-empty queue whose oldest entry reaches this age is uploaded even without a flush
     * request.
     */
    private static final long BATCH_MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    /**
     * enqueue evicts the oldest entries beyond this; upload and send also use 20 as the batch
     * size.
     */
    private static final int MAX_EVENTS = 20;

    /* Entries older than this (or that far in the future) are dropped. */
    private static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /* Logout cannot wait forever: after this the queue is dropped. */
    private static final long LOGOUT_DEADLINE_MS = 5_000;

    /**
     * Seconds; the wait after a failed upload and the floor for flood waits.
     */
    private static final int RETRY_INTERVAL = 60;

    static final String TRIGGER_LOGIN = "login";
    static final String TRIGGER_BIND = "bind";
    static final String TRIGGER_LOGOUT = "logout";
    static final String TRIGGER_FOREGROUND = "foreground";
    static final String TRIGGER_RESUME = "resume";
    static final String TRIGGER_BACKGROUND = "background";
    static final String TRIGGER_SUBSCRIPTION_CHANGED = "subscription_changed";
    static final String TRIGGER_RECOVERY = "recovery";

    /* App lifecycle triggers do not request a flush on their own. */
    private static boolean isSignificant(String trigger) {
        // Every other trigger, including login, logout and subscription_changed, counts as
        // significant.
        return !(TRIGGER_FOREGROUND.equals(trigger) || TRIGGER_RESUME.equals(trigger) || TRIGGER_BACKGROUND.equals(trigger));
    }

    private final int account;
    private final ArrayList<Entry> queue = new ArrayList<>();
    /* Set when a significant event is queued; makes the next upload go out
     * immediately. */
    private boolean flushRequested;
    /* Login event held until the config enables diagnostics. */
    private TL_account.inputSimBindDiagnosticEvent pendingLogin;
    /**
     * Server time in seconds before which no upload starts; set from FLOOD_WAIT errors.
     */
    private int floodUntil;
    /**
     * Server time after a non-flood error before the next automatic upload; reset to 0 on success.
     */
    private int retryAt;
    /**
     * Keeps upload from starting a second request while one is in flight; cleared when the
     * response is handled.
     */
    private boolean uploading;
    /**
     * Whether queue reflects preferences; clearQueue also sets it, since the emptied list then
     * matches the removed keys.
     */
    private boolean loaded;
    /**
     * True between a capturing beforeLogout and its completion; add, upload and onConfigChanged do
     * nothing meanwhile, and cleanup leaves the queue for the completion to clear.
     */
    private boolean loggingOut;

    private static final class Entry {
        /**
         * Wall-clock milliseconds when queued; used for batch age and the 30-day expiry, not the
         * event's client_date.
         */
        final long storedAt;
        final TL_account.inputSimBindDiagnosticEvent event;
        public Entry(long storedAt, TL_account.inputSimBindDiagnosticEvent event) {
            this.storedAt = storedAt;
            this.event = event;
        }
    }

    public SimBindDiagnostics(int account) {
        this.account = account;
    }

    public void cleanup() {
        pendingLogin = null;
        floodUntil = 0;
        retryAt = 0;
        if (!loggingOut) {
            clearQueue();
        }
    }

    public boolean isEnabled() {
        // Reads the account's current server config on each call, so the result can change between
        // calls; the cast expects a SimBindConfig.
        return ((SimBindConfig) MessagesController.getInstance(account).config.simBindDiagnostics).enabled;
    }

    public void onConfigChanged() {
        if (loggingOut) {
            return;
        }
        if (isEnabled()) {
            // A login captured while disabled is queued only now, then upload decides whether it
            // goes out.
            if (pendingLogin != null) {
                enqueue(pendingLogin);
                pendingLogin = null;
            }
            upload();
        } else {
            /* A disabled client keeps zero device snapshots for this account. */
            pendingLogin = null;
            // Loaded first because an unloaded queue looks empty in memory while preferences may
            // still hold events.
            ensureLoaded();
            if (!queue.isEmpty()) {
                clearQueue();
            }
        }
    }

    /* Skips all work once the queue is loaded and empty. */
    public void onTick() {
        // Before the first load this still calls upload, which loads the persisted queue.
        if (loaded && queue.isEmpty()) {
            return;
        }
        upload();
    }

    public void add(TL_account.inputSimBindDiagnosticEvent event) {
        // Dropped, not held, while logging out or disabled; upload then checks whether this event
        // makes a batch due.
        if (loggingOut || !isEnabled()) {
            return;
        }
        enqueue(event);
        upload();
    }

    /* The login event is adopted into the queue once the config enables
     * diagnostics. */
    public void setPendingLogin(TL_account.inputSimBindDiagnosticEvent event) {
        pendingLogin = event;
    }

    /* Queues a final logout event and tries to send the queue. onDone runs once,
     * after the response or the deadline, whichever comes first; the queue is
     * cleared before it. */
    public void beforeLogout(final boolean capture, final TL_account.inputSimBindDiagnosticEvent logoutEvent, final Runnable onDone) {
        // Without capture nothing is sent: the queue is cleared and onDone runs synchronously.
        if (!capture) {
            clearQueue();
            onDone.run();
            return;
        }
        loggingOut = true;
        enqueue(logoutEvent);
        // One-element flag makes completion run once, since both the response and the deadline
        // timer call it.
        final boolean[] done = new boolean[1];
        final Runnable completion = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            loggingOut = false;
            clearQueue();
            onDone.run();
        };
        // During a flood wait, or when send finds nothing left after expiry, completion runs at
        // once; otherwise a response after 2 s completes, and the timer at 5 s sees done and
        // returns.
        if (ConnectionsManager.getInstance(account).getCurrentTime() < floodUntil || !send(completion)) {
            completion.run();
        } else {
            Utilities.stageQueue.postRunnable(completion, LOGOUT_DEADLINE_MS);
        }
    }

    /* Uploads when a flush was requested, the queue is full or the oldest entry
     * is a day old, respecting flood and retry waits. */
    private void upload() {
        if (uploading || loggingOut || !isEnabled()) {
            return;
        }
        ensureLoaded();
        if (queue.isEmpty()) {
            return;
        }
        int now = ConnectionsManager.getInstance(account).getCurrentTime();
        // Both waits are in server-time seconds from ConnectionsManager.
        if (now < floodUntil || now < retryAt) {
            return;
        }
        // Example: three background events queued an hour ago stay put, but one
        // subscription_changed event sets flushRequested and all four are sent.
        if (flushRequested || queue.size() >= 20 || System.currentTimeMillis() - queue.get(0).storedAt >= BATCH_MAX_AGE_MS) {
            send(null);
        }
    }

    /* Sends up to 20 queued events. onDone, if given, runs on stageQueue when the
     * response arrives; otherwise a handled batch triggers the next upload. */
    private boolean send(final Runnable onDone) {
        // Expired entries go first, so a queue holding only month-old events sends nothing and
        // returns false.
        dropExpired();
        if (queue.isEmpty()) {
            return false;
        }
        TL_account.reportSimBindDiagnostics request = new TL_account.reportSimBindDiagnostics();
        HashSet<String> ids = new HashSet<>();
        // The first 20 entries, oldest first; their ids are kept so the response removes exactly
        // these.
        for (int i = 0; i < queue.size() && i < 20; i++) {
            request.events.add(queue.get(i).event);
            ids.add(queue.get(i).event.event_id);
        }
        uploading = true;
        log("upload " + request.events.size());
        // The response is handled on stageQueue, where the queue's other changes are made.
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> Utilities.stageQueue.postRunnable(() -> {
            uploading = false;
            int now = ConnectionsManager.getInstance(account).getCurrentTime();
            boolean processed = false;
            // Only an Updates response counts as success; its updates are applied to the account.
            if (response instanceof TLRPC.Updates) {
                retryAt = 0;
                MessagesController.getInstance(account).processUpdates((TLRPC.Updates) response, false);
                processed = true;
            } else if (error != null) {
                log("upload error " + error.text);
                if (error.text != null && error.text.startsWith("FLOOD_WAIT_")) {
                    // The wait parsed from the error text is raised to at least RETRY_INTERVAL;
                    // e.g. a parsed 30 gives now + 60, a parsed 300 gives now + 300.
                    floodUntil = now + Math.max(RETRY_INTERVAL, Utilities.parseInt(error.text));
                } else if ("SIM_BIND_DIAGNOSTICS_INVALID".equals(error.text)) {
                    /* The server rejected the batch; it is dropped like a sent one. */
                    processed = true;
                } else {
                    // Other errors postpone automatic uploads by RETRY_INTERVAL seconds and keep
                    // the batch queued.
                    retryAt = now + RETRY_INTERVAL;
                }
            }
            // During logout the queue is left as is, because the completion clears it.
            if (processed && !loggingOut) {
                flushRequested = false;
                // Walks backwards so removals do not shift unvisited indices; flushRequested is
                // rebuilt from the entries that remain.
                for (int i = queue.size() - 1; i >= 0; i--) {
                    if (ids.contains(queue.get(i).event.event_id)) {
                        queue.remove(i);
                    } else if (isSignificant(queue.get(i).event.trigger)) {
                        /* A remaining significant event keeps the flush request. */
                        flushRequested = true;
                    }
                }
                save();
            }
            // A logout send hands control to its completion instead of chaining the next upload.
            if (onDone != null) {
                onDone.run();
            } else if (processed) {
                // Chains another upload, which sends the next batch only if it is still due;
                // errors do not chain, leaving later ticks to retry after the wait.
                upload();
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        return true;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        // The flush flag is restored with the queue, so a requested flush survives a restart.
        flushRequested = prefs().getBoolean("flush", false);
        String encoded = prefs().getString("queue", null);
        if (encoded == null) {
            return;
        }
        SerializedData serialized = null;
        try {
            serialized = new SerializedData(Base64.decode(encoded, Base64.DEFAULT));
            // Layout: count, then per entry the storedAt int64 followed by the TL event with its
            // constructor id, matching save.
            int count = serialized.readInt32(true);
            for (int i = 0; i < count; i++) {
                long storedAt = serialized.readInt64(true);
                TL_account.inputSimBindDiagnosticEvent event = TL_account.inputSimBindDiagnosticEvent.TLdeserialize(serialized, serialized.readInt32(true), true);
                // Entries that deserialize to null are skipped; any exception discards everything
                // loaded.
                if (event != null) {
                    queue.add(new Entry(storedAt, event));
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
            queue.clear();
        } finally {
            if (serialized != null) {
                serialized.cleanup();
            }
        }
        // Entries read back from preferences may be past the 30-day window by now.
        dropExpired();
    }

    private void clearQueue() {
        queue.clear();
        flushRequested = false;
        // Marked loaded so ensureLoaded does not read the preferences again into the emptied list.
        loaded = true;
        prefs().edit().remove("queue").remove("flush").apply();
    }

    private void enqueue(TL_account.inputSimBindDiagnosticEvent event) {
        ensureLoaded();
        dropExpired();
        queue.add(new Entry(System.currentTimeMillis(), event));
        // Example: with 20 queued, adding one evicts the oldest, keeping the newest 20.
        while (queue.size() > MAX_EVENTS) {
            queue.remove(0);
        }
        /* Only significant triggers request a flush. */
        if (isSignificant(event.trigger)) {
            flushRequested = true;
        }
        save();
        log("queued " + event.trigger + (event.ui_event != null ? "/" + event.ui_event : "") + (event.reason != null ? " reason=" + event.reason : "") + ", pending " + queue.size());
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        for (int i = queue.size() - 1; i >= 0; i--) {
            long age = now - queue.get(i).storedAt;
            // Negative ages come from a wall clock moved backwards; entries more than 30 days off
            // in either direction are dropped.
            if (age > MAX_AGE_MS || age < -MAX_AGE_MS) {
                queue.remove(i);
            }
        }
    }

    private void save() {
        if (queue.isEmpty()) {
            // An empty queue removes both keys instead of writing a zero count.
            flushRequested = false;
            prefs().edit().remove("queue").remove("flush").apply();
            return;
        }
        SerializedData data = new SerializedData();
        data.writeInt32(queue.size());
        for (Entry entry : queue) {
            data.writeInt64(entry.storedAt);
            entry.event.serializeToStream(data);
        }
        // NO_WRAP keeps the string on one line; the DEFAULT decode in ensureLoaded reads it as
        // well.
        prefs().edit().putString("queue", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)).putBoolean("flush", flushRequested).apply();
        data.cleanup();
    }

    private SharedPreferences prefs() {
        // The account number is part of the file name, so accounts never share a queue.
        return ApplicationLoader.applicationContext.getSharedPreferences("simbind_diag" + account, Context.MODE_PRIVATE);
    }

    private void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("simbind" + account + " diag: " + message);
        }
    }

    public static String newId() {
        // A random 64-bit value as 16 lowercase hex digits, zero-padded; send matches responses by
        // this id.
        return String.format(Locale.US, "%016x", Utilities.random.nextLong());
    }

    /* Reduces an RPC error to a stable, short token; returns null when there is
     * no reportable error. */
    public static String outcomeOf(TLRPC.TL_error error) {
        if (error == null || error.text == null) {
            return null;
        }
        // All flood waits map to one token, so the varying number never reaches the report.
        if (error.text.startsWith("FLOOD_WAIT_")) {
            return "error:FLOOD_WAIT_X";
        }
        // Only uppercase identifiers of 1 to 34 characters pass through; anything else returns
        // null.
        if (error.text.matches("[A-Z][A-Z0-9_]{0,33}")) {
            return "error:" + error.text;
        }
        return null;
    }
}
