/*
 * Passes the stored name and each runnable to Util.e when kind is 0, or to Util.d for any other
 * kind, and returns the thread it gets back.
 */
package androidx.media3.common.util;

import java.util.concurrent.ThreadFactory;

public final class TurboI implements ThreadFactory {
    public final int kind;
    public final String name;

   public TurboI(String name, int kind) {
      this.kind = kind;
      this.name = name;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      switch(kind) {
         case 0:
            return Util.e(name, runnable);
         default:
            return Util.d(name, runnable);
      }
   }
}
