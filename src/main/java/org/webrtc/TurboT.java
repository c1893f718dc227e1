/*
 * Offers one static decoder helper that ignores both of its arguments.
 */
package org.webrtc;

public abstract class TurboT {
    // Always returns 0.
    public static long a(VideoDecoder videoDecoder, long presentationTimestampUs) {
        return 0;
    }
}
