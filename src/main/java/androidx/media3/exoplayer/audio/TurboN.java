/*
 * Static default bodies for AudioSink operations. Most of them do nothing. The capability query
 * returns null, the offload query reports the default unsupported value, and the output provider
 * method always throws UnsupportedOperationException.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;

import androidx.media3.common.Format;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.PlayerId;

public abstract class TurboN {
    public static void d(AudioSink audioSink, AudioOutputProvider audioOutputProvider) {
        // Fails instead of ignoring the provider, so a caller learns that the sink cannot use it.
        throw new UnsupportedOperationException("AudioSink doesn't support setAudioOutputProvider");
    }

    public static void f(AudioSink audioSink, int first, int second) {
    }

    public static void e(AudioSink audioSink, Clock clock) {
    }

    public static void g(AudioSink audioSink, int value) {
    }

    public static void k(AudioSink audioSink, int value) {
    }

    public static void c(AudioSink audioSink) {
    }

    public static AudioCapabilities a(AudioSink audioSink) {
        // A null result reports no capabilities, so callers need a null check.
        return null;
    }

    public static AudioOffloadSupport b(AudioSink audioSink, Format format) {
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
    }

    public static void h(AudioSink audioSink, long value) {
    }

    public static void i(AudioSink audioSink, PlayerId playerId) {
    }

    public static void j(AudioSink audioSink, AudioDeviceInfo audioDeviceInfo) {
    }
}
