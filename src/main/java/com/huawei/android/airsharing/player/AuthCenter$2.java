package com.huawei.android.airsharing.player;

import android.view.View;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Continue on the kit dialog: confirms auth and reports 3106 for the device captured when the
 * dialog was built, then closes it.
 */
final class AuthCenter$2 implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        authCenter.mConnectionManager.confirmHiSightAuth();
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3106, deviceInfo.createProjectionDevice()));
        authCenter.mKitDialog.dismiss();
    }

    AuthCenter$2(AuthCenter authCenter, DeviceInfo2 deviceInfo) {
        super();
        this.authCenter = authCenter;
        this.deviceInfo = deviceInfo;
    }

    private AuthCenter authCenter;
    private DeviceInfo2 deviceInfo;
}
