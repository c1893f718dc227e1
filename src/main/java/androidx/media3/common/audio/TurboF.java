/*
 * Captures a fade time, start time and fade provider. Each Pair given to apply is forwarded with
 * them to DefaultGainProvider.Builder.a.
 */
package androidx.media3.common.audio;

import android.util.Pair;

import com.google.common.base.Function;

public final class TurboF implements Function {
    public final long fadeTime;
    public final DefaultGainProvider.FadeProvider fadeProvider;
    public final long startTime;

    public TurboF(long fadeTime, long startTime, DefaultGainProvider.FadeProvider fadeProvider) {

        this.fadeTime = fadeTime;
        this.fadeProvider = fadeProvider;
        this.startTime = startTime;
    }

    @Override
    public final Object apply(Object obj) {
        // The order differs from the constructor, with fadeProvider between fadeTime and
        // startTime. obj must be a Pair.
        return DefaultGainProvider.Builder.a(this.fadeTime, this.fadeProvider, this.startTime, (Pair)obj);
    }
}
