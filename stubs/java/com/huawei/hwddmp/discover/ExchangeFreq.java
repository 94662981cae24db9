package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's discovery frequency of a subscription.
 */
public enum ExchangeFreq {
    SUPER_HIGH,
    VERY_HIGH
}
