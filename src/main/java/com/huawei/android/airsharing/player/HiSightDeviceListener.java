/*
 * Relays HiSight discovery to the device manager's handler: an added device becomes message 24 and
 * a removed one message 25, each carrying the device as obj.
 */
package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.hisight.DeviceListener;
import com.huawei.android.airsharing.hisight.HiSightDevice;

final class HiSightDeviceListener implements DeviceListener {
    private DeviceManager2 deviceManager;

    HiSightDeviceListener(DeviceManager2 manager) {
        deviceManager = manager;
    }

    @Override
    public final void onDeviceAdded(HiSightDevice dev) {
        deviceManager.mHandler.obtainMessage(24, dev).sendToTarget();
    }

    @Override
    public final void onDeviceRemoved(HiSightDevice dev) {
        deviceManager.mHandler.obtainMessage(25, dev).sendToTarget();
    }
}
