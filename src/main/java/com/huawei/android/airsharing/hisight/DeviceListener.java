package com.huawei.android.airsharing.hisight;

/**
 * Interface that should be implemented by the callback requester.
 */
public interface DeviceListener {
    /**
     * Called when a device is added.
     */
    void onDeviceAdded(HiSightDevice device);

    /**
     * Called when a device is removed.
     */
    void onDeviceRemoved(HiSightDevice device);
}
