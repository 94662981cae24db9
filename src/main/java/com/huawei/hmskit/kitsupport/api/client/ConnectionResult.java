package com.huawei.hmskit.kitsupport.api.client;

/**
 * The reason a kit connection failed: an availability code of MobileServicesUtil (1 missing, 2 too
 * old, 3 disabled, 11 SDK too low), 7 for a bad binder, 12 for a bind or connect timeout, or the
 * status code of the connect reply.
 */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
