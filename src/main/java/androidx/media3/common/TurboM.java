/*
 * Delays one of three SimpleBasePlayer static calls on a captured state and int until get runs.
 * Kind 0 picks P and kind 1 picks J. Every other kind value, negative ones included, picks z.
 */
package androidx.media3.common;

import com.google.common.base.Supplier;

public final class TurboM implements Supplier {
    public final int kind;
    public final SimpleBasePlayer.State state;
    public final int value;

   public TurboM(SimpleBasePlayer.State state, int value, int kind) {
      this.kind = kind;
      this.state = state;
      this.value = value;
   }

   @Override
   public final Object get() {
      switch(kind) {
         case 0:
            return SimpleBasePlayer.P(state, value);
         case 1:
            return SimpleBasePlayer.J(state, value);
         default:
            return SimpleBasePlayer.z(state, value);
      }
   }
}
