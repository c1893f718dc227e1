/*
 * Empty static default bodies for AudioSink.Listener callbacks, so an event the listener does not
 * handle, such as an error or a track config change, is simply ignored. None of them reads its
 * arguments.
 */
package androidx.media3.exoplayer.audio;

public abstract class TurboO {
    public static void a(AudioSink.Listener listener) {
    }

    public static void f(AudioSink.Listener listener) {
    }

    public static void g(AudioSink.Listener listener) {
    }

    public static void c(AudioSink.Listener listener, Exception error) {
    }

    public static void d(AudioSink.Listener listener, AudioSink.AudioTrackConfig audioTrackConfig) {
    }

    public static void e(AudioSink.Listener listener, AudioSink.AudioTrackConfig audioTrackConfig) {
    }

    public static void h(AudioSink.Listener listener, long value) {
    }

    public static void i(AudioSink.Listener listener) {
    }

    public static void b(AudioSink.Listener listener, int value) {
    }
}
