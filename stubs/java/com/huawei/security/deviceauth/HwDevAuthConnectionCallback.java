package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's service connection state.
 */
public interface HwDevAuthConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
