/*
 * Wraps Bundle reads so that a null bundle or a RuntimeException during the read gives a fallback
 * instead of failing. The fallback is an empty array, the caller's default, or an empty string.
 */
package com.huawei.android.airsharing.hisight.connection;

import android.os.Bundle;

import com.huawei.android.airsharing.looper.Logger;

public final class BundleUtils {

    private static Logger sLog = Logger.getInstance();

    public static byte[] getByteArray(Bundle bundle, String key) {
        if (bundle == null) {
            sLog.w("HiSight-BundleUtils", "getByteArray intent is null");
            return new byte[0];
        }
        try {
            // A missing key yields null here, not the empty array used for a null bundle or a
            // failed read.
            return bundle.getByteArray(key);
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            sLog.e("HiSight-BundleUtils", "getByteArray ArrayIndexOutOfBoundsException");
        } catch (RuntimeException runtimeException) {
            sLog.e("HiSight-BundleUtils", "getByteArray RuntimeException");
        }
        return new byte[0];
    }

    public static int getInt(Bundle bundle, String key, int def) {
        int result = def;
        if (bundle == null) {
            sLog.w("HiSight-BundleUtils", "getInt intent is null");
        } else {
            try {
                // The default serves both as the Bundle fallback and as the starting result, so a
                // missing key and a failed read return the same value.
                result = bundle.getInt(key, def);
            } catch (RuntimeException e) {
                sLog.e("HiSight-BundleUtils", "getInt RuntimeException");
            }
        }
        return result;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null) {
            sLog.w("HiSight-BundleUtils", "getBoolean bundle is null");
            return def;
        }
        try {
            return bundle.getBoolean(key, def);
        } catch (RuntimeException runtime) {
            sLog.e("HiSight-BundleUtils", "getBoolean RuntimeException");
        }
        return def;
    }

    public static String getString(Bundle bundle, String key) {
        if (bundle == null) {
            sLog.w("HiSight-BundleUtils", "getBoolean bundle is null");
            return "";
        }
        try {
            // A missing key yields null, while a null bundle or an exception yields "".
            return bundle.getString(key);
        } catch (RuntimeException e) {
            sLog.e("HiSight-BundleUtils", "getBoolean RuntimeException");
        }
        return "";
    }
}
