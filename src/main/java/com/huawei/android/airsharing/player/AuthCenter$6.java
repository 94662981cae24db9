package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Negative on the PIN dialog: uses mDeviceInfo as it is at click time, not a captured device.
 */
final class AuthCenter$6 implements ClickCallback {

    @Override
    public final void onClicked() {
        authCenter.mConnectionManager.disconnectSelf();
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, authCenter.mDeviceInfo.createProjectionDevice()));
        authCenter.mPinDialog.dismiss();
    }

    AuthCenter$6(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
