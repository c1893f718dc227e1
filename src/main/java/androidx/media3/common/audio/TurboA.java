/*
 * Runs one of three static calls on the stored object, casting it to fit. Kind 0 goes to
 * AudioBecomingNoisyManager.a and kind 1 to b. Any other kind goes to
 * AudioBecomingNoisyReceiver.a, which needs a receiver rather than a manager.
 */
package androidx.media3.common.audio;

public final class TurboA implements Runnable {
    public final int kind;
    public final Object manager;

   public TurboA(Object manager, int kind) {
      this.kind = kind;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch(kind) {
         case 0:
            AudioBecomingNoisyManager.a((AudioBecomingNoisyManager)manager);
            break;
         case 1:
            AudioBecomingNoisyManager.b((AudioBecomingNoisyManager)manager);
            break;
         default:
            AudioBecomingNoisyManager.AudioBecomingNoisyReceiver.a((AudioBecomingNoisyManager.AudioBecomingNoisyReceiver)manager);
      }
   }
}
