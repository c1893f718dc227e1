/*
 * Maps a channel count to an AudioTrack channel configuration by delegating to Util.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.util.Util;

public abstract class TurboU {
    public static int a(DefaultAudioSink.AudioTrackProvider audioTrackProvider, int channelCount) {
        return Util.getAudioTrackChannelConfig(channelCount);
    }
}
