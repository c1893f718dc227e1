/*
 * Defers an audio event together with its track configuration. The constructor captures the
 * dispatcher and the config, and run passes both to one of two static dispatcher methods: j for id
 * 0, g otherwise.
 */
package androidx.media3.exoplayer.audio;

public final class TurboJ implements Runnable {
    public final int a;
    public final AudioRendererEventListener.EventDispatcher b;
    public final AudioSink.AudioTrackConfig c;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                AudioRendererEventListener.EventDispatcher.j(this.b, this.c);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.g(this.b, this.c);
                return;
        }
    }

    public TurboJ(AudioRendererEventListener.EventDispatcher eventDispatcher, AudioSink.AudioTrackConfig audioTrackConfig, int id) {
        this.a = id;
        this.b = eventDispatcher;
        this.c = audioTrackConfig;
    }
}
