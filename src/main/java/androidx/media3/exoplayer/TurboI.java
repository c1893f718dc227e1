/*
 * Supplies a value lazily through the Guava Supplier interface by handing the stored LoadControl
 * to one of two builder methods, chosen by id.
 */
package androidx.media3.exoplayer;

import com.google.common.base.Supplier;

public final class TurboI implements Supplier {
    public final int a;
    public final LoadControl b;

    @Override // com.google.common.base.Supplier
    public final Object get() {
        // Id 0 uses g; every other id uses v.
        switch (this.a) {
            case 0:
                return ExoPlayer.Builder.g(this.b);
            default:
                return ExoPlayer.Builder.v(this.b);
        }
    }

    public TurboI(LoadControl loadControl, int id) {
        this.a = id;
        this.b = loadControl;
    }
}
