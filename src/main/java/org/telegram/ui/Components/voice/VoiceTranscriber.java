/*
 * Produces transcript text for a span of an audio file and hands it over once, on the UI thread,
 * through a Callback. A single static entry caches the last result under a key built from the
 * path, the span and the file size. start replays that entry when the key matches and otherwise
 * finishes with DEMO_TEXT marked as not real. cancel drops the callback and blocks any delivery
 * still pending.
 */
package org.telegram.ui.Components.voice;

import android.content.Context;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Substrings;

public class VoiceTranscriber {

    public interface Callback {
        void onPartial(String text);
        void onDone(String text, boolean real);
    }

    public static final String DEMO_TEXT = "Running 5 min late — grab us two seats by the window, please!";

    /**
     * One-entry cache shared by all instances. It is written only by completeFinish, on the UI
     * thread.
     */
    private static String cacheKey;
    private static String cacheText;
    private static boolean cacheReal;

    private final Context context;
    private final String path;
    private final long startMs, endMs;
    private final String key;
    private Callback callback;
    /**
     * Volatile, so a cancel made from any thread is seen by the posted completion.
     */
    private volatile boolean cancelled;
    private boolean finished;

    public VoiceTranscriber(Context ctx, String path, long startMs, long endMs, Callback callback) {
        this.context = ctx.getApplicationContext();
        this.path = path;
        this.startMs = startMs;
        this.endMs = endMs;
        this.callback = callback;
        this.key = key(path, startMs, endMs);
    }

    /**
     * Returns text only when the key matches the last finished result; otherwise, or for a null
     * key, it returns null.
     */
    public static String cached(String key) {
        return key != null && key.equals(cacheKey) ? cacheText : null;
    }

    private void finish(String text, boolean real) {
        AndroidUtilities.runOnUIThread(() -> completeFinish(text, real));
    }

    /**
     * The file length is part of the key, so different content at the same path and span misses
     * the cache. A null path gives a length of 0, for example "null|0|1500|0".
     */
    public static String key(String path, long startMs, long endMs) {
        File f = path == null ? null : new File(path);
        return path + "|" + startMs + "|" + endMs + "|" + (f != null ? f.length() : 0);
    }

    /**
     * The first call wins, and a cancelled instance delivers nothing and leaves the cache
     * untouched. The text is trimmed; a non-empty result is rebuilt starting from its uppercased
     * first character before it is cached and delivered.
     */
    private void completeFinish(String text, boolean real) {
        if (finished || cancelled)
            return;
        finished = true;
        String out = text == null ? "" : text.trim();
        if (out.length() > 0)
            out = Substrings.appendSubstring(1, out, new StringBuilder().append(Character.toUpperCase(out.charAt(0))));
        cacheKey = key;
        cacheText = out;
        cacheReal = real;
        if (callback != null)
            callback.onDone(out, real);
    }

    public void cancel() {
        cancelled = true;
        callback = null;
    }

    public String getKey() {
        return key;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Delivery is always posted rather than run synchronously, so callers can finish their setup
     * before onDone arrives.
     */
    public void start() {
        if (key.equals(cacheKey) && cacheText != null) {
            finish(cacheText, cacheReal);
            return;
        }
        finish(DEMO_TEXT, false);
    }
}
