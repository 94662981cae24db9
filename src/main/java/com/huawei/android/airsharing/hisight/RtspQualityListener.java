/*
 * Turns RTSP playback quality reports into session message 16 carrying a latency value; offsets
 * are only logged.
 */
package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.hisight.rtsp.PlaybackCallback;

final class RtspQualityListener implements PlaybackCallback {
    private HiSightSession session;

    private RtspQualityListener(HiSightSession session) {
        this.session = session;
    }

    RtspQualityListener(HiSightSession session, byte marker) {
        this(session);
    }

    @Override
    public final void onDropRateReported(double rate) {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onReport for drop pkt, should decrease bitrate " + rate);
        // A drop report is sent as the fixed value 999 rather than the rate, through the same
        // message used for real latency updates.
        session.sendMessage(16, Long.valueOf(999L));
    }

    @Override
    public final void onLatencyUpdated(long averageLatency) {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onUpdateLatency: " + averageLatency);
        session.sendMessage(16, Long.valueOf(averageLatency));
    }

    @Override
    public final void onOffsetDetected(long offsetMs) {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onOffSet." + offsetMs);
    }
}
