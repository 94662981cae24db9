package com.huawei.android.airsharing.discovery;

/**
 * new Class IServerDiscoveryListener server discovery listener.
 */
public abstract class IServerDiscoveryListener {
    /**
     * Callback when the server status changes.
     */
    public abstract void onServerChanged();

}
