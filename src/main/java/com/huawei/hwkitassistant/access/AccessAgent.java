/*
 * Coalesces concurrent requests for an app's signature check and permission list, so each uid has
 * at most one kit request of each kind in flight while its callbacks wait in a per-uid queue.
 * initAppListeners must run for a uid first; without a queue, requests complete their callback at
 * once. The first caller with a callback arms a 3 s timer on the looper and sends the request.
 * Later callers only join the queue. The response is stored in AppDataStore, and notifyListeners
 * then drains the queue, or the timer drains it if no result arrives.
 */
package com.huawei.hwkitassistant.access;

import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hmskit.kit.api.KitCheckAuthSignatureResponse;
import com.huawei.hmskit.kit.api.KitGetPermissionListResponse;
import com.huawei.hmskit.kit.api.ResponseEntity;
import com.huawei.hmskit.kitsupport.api.client.ApiClient;
import com.huawei.hmskit.kitsupport.api.client.ResponseCallback;
import com.huawei.hwkitassistant.handler.TaskHandler;
import com.huawei.hwkitassistant.log.HwLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessAgent {
    private static final String TAG = "AccessAgent";

    private ApiClient client;

    private AppDataStore appData;

    private String packageName;

    /**
     * An empty list means no signature request is in flight for that uid. A missing entry means
     * initAppListeners was not called, or clear() has run since.
     */
    private Map<Integer, CopyOnWriteArrayList<ResultCallback>> signatureListeners = new ConcurrentHashMap<>();

    private Map<Integer, CopyOnWriteArrayList<ResultCallback>> permissionListeners = new ConcurrentHashMap<>();

    /**
     * Both handlers key their tasks by uid, so a response can cancel the timer armed for the same
     * uid.
     */
    private final TaskHandler signatureTimeoutHandler;

    private final TaskHandler permissionTimeoutHandler;

    /**
     * ctor
     *
     * @param looper looper for the request timeout handlers
     * @param packageName package name sent with permission list requests
     */
    public AccessAgent(Looper looper, ApiClient apiClient, AppDataStore appDataStore,
            String packageName) {
        client = apiClient;
        appData = appDataStore;
        this.packageName = packageName;
        signatureTimeoutHandler = new TaskHandler(looper);
        permissionTimeoutHandler = new TaskHandler(looper);
    }

    /**
     * The put replaces any existing queues, so callbacks still waiting in them are dropped without
     * being called.
     */
    public void initAppListeners(int appUid) {
        CopyOnWriteArrayList<ResultCallback> permissionCallbacks = new CopyOnWriteArrayList<>();
        permissionListeners.put(appUid, permissionCallbacks);
        CopyOnWriteArrayList<ResultCallback> signatureCallbacks = new CopyOnWriteArrayList<>();
        signatureListeners.put(appUid, signatureCallbacks);
    }

    /**
     *  @param appUid application uid
     * @param callback Check signature for synchronize or asynchronize
     *                    call back notify
     */
    public void requestSignature(final int appUid, ResultCallback callback) {
        final CopyOnWriteArrayList<ResultCallback> listeners = signatureListeners.get(appUid);
        // The else branch completes the callback at once in two cases: a valid result (code 0) is
        // already stored, or the uid has no queue. The callback cannot tell these apart.
        if (!appData.isSignatureResultValid(appUid) && listeners != null) {
            // An empty queue marks the first caller, which alone arms the timer and sends the
            // request. If that callback is null, nothing is queued, so the next call also sees an
            // empty queue and sends another request.
            if (listeners.isEmpty()) {
                if (callback != null) {
                    listeners.add(callback);
                }
                // Notify the waiting listeners if no result arrives within 3s
                signatureTimeoutHandler.postTask(appUid, 3000L, new Runnable() {
                    @Override
                    public void run() {
                        notifySignatureListeners(appUid);
                    }
                });
                client.requestAuth(appUid, new ResponseCallback() {
                    @Override
                    public void onResult(int resultCode, String message, ResponseEntity body) {
                        onSignatureCallback(resultCode, body);
                    }
                });
                HwLog.info(TAG, "pullSignature appUid ", appUid);
            } else {
                if (callback != null) {
                    listeners.add(callback);
                } else {
                    HwLog.debug(TAG, "listeners is null, appUid ", appUid);
                }
            }
        } else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * @param appUid application uid
     * @param callback Check permission for synchronize or asynchronize
     *                 call back notify
     */
    public void requestPermissionList(final int appUid, ResultCallback callback) {
        final CopyOnWriteArrayList<ResultCallback> listeners = permissionListeners.get(appUid);
        // AppDataStore returns an empty id for an unknown uid, so this also covers unregistered
        // apps.
        boolean checkAppExist = listeners == null || TextUtils.isEmpty(appData.getAppId(appUid));
        boolean permissionResult = appData.isPermissionResultValid(appUid);
        if (checkAppExist || permissionResult) {
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            if (listeners.isEmpty()) {
                if (callback != null) {
                    listeners.add(callback);
                }
                // Notify the waiting listeners if no result arrives within 3s
                permissionTimeoutHandler.postTask(appUid, 3000L, new Runnable() {
                    @Override
                    public void run() {
                        notifyPermissionListeners(appUid);
                    }
                });
                client.sendRequest(packageName, appUid, appData.getAppId(appUid),
                        new ResponseCallback() {
                            @Override
                            public void onResult(int resultCode, String message, ResponseEntity body) {
                                onPermissionCallback(resultCode, body);
                            }
                        });
                HwLog.info(TAG, "pullPermissionList appUid ", appUid);
            } else {
                if (callback != null) {
                    listeners.add(callback);
                } else {
                    HwLog.debug(TAG, "listeners is null, appUid ", appUid);
                }
            }
        }
    }

    /**
     * Stores the signature result and notifies the waiting listeners
     *
     * @param response response entity from the kit
     */
    private void onSignatureCallback(int resultCode, ResponseEntity response) {
        // A response of another type stores nothing and notifies no one, leaving the queue for the
        // timeout task.
        if (!(response instanceof KitCheckAuthSignatureResponse)) {
            HwLog.warn(TAG, "onSignatureCallback get unexpected entity type");
            return;
        }
        KitCheckAuthSignatureResponse kitCheckAuthSignatureResponse =
                (KitCheckAuthSignatureResponse) response;
        int appUid = kitCheckAuthSignatureResponse.getAppUid();
        HwLog.info(TAG, "onSignatureCallback result ", resultCode, " appUid ", appUid);
        // The code is recorded even when nonzero. AppInfo then keeps the previous authorization
        // flag, and isSignatureResultValid stays false until a later 0.
        appData.setAuthorizedSignature(appUid, resultCode, kitCheckAuthSignatureResponse.isAuthorizedSignature());
        // If there is a timeout timer running, cancel it
        if (signatureTimeoutHandler.cancelTask(appUid)) {
            notifySignatureListeners(appUid);
        }
    }

    /**
     * Stores the permission list and notifies the waiting listeners
     *
     * @param response response entity from the kit
     */
    private void onPermissionCallback(int resultCode, ResponseEntity response) {
        if (!(response instanceof KitGetPermissionListResponse)) {
            HwLog.warn(TAG, "onPermissionsCallback get unexpected entity type");
            return;
        }
        KitGetPermissionListResponse kitGetPermissionListResponse = (KitGetPermissionListResponse) response;
        int appUid = kitGetPermissionListResponse.getAppUid();
        HwLog.info(TAG, "onPermissionsCallback result ", resultCode, " appUid ", appUid);
        // With code 0, AppInfo replaces the stored list; with any other code it keeps the old list
        // and records only the code.
        appData.setPermissionList(appUid, resultCode, kitGetPermissionListResponse.getPermissionList());
        // If there is a timeout timer running, cancel it
        if (permissionTimeoutHandler.cancelTask(appUid)) {
            notifyPermissionListeners(appUid);
        }
    }

    final void notifyPermissionListeners(int appUid) {
        notifyListeners(appUid, permissionListeners);
    }

    final void notifySignatureListeners(int appUid) {
        notifyListeners(appUid, signatureListeners);
    }

    /**
     * Calls and removes every listener waiting for the app's result
     * @param appUid app uid
     */
    private void notifyListeners(int appUid, Map<Integer,
            CopyOnWriteArrayList<ResultCallback>> listenersOneType) {
        // A missing entry is only logged, for example when a timer fires after clear().
        final CopyOnWriteArrayList<ResultCallback> resultListeners = listenersOneType.get(appUid);
        if (resultListeners == null) {
            HwLog.info(TAG, "notifyResult appUid Error, appUid ", appUid);
        } else {
            // The copy-on-write iterator walks a snapshot, so callbacks added during this loop are
            // not called now but stay queued for the next notification.
            Iterator<ResultCallback> resultCallbacks = resultListeners.iterator();
            HwLog.debug(TAG, "notifyResult appUid begin, listeners exist ", resultCallbacks.hasNext());
            while (resultCallbacks.hasNext()) {
                ResultCallback resultCallback = resultCallbacks.next();
                // Each callback is removed before it runs, so a callback that requests again sees
                // an empty queue and starts a fresh request rather than joining this finished one.
                resultListeners.remove(resultCallback);
                resultCallback.onComplete();
            }
        }
    }

    /**
     * After this, requests for any uid complete at once until initAppListeners runs again. Timers
     * already posted are not cancelled.
     */
    public void clear() {
        permissionListeners.clear();
        signatureListeners.clear();
    }
}
