package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's connection medium of a found address or an established link.
 */
public enum ConnectType {
    LAN,
    BLE,
    COAP,
    P2P
}
