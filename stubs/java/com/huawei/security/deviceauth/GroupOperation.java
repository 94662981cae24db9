package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's device group operations.
 */
public enum GroupOperation {
    CREATE,
    INVITE,
    JOIN,
    DELETE
}
