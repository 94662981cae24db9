package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's discovery medium of a subscription.
 */
public enum ExchangeMedium {
    COAP,
    BLE
}
