package com.huawei.android.airsharing.player;

import android.os.Handler;
import android.os.Message;

/**
 * Builds dialogs for messages posted by AuthCenter$5 and the retry button: 1 is the PIN entry, 2
 * is retry or failure, 3 is kit verification.
 */
final class AuthCenter$1 extends Handler {

    @Override
    public final void handleMessage(Message message) {
        // Looked up here so the click callbacks can use mConnectionManager once any message has
        // been handled.
        if (authCenter.mConnectionManager == null) {
            authCenter.mConnectionManager = PlayerSourceManager.getInstance();
        }
        authCenter.mPackageName = authCenter.mConnectionManager.getCallerPackageName();
        // Requests from these caller packages show no dialog; the message is dropped.
        if ("com.huawei.filemanager.desktopinstruction".equals(authCenter.mPackageName) || "com.huawei.desktop.explorer".equals(authCenter.mPackageName) || "com.huawei.android.airsharing".equals(authCenter.mPackageName)) {
            AuthCenter.log.i("AuthCenter", "called by " + authCenter.mPackageName + ", not handle: " + message.what);
            return;
        }
        switch (message.what) {
            case 1: {
                // Each case first dismisses the existing dialogs, so only one auth dialog is up at
                // a time.
                if (authCenter.mDeviceInfo == null) {
                    AuthCenter.log.e("AuthCenter", "mDeviceInfo is null");
                    return;
                }
                authCenter.dismissAllDialogs();
                authCenter.showHiSightAuthCode(authCenter.mDeviceInfo, authCenter.mDeviceType);
                break;
            }
            case 2: {
                if (authCenter.mDeviceInfo == null) {
                    AuthCenter.log.e("AuthCenter", "mDeviceInfo is null");
                    return;
                }
                authCenter.dismissAllDialogs();
                // Reasons 2 and 3 get the retry dialog; 5 and 6 get the final failure. For any
                // other reason nothing is shown, and the previous dialogs are already gone.
                if (authCenter.mFailReason == 3 || authCenter.mFailReason == 2) {
                    authCenter.showRetryDialog(authCenter.mDeviceInfo, authCenter.mFailReason);
                } else if (authCenter.mFailReason == 5 || authCenter.mFailReason == 6) {
                    authCenter.showFailDialog(authCenter.mDeviceInfo, authCenter.mFailReason);
                } else {
                    AuthCenter.log.e("AuthCenter", "Failed reason is out of expect" + authCenter.mFailReason);
                    return;
                }
                break;
            }
            case 3: {
                if (authCenter.mDeviceInfo == null) {
                    AuthCenter.log.e("AuthCenter", "mDeviceInfo is null");
                    return;
                }
                authCenter.dismissAllDialogs();
                authCenter.showKitDialog(authCenter.mDeviceInfo, authCenter.mKitCode);
            }
        }
    }

    AuthCenter$1(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
