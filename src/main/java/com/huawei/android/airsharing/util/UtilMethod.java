package com.huawei.android.airsharing.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.huawei.android.airsharing.looper.Logger;

/**
 * Static helpers of the older screen-sharing code.
 */
public final class UtilMethod {
    private static final Logger sLog = Logger.getInstance();

    private UtilMethod() {
    }

    /**
     * Called from static initialisers: a library that cannot be loaded is logged, and the native
     * methods that need it fail when they are called.
     */
    public static void loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            sLog.e("UtilMethod", "loadLibrary " + libName + " failed: " + e.getMessage());
        }
    }

    /**
     * Drops the double quotes that WifiInfo and WifiConfiguration put around an SSID. Null stays
     * null.
     */
    public static String removeSpecficChar(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("\"", "");
    }

    /**
     * An IPv4 address as WifiInfo.getIpAddress gives it (lowest byte first) in dotted form.
     */
    public static String buildIpStr(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    public static boolean isSystemApp(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return (info != null) && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
}
