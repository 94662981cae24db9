package com.huawei.android.net.wifi;

/**
 * Stand-in for the phone vendor's Wi-Fi extension (framework SDK). This device's Wi-Fi chip has
 * no real simultaneous dual band (RSDB).
 */
public final class WifiManagerCommonEx {
    private WifiManagerCommonEx() {
    }

    public static boolean isRSDBSupported() {
        return false;
    }
}
