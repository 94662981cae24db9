package com.huawei.android.airsharing.database;

/**
 * The connection status and row id of a Miracast connection record, as findConnectionRcd returns
 * them.
 */
final class DeviceStatus {
    private int status;
    private int id;

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }
}
