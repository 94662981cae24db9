package com.huawei.android.airsharing.network;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.huawei.android.airsharing.util.UtilMethodReflection;

import java.lang.reflect.Method;

/**
 * The hotspot members of WifiManager that are hidden from apps, reached by reflection. Where the
 * platform no longer has setWifiApEnabled, the hotspot is started and stopped with
 * startSoftAp/stopSoftAp, which take the same configuration.
 */
final class WifiManagerHideMethod {
    private static final String TAG = "WifiManagerHideMethod";

    private static Method sSetWifiApEnabled;

    private static Method sStartSoftAp;

    private static Method sStopSoftAp;

    private static Method sGetWifiApState;

    private static Method sGetWifiApConfiguration;

    private static Method sSetWifiApConfiguration;

    private WifiManagerHideMethod() {
    }

    private static Method findMethod(String name, Class<?>... parameterTypes) {
        try {
            return WifiManager.class.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "no WifiManager." + name);
            return null;
        }
    }

    static synchronized void getDeclaredMethods() {
        if (sGetWifiApState != null) {
            return;
        }
        sSetWifiApEnabled = findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        sStartSoftAp = findMethod("startSoftAp", WifiConfiguration.class);
        sStopSoftAp = findMethod("stopSoftAp");
        sGetWifiApState = findMethod("getWifiApState");
        sGetWifiApConfiguration = findMethod("getWifiApConfiguration");
        sSetWifiApConfiguration = findMethod("setWifiApConfiguration", WifiConfiguration.class);
    }

    private static Object invoke(Method method, WifiManager wifiManager, Object... args) {
        return (wifiManager == null) ? null : UtilMethodReflection.invokeMethod(wifiManager, method, args);
    }

    private static Object getField(String field) {
        try {
            return WifiManager.class.getField(field).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "no WifiManager." + field);
            return null;
        }
    }

    static String getStringValue(WifiManager wifiManager, String field) {
        Object value = getField(field);
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * -1 when the field is missing.
     */
    static int getIntValue(WifiManager wifiManager, String field) {
        Object value = getField(field);
        return (value instanceof Integer) ? (Integer) value : -1;
    }

    /**
     * -1 when the state cannot be read.
     */
    static int getWifiApState(WifiManager wifiManager) {
        Object state = invoke(sGetWifiApState, wifiManager);
        return (state instanceof Integer) ? (Integer) state : -1;
    }

    static boolean setWifiApEnabled(WifiManager wifiManager, WifiConfiguration config, boolean enabled) {
        Object result;
        if (sSetWifiApEnabled != null) {
            result = invoke(sSetWifiApEnabled, wifiManager, config, enabled);
        } else if (enabled) {
            result = invoke(sStartSoftAp, wifiManager, config);
        } else {
            result = invoke(sStopSoftAp, wifiManager);
        }
        return Boolean.TRUE.equals(result);
    }

    static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
        Object config = invoke(sGetWifiApConfiguration, wifiManager);
        return (config instanceof WifiConfiguration) ? (WifiConfiguration) config : null;
    }

    static boolean setWifiApConfiguration(WifiManager wifiManager, WifiConfiguration config) {
        return Boolean.TRUE.equals(invoke(sSetWifiApConfiguration, wifiManager, config));
    }
}
