/*
 * Keeps one controller per account slot that captures SIM, subscription and network snapshots as
 * diagnostic events, hands them to that account's SimBindDiagnostics, and caches the last SIM
 * binding state pushed by the server. Lifecycle hooks, SIM observers, login, logout and config
 * changes all post their work onto stageQueue, so the cached state, the pending debounce runnable
 * and the diagnostics queue change on that one queue. SIM observers are registered once per
 * process on the UI thread and fan each event out to every created controller, which waits five
 * seconds for the burst to settle before capturing.
 */
package org.telegram.messenger.simbinding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BaseController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_account;

public class SimBindController extends BaseController {

    /**
     * Owns this account's event queue; every captured event reaches the server only through it.
     */
    private final SimBindDiagnostics diagnostics;
    /**
     * Indexed by account number, so only slots 0 to 9 exist and a larger index throws; each slot
     * is created on first use.
     */
    private static final SimBindController[] Instance = new SimBindController[10];
    /**
     * Set by processUpdate and cleared by cleanup, both on stageQueue; volatile so getState can
     * read it from any thread.
     */
    private volatile TL_account.simBindState state;
    /**
     * Unix seconds when state was cached, used for cached_state_age_seconds; 0 means nothing is
     * cached.
     */
    private int stateTime;

    /* Delay used to coalesce bursts of SIM events into one diagnostic event. */
    private static final long SIM_DEBOUNCE_MS = 5_000;

    /**
     * Debounced SIM capture waiting on stageQueue; non-null only between a SIM event and its
     * firing or cancellation.
     */
    private Runnable pendingSimDiag;
    /**
     * elapsedRealtime of the last onAppBackground; 0 means the process has not gone to background
     * yet, which onAppForeground turns into -1.
     */
    private static volatile long backgroundSince;
    /**
     * Set once on the UI thread; read outside it to skip the post, and again inside it so two
     * posts cannot register twice.
     */
    private static volatile boolean simListenerRegistered;

