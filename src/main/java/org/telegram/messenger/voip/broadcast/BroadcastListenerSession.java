/*
 * Runs the listener side of a broadcast, with a BroadcastController deciding what to fetch and
 * play and this class acting as its Host. As Host it fetches parts through BroadcastNetwork and
 * pushes audio and video into NativeInstance and BroadcastHardwareVideo. Public calls are posted
 * onto one dedicated HandlerThread, which is also handed to the network as its executor. The
 * stopped flag, guarded by nativeLock, is shared across threads; once stop() sets it, play,
 * deliver, scheduled tasks and rejoin requests do nothing.
 */
package org.telegram.messenger.voip.broadcast;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.broadcast.BroadcastController;
import org.telegram.messenger.broadcast.BroadcastNetwork;
import org.telegram.messenger.voip.NativeInstance;
import org.telegram.tgnet.TLRPC;

import unnamed.HandlerExecutor;

public final class BroadcastListenerSession implements BroadcastController.Host {
    private static final String TAG = "[BroadcastListener] ";

    public interface Listener {
        void onRejoinRequested();
    }

    /**
     * Guards stopped and is held around every native play or deliver call, so stop() cannot slip
     * in halfway through one of them.
     */
    private final Object nativeLock = new Object();
    private final NativeInstance instance;
    private final Listener listener;
    private final HandlerThread thread;
    private final Handler handler;
    private final BroadcastNetwork network;
    private final BroadcastController controller;
    private final BroadcastHardwareVideo hardwareVideo;
    private boolean stopped;

    public BroadcastListenerSession(
        int account,
        TLRPC.InputGroupCall call,
        int initialVideoChannel,
        NativeInstance instance,
        Listener listener
    ) {
        this.instance = instance;
        this.listener = listener;
        // The thread is started before the Handler is built, because getLooper() needs a running
        // thread.
        this.thread = new HandlerThread("BroadcastListener");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
        this.network = new BroadcastNetwork(account, call, initialVideoChannel, false,
            new HandlerExecutor(handler, (byte) 3), null);
        this.controller = new BroadcastController(this, true);
        this.hardwareVideo = new BroadcastHardwareVideo(instance);
    }

    public void rejoined() {
        handler.post(controller::rejoined);
    }

    public void start() {
        handler.post(controller::start);
    }

    /**
     * The flag is set first so that any play or deliver still racing returns early. Hardware video
     * is then released on the caller's thread, and the controller is stopped later on the session
     * thread.
     */
    public void stop() {
        synchronized (nativeLock) {
            stopped = true;
        }
        hardwareVideo.release();
        handler.post(this::stopNow);
    }

    private boolean isStopped() {
        synchronized (nativeLock) {
            return stopped;
        }
    }

    private void runIfRunning(Runnable task) {
        if (!isStopped()) {
            task.run();
        }
    }

    private void removeScheduled(Runnable task) {
        handler.removeCallbacks(task);
    }

    /**
     * Maps fastMode true to network class 0 and false to 1.
     */
    private void applyNetworkClassNow(boolean fastMode) {
        controller.setNetworkClass(fastMode ? 0 : 1);
    }

    public void setNetworkClass(boolean fastMode) {
        handler.post(() -> applyNetworkClassNow(fastMode));
    }

    private void applyRequestedVideoChannelsNow(ArrayList<BroadcastController.VideoChannelRequest> requests) {
        hardwareVideo.setRequests(requests);
        controller.setRequestedVideoChannels(requests);
    }

    public void setRequestedVideoChannels(List<BroadcastController.VideoChannelRequest> requests) {
        // The list is copied before posting, so later changes by the caller cannot reach the
        // session thread.
        ArrayList<BroadcastController.VideoChannelRequest> copy = new ArrayList<>(requests);
        handler.post(() -> applyRequestedVideoChannelsNow(copy));
    }

    /**
     * quitSafely lets messages that are already due run first; scheduled tasks still pending are
     * dropped.
     */
    private void stopNow() {
        controller.stop();
        thread.quitSafely();
    }

