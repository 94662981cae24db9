package com.huawei.hwkitassistant.manager;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.huawei.hmskit.kitsupport.api.client.ApiAvailability;
import com.huawei.hmskit.kitsupport.api.client.ApiClient;
import com.huawei.hmskit.kitsupport.api.client.ConnectionResult;
import com.huawei.hwkitassistant.HwKitAssistant;
import com.huawei.hwkitassistant.access.AccessControl;
import com.huawei.hwkitassistant.access.AccessController;
import com.huawei.hwkitassistant.compatibility.ActiveUpdateController;
import com.huawei.hwkitassistant.compatibility.CompatibilityChecker;
import com.huawei.hwkitassistant.compatibility.CompatibleController;
import com.huawei.hwkitassistant.compatibility.UpdateController;
import com.huawei.hwkitassistant.compatibility.UpdateStrategyBase;
import com.huawei.hwkitassistant.compatibility.Version;
import com.huawei.hwkitassistant.log.HwLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initialize various interfaces so that the application could check the permissions.
 *
 */
public class KitManager implements ApiClient.ConnectionCallbacks, ApiClient.OnConnectionFailedListener {
    /**
     * Returned by checkCompatibleAndUpdate for null or invalid arguments. Every other path returns
     * 0, whether or not an update check was started.
     */
    private final static int UPDATE_ERROR = 802;
    private UpdateController updateNotifier;
    CompatibilityChecker compatChecker;
    HwKitAssistant.IInitListener initListener;
    private HwKitAssistant.IOnAppBindListener appBindListener;
    private ApiClient hmsClient;
    private String kitPkgName;
    private AccessControl dispatcher;
    /**
     * Maps uid to appId for binds made while the connection is suspended. A second bind for the
     * same uid replaces the earlier appId.
     */
    private Map pendingBinds;
    private Context context;
    private AtomicBoolean connectionSuspended;
    boolean forceUpdate;
    /**
     * Its looper is shared by the access, compatibility and update controllers, so quitting it
     * stops all three.
     */
    private HandlerThread thread = new KitThread("KitManager");

    /**
     * Initialize KitManager.
     *
     * @param context The Application Context
     * @param servicePkgName The full package name of SDK service
     * @param kitCategory the SDK ID
     */
    public KitManager(Context context, String servicePkgName, String kitCategory) {
        forceUpdate = false;

        HwLog.init();
        // Returning here leaves every field except forceUpdate and thread null, and the thread
        // unstarted.
        if (context == null) {
            HwLog.error("KitManager", "Unexpected null context");
            return;
        }

        this.kitPkgName = servicePkgName;
        this.context = context.getApplicationContext();

        // getLooper() waits until the started thread has created its looper, and returns null if
        // the thread is not alive.
        thread.start();
        Looper looper = thread.getLooper();

        if (looper == null) {
            HwLog.warn("KitManager", "Unexpected null looper");
            return;
        }

        // This instance is registered for both callback interfaces. Its onConnected,
        // onConnectionSuspended and onConnectionFailed below receive the connection events.
        hmsClient = new ApiClient.Builder(this.context).setConnectionListener(this)
            .setConnectionFailedListener(this)
            .build();
        HwLog.info("KitManager", "kitPkgName: ", servicePkgName, " kitCategory: ", kitCategory);
        dispatcher = new AccessController(kitCategory, looper, hmsClient);
        compatChecker = new CompatibleController(kitCategory, looper);
        updateNotifier = new ActiveUpdateController(this.context, servicePkgName, looper);

        connectionSuspended = new AtomicBoolean(false);
        pendingBinds = new ConcurrentHashMap();
    }

    /**
     * Release the resources of this KitManager
     * .<br><ul><li>Disconnect from HMS;
     * <li>Quit the thread of this KitManager.</ul>
     *
     */
    public void release() {
        HwLog.info("KitManager", "Release");
        hmsClient.disconnect();
        thread.quitSafely();
    }

    /**
     * Set the interface that checks the compatible relation between SDK version and APK version.
     * <br> If connected to HMS-Core, to notify the user result through "onInitFinish()",
     * load the compatible relation table through
     * "onLoadCompatibleDataFinish()".<br>
     * If not connected and no connection is in progress,
     * <br>to try to connect to HMS-Core again.
     *
     * @param initListener The details of the interface that checks the compatible relation.
     */
    public void setInitListener(HwKitAssistant.IInitListener initListener) {
        // The listener is stored first so that notifyThenLoad reports to it. onAppBind calls this
        // with the current listener to start a reconnection.
        this.initListener = initListener;
        if (hmsClient.isConnected()) {
            notifyThenLoad(0);
        } else if (hmsClient.isConnecting()) {
            HwLog.info("KitManager", "reconnectHms called while HMS isConnecting");
        } else {
            hmsClient.initialize(context);
        }
    }

