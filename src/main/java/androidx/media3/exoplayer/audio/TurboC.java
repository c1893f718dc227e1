/*
 * Orders Integer values by delegating each comparison to a static method, and holds no state.
 */
package androidx.media3.exoplayer.audio;

import java.util.Comparator;

public final class TurboC implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return AudioDescriptorUtil.a((Integer) first, (Integer) second);
    }
}
