/*
 * Defers one of five player-side calls so it can run later as a Runnable. The constructor stores
 * an id and a target object, and run switches on the id, casts the target and passes it to the
 * matching static method.
 */
package androidx.media3.exoplayer;

public final class TurboC implements Runnable {
    public final int a;
    public final Object b;

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 to 3 each pick a fixed handler. Any other id, including a negative one, falls to
        // the default branch. A target of the wrong type throws ClassCastException.
        switch (this.a) {
            case 0:
                DefaultSuitableOutputChecker.ImplApi23.c((DefaultSuitableOutputChecker.ImplApi23) this.b);
                return;
            case 1:
                DefaultSuitableOutputChecker.ImplApi35.a((DefaultSuitableOutputChecker.ImplApi35) this.b);
                return;
            case 2:
                ExoPlayerImpl.n((ExoPlayerImpl) this.b);
                return;
            case 3:
                StreamVolumeManager.VolumeChangeReceiver.a((StreamVolumeManager.VolumeChangeReceiver) this.b);
                return;
            default:
                MetadataRetrieverInternal.f((MetadataRetrieverInternal) this.b);
                return;
        }
    }

    public TurboC(Object target, int id) {
        this.a = id;
        this.b = target;
    }
}
