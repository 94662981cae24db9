package com.huawei.android.airsharing.api;

/**
 * Pause and resume gestures and call or SMS alerts: flag bit 0x1 opens the gestures, 0x10 the
 * call and SMS listening.
 */
public interface ISenserManager {
    boolean open(int flag);

    boolean close();

    void setHwSharingListener(IEventListener listener);

    void clsHwSharingListener(IEventListener listener);
}
