/*
 * Binds one int to a Guava Function so that a transform can later be applied to an input, picking
 * one of five static methods by id.
 */
package androidx.media3.exoplayer;

import com.google.common.base.Function;

public final class TurboX implements Function {
    public final int a;
    public final int b;

    @Override // com.google.common.base.Function
    public final Object apply(Object input) {
        // Ids 0 to 2 expect an Integer input. Id 3 and any other value expect a StreamVolumeState.
        // Any other input type throws ClassCastException before the call is made.
        switch (this.a) {
            case 0:
                return ExoPlayerImpl.a(this.b, (Integer) input);
            case 1:
                return ExoPlayerImpl.ComponentListener.d(this.b, (Integer) input);
            case 2:
                return ExoPlayerImpl.ComponentListener.g(this.b, (Integer) input);
            case 3:
                return StreamVolumeManager.d(this.b, (StreamVolumeManager.StreamVolumeState) input);
            default:
                return StreamVolumeManager.b(this.b, (StreamVolumeManager.StreamVolumeState) input);
        }
    }

    public TurboX(int value, int id) {
        this.a = id;
        this.b = value;
    }
}