    private SimBindController(int account) {
        super(account);
        diagnostics = new SimBindDiagnostics(account);
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second read
     * under the class lock keeps two threads from each creating a controller for the same slot.
     */
    public static SimBindController getInstance(int account) {
        SimBindController service = Instance[account];
        if (service == null) {
            synchronized (SimBindController.class) {
                service = Instance[account];
                if (service == null) {
                    service = new SimBindController(account);
                    Instance[account] = service;
                }
            }
        }
        return service;
    }

    /* Anything touching diagnostics or pending state runs on stageQueue.
     * getState() stays synchronous: it is a volatile read. */

    public void cleanup() {
        // Cancelling the debounce keeps a late SIM capture from landing in the queue just cleared
        // by diagnostics.cleanup.
        Utilities.stageQueue.postRunnable(() -> {
            state = null;
            stateTime = 0;
            if (pendingSimDiag != null) {
                Utilities.stageQueue.cancelRunnable(pendingSimDiag);
                pendingSimDiag = null;
            }
            diagnostics.cleanup();
        });
    }

    public void onAppConfig() {
        // A config change may queue a held login event or drop the whole queue, so it runs on
        // stageQueue with the other queue work.
        Utilities.stageQueue.postRunnable(diagnostics::onConfigChanged);
    }

    /* Periodic tick: makes sure the SIM observers are registered while
     * diagnostics are enabled, then lets the queue upload what is ready. */
    public void onTimerTick() {
        // Nothing is registered or uploaded for an account that is not logged in.
        if (!getUserConfig().isClientActivated()) {
            return;
        }
        if (diagnostics.isEnabled()) {
            // Observers are registered only after some account has diagnostics enabled; nothing
            // here ever unregisters them.
            ensureSimListener();
        }
        diagnostics.onTick();
    }

    public void beforeLogout(Runnable onDone) {
        // isEnabled is read before the post, so the decision reflects the config when logout
        // starts; when false no logout event is built and the queue is just cleared.
        boolean capture = diagnostics.isEnabled();
        Utilities.stageQueue.postRunnable(() ->
                diagnostics.beforeLogout(capture, capture ? diagEvent(SimBindDiagnostics.TRIGGER_LOGOUT) : null, onDone)
        );
    }

    /* App lifecycle hooks: record foreground/resume and background events for
     * every activated account. */
    public static void onAppForeground() {
        long since = backgroundSince;
        // Background time in whole seconds, clamped at 0; e.g. backgrounded at 100000 ms elapsed
        // and foregrounded at 163500 ms gives 63.
        final int backgroundSeconds = since == 0 ? -1 : (int) Math.max(0, (SystemClock.elapsedRealtime() - since) / 1000);
        // Every activated account gets its own event, all from the same backgroundSeconds.
        for (int i = 0; i < 10; i++) {
            if (UserConfig.getInstance(i).isClientActivated()) {
                getInstance(i).onForeground(backgroundSeconds);
            }
        }
    }

    public static void onAppBackground() {
        // Stored before the events are posted so the next onAppForeground measures from this
        // moment.
        backgroundSince = SystemClock.elapsedRealtime();
        for (int i = 0; i < 10; i++) {
            if (UserConfig.getInstance(i).isClientActivated()) {
                SimBindController controller = getInstance(i);
                // The capture itself runs on stageQueue, where diag drops it if diagnostics are
                // disabled by then.
                Utilities.stageQueue.postRunnable(() -> controller.diag(SimBindDiagnostics.TRIGGER_BACKGROUND));
            }
        }
    }

    private void onForeground(int backgroundSeconds) {
        Utilities.stageQueue.postRunnable(() -> {
            // Activation and enablement are rechecked here because they can change between the
            // post and its run.
            if (!getUserConfig().isClientActivated()) {
                return;
            }
            if (!diagnostics.isEnabled()) {
                return;
            }
            /* A negative value means the app was never backgrounded in this process. */
            TL_account.inputSimBindDiagnosticEvent event = diagEvent(backgroundSeconds < 0 ? SimBindDiagnostics.TRIGGER_FOREGROUND : SimBindDiagnostics.TRIGGER_RESUME);
            if (backgroundSeconds >= 0) {
                // Capped at 31,536,000 seconds; bit 4 is set only together with this field.
                event.background_seconds = Math.min(31_536_000, backgroundSeconds);
                event.flags |= 4;
            }
            // Only the account selected in the UI is tagged main_shown; the others get the event
            // with no ui_event.
            if (currentAccount == UserConfig.selectedAccount) {
                event.ui_event = "main_shown";
            }
            diagnostics.add(event);
        });
    }

    /* Registers the process-wide SIM observers once; each event is then
     * dispatched to every live account. */
    private static void ensureSimListener() {
        // Fast path that avoids posting to the UI thread on every timer tick once registration has
        // happened.
        if (simListenerRegistered) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (simListenerRegistered) {
                return;
            }
            // Set before the telephony check, so a device without telephony is never checked
            // again.
            simListenerRegistered = true;
            Context context = ApplicationLoader.applicationContext;
            if (!SimInfoReader.hasTelephony(context)) {
                return;
            }
            /* Observer #1: SIM_STATE_CHANGED broadcast. */
            try {
                // Every state change, repeats included, goes through dispatchSimEvent and so
                // through the per-account debounce.
                ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        dispatchSimEvent();
                    }
                }, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Throwable e) {
                FileLog.e(e);
            }
            /* Observer #2: SubscriptionManager listener. Its first callback is
             * skipped. */
            try {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (manager != null) {
                    SubscriptionManager.OnSubscriptionsChangedListener listener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                        private boolean first = true;
                        @Override
                        public void onSubscriptionsChanged() {
                            if (first) {
                                first = false;
                                return;
                            }
                            dispatchSimEvent();
                        }
                    };
                    // From Android R the main executor is passed explicitly; older versions use
                    // the overload without an executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        manager.addOnSubscriptionsChangedListener(context.getMainExecutor(), listener);
                    } else {
                        manager.addOnSubscriptionsChangedListener(listener);
                    }
                }
            } catch (Throwable e) {
                FileLog.e(e);
            }
        });
    }

    private static void dispatchSimEvent() {
        // Runs on stageQueue; only controllers already created get the event, and each filters by
        // its own account state.
        Utilities.stageQueue.postRunnable(() -> {
            for (int i = 0; i < 10; i++) {
                SimBindController controller = Instance[i];
                if (controller != null) {
                    controller.onSimEvent();
                }
            }
        });
    }

    private void onSimEvent() {
        if (!getUserConfig().isClientActivated() || !diagnostics.isEnabled()) {
            return;
        }
        /* Coalesce a burst into one reading. */
        if (pendingSimDiag != null) {
            // Each new event restarts the timer, so events 1 s apart produce one capture 5 s after
            // the last of them.
            Utilities.stageQueue.cancelRunnable(pendingSimDiag);
        }
        pendingSimDiag = () -> {
            // Cleared when it fires so the field again means nothing is pending.
            pendingSimDiag = null;
            diag(SimBindDiagnostics.TRIGGER_SUBSCRIPTION_CHANGED);
        };
        Utilities.stageQueue.postRunnable(pendingSimDiag, SIM_DEBOUNCE_MS);
    }

    private void diag(String trigger) {
        // Rechecked because the debounce or background post may run after the config turned
        // diagnostics off.
        if (!diagnostics.isEnabled()) {
            return;
        }
        diagnostics.add(diagEvent(trigger));
    }

    /**
     * Builds the whole snapshot synchronously on the calling thread; every caller here runs it on
     * stageQueue.
     */
    private TL_account.inputSimBindDiagnosticEvent diagEvent(String trigger) {
        Context context = ApplicationLoader.applicationContext;
        TL_account.inputSimBindDiagnosticEvent event = new TL_account.inputSimBindDiagnosticEvent();
        event.event_id = SimBindDiagnostics.newId();
        event.trigger = trigger;
        event.network = networkKind(context);
        event.client_date = (int) (System.currentTimeMillis() / 1000);

        long started = SystemClock.elapsedRealtime();
        SimInfoReader.Snapshot snapshot = SimInfoReader.read(context);
        // One-element array used as an out parameter for the active count filled by
        // readSubscriptions.
        int[] activeCount = new int[1];
        event.subscriptions = SimInfoReader.readSubscriptions(context, activeCount);
        /* Record how long this capture took, capped at one hour. */
        event.check_duration_ms = (int) Math.min(3_600_000, SystemClock.elapsedRealtime() - started);

        event.active_subscription_count = activeCount[0];
        // Bits 2 and 8 are set on every event regardless of the snapshot.
        event.flags |= (2 | 8);
        // Only status 1 counts as present; any other status leaves sim unset.
        event.sim_present = snapshot.status == 1;
        if (snapshot.status == 1) {
            event.sim = makeSimInfo(snapshot);
        }
        /* Age of the cached server state, in seconds. */
        if (state != null && stateTime > 0) {
            // Example: state cached at 1000 and event dated 1300 gives 300; the clamp turns a
            // clock moved backwards into 0.
            event.cached_state_age_seconds = Math.max(0, Math.min(31_536_000, event.client_date - stateTime));
            event.flags |= 512;
        }
        return event;
    }

    /* The subscription id is set only when exactly one matches; several mark the
     * info as ambiguous. Returns null when there is nothing to report. */
    private static TL_account.inputSimInfo makeSimInfo(SimInfoReader.Snapshot snapshot) {
        TL_account.inputSimInfo sim = new TL_account.inputSimInfo();
        if (snapshot.subIds.length == 1) {
            sim.subscription_id = snapshot.subIds[0];
            sim.flags |= 1;
        } else if (snapshot.subIds.length > 1) {
            sim.ambiguous = true;
        }
        sim.carrier = snapshot.carrier;
        // Bit 1 is the only flag this method sets, so testing it tells whether a subscription_id
        // was stored.
        if ((sim.flags & 1) == 0 && !sim.ambiguous && TextUtils.isEmpty(sim.carrier)) {
            return null;
        }
        return sim;
    }

    /**
     * Wifi or ethernet wins over cellular when a network has several transports; no active network
     * or no capabilities gives offline, and any exception gives other.
     */
    private static String networkKind(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            if (caps == null) {
                return "offline";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            return "other";
        } catch (Throwable ignored) {
            return "other";
        }
    }

    public void onLogin() {
        Utilities.stageQueue.postRunnable(() -> {
            // Captured now but held by diagnostics until the config enables them; a later onLogin
            // replaces one not yet adopted.
            diagnostics.setPendingLogin(diagEvent(SimBindDiagnostics.TRIGGER_LOGIN));
        });
    }

    public void processUpdate(TL_account.updateSimBindState update) {
        // Updates without a state are ignored, so they never clear the cached state.
        if (update == null || update.state == null) {
            return;
        }
        Utilities.stageQueue.postRunnable(() -> {
            // Written on stageQueue together with stateTime, so diagEvent, also on stageQueue,
            // sees a matching pair.
            state = update.state;
            stateTime = (int) (System.currentTimeMillis() / 1000);
        });
    }

    public TL_account.simBindState getState() {
        // Null before the first update or after cleanup; no stageQueue hop is made.
        return state;
    }
}
