/*
 * Turns WeLink status callbacks into messages on the device manager's handler. Each status change
 * is posted as message 17 with the status as obj, so the change is handled later on that handler's
 * looper rather than inside the callback.
 */
package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.welink.HwWelinkManager;

final class WeLinkStatusListener implements com.huawei.android.airsharing.welink.WeLinkStatusListener {
    private DeviceManager2 deviceManager;

    private WeLinkStatusListener(DeviceManager2 deviceManager) {
        this.deviceManager = deviceManager;
    }

    // Constructor used by the owning device manager.
    WeLinkStatusListener(DeviceManager2 deviceManager, byte marker) {
        this(deviceManager);
    }

    @Override
    public final void onDevStatusChanged(HwWelinkManager.EWeLinkDevStatus status) {
        deviceManager.mHandler.obtainMessage(17, status).sendToTarget();
    }
}
