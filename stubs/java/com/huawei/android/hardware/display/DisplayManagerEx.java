package com.huawei.android.hardware.display;

import android.hardware.display.DisplayManagerGlobal;
import android.util.Log;

/**
 * Stand-in for the phone vendor's display manager extension (framework SDK), reached by the app
 * through reflection. Scans and connects go to the platform's Wi-Fi Display calls, which know no
 * channels or connect parameters; the platform asks for no verification, so a verification result
 * is logged only.
 */
public final class DisplayManagerEx {
    private DisplayManagerEx() {
    }

    public static void startWifiDisplayScan(int channelId) {
        DisplayManagerGlobal.getInstance().startWifiDisplayScan();
    }

    public static void connectWifiDisplay(String address, HwWifiDisplayParameters parameters) {
        DisplayManagerGlobal.getInstance().connectWifiDisplay(address);
    }

    public static void checkVerificationResult(boolean isConfirmed) {
        Log.d("DisplayManagerEx", "checkVerificationResult " + isConfirmed);
    }
}
