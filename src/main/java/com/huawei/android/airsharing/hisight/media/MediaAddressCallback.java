/*
 * Adapts AddressCallback bitrate requests onto MediaManager. Each call logs the caller's reason,
 * then sends a relative change to updateDeltaBitrate and an absolute value to updateVideoBitrate.
 */
package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.channel.AddressCallback;

final class MediaAddressCallback implements AddressCallback {
    private MediaManager manager;

    MediaAddressCallback(MediaManager mediaManager) {
        manager = mediaManager;
    }

    @Override
    public final void changeBitrateByDelta(String reason, int deltaBitrate) {
        MediaManager.sLog.info("HiSight-M-MediaManager",
            "changeBitrateByDelta called by BitrateFpsManager, reason is " + reason +
                ", deltaBitrate is " + MediaManager.formatBitrate(deltaBitrate));
        // The delta is added by MediaManager to its current bitrate rather than replacing it.
        manager.updateDeltaBitrate(deltaBitrate);
    }

    @Override
    public final void setBitrate(String reason, int bitrate) {
        MediaManager.sLog.info("HiSight-M-MediaManager",
            "setBitrate called by BitrateFpsManager, reason is " + reason +
                ", deltaBitrate is " + MediaManager.formatBitrate(bitrate));
        manager.updateVideoBitrate(bitrate);
    }
}
