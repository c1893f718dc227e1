/*
 * Static fallbacks for AudioProcessor's two flush overloads, plus a long pass-through.
 */
package androidx.media3.common.audio;

public abstract class TurboE {

    // Reached when a processor implements neither flush overload.
    public static void flush(AudioProcessor processor) {
        throw new IllegalStateException(
                "AudioProcessor must implement at least one #flush() overload.");
    }

    /**
     * Ignores the stream metadata and delegates to the processor's no-argument flush.
     */
    public static void flush(AudioProcessor processor, AudioProcessor.StreamMetadata streamMetadata) {
        processor.flush();
    }

    /**
     * Returns y unchanged. The processor argument is never read.
     */
    public static long identityLong(AudioProcessor audioProcessor, long y) {
        return y;
    }

}
