package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Transport state read from a renderer, with the pid of the sync that read it.
 */
public class TransportStateInfo {
    private ETransportState transportState;

    private int pid;

    public ETransportState getTransportState() {
        return transportState;
    }

    public void setTransportState(ETransportState transportState) {
        this.transportState = transportState;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        return "TransportStateInfo [transportState=" + transportState + ", pid=" + pid + "]";
    }
}
