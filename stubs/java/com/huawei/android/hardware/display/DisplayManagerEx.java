package com.huawei.android.hardware.display;

import android.app.ActivityThread;
import android.hardware.display.DisplayManagerGlobal;

/**
 * Stand-in for the phone vendor's display manager extension (framework SDK), reached by the app
 * through reflection. Scans and plain connects go to the platform's Wi-Fi Display calls, which
 * know no channels or scenes; a connect with a verification code and the user's answer to it go
 * to the Wi-Fi Display service stand-in, which holds casting until the answer.
 */
public final class DisplayManagerEx {
    private DisplayManagerEx() {
    }

    public static void startWifiDisplayScan(int channelId) {
        DisplayManagerGlobal.getInstance().startWifiDisplayScan();
    }

    public static void connectWifiDisplay(String address, HwWifiDisplayParameters parameters) {
        if (parameters != null && parameters.verificationCode != null) {
            WifiDisplayService.getInstance(ActivityThread.currentApplication()).connect(address,
                    parameters.verificationCode);
        } else {
            DisplayManagerGlobal.getInstance().connectWifiDisplay(address);
        }
    }

    public static void checkVerificationResult(boolean isConfirmed) {
        WifiDisplayService.getInstance(ActivityThread.currentApplication()).checkVerificationResult(isConfirmed);
    }
}
