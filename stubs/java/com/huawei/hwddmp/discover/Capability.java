package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's service capabilities that a subscription asks for and a
 * found device publishes custom data under.
 */
public enum Capability {
    CAST_PLUS
}