    /**
     * Probes audio-only part data natively and expects lines of text: the first holds the duration
     * in microseconds, each later line holds key=milliseconds. For example, "40000\nabc=20" yields
     * duration 40000 and the map {abc=20}. An empty part or a null probe result gives duration 0
     * and no map.
     */
    private static BroadcastController.PartAnswer withAudioInfo(BroadcastController.PartAnswer answer) {
        int durationUs = 0;
        final String info = answer.length > 0
            ? NativeInstance.probeListenerAudio(answer.data, answer.length) : null;
        if (info == null) {
            return answer.withDuration(durationUs);
        }
        final String[] lines = info.split("\n");
        try {
            // If the first line is not a number, durationUs stays 0.
            durationUs = Integer.parseInt(lines[0]);
        } catch (NumberFormatException ignored) {
        }
        final HashMap<String, Integer> sourceFrameMs = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            final int separator = lines[i].lastIndexOf('=');
            // Skips lines with no '=' and lines whose key would be empty. lastIndexOf lets a key
            // itself contain '='.
            if (separator <= 0) {
                continue;
            }
            try {
                final String sourceKey = lines[i].substring(0, separator);
                sourceFrameMs.put(sourceKey, Integer.parseInt(lines[i].substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // Skip entries whose value is not a number.
            }
        }
        // A negative parsed duration is clamped to 0.
        return answer.withAudioInfo(Math.max(durationUs, 0), sourceFrameMs);
    }

    @Override
    public long nowMs() {
        // Based on System.nanoTime, so the clock is monotonic and unaffected by wall-clock
        // changes.
        return System.nanoTime() / 1_000_000L;
    }

    @Override
    public void play(long timestampMs, long durationMs, int videoChannel) {
        synchronized (nativeLock) {
            if (stopped) {
                return;
            }
            // The native player takes the duration in microseconds, while hardware video gets
            // milliseconds.
            instance.playListenerAudio(timestampMs, durationMs * 1000L, videoChannel);
            hardwareVideo.play(timestampMs, durationMs, videoChannel);
        }
    }

    @Override
    public BroadcastController.Cancellable schedule(long delayMs, Runnable task) {
        // The wrapper checks the stopped flag when the task fires, so work scheduled before stop()
        // does not run afterwards. Negative delays are treated as 0.
        Runnable scheduled = () -> runIfRunning(task);
        handler.postDelayed(scheduled, Math.max(0L, delayMs));
        // Cancelling removes the wrapper, which is the same Runnable instance that was posted.
        return () -> removeScheduled(scheduled);
    }

    @Override
    public void setUnifiedPosition(long positionMs) {
        // Ignored by listener sessions.
    }

    @Override
    public final void setPlaybackRate(float rate) {
        // Ignored by listener sessions.
    }

    @Override
    public void deliver(BroadcastController.Segment segment) {
        synchronized (nativeLock) {
            if (stopped) {
                return;
            }
            // An empty audio payload is skipped, but its video parts are still delivered.
            if (segment.length > 0) {
                if (!instance.deliverListenerAudio(segment.timestampMs, segment.data,
                    segment.length)) {
                    log("segment " + segment.timestampMs + " was not queued");
                }
            }
            for (BroadcastController.VideoPart part : segment.videoParts) {
                // Parts that hardware video does not accept fall back to the native software path.
                if (!hardwareVideo.deliver(segment.timestampMs, part)) {
                    instance.deliverListenerVideo(
                        segment.timestampMs, part.data, part.length);
                }
            }
        }
    }

    @Override
    public BroadcastController.Cancellable loadPart(
        BroadcastController.PartRequest request,
        BroadcastController.PartCallback callback
    ) {
        return network.loadPart(request, answer -> {
            // Only type-0 answers on video channel 0 get the audio probe. All other answers pass
            // through unchanged.
            if (answer.type == 0 && request.videoChannel == 0) {
                callback.onAnswer(withAudioInfo(answer));
            } else {
                callback.onAnswer(answer);
            }
        });
    }

    @Override
    public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
        network.requestLiveEdge(callback);
    }

    @Override
    public void requestRejoin() {
        // Not taken under nativeLock, so a stop() racing with this check can still let one rejoin
        // request through.
        if (listener != null && !isStopped()) {
            listener.onRejoinRequested();
        }
    }

    @Override
    public void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d(TAG + message);
        }
    }
}
