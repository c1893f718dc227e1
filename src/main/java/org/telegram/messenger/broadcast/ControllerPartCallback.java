/*
 * Routes one part-load answer back to a static BroadcastController handler chosen by type. Type 0
 * goes to onLoadAnswer with value cast to Load, and any other type goes to onRefetchAnswer with
 * value cast to Refetch. The controller, slice number and gain are passed through unchanged.
 */
package org.telegram.messenger.broadcast;

public final class ControllerPartCallback implements BroadcastController.PartCallback {

    public final byte type;
    public final BroadcastController playbackGate;
    public final int sliceNumber;
    public final Object value;
    public final int gain;

    public ControllerPartCallback(BroadcastController playbackGate, int sliceNumber, Object value, int gain, byte type) {
        this.type = type;
        this.playbackGate = playbackGate;
        this.sliceNumber = sliceNumber;
        this.value = value;
        this.gain = gain;
    }

    @Override
    public final void onAnswer(BroadcastController.PartAnswer answer) {
        switch (this.type) {
            // value must match the branch's type, or the cast throws a ClassCastException when the
            // answer arrives.
            case 0:
                BroadcastController.onLoadAnswer(this.playbackGate, this.sliceNumber,
                        (BroadcastController.Load) this.value, this.gain, answer);
                return;

            default:
                BroadcastController.onRefetchAnswer(this.playbackGate, this.sliceNumber,
                        (BroadcastController.Refetch) this.value, this.gain, answer);
                return;
        }
    }
}
