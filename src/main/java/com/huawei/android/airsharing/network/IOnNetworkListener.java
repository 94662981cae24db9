package com.huawei.android.airsharing.network;

/**
 * Wi-Fi and hotspot events of NetworkUtil. onWifiStateChange receives WifiManager.WIFI_STATE_*
 * values or NetworkUtil's WIFI_* codes; onApStateChange receives WIFI_AP_ENABLED or
 * WIFI_AP_DISABLED.
 */
public interface IOnNetworkListener {
    void onWifiStateChange(int wifiState);

    void onApStateChange(int apState);

    void onWifiRssiChange(int rssi);

    void onScanWifiOver();
}
