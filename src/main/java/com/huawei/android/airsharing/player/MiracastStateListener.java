/*
 * Gates Miracast display updates on the device manager's mReady flag and relays them to its
 * handler: UP becomes message 9 and DOWN message 10, each with the display as obj.
 * onDeviceListFlush sets that flag, while the ready and status callbacks are ignored.
 */
package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.miracast.HwMiracastStateCallback;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;

final class MiracastStateListener implements HwMiracastStateCallback {
    private DeviceManager2 deviceManager;

    MiracastStateListener(DeviceManager2 manager) {
        deviceManager = manager;
    }

    @Override
    public final void onDevUpdate(MiraCastDisplay display, EDevUpdateType type) {
        // mReady is read under mSyncLock, but the message is sent after the lock is released. A
        // flush arriving in between does not stop an event that already passed the check.
        synchronized (deviceManager.mSyncLock) {
            // While mReady is false, display updates are discarded rather than queued for later.
            if (!deviceManager.mReady) {
                return;
            }
        }
        DeviceManager2.sLog.d("DeviceManager", "MiracastDeviceUpdateListener, type = " + type);
        if (type == EDevUpdateType.EDEV_UPDATE_TYPE_UP) {
            deviceManager.mHandler.obtainMessage(9, display).sendToTarget();
        } else if (type == EDevUpdateType.EDEV_UPDATE_TYPE_DOWN) {
            deviceManager.mHandler.obtainMessage(10, display).sendToTarget();
        } else {
            // Any other update type is only logged.
            DeviceManager2.sLog.w("DeviceManager", "in Miracast Device update err, type not found");
        }
    }

    @Override
    public final void onReady() {}

    @Override
    public final void onStatusChanged(MiraCastDisplay display, EMiracastStatus status) {}

    @Override
    public final void onDeviceListFlush(boolean ready) {
        // The write takes the same lock as the read in onDevUpdate, so the next update sees the
        // new value.
        synchronized (deviceManager.mSyncLock) {
            DeviceManager2.sLog.d("DeviceManager", "onDeviceListFlush: " + ready);
            deviceManager.mReady = ready;
        }
    }
}
