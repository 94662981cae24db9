package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.looper.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds devices keyed by their indication, so two devices with the same indication cannot both be
 * stored.
 */
public final class HiSightDeviceManager {
    private static Logger sLog = Logger.getInstance();

    private ConcurrentHashMap mDevices;

    public HiSightDeviceManager() {
        mDevices = new ConcurrentHashMap(16);
    }

    /**
     * to add a device into manager
     *
     * @param device which want to add
     * @return true if add device into manager successfully, else false
     */
    public synchronized boolean addDevice(HiSightDevice device) {
        boolean added = false;
        if (device == null || device.getIndication() == null) {
            sLog.e("HiSight-DeviceManager", "device is null!!");
        } else {
            // If an entry with the same indication already exists, that entry is kept, the new
            // device is not stored, and false is returned.
            if (!mDevices.containsKey(device.getIndication())) {
                mDevices.put(device.getIndication(), device);
                added = true;
            }
        }
        return added;
    }

    /**
     * to remove the specific device from the manager
     *
     * @param device to be removed
     */
    public synchronized void removeDevice(HiSightDevice device) {
        if (device == null || device.getIndication() == null) {
            sLog.e("HiSight-DeviceManager", "device is null!");
        } else {
            // Removal is by indication, so it drops whatever device is stored under that key, even
            // if it is a different instance.
            mDevices.remove(device.getIndication());
        }
    }
}
