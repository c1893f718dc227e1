/*
 * Keeps a small pool of bound widget engine service processes and maps numbered widget sessions
 * onto them. createSession takes the lock, gets a process from acquireProcess, and waits on the
 * lock until that process's engine is set or it is retired. It then calls the engine to create the
 * session and stores the result under a new id. The per-id methods look the id up in the sessions
 * map and pass the call to that process's engine. Process bookkeeping (lists, counters, bot tags,
 * deadlines) is shared state guarded by lock, and acquireProcess, releaseProcess and retireProcess
 * must be called while holding it, because they call lock.wait or lock.notifyAll. Sessions are
 * removed from the map and notified on their own handlers when their process is killed or evicted.
 */
package org.telegram.utils.twidget;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

import unnamed.DevLog;
import unnamed.TextFormat;
import unnamed.WidgetProcess;
import unnamed.DelayedReport;
import unnamed.IWidgetEngine;
import unnamed.BindExecutor;
import unnamed.StartTimeout;
import unnamed.ProcessCountConfig;
import unnamed.ProcessShutdown;
import unnamed.Diagnostics;
import unnamed.SessionTask;
import unnamed.ExitInfoWrapper;

public final class TurboW extends TurboA {

    public static final TurboW INSTANCE;
    public static final BindExecutor executor = new BindExecutor((byte) 3);
    /**
     * A negative value means no override; any other value is clamped into 1..8 by maxProcesses.
     * The field is volatile because it is read without the lock.
     */
    public static volatile int maxProcessesOverride = -1;
    public static volatile boolean forkedEnabled = true;
    public Context context;
    /**
     * Guards processes, sparePool, processSeq, spareDeadline, failedStarts and the per-process
     * counters. It is also the monitor that createSession waits on for engines and free processes.
     */
    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds every bound, unretired process; retireProcess is the only place in this class that
     * removes entries.
     */
    public final ArrayList<WidgetProcess> processes = new ArrayList<>();
    public final ArrayList<WidgetProcess> sparePool = new ArrayList<>();
    public int processSeq;
    /**
     * Elapsed-realtime moment until which, below API 29, acquireProcess waits before binding a
     * fresh process after one with a live engine was retired.
     */
    public long spareDeadline;
    /**
     * A concurrent map, because the per-id forwarding methods read it without taking the lock.
     */
    public final ConcurrentHashMap<Long, TurboV> sessions = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, so ids never collide with the 0 that createSession
     * returns when the engine is disabled.
     */
    public final AtomicLong sessionIds = new AtomicLong();
    public final Semaphore permits = new Semaphore(12);
    /**
     * Counts unused processes killed with a reason, and is reset to 0 by each successful create.
     */
    public int failedStarts;
    /**
     * Starts true only on API 29+ and is switched off for good after a forked (app zygote) process
     * fails to bind or connect.
     */
    public boolean zygoteAllowed = Build.VERSION.SDK_INT >= 29;
    public Boolean lowRamCache;
    public volatile boolean debugNoFilter;
    /**
     * Set once by disableEngine; while non-null, startProcess and createSession refuse all new
     * work.
     */
    public volatile String disabledReason;
    public boolean libCheckDone;
    public final ProcessShutdown trimTask = new ProcessShutdown(this, (byte) 17);

    /**
     * Returns 1 below API 29 or on a low-RAM device. Otherwise it uses the override or the
     * configured count, falling back to 6 if reading the config throws, and clamps the result to
     * 1..8. For example, an override of 12 gives 8, and an override of 0 gives 1.
     */
    public final int maxProcesses() {
        if (Build.VERSION.SDK_INT < 29) {
            return 1;
        }
        int override = maxProcessesOverride;
        if (override >= 0) {
            return Math.max(1, Math.min(8, override));
        }
        Boolean cache = lowRamCache;
        // The low-RAM answer is cached after the first lookup; while context is still null nothing
        // is cached and the config path is used.
        if (cache == null && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            cache = am != null && am.isLowRamDevice();
            lowRamCache = cache;
        }
        if (cache != null && cache) {
            return 1;
        }
        int configured = 6;
        try {
            configured = ((ProcessCountConfig) AppGlobalConfig.getInstance(UserConfig.selectedAccount).widgetsProcesses).getValue();
        }
        catch (Exception ignore) {
        }
        return Math.max(1, Math.min(8, configured));
    }

