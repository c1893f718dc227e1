/*
 * Orders video channel requests using BroadcastHardwareVideo.compareQuality, for places that need
 * a Comparator object.
 */
package org.telegram.messenger.voip.broadcast;

import java.util.Comparator;

import org.telegram.messenger.broadcast.BroadcastController;

public final class QualityComparator implements Comparator<BroadcastController.VideoChannelRequest> {

    @Override
    public final int compare(BroadcastController.VideoChannelRequest a, BroadcastController.VideoChannelRequest b) {
        return BroadcastHardwareVideo.compareQuality(a, b);
    }
}
