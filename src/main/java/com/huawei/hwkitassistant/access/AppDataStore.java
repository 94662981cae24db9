/*
 * Keeps one AppInfo per uid in a concurrent map and answers signature and permission queries from
 * it. When the uid has no record, each method falls back to false, an empty id, code 803, or does
 * nothing. A result is valid only when its code is 0; AppInfo starts both codes at 800, or the
 * permission code at 0 when the app id is empty. addApp must run before any setter has effect, and
 * clearApps drops every record under the ready condition variable.
 */
package com.huawei.hwkitassistant.access;

import android.os.ConditionVariable;

import com.huawei.hwkitassistant.log.HwLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDataStore {
    private static final String TAG = "AccessAppData";

    /** ConditionVariable guarding the clearing of the app infos */
    public final ConditionVariable ready = new ConditionVariable(false);

    private static final Object lock = new Object();

    /**
     * key: appUid; value: appInfo
     */
    private Map<Integer, AppInfo> appInfos = new ConcurrentHashMap<>();

    /**
     * Returns whether the app's signature is authorized
     */
    public boolean checkSignature(int appUid) {
        HwLog.debug(TAG, "checkSignature: appUid ", appUid);
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "checkSignature: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        return appInfo.isAuthorizedSignature();
    }

    /**
     * Adds a new app info keyed by appUid
     */
    public void addApp(int appUid, String packageName) {
        HwLog.debug(TAG, "addApp: appUid ", appUid);
        AppInfo appInfo = new AppInfo(packageName);
        // This replaces any record for the uid, so registering again resets both results and both
        // init flags.
        appInfos.put(appUid, appInfo);
    }

    public String getAppId(int appUid) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "getAppId: appUid ", appUid, " Err, No appInfo");
            return "";
        }
        return appInfo.getAppId();
    }

    public int getPermissionResultCode(int appUid) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "getPermissionResultCode: appUid ", appUid, " Err, No appInfo");
            return 803;
        }
        return appInfo.getPermissionResultCode();
    }

    public int getResultCode(int appUid) {
        // The signature code wins unless it is 0. Signature 800 gives 800; signature 0 with
        // permission 0 gives 0, and with permission 800 gives 800.
        return getSignatureResultCode(appUid) == 0
                ? getPermissionResultCode(appUid) : getSignatureResultCode(appUid);
    }

    public int getSignatureResultCode(int appUid) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "getSignatureResultCode: appUid ", appUid, " Err, No appInfo");
            return 803;
        }
        return appInfo.getSignatureResultCode();
    }

    public boolean isPermissionResultValid(int appUid) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "isPermissionResultValid: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        return appInfo.isPermissionResultValid();
    }

    /**
     * check to see if signature result is valid
     */
    public boolean isSignatureResultValid(int appUid) {
        HwLog.debug(TAG, "isSignatureResultValid: appUid ", appUid);
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "isSignatureResultValid: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        return appInfo.isSignatureResultValid();
    }

    public void clearApps() {
        try {
            // Maximum wait time 3s
            ready.block(3000L);
            // While ready is closed, a concurrent clearApps waits in block until this one reopens
            // it or 3 s pass.
            ready.close();
            appInfos.clear();
        } catch (IllegalThreadStateException e) {
            HwLog.error(TAG, "can't clear App Info");
        } finally {
            // The finally reopens ready whether or not clearing succeeded, so a later call is not
            // held up.
            ready.open();
        }
    }

    public boolean checkPermission(int appUid, String packageName) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "checkPermission: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        // This is an exact match against the stored list, which stays empty until a response with
        // code 0 arrives.
        return appInfo.hasPermission(packageName);
    }

    public boolean canNotifyInitResult(int appUid) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "canNotifyInitResult: appUid ", appUid, " Err, No appInfo");
            return false;
        }
        // True only after both kinds have been marked done. The flags are only ever OR-ed on, so
        // they clear only when addApp replaces the record.
        return appInfo.isNotifyReady();
    }

    public void setNotifyInitFlag(int appUid, boolean getPermissionList,
                                  boolean getSignature) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "setNotifyInitFlag: appUid ", appUid, " Err, No appInfo");
            return;
        }
        appInfo.setNotifyInitFlag(getPermissionList, getSignature);
    }

    /**
     * Stores the permission list result of the app
     */
    public void setPermissionList(int appUid, int resultCode, List<String> permissionList) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "setPermissionList: appUid ", appUid, " Err, No appInfo");
            return;
        }
        // A null list is not logged; AppInfo with code 0 and a null list still empties the stored
        // permissions.
        if (permissionList != null) {
            HwLog.info(TAG, "setPermissionList, appUid ", appUid, ", PermissionList: ",
                    permissionList.toString());
        }
        appInfo.setPermissionList(resultCode, permissionList);
    }

    public void setAuthorizedSignature(int appUid, int resultCode,
                                       boolean isAuthorizedSignature) {
        AppInfo appInfo = appInfos.get(appUid);
        if (appInfo == null) {
            HwLog.warn(TAG, "setAuthorizedSignature: appUid ", appUid, " Err, No appInfo");
            return;
        }
        HwLog.info(TAG, "setAuthorizedSignature, appUid ", appUid, ", isAuthorizedSignature: ",
                isAuthorizedSignature);
        appInfo.setAuthorizedSignature(resultCode, isAuthorizedSignature);
    }
}
