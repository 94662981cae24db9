/*
 * Callback contract for playback statistics: average latency, a detected offset and the drop rate.
 */
package com.huawei.android.airsharing.hisight.rtsp;

public interface PlaybackCallback {
    void onLatencyUpdated(long averageLatency);

    void onOffsetDetected(long offset);

    void onDropRateReported(double dropRate);
}
