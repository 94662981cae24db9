package com.huawei.hmskit.utils;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.huawei.hmskit.kitsupport.api.client.MobileServicesUtil;
import com.huawei.hmskit.kitsupport.log.HMSLog;

public final class KitUtil {
    /**
     * Meta-data of the client app that raises the kit host version it needs.
     */
    private static final String MIN_VERSION_META_DATA = "com.huawei.hms.kit.min_version";

    private KitUtil() {
    }

    public static String getHmsPackageName(Context context) {
        return MobileServicesUtil.resolveHmsPackageName(context);
    }

    /**
     * 0 when the client app does not set the meta-data.
     */
    public static int getMinVersion(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getInt(MIN_VERSION_META_DATA, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A connection that is not bound is only logged.
     */
    public static void unbindService(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            HMSLog.w("KitUtil", "unbindService: service not bound");
        }
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }
}
