/*
 * Defers one of four audio calls that each take a target and one argument. Run casts b and c to
 * the types the id expects and passes both to a static method. Ids 0 and 1 go to the
 * routing-change listener with a device or a routing object. Id 2 and every other value go to the
 * audio event dispatcher with codec parameters or a String.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import androidx.media3.exoplayer.CodecParameters;

public final class TurboQ implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                AudioTrackAudioOutput.OnRoutingChangedListenerApi24.c((AudioTrackAudioOutput.OnRoutingChangedListenerApi24) this.b, (AudioDeviceInfo) this.c);
                return;
            case 1:
                AudioTrackAudioOutput.OnRoutingChangedListenerApi24.b((AudioTrackAudioOutput.OnRoutingChangedListenerApi24) this.b, (AudioRouting) this.c);
                return;
            case 2:
                AudioRendererEventListener.EventDispatcher.e((AudioRendererEventListener.EventDispatcher) this.b, (CodecParameters) this.c);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.n((AudioRendererEventListener.EventDispatcher) this.b, (String) this.c);
                return;
        }
    }

    public TurboQ(Object target, Object argument, int id) {
        this.a = id;
        this.b = target;
        this.c = argument;
    }
}
