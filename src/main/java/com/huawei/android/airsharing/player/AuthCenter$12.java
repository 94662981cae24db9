package com.huawei.android.airsharing.player;

import android.view.View;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Acknowledge on the fail dialog: disconnects and reports 3102 for the device captured when the
 * dialog was built, then closes it.
 */
final class AuthCenter$12 implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        authCenter.mConnectionManager.disconnectSelf();
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo.createProjectionDevice()));
        authCenter.mFailDialog.dismiss();
    }

    AuthCenter$12(AuthCenter authCenter, DeviceInfo2 deviceInfo) {
        super();
        this.authCenter = authCenter;
        this.deviceInfo = deviceInfo;
    }

    private AuthCenter authCenter;
    private DeviceInfo2 deviceInfo;
}
