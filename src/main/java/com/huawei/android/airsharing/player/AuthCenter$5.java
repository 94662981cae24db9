package com.huawei.android.airsharing.player;

import android.os.Bundle;
import android.os.Message;

import com.huawei.android.airsharing.miracast.P2pEventListener;

/**
 * Only device type 7 is handled. Callback names differ from their logs: connected starts the code
 * prompt, status changed is failure, selected is success, disconnected is kit not certified.
 * Fields are set here and read later on the handler thread, so a second callback before handling
 * overwrites them.
 */
class AuthCenter$5 implements P2pEventListener {

    @Override
    public final void onDeviceConnected(DeviceInfo2 deviceInfo2, int n) {
        AuthCenter.log.d("AuthCenter", "onConnectStartWithAuthCode in");
        if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
            authCenter.mDeviceInfo = deviceInfo2;
            authCenter.mDeviceType = n;
            // Reset so a home press during this new attempt disconnects.
            authCenter.mAuthSucceeded = false;
            Message message = authCenter.mHandler.obtainMessage();
            message.what = 1;
            message.setData(new Bundle());
            authCenter.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onDeviceStatusChanged(DeviceInfo2 deviceInfo2, int n) {
        AuthCenter.log.d("AuthCenter", "onConnectFail in, reason = " + n);
        if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
            authCenter.mDeviceInfo = deviceInfo2;
            authCenter.mFailReason = n;
            authCenter.mAuthSucceeded = false;
            Message message = authCenter.mHandler.obtainMessage();
            message.what = 2;
            message.setData(new Bundle());
            authCenter.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onDeviceSelected(DeviceInfo2 deviceInfo2, int n) {
        AuthCenter.log.d("AuthCenter", "onConnectSuccess in");
        if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
            authCenter.mAuthSucceeded = true;
        }
    }

    @Override
    public final void onDeviceDisconnected(DeviceInfo2 deviceInfo2, int n) {
        AuthCenter.log.d("AuthCenter", "onConnectStartWithKitNotCertified in");
        if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
            authCenter.mDeviceInfo = deviceInfo2;
            // mAuthSucceeded is left unchanged here, unlike the code-prompt and failure callbacks.
            authCenter.mKitCode = n;
            Message message = authCenter.mHandler.obtainMessage();
            message.what = 3;
            message.setData(new Bundle());
            authCenter.mHandler.sendMessage(message);
        }
    }

    AuthCenter$5(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
