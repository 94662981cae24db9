/*
 * Records one device's connection: device id, projection mode, protocol and status. Only the
 * status can change after construction, through setStatus, which ConnectionManager uses to edit a
 * stacked entry in place.
 */
package com.huawei.android.airsharing.connection;

import com.huawei.android.airsharing.api.EProjectionMode;

public final class ConnectionState {
    private String mDeviceId;
    private int mPid;
    private EProjectionMode projectionMode;
    private EProjectionProtocol projectionProtocol;
    private EStatus status;

    /**
     * Delegates to the private constructor with a pid of 0.
     */
    public ConnectionState(String deviceId, EProjectionMode projectionMode, EProjectionProtocol projectionProtocol, EStatus status) {
        this(deviceId, 0, projectionMode, projectionProtocol, status);
    }

    private ConnectionState(String deviceId, int pid, EProjectionMode projectionMode, EProjectionProtocol projectionProtocol, EStatus status) {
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

    public final EStatus getStatus() {
        return this.status;
    }

    public final void setStatus(EStatus status) {
        this.status = status;
    }

    @Override
    public final String toString() {
        // Leaves out the device id. ConnectionManager's log lines use this form.
        return "ConnectionState[pid " + this.mPid + ", mode " + this.projectionMode + ", protocol " + this.projectionProtocol + ", status " + this.status + "]";
    }

    /**
     * ConnectionManager treats only DISCONNECTED specially, by popping or ignoring. Any other
     * value either starts an entry or replaces the top entry's status.
     */
    public enum EStatus {
        DISCONNECTED("DISCONNECTED"),
        DISCONNECTING("DISCONNECTING"),
        CONNECTED("CONNECTED"),
        CONNECTING("CONNECTING"),
        CONNECT_FAILED("CONNECT_FAILED"),
        CASTING("CASTING");

        private String status;

        private EStatus(String status) {
            this.status = status;
        }
    }
}
