/*
 * Bridges device-manager updates to the list's handler: each update type except 11 rebuilds the
 * DeviceList, then type 16 posts message 15 and all others post message 4.
 */
package com.huawei.android.airsharing.player;

import android.os.Message;

final class DeviceUpdateListener implements DeviceEventListener {
    private DeviceList owner;

    DeviceUpdateListener(DeviceList deviceList) {
        this.owner = deviceList;
    }

    @Override
    public final void onDeviceUpdate(int iDeviceType) {
        if (11 != iDeviceType) {
            DeviceList.updateDevice(owner);
            if (16 == iDeviceType) {
                Message msg = owner.mHandler.obtainMessage();
                msg.what = 15;
                owner.mHandler.sendMessage(msg);
                return;
            }
            DeviceList.logger.d("DeviceListBussness", "onDeviceUpdate in, device type: " + iDeviceType);
            Message updateMsg = owner.mHandler.obtainMessage();
            updateMsg.what = 4;
            // Pending message 4 is removed first so a burst collapses into one queued refresh;
            // three updates before the handler runs leave a single message.
            owner.mHandler.removeMessages(4);
            owner.mHandler.sendMessage(updateMsg);
        }
    }
}
