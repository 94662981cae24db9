package com.huawei.android.net.wifi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the phone vendor's Wi-Fi manager extension (framework SDK). The vendor Wi-Fi modes
 * (such as a low-latency casting mode) don't exist on this platform: a mode change is logged only.
 */
public final class WifiManagerEx {
    private WifiManagerEx() {
    }

    public static void setWifiMode(Context context, int mode) {
        Log.d("WifiManagerEx", "setWifiMode " + mode);
    }
}
