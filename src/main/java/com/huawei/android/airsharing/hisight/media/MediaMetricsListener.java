/*
 * Relays metrics-driven requests from MetricsListener to MediaManager and its video encoder:
 * relative or halving bitrate changes, the high-temperature flag, and slice counts. Fps requests
 * are only logged. The null checks on the encoder and media info mean that requests arriving
 * before those exist are dropped without error.
 */
package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.bitrate.MetricsListener;

final class MediaMetricsListener implements MetricsListener {
    private MediaManager manager;

    MediaMetricsListener(MediaManager mediaManager) {
        manager = mediaManager;
    }

    @Override
    public final void changeBitrateByDelta(String reason, int deltaBitrate) {
        MediaManager.sLog.info("HiSight-M-MediaManager",
            "changeBitrateByDelta called by BitrateFpsManager, reason is " + reason +
            ", deltaBitrate is " + MediaManager.formatBitrate(deltaBitrate));
        manager.updateDeltaBitrate(deltaBitrate);
    }

    @Override
    public final void changeBitrateByRate(String reason, double rate) {
        int oldBitrate = manager.getCurrentBitrate();
        // The new value is half the current bitrate, so 8,000,000 becomes 4,000,000; intValue
        // truncates, so 5 becomes 2.
        int newBitrate = Double.valueOf(oldBitrate * 0.5).intValue();
        MediaManager.sLog.info("HiSight-M-MediaManager",
            "changeBitrateByRate called by BitrateFpsManager, reason is " + reason + ", rate is 0.5" +
            ", BitRate from " + MediaManager.formatBitrate(oldBitrate) + ", to " + MediaManager.formatBitrate(newBitrate));
        // Only a current bitrate of 0 halves to the same value, so that is the one case that skips
        // the update.
        if (newBitrate != oldBitrate) {
            manager.updateVideoBitrate(newBitrate);
        }
    }

    @Override
    public final void setBitrateByTemperature(String reason, boolean temperature) {
        MediaManager.sLog.info("HiSight-M-MediaManager",
            "setBitrateByTemperature called by Temperature, reason is " + reason + ", isHighTemperature : " + temperature);
        // Without an encoder the temperature flag is discarded rather than stored for later.
        if (manager.videoEncoder != null) {
            manager.videoEncoder.setHighTemperature(temperature);
        }
    }

    @Override
    public final void setFps(String reason, int newFps) {
        MediaManager.sLog.info("HiSight-M-MediaManager", "setFps called by BitrateFpsManager, reason is " + reason + ", newFps is " + newFps);
        // do nothing
    }

    @Override
    public final void setSliceNum(String reason, int sliceNum) {
        MediaManager.sLog.info("HiSight-M-MediaManager", "setSliceNum called by BitrateFpsManager, reason is " + reason + ", sliceNum is " + sliceNum);
        // A slice count reaches the encoder only when the negotiated capability enabled slicing
        // through either slice_num flag in CastMediaFormats.
        if (manager.videoEncoder != null &&
            manager.mediaInfo != null && manager.mediaInfo.isSliceEnabled()) {
            manager.videoEncoder.setSliceNum(sliceNum);
        }
    }
}
