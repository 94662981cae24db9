/*
 * Contract for a device discovery source that callers can start, stop and finally destroy.
 */
package com.huawei.android.airsharing.hisight.discovery;

public interface Discovery {
    void startDiscovery();

    void stopDiscovery();

    void destroy();
}
