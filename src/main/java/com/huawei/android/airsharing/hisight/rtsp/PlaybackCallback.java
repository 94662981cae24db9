package com.huawei.android.airsharing.hisight.rtsp;

public interface PlaybackCallback {
    void onLatencyUpdated(long position);

    void setPosition(long position);

    void onDropRateReported(double rate);
}
