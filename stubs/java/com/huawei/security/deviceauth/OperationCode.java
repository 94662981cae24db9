package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's operations.
 */
public enum OperationCode {
    BIND,
    UNBIND,
    AUTHENTICATE,
    AUTH_KEY_AGREEMENT,
    REGISTER,
    ADD_AUTH_INFO,
    REMOVE_AUTH_INFO
}
