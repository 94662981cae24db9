package com.huawei.android.airsharing.discovery;

/**
 * old Class IOldDiscoveryListener server discovery listener.
 */
public abstract class IOldDiscoveryListener {
    /**
     * Callback when the server status changes.
     */
    public abstract void onServerChanged();

}
