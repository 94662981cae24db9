package com.huawei.hwkitassistant.access;

import android.os.Looper;

import com.huawei.hmskit.kitsupport.api.client.ApiClient;
import com.huawei.hwkitassistant.HwKitAssistant;
import com.huawei.hwkitassistant.log.HwLog;

/**
 * Tracks per-app permission and signature results. registerApp fires both requests, and the bind
 * listener is told once both callbacks have run, whether each ended in a response or a timeout.
 */
public class AccessController implements AccessControl {
    private static final String TAG = "AccessController";

    private AppDataStore appData; // Stores app-package values

    private AccessAgent agent; // Agent pulls permission and signature results

    private HwKitAssistant.IOnAppBindListener bindListener;

    private HwKitAssistant.IAsyncPermissionListener asyncListener;

    /**
     * Static, so it serializes the init callbacks of every instance, not just this one.
     */
    private static final Object lock = new Object();

    /**
     * ctor
     * @param looper looper for the request timeout handlers
     * @param packageName package name sent with permission list requests
     */
    public AccessController(String packageName, Looper looper,
            ApiClient apiClient) {
        appData = new AppDataStore();
        agent = new AccessAgent(looper, apiClient, appData, packageName);
    }

    /**
     * Notify the bind listener of the app's init result
     * @param appUid  app uid
     */
    private void notifyAppBind(int appUid) {
        if (bindListener != null) {
            // After a timeout the code can still be the pending 800. For example, signature 0 and
            // permission 800 reports 800.
            bindListener.onAppBindResult(appUid, appData.getResultCode(appUid));
        } else {
            HwLog.debug(TAG, "No listener to notify onAppBind");
        }
    }

    /**
     * As one of the double callbacks, permission result callback will verify that the callback is completed
     * and send notification of completion
     * @param appUid app uid
     */
    final void onPermissionResult(int appUid) {
        // Setting the flag and checking both under the lock means only the second of the two
        // callbacks sees both flags set. The bind listener is therefore notified once per
        // registration.
        synchronized (lock) {
            // Modify the flag as completed callback.
            appData.setNotifyInitFlag(appUid, true, false);
            // Check if both are completed
            if (appData.canNotifyInitResult(appUid)) {
                HwLog.debug(TAG, "onPermissionResult Notify begin ", appUid);
                notifyAppBind(appUid);
            }
        }
    }

    /**
     * As one of the double callbacks, signature result callback will verify that the callback is completed
     * and send notification of completion
     * @param appUid app uid
     */
    final void onSignatureResult(int appUid) {
        synchronized (lock) {
            // Modify the flag as completed callback.
            appData.setNotifyInitFlag(appUid, false, true);
            // Check if both are completed
            if (appData.canNotifyInitResult(appUid)) {
                HwLog.debug(TAG, "onSignatureResult Notify begin ", appUid);
                notifyAppBind(appUid);
            }
        }
    }

    /*
     * Notify the async listener of the signature result
     */
    final void notifyAsyncSignature(int appUid) {
        if (asyncListener != null) {
            asyncListener.onSignatureResult(appUid, appData.getSignatureResultCode(appUid),
                    appData.checkSignature(appUid));
        } else {
            HwLog.debug(TAG, "No listener to notify onAsyncSignatureRequest");
        }
    }

    /*
     * Notify the async listener of the permission result
     */
    final void notifyAsyncPermission(int appUid, String permission) {
        if (asyncListener != null) {
            asyncListener.onPermissionResult(appUid, appData.getPermissionResultCode(appUid),
                    appData.checkPermission(appUid, permission), permission);
        } else {
            HwLog.debug(TAG, "No listener to notify onAsyncPermissionRequest");
        }
    }

    @Override
    public void onComplete() {
        // Listener lists are cleared before the app infos. Pending callbacks are dropped, not
        // called.
        agent.clear();
        appData.clearApps();
    }

    /**
     * Set the listener notified when an app's init result is ready
     *
     * @param bindListener IOnAppBindListener
     */
    @Override
    public void setAppBindListener(HwKitAssistant.IOnAppBindListener bindListener) {
        this.bindListener = bindListener;
        if (bindListener == null) {
            HwLog.warn(TAG, "appBindListener is null !");
        }
    }

    /**
     * To register the package to initiate an asynchronous getPermission/getSignature process
     *
     * @param packageName  app id of the app
     * @param appUid app uid
     */
    @Override
    public void registerApp(final String packageName, final int appUid) {
        // The AppInfo and the listener lists must exist before the requests, or both complete at
        // once without sending anything. Registering the same uid again replaces both and drops
        // its pending callbacks. An empty packageName makes the permission result valid at once,
        // so onPermissionResult runs synchronously here.
        appData.addApp(appUid, packageName);
        agent.initAppListeners(appUid);
        agent.requestPermissionList(appUid, new ResultCallback() {
            @Override
            public void onComplete() {
                onPermissionResult(appUid);
            }
        });
        agent.requestSignature(appUid, new ResultCallback() {
            @Override
            public void onComplete() {
                onSignatureResult(appUid);
            }
        });
    }

    /**
     * Request the signature result and notify the async listener
     *
     * @param appUid app uid
     */
    @Override
    public void requestSignature(final int appUid) {
        // Also runs after a timeout. The listener then gets whatever code is stored, for example
        // 800 when no response arrived.
        agent.requestSignature(appUid, new ResultCallback() {
            @Override
            public void onComplete() {
                notifyAsyncSignature(appUid);
            }
        });
    }

    /**
     * Set the listener notified of async permission and signature results
     *
     * @param asyncListener IAsyncPermissionListener
     */
    @Override
    public void setAsyncPermissionListener(HwKitAssistant.IAsyncPermissionListener asyncListener) {
        this.asyncListener = asyncListener;
        if (asyncListener == null) {
            HwLog.warn(TAG, "asyncListener is null !");
        }
    }

    /**
     * Check a permission from the stored permission list, requesting the list if it is not valid yet
     *
     * @param appUid app uid
     * @param packageName  permission to check
     * @return true is permission is valid, otherwise return false
     */
    @Override
    public boolean checkPermission(final int appUid, final String packageName) {
        boolean result;
        // Never blocks. A missing or failed result returns false and starts a fetch with no
        // callback, so the caller has to check again later.
        if (appData.isPermissionResultValid(appUid)) {
            result = appData.checkPermission(appUid, packageName);
        } else {
            agent.requestPermissionList(appUid, null);
            result = false;
        }
        return result;
    }

    /**
     * Request the permission list and notify the async listener
     *
     * @param appUid app uid
     * @param packageName  Specifies the ability to query for the HMS Kit getPermission interface
     */
    @Override
    public void requestPermission(final int appUid, final String packageName) {
        agent.requestPermissionList(appUid, new ResultCallback() {
            @Override
            public void onComplete() {
                notifyAsyncPermission(appUid, packageName);
            }
        });
    }

    /**
     * Check the stored signature result, requesting it if it is not valid yet
     *
     * @param appUid app uid
     * @return true if the signature is authorized, otherwise return false
     */
    @Override
    public boolean checkSignature(final int appUid) {
        boolean result;
        if (appData.isSignatureResultValid(appUid)) {
            result = appData.checkSignature(appUid);
        } else {
            // Same as checkPermission: returns false now and leaves the fetch running.
            agent.requestSignature(appUid, null);
            result = false;
        }
        return result;
    }
}
