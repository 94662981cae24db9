package com.huawei.android.airsharing.connection;

import com.huawei.android.airsharing.api.EProjectionMode;

/**
 * One connection layer for a device, as stacked by ConnectionManager. Only the status changes
 * after construction.
 */
public final class ConnectionState {
    private String mDeviceId;
    private int mPid;
    private EProjectionMode projectionMode;
    private EProjectionProtocol projectionProtocol;
    private ConnectionState$EStatus status;

    /**
     * ConnectionManager treats equal protocols as the same layer, so the protocol decides whether
     * a new state is stacked or merged.
     */
    public ConnectionState(String deviceId, EProjectionMode projectionMode, EProjectionProtocol projectionProtocol, ConnectionState$EStatus status) {
        this(deviceId, 0, projectionMode, projectionProtocol, status);
    }

    private ConnectionState(String deviceId, int pid, EProjectionMode projectionMode, EProjectionProtocol projectionProtocol, ConnectionState$EStatus status) {
        this.mDeviceId = deviceId;
        this.mPid = 0;
        this.projectionMode = projectionMode;
        this.projectionProtocol = projectionProtocol;
        this.status = status;
    }

    public final String getDeviceId() {
        return this.mDeviceId;
    }

    public final EProjectionProtocol getProjectionProtocol() {
        return this.projectionProtocol;
    }

    public final ConnectionState$EStatus getStatus() {
        return this.status;
    }

    /**
     * ConnectionManager changes the stacked instance in place, so every holder of this object sees
     * the new status.
     */
    public final void setStatus(ConnectionState$EStatus status) {
        this.status = status;
    }

    @Override
    public final String toString() {
        return "ConnectionState[pid " + this.mPid + ", mode " + this.projectionMode + ", protocol " + this.projectionProtocol + ", status " + this.status + "]";
    }
}
