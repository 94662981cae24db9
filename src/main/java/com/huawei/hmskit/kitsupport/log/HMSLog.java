/*
 * Passes error, info, debug and warn log calls straight through to HwLog, and builds a version
 * label for the running app from its package info.
 */
package com.huawei.hmskit.kitsupport.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.hwkitassistant.log.HwLog;

public class HMSLog {
    public HMSLog() {
    }

    public static void e(String tag,String msg){
        HwLog.error(tag,msg);
    }

    public static void i(String tag,String msg){
        HwLog.info(tag,msg);
    }

    public static void d(String tag,String msg){
        HwLog.debug(tag,msg);
    }

    public static void w(String tag,String msg){
        HwLog.warn(tag,msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        HwLog.error(tag, msg, tr);
    }

    /**
     * Returns "HMS-" followed by versionName and versionCode in parentheses, so versionName 2.1
     * with code 21 gives HMS-2.1(21). A null context, a missing PackageManager or an unknown
     * package name all leave the unknown-version label.
     */
    public static String getVersion(Context context){
        String version = "HMS-[unknown-version]";
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                    version = "HMS-" + info.versionName + "(" + info.versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return version;
    }
}
