package com.huawei.android.airsharing.player;

import android.view.View;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Negative button of the kit dialog in both the continue and deny layouts: disconnects, reports
 * 3102 and closes.
 */
final class AuthCenter$3 implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        authCenter.mConnectionManager.disconnectSelf();
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo.createProjectionDevice()));
        authCenter.mKitDialog.dismiss();
    }

    AuthCenter$3(AuthCenter authCenter, DeviceInfo2 deviceInfo) {
        super();
        this.authCenter = authCenter;
        this.deviceInfo = deviceInfo;
    }

    private AuthCenter authCenter;
    private DeviceInfo2 deviceInfo;
}
