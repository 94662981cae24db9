package com.huawei.android.airsharing.connection;

/**
 * Each status text equals its constant name.
 */
public enum ConnectionState$EStatus {
    DISCONNECTED("DISCONNECTED"),
    DISCONNECTING("DISCONNECTING"),
    CONNECTED("CONNECTED"),
    CONNECTING("CONNECTING"),
    CONNECT_FAILED("CONNECT_FAILED"),
    CASTING("CASTING");
    
    private String status;

    private ConnectionState$EStatus(String status) {
        this.status = status;
    }
}
