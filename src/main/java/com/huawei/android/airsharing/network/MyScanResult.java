package com.huawei.android.airsharing.network;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * One scanned network with its saved configuration (null and network id -1 when it is not saved),
 * its connection state and its security type (a NetworkUtil.SecurityType ordinal).
 */
public class MyScanResult {
    public ScanResult mScanResult;

    public WifiConfiguration mConfig = null;

    public int mNetworkId = -1;

    public DetailedState mCurWifiState = DetailedState.IDLE;

    public int mSecurityValue;

    public MyScanResult(ScanResult scanResult) {
        mScanResult = scanResult;
        mSecurityValue = getSecurity(scanResult).ordinal();
    }

    private static NetworkUtil.SecurityType getSecurity(ScanResult scanResult) {
        String capabilities = (scanResult.capabilities == null) ? "" : scanResult.capabilities;
        if (capabilities.contains("WEP")) {
            return NetworkUtil.SecurityType.SECURITY_WEP;
        } else if (capabilities.contains("PSK") || capabilities.contains("SAE")) {
            return NetworkUtil.SecurityType.SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            return NetworkUtil.SecurityType.SECURITY_EAP;
        }
        return NetworkUtil.SecurityType.SECURITY_OPEN;
    }

    /**
     * Takes the saved configuration whose quoted SSID is this network's, if any.
     */
    public void loadConfig(List<WifiConfiguration> configs) {
        if (configs == null) {
            return;
        }
        String quotedSsid = "\"" + mScanResult.SSID + "\"";
        for (WifiConfiguration config : configs) {
            if (config != null && quotedSsid.equals(config.SSID)) {
                updateConfig(config);
                return;
            }
        }
    }

    /**
     * Null clears the saved configuration.
     */
    public void updateConfig(WifiConfiguration config) {
        mConfig = config;
        mNetworkId = (config == null) ? -1 : config.networkId;
    }

    /**
     * Takes the signal of the live connection and its state; a null state keeps the current one.
     */
    public void update(WifiInfo info, DetailedState state) {
        if (info != null) {
            mScanResult.level = info.getRssi();
        }
        if (state != null) {
            mCurWifiState = state;
        }
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }
}
