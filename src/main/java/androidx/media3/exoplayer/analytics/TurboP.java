/*
 * Reports a playback error, with its event time, to each analytics listener. The constructor
 * captures the time and the error. ListenerSet calls invoke once per listener, and invoke casts
 * the target to AnalyticsListener and forwards all three to one of two static methods.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.ListenerSet;

public final class TurboP implements ListenerSet.Event {
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final PlaybackException c;

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object target) {
        // Id 0 routes to S; any other id routes to f.
        switch (this.a) {
            case 0:
                PlaybackException error = this.c;
                AnalyticsListener listener = (AnalyticsListener) target;
                DefaultAnalyticsCollector.S(this.b, error, listener);
                return;
            default:
                PlaybackException error2 = this.c;
                AnalyticsListener listener2 = (AnalyticsListener) target;
                DefaultAnalyticsCollector.f(this.b, error2, listener2);
                return;
        }
    }

    public TurboP(AnalyticsListener.EventTime eventTime, PlaybackException playbackException, int id) {
        this.a = id;
        this.b = eventTime;
        this.c = playbackException;
    }
}
