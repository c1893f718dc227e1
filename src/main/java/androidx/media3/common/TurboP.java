/*
 * Captures a player state and one untyped argument. When get is called, it casts the argument to
 * the type its kind expects and passes both to the matching SimpleBasePlayer static method. Kinds
 * 0 to 6 each select their own call, and every other kind treats the argument as
 * TrackSelectionParameters. The three-argument constructor takes kind from the caller, and the
 * two-argument one fixes kind 5.
 */
package androidx.media3.common;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.util.Size;

import com.google.common.base.Supplier;

public final class TurboP implements Supplier {
    public final Object argument;
    public final SimpleBasePlayer.State state;
    public final int kind;

   /**
    * The caller must pair kind with an argument of the matching type. A mismatch only shows up
    * later, as a ClassCastException inside get.
    */
   public TurboP(SimpleBasePlayer.State state, Object argument, int kind) {
      this.kind = kind;
      this.state = state;
      this.argument = argument;
   }

   @Override
   public final Object get() {
      switch(kind) {
         case 0:
            Size size = (Size)argument;
            return SimpleBasePlayer.i(state, size);
         case 1:
            MediaMetadata metadata = (MediaMetadata)argument;
            return SimpleBasePlayer.q(state, metadata);
         case 2:
            SurfaceHolder holder = (SurfaceHolder)argument;
            return SimpleBasePlayer.D(state, holder);
         case 3:
            SurfaceView view = (SurfaceView)argument;
            return SimpleBasePlayer.b(state, view);
         case 4:
            AudioAttributes attributes = (AudioAttributes)argument;
            return SimpleBasePlayer.w(state, attributes);
         case 5:
            // This is the only branch that puts the argument before the state, and it passes the
            // argument as a SimpleBasePlayer.
            return SimpleBasePlayer.S((SimpleBasePlayer)argument, state);
         case 6:
            PlaybackParameters parameters = (PlaybackParameters)argument;
            return SimpleBasePlayer.y(state, parameters);
         default:
            TrackSelectionParameters trackParameters = (TrackSelectionParameters)argument;
            return SimpleBasePlayer.M(state, trackParameters);
      }
   }

    /**
     * Sets kind 5 directly, so the stored player always reaches branch 5 above.
     */
    public TurboP(SimpleBasePlayer player, SimpleBasePlayer.State state) {
    this.argument = player;
    this.state = state;
    this.kind = 5;
 }
}
