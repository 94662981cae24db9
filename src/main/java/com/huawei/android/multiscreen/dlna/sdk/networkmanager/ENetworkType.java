package com.huawei.android.multiscreen.dlna.sdk.networkmanager;

/**
 * Network that DLNA runs on.
 */
public enum ENetworkType
{
    /**
     * No usable network.
     */
    NO_NETWORK,

    /**
     * A Wi-Fi LAN.
     */
    WIFI,

    /**
     * A Wi-Fi P2P group.
     */
    WIFI_DIRECT
}
