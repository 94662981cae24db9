package com.huawei.android.airsharing.hisight.rtsp;

public interface PlaybackCallback {
    void onLatencyUpdated(long position);

    void onOffsetDetected(long position);

    void onDropRateReported(double rate);
}
