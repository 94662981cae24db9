package com.huawei.hwkitassistant.access;

import com.huawei.hwkitassistant.HwKitAssistant;

/**
 * Purpose of exposed access control capabilities
 **/
public interface AccessControl {
    /**
     * Register the app and start its permission and signature requests
     *
     * @param packageName  app id of the app
     * @param appUid app uid
     */
    void registerApp(String packageName, int appUid);

    /**
     * Request the signature result asynchronously
     *
     * @param appUid app uid
     */
    void requestSignature(int appUid);

    /**
     * Request the permission result asynchronously
     *
     * @param appUid app uid
     * @param packageName  permission to check
     */
    void requestPermission(int appUid, String packageName);

    /**
     * Set BindResultListener
     *
     * @param bindListener IOnAppBindListener
     */
    void setAppBindListener(HwKitAssistant.IOnAppBindListener bindListener);

    /**
     * Set the async permission and signature result listener
     *
     * @param asyncListener IAsyncPermissionListener
     */
    void setAsyncPermissionListener(HwKitAssistant.IAsyncPermissionListener asyncListener);

    /**
     * @return  a priority signature result from Kit
     * @param appUid app uid
     */
    boolean checkSignature(int appUid);

    /**
     * @param appUid app uid
     * @param packageName  Specifies the ability to query for the HMS Kit getPermission interface
     *
     * @return  a priority permission result from Kit
     */
    boolean checkPermission(int appUid, String packageName);

    /**
     * Clear all app infos and pending listeners
     */
    void onComplete();
}
