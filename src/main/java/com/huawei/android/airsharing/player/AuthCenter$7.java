package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Positive on the PIN dialog: sends the entered code and reports 3106 right away, without waiting
 * for the auth result.
 */
final class AuthCenter$7 implements ClickCallback {

    @Override
    public final void onClicked() {
        authCenter.mConnectionManager.authWithCode(authCenter.mPinDialog.getAuthCode());
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3106, deviceInfo.createProjectionDevice()));
        authCenter.mPinDialog.dismiss();
    }

    AuthCenter$7(AuthCenter authCenter, DeviceInfo2 deviceInfo) {
        super();
        this.authCenter = authCenter;
        this.deviceInfo = deviceInfo;
    }

    private AuthCenter authCenter;
    private DeviceInfo2 deviceInfo;
}
