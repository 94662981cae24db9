package com.huawei.android.airsharing.network;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part for the phone's hotspot, which Robolectric's Wi-Fi lacks: the soft AP keeps its
 * configuration and state and announces each change with the platform's AP state broadcast.
 * Robolectric takes it from robolectric.properties for every test and for the start.
 */
@Implements(WifiManager.class)
public class WifiApHostShadow extends ShadowWifiManager {
    private int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    private WifiConfiguration apConfig;

    private void setApState(int state) {
        apState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
    }

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        if (config != null) {
            apConfig = config;
        }
        setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        if (apState != WifiManager.WIFI_AP_STATE_DISABLED) {
            setApState(WifiManager.WIFI_AP_STATE_DISABLING);
            setApState(WifiManager.WIFI_AP_STATE_DISABLED);
        }
        return true;
    }

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Implementation
    protected WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }

    @Implementation
    protected boolean setWifiApConfiguration(WifiConfiguration config) {
        apConfig = config;
        return true;
    }
}
