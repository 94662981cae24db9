package com.huawei.android.airsharing.screen;

/**
 * Receives encoded frames passed on by ScreenEngineClientJni.EnginePreviewFrameCB. buf is never
 * null there, and bufsize comes from the engine unchanged.
 */
public interface IOnEnginePreviewFrameCB {
    /**
     * deal EnginePreviewFrame callback, fired by Engine module
     *
     * @param buf
     *            media stream buffer
     * @param bufsize
     *            buffer length
     * @param isKeyframe
     *            key frame flag
     * @param frameType
     *            frame type
     * @param timestamp
     *            stream time stamp
     * @param duration
     *            duration
     * @param sequence
     *            frame sequence
     */
    public void onDealMediaStreamCallback(byte[] buf, int bufsize, int isKeyframe,
                                          int frameType, int timestamp, int duration, int sequence);
}
