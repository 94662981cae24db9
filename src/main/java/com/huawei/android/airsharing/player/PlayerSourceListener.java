/*
 * Receives connection, session and stop events. DelayConnectThread may call onDeviceConnectFailed
 * on each listener in PlayerSourceManager's list when its retries run out.
 */
package com.huawei.android.airsharing.player;

public interface PlayerSourceListener {
    void onDeviceConnected(DeviceInfo2 deviceInfo);

    void onDeviceConnectFailed(DeviceInfo2 deviceInfo);

    void onDeviceDisconnected(DeviceInfo2 deviceInfo);

    void onSessionError(String error);

    void onSessionEvent(DeviceInfo2 deviceInfo, String event);

    void onSessionReset();

    void onStoppedChanged(boolean stopped);
}
