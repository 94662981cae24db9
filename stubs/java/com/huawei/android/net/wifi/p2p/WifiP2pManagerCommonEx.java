package com.huawei.android.net.wifi.p2p;

import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Stand-in for the phone vendor's Wi-Fi P2P extension (framework SDK). The platform keeps no link
 * information of a P2P group and always uses its own P2P MAC policy.
 */
public final class WifiP2pManagerCommonEx {
    private WifiP2pManagerCommonEx() {
    }

    /**
     * The link information of the current P2P group; null when there is none.
     */
    public static WifiInfo getP2pLinkedInfo() {
        return null;
    }

    public static void disableP2pRandomMac(WifiP2pManager.Channel channel) {
        Log.d("WifiP2pManagerCommonEx", "disableP2pRandomMac");
    }
}
