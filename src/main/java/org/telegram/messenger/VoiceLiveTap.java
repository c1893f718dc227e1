/*
 * Relays PCM buffers from the recorders to at most one Sink, held in a volatile static field.
 * setSink replaces the sink, clearSink removes it only when it is the same object, and feed copies
 * the field to a local before calling.
 */
package org.telegram.messenger;

import java.nio.ByteBuffer;

/**
 * Global hook that hands PCM buffers fed by the voice recorders to a single registered
 * {@link Sink}. Feeding is a no-op when no sink is registered.
 */
public final class VoiceLiveTap {

    /** Source identifier: legacy path. */
    public static final int SOURCE_LEGACY = 1;

    /** Source identifier: v2 path. */
    public static final int SOURCE_V2 = 2;

    public interface Sink {
        /**
         * Fired once per fed PCM buffer, with the values passed to {@link #feed}.
         */
        void onPcm(ByteBuffer buffer, int channels, int sourceFormat, int sourceSampleRate);
    }

    /**
     * volatile, so a sink set on one thread is seen by the threads that feed.
     */
    private static volatile Sink sink;

    private VoiceLiveTap() { }

    public static synchronized void setSink(Sink newSink) {
        sink = newSink;
    }

    /** Clears the sink only if it matches the one passed in, so two callers can't tear each other down. */
    public static synchronized void clearSink(Sink expected) {
        if (sink == expected) {
            sink = null;
        }
    }

    public static void feed(ByteBuffer pcm, int channels, int sourceFormat, int sourceSampleRate) {
        // Read once, so a concurrent clearSink can't null it between the check and the call.
        Sink s = sink;
        if (s == null) return;
        // Null buffers and non-positive channel counts are dropped before they reach the sink.
        if (pcm == null || channels <= 0) return;
        try {
            s.onPcm(pcm, channels, sourceFormat, sourceSampleRate);
        } catch (Throwable t) {
            // Never let a broken sink crash the caller.
            FileLog.e(t);
        }
    }
}