    /**
     * Picks or creates a process for a session of the given bot and counts the new session on it;
     * returns null when every process is busy and none can be evicted. Sessions of an evicted
     * process are moved into displaced for the caller to notify. Must be called holding lock.
     */
    public final WidgetProcess acquireProcess(long bot, ArrayList<TurboV> displaced) {
        WidgetProcess process = null;
        int max = maxProcesses();
        if (max <= 1) {
            // Single-process mode: take the first process that is shared or has fewer than 4
            // sessions.
            for (WidgetProcess existing : processes) {
                if (existing.shared || existing.sessionCount < 4) {
                    process = existing;
                    break;
                }
            }
            if (process == null) {
                // Below API 29 only, wait until spareDeadline so a just-retired process can go
                // away before another is bound. If a process shows up meanwhile, start over so it
                // can be reused.
                while (Build.VERSION.SDK_INT < 29) {
                    long remaining = spareDeadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) {
                        break;
                    }
                    try {
                        lock.wait(remaining);
                    }
                    catch (InterruptedException ignore) {
                        DevLog.error("Widget engine did not start");
                        return null;
                    }
                    if (!processes.isEmpty()) {
                        return acquireProcess(bot, displaced);
                    }
                }
                process = startProcess();
            }
        }
        else {
            // First choice: an idle process already used only by this same bot whose engine is
            // connected, so it can be reused without starting again.
            if (bot != 0) {
                for (WidgetProcess existing : processes) {
                    if (existing.sessionCount == 0 && existing.used && existing.botId == bot && existing.engine != null) {
                        process = existing;
                        break;
                    }
                }
            }
            if (process == null && !sparePool.isEmpty()) {
                process = sparePool.get(0);
                // From the spare pool, a spare whose engine is already connected is preferred;
                // otherwise the first spare is taken.
                for (WidgetProcess spare : sparePool) {
                    if (spare.engine != null) {
                        process = spare;
                        break;
                    }
                }
                sparePool.remove(process);
            }
            // At the limit, retire one idle, used process to free a slot; the check below then
            // starts a new one.
            if (process == null && processes.size() >= max) {
                for (WidgetProcess existing : processes) {
                    if (existing.sessionCount == 0 && existing.used) {
                        retireProcess(existing);
                        break;
                    }
                }
            }
            if (process == null && processes.size() < max) {
                process = startProcess();
            }
            // No slot is free, so share a process already tagged with this bot, taking the least
            // loaded. A non-shared process is skipped once it holds 4 sessions.
            if (process == null && bot != 0) {
                for (WidgetProcess existing : processes) {
                    if (!existing.used || existing.botId != bot) {
                        continue;
                    }
                    if (!existing.shared && existing.sessionCount >= 4) {
                        continue;
                    }
                    if (process == null || existing.sessionCount < process.sessionCount) {
                        process = existing;
                    }
                }
            }
            if (process == null) {
                // Evict the least loaded process none of whose sessions is shown; failing that,
                // one of several processes that serve the same bot
                WidgetProcess idle = null;
                WidgetProcess sharedOwner = null;
                for (WidgetProcess running : processes) {
                    // Only used processes with at least one session and no create in progress can
                    // be evicted.
                    if (!running.used || running.sessionCount == 0 || running.pending > 0) {
                        continue;
                    }
                    boolean inUse = false;
                    for (TurboV session : sessions.values()) {
                        if (session.process != running) {
                            continue;
                        }
                        TurboY live = session.backend.session();
                        // A process counts as in use if any of its sessions is shown and not
                        // paused.
                        if (live.shown && !live.paused) {
                            inUse = true;
                            break;
                        }
                    }
                    if (!inUse) {
                        if (idle == null || running.sessionCount < idle.sessionCount) {
                            idle = running;
                        }
                    }
                    else if (running.botId != 0) {
                        int owned = 0;
                        for (WidgetProcess other : processes) {
                            if (other.used && other.botId == running.botId) {
                                owned++;
                            }
                        }
                        if (owned > 1 && (sharedOwner == null || running.sessionCount < sharedOwner.sessionCount)) {
                            sharedOwner = running;
                        }
                    }
                }
                process = idle != null ? idle : sharedOwner;
                if (process == null) {
                    // Nothing can be evicted; createSession waits on lock and calls again until
                    // its deadline.
                    return null;
                }
                // The evicted process's sessions leave the map here so no caller reaches them
                // through an id. The caller posts their notices after it releases the lock.
                Iterator<Map.Entry<Long, TurboV>> iterator = sessions.entrySet().iterator();
                while (iterator.hasNext()) {
                    TurboV session = iterator.next().getValue();
                    if (session.process == process) {
                        displaced.add(session);
                        iterator.remove();
                    }
                }
                if (BuildVars.LOGS_ENABLED) {
                    Log.d("WidgetEngine", "process " + process.number + " with " + process.sessionCount + " sessions makes room for another bot");
                }
                retireProcess(process);
                process = startProcess();
            }
        }
        if (process == null) {
            return null;
        }
        // A process that was waiting to be shut down is taken back into use.
        handler.removeCallbacks(process.idleShutdown);
        // The first user tags the process with its bot; a second, different bot resets the tag to
        // 0, which marks it as mixed. For example, a process tagged 5 that takes a session for bot
        // 7 becomes 0.
        if (!process.used) {
            process.botId = bot;
        }
        else if (process.botId != bot) {
            process.botId = 0;
        }
        process.used = true;
        process.sessionCount++;
        // pending counts creates still in progress; createSession lowers it on every path, and
        // eviction skips processes where it is above 0.
        process.pending++;
        return process;
    }

    /**
     * Lowers the session count and, when it reaches 0, wakes waiters on lock and decides when the
     * process goes away. A retired process returns at once without counting down. Must be called
     * holding lock.
     */
    public final void releaseProcess(WidgetProcess process) {
        if (process.retired || --process.sessionCount > 0) {
            return;
        }
        lock.notifyAll();
        handler.removeCallbacks(process.idleShutdown);
        // Single-process mode keeps the idle process for 30 s. A process tagged with one bot is
        // kept 5 s so that bot can reuse it, and a mixed process is retired right away.
        if (maxProcesses() <= 1) {
            handler.postDelayed(process.idleShutdown, 30000);
        }
        else if (process.botId != 0) {
            handler.postDelayed(process.idleShutdown, 5000);
        }
        else {
            retireProcess(process);
        }
    }

    /**
     * Retires a process once: drops it from both lists, cancels its idle shutdown, unbinds it and
     * wakes every waiter on lock. Later calls return at once because of the retired flag.
     */
    public final void retireProcess(WidgetProcess process) {
        if (process.retired) {
            return;
        }
        process.retired = true;
        // Only a process whose engine binder was still alive sets the 1 s spare deadline that
        // acquireProcess waits on below API 29.
        if (process.engine != null && process.engine.asBinder().isBinderAlive()) {
            spareDeadline = SystemClock.elapsedRealtime() + 1000;
        }
        process.engine = null;
        processes.remove(process);
        sparePool.remove(process);
        handler.removeCallbacks(process.idleShutdown);
        // unbindService throws if the connection is not registered, for example after a failed
        // bind, so the error is ignored.
        try {
            context.unbindService(process);
        }
        catch (RuntimeException ignore) {
        }
        lock.notifyAll();
    }

    /**
     * Logs why a process ended, using the newest exit record the system holds for its pid, and
     * sends the same text to Diagnostics. getRss is in kilobytes, so the shift by 10 gives
     * megabytes; for example, 524288 becomes 512 MB. If the lookup fails or finds nothing, the
     * text is empty.
     */
    public final void logExitReason(WidgetProcess process, String suffix) {
        String exitInfo = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), process.pid, 1);
            if (!exits.isEmpty()) {
                ApplicationExitInfo exit = ExitInfoWrapper.cast(exits.get(0));
                exitInfo = ": exit reason " + exit.getReason() + ", status " + exit.getStatus() + ", " + exit.getDescription() + ", rss " + (exit.getRss() >> 10) + " MB";
            }
        }
        catch (Exception ignore) {
        }
        Log.w("WidgetEngine", "process " + process.number + exitInfo);
        Diagnostics.report(exitInfo, new StringBuilder().append(suffix));
    }

    /**
     * Turns the engine off for the rest of the run. Only the first reason is kept. A missing
     * library is logged as an exception, and any other reason as a plain message.
     */
    public final void disableEngine(String reason, String log) {
        if (disabledReason != null) {
            return;
        }
        disabledReason = reason;
        if ("Widget engine: libtwidget did not load".equals(reason)) {
            FileLog.e(new IllegalStateException("widgets are off: ".concat(log)));
        }
        else {
            FileLog.e("widgets are off: ".concat(log));
        }
        // Iterates over a copy because retireProcess removes from processes. Processes that still
        // hold sessions are left running.
        for (WidgetProcess process : new ArrayList<>(processes)) {
            if (process.sessionCount == 0) {
                retireProcess(process);
            }
        }
    }

    /**
     * Copies the list under the lock but kills each process outside it, because killProcess takes
     * the lock itself and posts session notices after releasing it. A null reason means no failure
     * is logged.
     */
    public final void stopAll() {
        ArrayList<WidgetProcess> all;
        synchronized (lock) {
            all = new ArrayList<>(processes);
        }
        for (WidgetProcess process : all) {
            killProcess(process, null);
        }
    }

    public final String describeState() {
        String str;
        synchronized (lock) {
            str = processes.size() + " processes (" + sparePool.size() + " spare), " + sessions.size() + " sessions" + (zygoteAllowed ? ", app zygote" : "");
        }
        return str;
    }

    /**
     * Binds one new engine process and adds it to processes, or returns null if the engine is
     * disabled or no binding works. Called with lock held from acquireProcess.
     */
    public final WidgetProcess startProcess() {
        if (!libCheckDone && context != null) {
            libCheckDone = true;
            try {
                ApplicationInfo info = context.getApplicationInfo();
                // When native libraries are extracted to nativeLibraryDir, a missing libtwidget.so
                // there means the engine cannot load. This is checked only once per run.
                if ((info.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0 && info.nativeLibraryDir != null && !new File(info.nativeLibraryDir, "libtwidget.so").isFile()) {
                    disableEngine("Widget engine: libtwidget did not load", "Widget engine: libtwidget did not load: no libtwidget.so in " + info.nativeLibraryDir);
                }
            }
            catch (RuntimeException e) {
                FileLog.e(e);
            }
        }
        String reason = disabledReason;
        if (reason != null) {
            DevLog.error(reason);
            return null;
        }
        boolean forked = zygoteAllowed && forkedEnabled;
        // In single-process mode the one process is marked shared, and the service learns this
        // from the shared extra.
        boolean shared = maxProcesses() <= 1;
        WidgetProcess process = new WidgetProcess(this, ++processSeq, forked, shared);
        Intent intent = new Intent(context, forked ? WidgetEngineService.Forked.class : WidgetEngineService.class);
        intent.putExtra("shared", shared);
        if (BuildVars.DEBUG_PRIVATE_VERSION && debugNoFilter) {
            intent.putExtra("noFilter", true);
        }
        boolean bound;
        try {
            // On API 29+ each process is its own isolated service instance, named w plus its
            // number, with connection callbacks run on executor; older systems use a plain bind.
            bound = Build.VERSION.SDK_INT >= 29
                ? context.bindIsolatedService(intent, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT, "w" + process.number, executor, process)
                : context.bindService(intent, process, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        catch (RuntimeException e) {
            FileLog.e(e);
            bound = false;
        }
        if (!bound) {
            try {
                // A failed bind can still leave the connection registered, so it is unbound before
                // giving up.
                context.unbindService(process);
            }
            catch (RuntimeException ignore) {
            }
            // A failed forked bind turns off the app zygote and tries once more with the plain
            // service; the retry cannot recurse again because forked is then false.
            if (forked) {
                zygoteAllowed = false;
                return startProcess();
            }
            DevLog.error("Widget engine service is unavailable");
            return null;
        }
        processes.add(process);
        return process;
    }

    /**
     * Ends a process, removes its sessions from the map and tells each one on its own handler. A
     * non-null reason marks a failure: it is logged and counted. It also disables the app zygote
     * when a forked process never connected.
     */
    public final void killProcess(WidgetProcess process, String reason) {
        ArrayList<TurboV> orphaned = new ArrayList<>();
        synchronized (lock) {
            if (process.retired) {
                return;
            }
            Iterator<Map.Entry<Long, TurboV>> iterator = sessions.entrySet().iterator();
            while (iterator.hasNext()) {
                TurboV session = iterator.next().getValue();
                if (session.process == process) {
                    orphaned.add(session);
                    iterator.remove();
                }
            }
            if (reason != null) {
                if (process.engine == null && process.forked) {
                    zygoteAllowed = false;
                }
                if (!process.used && ++failedStarts >= 3) {
                    SystemClock.elapsedRealtime();
                }
            }
            retireProcess(process);
        }
        if (reason != null) {
            int sessionCount = orphaned.size();
            String message = "widget engine process " + process.number + " " + reason + " with " + sessionCount + " sessions";
            Log.w("WidgetEngine", message);
            if (Build.VERSION.SDK_INT >= 30 && process.pid != 0 && context != null) {
                // On API 30+ with a known pid, the report is posted 700 ms later on the global
                // queue; otherwise the message only goes to FileLog.
                Utilities.globalQueue.postRunnable(new DelayedReport(this, process, message, (byte) 3), 700);
            }
            else {
                FileLog.d(message);
            }
        }
        for (TurboV session : orphaned) {
            final TurboY live = session.backend.session();
            live.handler.post(new SessionTask(live, false, (byte) 19));
        }
    }

    /**
     * Returns a new session id, or 0 if the engine is disabled. It throws IllegalStateException
     * when no process frees up or no engine connects, and passes on exceptions from the engine's
     * create call.
     */
    @Override
	public final long createSession(Context context, String bot, String widget, float density, float scroll, int thread, String token, String resources, String screen, String plugins, boolean dark, WidgetSandboxBackend backend) throws RemoteException, InterruptedException {
        String reason = disabledReason;
        if (reason != null) {
            DevLog.error(reason);
            return 0L;
        }
        long start = SystemClock.uptimeMillis();
        // The backend session's botId is the key acquireProcess uses to group or share processes
        // by bot.
        long scenario = backend.session().botId;
        ArrayList<TurboV> orphaned = new ArrayList<>();
        WidgetProcess process;
        IWidgetEngine engine;
        boolean cold;
        try {
            synchronized (lock) {
                if (this.context == null) {
                    this.context = context.getApplicationContext();
                }
                engine = null;
                cold = false;
                process = null;
                int attempt = 0;
                // Up to two attempts, each with its own 10 s deadline. An attempt whose engine
                // never connects retires the process and, if that process was forked, disables the
                // zygote, so the second attempt binds a plain service.
                while (attempt < 2 && engine == null) {
                    if (disabledReason != null) {
                        throw new IllegalStateException(disabledReason);
                    }
                    long deadline = SystemClock.elapsedRealtime() + 10000;
                    while (true) {
                        process = acquireProcess(scenario, orphaned);
                        if (process == null) {
                            if (disabledReason != null) {
                                throw new IllegalStateException(disabledReason);
                            }
                            long remaining = deadline - SystemClock.elapsedRealtime();
                            if (remaining <= 0) {
                                throw new IllegalStateException("Widget engine: every process shows another bot's widget");
                            }
                            // Waits at most 500 ms at a time; releaseProcess and retireProcess
                            // notify lock, so a freed slot usually wakes this loop sooner.
                            lock.wait(Math.min(remaining, 500));
                            continue;
                        }
                        break;
                    }
                    // cold records that at least one engine had to start, which adds the start
                    // time to the debug log.
                    cold |= process.engine == null;
                    // The rest of the same deadline is spent waiting for the engine; the loop also
                    // ends if the process is retired meanwhile.
                    while (process.engine == null && !process.retired) {
                        long remaining = deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0) {
                            break;
                        }
                        try {
                            lock.wait(remaining);
                        }
                        catch (InterruptedException e) {
                            process.pending--;
                            releaseProcess(process);
                            throw e;
                        }
                    }
                    engine = process.engine;
                    if (engine == null) {
                        process.pending--;
                        if (!process.retired) {
                            if (process.forked) {
                                zygoteAllowed = false;
                            }
                            retireProcess(process);
                        }
                    }
                    attempt++;
                }
                if (engine == null) {
                    throw new IllegalStateException("Widget engine did not start");
                }
            }
        }
        finally {
            // Sessions evicted to make room are told on their own handlers, outside the lock and
            // even when the create fails.
            for (TurboV session : orphaned) {
                TurboY ctx = session.backend.session();
                ctx.handler.post(new SessionTask(ctx, true, (byte) 19));
            }
        }
        long configure = SystemClock.uptimeMillis() - start;
        handler.removeCallbacks(trimTask);
        // Each create pushes trimTask back to 250 ms after the latest one.
        handler.postDelayed(trimTask, 250);
        TurboV created = new TurboV(this, process, backend);
        StartTimeout guard = new StartTimeout(this, process, (byte) 10);
        // The guard runs only if create takes longer than 15 s; the finally block below always
        // cancels it.
        handler.postDelayed(guard, 15000);
        long ref;
        try {
            if (BuildVars.DEBUG_PRIVATE_VERSION) {
                engine.setDebugOptions(TurboA.conformanceEnabled, TurboA.attackScanEnabled, TurboA.limitsConfig);
            }
            ref = engine.create(
                bot.getBytes(StandardCharsets.UTF_8),
                widget.getBytes(StandardCharsets.UTF_8),
                density,
                scroll,
                thread,
                token.getBytes(StandardCharsets.UTF_8),
                resources.getBytes(StandardCharsets.UTF_8),
                screen.getBytes(StandardCharsets.UTF_8),
                plugins.getBytes(StandardCharsets.UTF_8),
                dark,
                created
            );
        }
        catch (Exception e) {
            // Only IllegalStateException messages are checked: two known texts turn the engine off
            // for good, and any other failure just undoes this session's count on the process.
            String proc = e instanceof IllegalStateException ? e.getMessage() : null;
            synchronized (lock) {
                process.pending--;
                releaseProcess(process);
                if ("Widget engine: no seccomp filter on this device".equals(proc)) {
                    disableEngine("Widget engine: no seccomp filter on this device", "the kernel has no seccomp filter for the engine's process");
                }
                else if (proc != null && proc.startsWith("Widget engine: libtwidget did not load")) {
                    disableEngine("Widget engine: libtwidget did not load", proc);
                }
            }
            throw e;
        }
        finally {
            handler.removeCallbacks(guard);
        }
        created.handle = ref;
        if (BuildVars.LOGS_ENABLED) {
            String suffix = cold ? TextFormat.wrap(configure, " (", " ms to its start)") : "";
            Log.d("WidgetEngine", "create " + (SystemClock.uptimeMillis() - start) + " ms in process " + process.number + suffix);
        }
        long id = sessionIds.incrementAndGet();
        // The session goes into the map before the retired check. A killProcess that ran during
        // create could not see it, so a retired process is caught here and the session is removed
        // and told that it ended.
        sessions.put(id, created);
        boolean discarded;
        synchronized (lock) {
            process.pending--;
            failedStarts = 0;
            discarded = process.retired && sessions.remove(id) != null;
        }
        if (!discarded) {
            return id;
        }
        final TurboY live = backend.session();
        live.handler.post(new SessionTask(live, false, (byte) 19));
        // The id is returned even when the session was discarded, but it is no longer in the map,
        // so later calls with it do nothing.
        return id;
    }

    @Override
	public final void destroySession(long id) {
        TurboV session = sessions.remove(id);
        if (session == null) {
            return;
        }
        IWidgetEngine engine = session.process.engine;
        // A process whose engine is gone skips the destroy call but is still released;
        // releaseProcess ignores retired processes.
        if (engine != null) {
            try {
                engine.destroy(session.handle);
            }
            catch (RemoteException ignore) {
            }
        }
        synchronized (lock) {
            releaseProcess(session.process);
        }
    }

    /**
     * This and the methods below pass one call to the engine that hosts the session. Unknown ids
     * and processes without an engine are skipped silently, and RemoteException is dropped.
     */
    @Override
	public final void setScale(long id, float scale) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.setScale(session.handle, scale);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void updateDisplay(long id, float dark, boolean enabled, boolean annotated, boolean broken) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.updateDisplay(session.handle, dark, enabled, annotated, broken);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void dispatchTouch(long id, int target, float ref, float threshold, int density) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.dispatchTouch(session.handle, target, ref, threshold, density);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void dispatchMotion(long id, int screen, float position, float focusTime, int y, boolean dir, boolean half, int finger, int scale) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.dispatchMotion(session.handle, screen, position, focusTime, y, dir, half, finger, scale);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void deliverResult(long id, long outcome, int offset, byte[] count) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.deliverResult(session.handle, outcome, offset, count);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void visible(long id, boolean x) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.setVisible(session.handle, x);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void sendData(long id, byte[] data) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.sendData(session.handle, data);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Kills the whole process hosting the session, so every session on it is removed and notified,
     * and logs the failure with the given reason.
     */
    @Override
	public final void pause(long id) {
        TurboV session = sessions.get(id);
        if (session != null) {
            killProcess(session.process, "did not answer a tick");
        }
    }

    @Override
	public final void sendInput(long id, byte[] x) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.sendInput(session.handle, x);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void requestFrame(long id) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.requestFrame(session.handle);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    @Override
	public final void sendEvent(long id, byte[] x) {
        TurboV session = sessions.get(id);
        IWidgetEngine engine = session == null ? null : session.process.engine;
        if (engine != null) {
            try {
                engine.sendEvent(session.handle, x);
            }
            catch (RemoteException ignore) {
            }
        }
    }

    static {
        // The single shared instance is created when the class loads.
        INSTANCE = new TurboW();
    }
}
