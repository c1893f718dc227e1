/*
 * Holds a kind code and two untyped values, and on dispose passes them to one of two teardown
 * calls. Kind 0 hands target and listener to MulticastFileObserver.Companion.a, and any other kind
 * removes the listener's callbacks through target.
 */
package androidx.datastore.core;

import b1.TurboL;

import j1.bd;
import j1.tru;

import k1.TurboC;

// Disposable handle whose action is picked by kind.
public final class TurboA implements bd {
    public final int kind;
    public final Object target;
    public final Object listener;


   public TurboA(Object target, Object v, int kind) {
      this.kind = kind;
      this.target = target;
      this.listener = v;
   }

   @Override
   public final void dispose() {
      switch (kind) {
         case 0:
            MulticastFileObserver.Companion.a((String) target, (TurboL) listener);
            return;
         // Every kind other than 0 lands here, so target must be a TurboC and listener a tru, or
         // the casts throw ClassCastException.
         default:
            ((TurboC)target).a.removeCallbacks((tru) listener);
      }
   }
}
