/*
 * Forwards DLNA device arrivals and departures to the device manager's handler, so they are
 * processed on that handler's thread rather than in the DLNA callback. Only devices that are both
 * IRemoteDmrDevice and BaseRemoteDevice pass; anything else, including null, is only logged.
 */
package com.huawei.android.airsharing.player;

import com.huawei.android.multiscreen.dlna.sdk.dmc.BaseRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.DeviceChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;

final class DlnaDeviceListener implements DeviceChangedListener {
    private DeviceManager2 deviceManager;

    DlnaDeviceListener(DeviceManager2 manager) {
        deviceManager = manager;
    }

    @Override
    public final void onDeviceUp(IRemoteDevice dlnaDevice) {
        DeviceManager2.sLog.d("DeviceManager", "dlna onDeviceUp in");
        // Both types are required; a renderer that is not a BaseRemoteDevice is logged and dropped
        // the same way as null.
        if (dlnaDevice == null
                || !(dlnaDevice instanceof IRemoteDmrDevice)
                || !(dlnaDevice instanceof BaseRemoteDevice)) {
            if (dlnaDevice == null) {
                DeviceManager2.sLog.d("DeviceManager", "arg0 = null , is not Dmr Device");
            } else {
                DeviceManager2.sLog.d(
                    "DeviceManager", dlnaDevice.getName() + "is not Dmr Device");
            }
        } else {
            // Message 3 carries the device as obj; onDeviceDown below posts message 4 the same
            // way.
            deviceManager.mHandler.obtainMessage(3, (IRemoteDmrDevice) dlnaDevice).sendToTarget();
        }
    }

    @Override
    public final void onDeviceDown(IRemoteDevice dlnaDevice) {
        DeviceManager2.sLog.d("DeviceManager", "dlna onDeviceDown in");
        if (dlnaDevice == null
                || !(dlnaDevice instanceof IRemoteDmrDevice)
                || !(dlnaDevice instanceof BaseRemoteDevice)) {
            if (dlnaDevice == null) {
                DeviceManager2.sLog.d("DeviceManager", "arg0 = null , is not Dmr Device");
            } else {
                DeviceManager2.sLog.d(
                    "DeviceManager", dlnaDevice.getName() + "is not Dmr Device");
            }
        } else {
            deviceManager.mHandler.obtainMessage(4, (IRemoteDmrDevice) dlnaDevice).sendToTarget();
        }
    }
}