    /**
     * Notify the access controller that the application was unbound.
     */
    public void onAppUnbind() {
        HwLog.info("KitManager", "onAppUnbind");
        dispatcher.onComplete();
    }

    /**
     * Forward the unbound application uid to the access controller.
     *
     * @param appUid The application uid
     */
    public void unbindApp(int appUid) {
        dispatcher.requestSignature(appUid);
    }

    /**
     * The dialog uses forceUpdate as last set by checkCompatibleAndUpdate, which is false before
     * any check.
     */
    public boolean popupUpdateActivity() {
        boolean ret = updateNotifier.showUpdateDialog(forceUpdate);
        HwLog.info("KitManager", "popupUpdateActivity called ", ret);

        return ret;
    }

    /**
     * With code 0, the listener gets onInitFinish and the table loads asynchronously. If
     * kitPkgName is null, onLoadCompatibleDataFinish is never called. A nonzero code is passed
     * unchanged to both callbacks.
     */
    private void notifyThenLoad(int resultCode) {
        HwLog.debug("KitManager", "notifyThenLoad ", resultCode);
        if (initListener != null) {
            initListener.onInitFinish(resultCode);
        }

        // load version table only if 1) connected; and 2) have a valid app pkg name
        if (resultCode == 0) {
            if (kitPkgName != null) {
                HwLog.info("KitManager", "need to get kitVersionTable servicePkgName=:", kitPkgName);
                compatChecker.loadData(hmsClient, new CompatibleDataListener(this));
            }
        } else if (initListener != null) {
            initListener.onLoadCompatibleDataFinish(resultCode);
        }
    }

    /**
     * Check the signature of the application with the given uid.
     *
     * @param appUid The application uid
     * @return the result of the access controller's check.
     */
    public boolean checkPermission(int appUid) {
        return dispatcher.checkSignature(appUid);
    }

    /**
     * Forward the permission request of the given application to the access controller.
     *
     * @param appUid authorized hms mobile service uid.
     * @param permission which permission be set.
     */
    public void onPermissionResult(int appUid, String permission) {
        dispatcher.requestPermission(appUid, permission);
    }

