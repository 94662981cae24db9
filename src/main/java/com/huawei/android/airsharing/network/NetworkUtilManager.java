package com.huawei.android.airsharing.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.huawei.android.airsharing.util.APSSID;
import com.huawei.android.airsharing.util.IICLOG;

/**
 * The device's group (hotspot) on top of NetworkUtil. Building a group remembers the Wi-Fi and
 * hotspot set-up it replaces, and closing it puts that set-up back.
 */
public class NetworkUtilManager extends NetworkUtil {
    private static final String TAG = "NetworkUtilManager";

    private static final IICLOG sLog = IICLOG.getInstance();

    private static NetworkUtilManager sInstance = null;

    private boolean mPrevWifiEnabled;

    private WifiInfo mPrevWifiInfo;

    private WifiConfiguration mPrevApConfig;

    private NetworkUtilManager(Context context) {
        super(context);
    }

    public static synchronized NetworkUtilManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkUtilManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Opens this device's hotspot under the SSID of its group of groupType, with WPA2 and pwd, or
     * open when pwd is empty. Returns whether the hotspot is now on or turning on.
     */
    public synchronized boolean buildAp(String groupType, String pwd) {
        isServerOperating = true;
        if (mRestoreLevel == RestoreLevel.RESTORE_DEFAULT) {
            mPrevWifiEnabled = getWifiState();
            mPrevWifiInfo = getWifiInfo();
            mPrevApConfig = getApConfig();
            mRestoreLevel = RestoreLevel.RESTORE_ALL;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = APSSID.getDefaultSsid(groupType, mContext.getContentResolver());
        if (TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
            config.preSharedKey = pwd;
        }
        sLog.d(TAG, "buildAp " + config.SSID);
        openAp(config);
        return getApState(false);
    }

    /**
     * Closes the hotspot and, when a group build replaced them, restores the previous hotspot
     * configuration and Wi-Fi state.
     */
    public synchronized boolean closeGroup() {
        sLog.d(TAG, "closeGroup, restore level " + mRestoreLevel);
        closeAp();
        if (mRestoreLevel == RestoreLevel.RESTORE_ALL) {
            if (mPrevApConfig != null) {
                setApConfig(mPrevApConfig);
            }
            setWifiState(mPrevWifiEnabled, mPrevWifiInfo);
        }
        mRestoreLevel = RestoreLevel.RESTORE_DEFAULT;
        isServerOperating = false;
        return !getApState(true);
    }
}
