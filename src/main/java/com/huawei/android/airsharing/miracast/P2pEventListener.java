/*
 * Declares P2P connection and network-quality callbacks, each with an empty default so
 * implementers override only what they need. In the code here, LinkSpeedManager overrides only the
 * weak and good network callbacks and passes its listener to PingTool.
 */
package com.huawei.android.airsharing.miracast;

import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.player.DeviceInfo2;

public interface P2pEventListener {
    default void onConnectionStateChanged(ConnectionState state) {
    }

    default void onConnectStartWithAuthCode(DeviceInfo2 device, int authType) {
    }

    default void onConnectStartWithKitNotCertified(DeviceInfo2 device, int kitCode) {
    }

    default void onConnectSuccess(DeviceInfo2 device, int status) {
    }

    default void onConnectFail(DeviceInfo2 device, int reason) {
    }

    default void onConnecting(DeviceInfo2 device, int status) {
    }

    default void onDisconnected(DeviceInfo2 device) {
    }

    default void onPlaying(DeviceInfo2 device) {
    }

    default void onPause(DeviceInfo2 device) {
    }

    default void onP2pNetworkWeak(int id, String reason) {
    }

    default void onP2pNetworkGood() {
    }
}
