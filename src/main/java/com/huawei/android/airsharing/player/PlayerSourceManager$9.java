package com.huawei.android.airsharing.player;

import android.content.DialogInterface;

final class PlayerSourceManager$9 implements DialogInterface.OnClickListener {
    private PlayerSourceManager owner;
    private String deviceId;

    PlayerSourceManager$9(PlayerSourceManager manager, String id) {
        super();
        this.owner = manager;
        this.deviceId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Acts only while the target is still a Miracast device, otherwise the click does nothing.
        // The choice is stored before disconnecting.
        DeviceInfo2 device = this.owner.deviceManager.getTargetDevice();
        if(device != null && device.hasMiracastDevice()) {
            PlayerSourceManager.sLog.d("PlayerSourceManager", "choose continue");
            this.owner.miracastManager.setUserChoice(true, this.deviceId);
            this.owner.disconnectSelf();
        }
    }
}
