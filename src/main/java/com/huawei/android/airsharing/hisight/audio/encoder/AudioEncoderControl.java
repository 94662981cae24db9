package com.huawei.android.airsharing.hisight.audio.encoder;

/**
 * The controls MediaManager drives on the audio encoder of a session: suspend on pause, resume on
 * play, release on stop.
 */
public interface AudioEncoderControl {
    boolean suspend();

    boolean resume();

    void release();
}