    /**
     * Called when HMS is connected. Replays the pending binds if the connection
     * was suspended before, otherwise notifies the result and loads the compatible data.
     */
    @Override
    public void onConnected() {
        HwLog.info("KitManager", "HMS callback onConnected");

        // The flag is cleared before replaying, so the replayed onAppBind calls register directly
        // instead of queueing again. compareAndSet lets only one callback drain the queue.
        if (connectionSuspended.compareAndSet(true, false)) {
            HwLog.info("KitManager", "HMS ConnectSuspended and retry to connect succeed");
            // The iterator is weakly consistent, so binds queued during the replay may or may not
            // be visited.
            Iterator iterator = pendingBinds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                onAppBind((String) entry.getValue(), (Integer) entry.getKey());
                iterator.remove();
            }
        } else {
            // With no suspension recorded, this is treated as the first connection.
            notifyThenLoad(0);
        }
    }

    /**
     * Called when the HMS connection is suspended; marks the connection as suspended.
     *
     * @param cause The suspension cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
        HwLog.warn("KitManager", "HMS callback onConnectionSuspended ", cause);
        // The flag stays set until the next connect or failure callback. While it is set,
        // onAppBind queues binds.
        connectionSuspended.compareAndSet(false, true);
    }

    /**
     * Called when the HMS connection failed; tries to resolve the error and
     * reports the failure to pending binds or to the init listener.
     *
     * @param connectionResult The ConnectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        boolean resolvable;
        // A null result is reported as code 801.
        int errorCode = connectionResult == null ? 801
            : connectionResult.getErrorCode();
        resolvable = ApiAvailability.getInstance().isResolvable(errorCode);

        HwLog.warn("KitManager", "HMS callback onConnectionFailed ", errorCode, " resolvable ",
            resolvable);
        if (resolvable) {
            // Resolution is attempted whether or not the connection was suspended.
            ApiAvailability.getInstance()
                .resolveError(this.context, errorCode, 1000);
        }

        // After a suspension, each queued uid gets onAppBindResult with 800 and is dropped, and
        // the init listener is not called.
        if (connectionSuspended.compareAndSet(true, false)) {
            HwLog.warn("KitManager", "HMS ConnectSuspended and retry to connect failed");
            Iterator appUnbindIterator = pendingBinds.entrySet().iterator();
            while (appUnbindIterator.hasNext()) {
                Map.Entry item = (Map.Entry) appUnbindIterator.next();
                appBindListener.onAppBindResult((Integer) item.getKey(),
                    800);
                appUnbindIterator.remove();
            }
        } else {
            notifyThenLoad(errorCode);
        }
    }

    /**
     * Set the interface that the application-bind causes the callback process.
     * <br>Refer to the {@link com.huawei.hwkitassistant.HwKitAssistant.IOnAppBindListener}
     * for the definitions and details of this interface.
     *
     * @param appBindListener The OnAppBind Listener interface
     */
    public void setAppBindListener(HwKitAssistant.IOnAppBindListener appBindListener) {
        // The listener is also kept here because the failure path reports queued binds to it
        // directly.
        dispatcher.setAppBindListener(appBindListener);
        this.appBindListener = appBindListener;
    }

    /**
     * Set the interface that asynchronously returns the user permission authentication results.
     *
     * @param callback The IAsyncPermissionListener interface
     */
    public void setAsyncPermissionListener(HwKitAssistant.IAsyncPermissionListener callback) {
        dispatcher.setAsyncPermissionListener(callback);
    }

    /**
     * Register a bound application; while the connection is suspended the bind is
     * queued and a reconnection is started.
     *
     * @param appId The application id
     * @param uid The application uid
     */
    public void onAppBind(String appId, int uid) {
        HwLog.info("KitManager", "onAppBind appId=", appId, ", appUid = ", uid);
        // The empty string replaces null because ConcurrentHashMap rejects null values when the
        // bind is queued.
        if (appId == null) {
            appId = "";
        }
        if (!connectionSuspended.get()) {
            HwLog.info("KitManager", "onAppBind do other case");
            dispatcher.registerApp(appId, uid);
        } else {
            HwLog.warn("KitManager", "onAppUnbind,connection is suspended,retry to connect");
            // A reconnection is started on every queued bind, and setInitListener does nothing
            // while a connection is already in progress.
            pendingBinds.put(uid, appId);
            // The connection may have come back since the check above, after onConnected drained
            // the queue: then this bind is taken back out and registered here.
            if (connectionSuspended.get()) {
                setInitListener(initListener);
            } else {
                Object queued = pendingBinds.remove(uid);
                if (queued != null) {
                    dispatcher.registerApp((String) queued, uid);
                }
            }
        }
    }

    /**
     * Check whether the application holds the given permission.
     *
     * @param appUid The application uid
     * @param permission the sdk caller request to check the user permission result.
     * @return boolean return the user check the given permission result.
     */
    public boolean hasPermissionFor(int appUid, String permission) {
        return dispatcher.checkPermission(appUid, permission);
    }

    /**
     * Check the compatibility of the SDK and APK versions and start an update check if needed.
     *
     * @param sdkVersion The SDK version
     * @param apkVersion The APK version
     * @param updateStrategy The update strategy
     * @return 0 if the check was done, otherwise an error code
     */
    public int checkCompatibleAndUpdate(Version sdkVersion, Version apkVersion,
                                        UpdateStrategyBase updateStrategy) {
        if (sdkVersion == null || apkVersion == null || updateStrategy == null) {
            HwLog.error("KitManager", "sdk or service version or updateStrategy is null");
            return UPDATE_ERROR;
        }

        if (!sdkVersion.isValid() || !apkVersion.isValid()) {
            HwLog.error("KitManager", "checkCompatibleAndUpdate invalid ver ", sdkVersion,
                apkVersion);
            return UPDATE_ERROR;
        }

        CompatibilityChecker checker = this.compatChecker;
        boolean compatible = checker.isCompatible(sdkVersion, apkVersion);
        // requiredVersion stays 1 when the versions are compatible. It feeds isForcedUpdate and is
        // logged as "force".
        int requiredVersion = 1;
        if (compatible == false) { // query the min service version while not compatible
            requiredVersion = checker.getRequiredServiceVersion(sdkVersion);
        }

        HwLog.info("KitManager", "checkCompatibleAndUpdate sdk ", sdkVersion, ", apk ", apkVersion,
            ", compatible ", compatible, ", force ", requiredVersion);

        if (!updateStrategy.shouldUpdateService(sdkVersion, apkVersion, compatible)) {
            HwLog.info("KitManager", "checkCompatibleAndUpdate no need to upgrade");
            return 0;
        }

        // forceUpdate is set before checkUpdate so that the callback and popupUpdateActivity see
        // this check's value.
        forceUpdate = updateStrategy.isForcedUpdate(requiredVersion);
        updateNotifier.checkUpdate(new UpdateCheckCallback(this, sdkVersion, updateStrategy,
            apkVersion));
        HwLog.info("KitManager", "Upgrading is required and checkUpdate was called, force update ",
            forceUpdate);
        return 0;
    }
}
