package com.huawei.android.airsharing.player;

import android.view.View;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.miracast.CallbackManager;

/**
 * Cancel on the retry dialog: disconnects and reports 3102 for the device captured when the dialog
 * was built. mConnectionManager was set by the handler.
 */
final class AuthCenter$11 implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        authCenter.mConnectionManager.disconnectSelf();
        CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo.createProjectionDevice()));
        authCenter.mRetryDialog.dismiss();
    }

    AuthCenter$11(AuthCenter authCenter, DeviceInfo2 deviceInfo) {
        super();
        this.authCenter = authCenter;
        this.deviceInfo = deviceInfo;
    }

    private AuthCenter authCenter;
    private DeviceInfo2 deviceInfo;
}
