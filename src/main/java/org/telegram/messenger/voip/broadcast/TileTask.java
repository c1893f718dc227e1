/*
 * Wraps one Tile action as a Runnable, so it can be posted to a Handler or executor.
 */
package org.telegram.messenger.voip.broadcast;

/**
 * A {@code Runnable} that runs one {@link BroadcastHardwareVideo.Tile} action,
 * chosen by the {@code dispatch} byte.
 */
public final class TileTask implements Runnable {

    public final BroadcastHardwareVideo.Tile tile;
    public final byte dispatch;

    public TileTask(BroadcastHardwareVideo.Tile tile, byte dispatch) {
        this.tile = tile;
        this.dispatch = dispatch;
    }

    @Override
    public final void run() {
        switch (dispatch) {
            case 0: BroadcastHardwareVideo.Tile.tickOf(tile); break;
            case 1: BroadcastHardwareVideo.Tile.releaseOf(tile); break;
            // Every value other than 0 and 1 runs setUpOf, not just 2.
            default: BroadcastHardwareVideo.Tile.setUpOf(tile); break;
        }
    }
}
