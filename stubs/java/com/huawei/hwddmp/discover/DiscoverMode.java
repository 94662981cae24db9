package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's discovery mode: active (this device asks) or passive.
 */
public enum DiscoverMode {
    ACTIVE,
    PASSIVE
}
