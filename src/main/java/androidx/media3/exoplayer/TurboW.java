/*
 * Carries two int values to each player listener through ListenerSet.Event. Invoke casts the
 * listener and passes both values, in constructor order, to one of two static methods.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class TurboW implements ListenerSet.Event {
    public final int a;
    public final int b;
    public final int c;

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object target) {
        // Id 0 calls J and any other id calls f, both with the argument order b, c, listener.
        switch (this.a) {
            case 0:
                int value = this.c;
                Player.Listener listener = (Player.Listener) target;
                ExoPlayerImpl.J(this.b, value, listener);
                return;
            default:
                int value2 = this.c;
                Player.Listener listener2 = (Player.Listener) target;
                ExoPlayerImpl.f(this.b, value2, listener2);
                return;
        }
    }

    /**
     * The constructor takes the two values first and the id last, and stores them as b, c and a.
     */
    public TurboW(int first, int second, int id) {
        this.a = id;
        this.b = first;
        this.c = second;
    }
}
