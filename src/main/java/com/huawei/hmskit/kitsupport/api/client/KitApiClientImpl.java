/*
 * Connects an app to the kit service of the core services package over AIDL. initialize checks
 * that the core package is installed and recent enough, binds to it, and starts two 3-second
 * timers on the main looper. onServiceConnected then sends a connect request; its reply reaches
 * onResult through ConnectCallback and stores the session id. The atomic connectionStatus is
 * shared by the timer callbacks, the binder callbacks, disconnect and onResult, and each one
 * checks it before acting so that late events do not undo a newer state. Later requests carry the
 * session id and are sent only while a binder is held.
 */
package com.huawei.hmskit.kitsupport.api.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hms.kit.aidl.IKitAIDLInvoke;
import com.huawei.hms.kit.aidl.KitDataBuffer;
import com.huawei.hmskit.kit.api.KitCheckAuthSignatureRequest;
import com.huawei.hmskit.kit.api.KitConnectRequest;
import com.huawei.hmskit.kit.api.KitConnectResponse;
import com.huawei.hmskit.kit.api.KitDisconnectRequest;
import com.huawei.hmskit.kit.api.KitGetPermissionListRequest;
import com.huawei.hmskit.kit.api.KitGetVersionTableRequest;
import com.huawei.hmskit.kit.api.KitResponseCallback;
import com.huawei.hmskit.kit.api.ResponseEntity;
import com.huawei.hmskit.kitsupport.log.HMSLog;
import com.huawei.hmskit.utils.KitPackageHelper;
import com.huawei.hmskit.utils.KitUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class KitApiClientImpl extends ApiClient implements ServiceConnection {


    /**
     * Version code of the resolved core package; 0 means it has not been read yet, which makes
     * isConnected read it.
     */
    private int hmsVersionCode = 0;

    /**
     * Static, so this lock is shared by every client instance even though the handler it guards
     * belongs to one instance; connectLock works the same way.
     */
    private static final Object bindLock = new Object();

    private static final Object connectLock = new Object();

    private final Context context;

    private ConnectionCallbacks connectionListener;

    /**
     * Package-visible so the timeout callbacks can report through it; it may be null, and every
     * caller here checks before use.
     */
    OnConnectionFailedListener resultListener;

    private String hmsPackageName;


    private String sessionId;

    /**
     * Volatile so a binder set or cleared by the ServiceConnection callbacks is seen by sendAsync
     * callers on other threads; null before binding and after onServiceConnected.
     */
    private volatile IKitAIDLInvoke kitService;

    /**
     * Created lazily by scheduleBindTimeout and set back to null by cancelTimeout(2), so the next
     * connect builds a new handler.
     */
    private Handler bindTimeoutHandler = null;

    private Handler connectTimeoutHandler = null;

    // 1 not connected, 2 waiting for the connect result, 3 connected, 4 disconnecting, 5 binding the core service
    AtomicInteger connectionStatus = new AtomicInteger(1);

    public KitApiClientImpl(Context context) {
        // The package name read here may be empty; initialize repeats the lookup in that case.
        this.context = context;
        this.hmsPackageName = KitUtil.getHmsPackageName(context);

    }

    /**
     * Binds with BIND_AUTO_CREATE to the kit action inside the resolved core package; a false
     * return means the system refused, and initialize reports that as a failure.
     */
    private boolean bindCoreService() {
        Intent intent = new Intent("com.huawei.hms.kit.kitservice");
        intent.setPackage(MobileServicesUtil.resolveHmsPackageName(context));
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取连接所需的HMS最低版本
     *
     * @return HMS最低版本
     */
    private int getMinVersion() {
        int ver = KitUtil.getMinVersion(context);
        // An undeclared value (0) or one below MIN_HMSCORE_VERSION_CODE is raised to that floor,
        // so the result is never below the constant.
        if (ver == 0 || ver < MobileServicesUtil.MIN_HMSCORE_VERSION_CODE) {
            ver = MobileServicesUtil.MIN_HMSCORE_VERSION_CODE;
        }
        return ver;
    }

    /**
     * Restarts the 3-second bind timer: any pending code 2 message is removed first so only one is
     * queued, and BindTimeoutCallback runs on the main thread.
     */
    private void scheduleBindTimeout() {

        synchronized (bindLock) {
            if (bindTimeoutHandler != null) {
                bindTimeoutHandler.removeMessages(2);
            } else {
                bindTimeoutHandler = new Handler(Looper.getMainLooper(),
                    new BindTimeoutCallback(this));
            }
            if (bindTimeoutHandler != null) {
                boolean result = bindTimeoutHandler.sendEmptyMessageDelayed(
                    2, 3000L);
                HMSLog.d("KitApiClientImpl",
                    "sendEmptyMessageDelayed 3 seconds for onConnectService. the result is : " + result);
            }
        }
    }

    /**
     * Same scheme for code 3. Because initialize starts it right after bindService, its 3 seconds
     * cover both the bind and the wait for the connect reply.
     */
    private void scheduleConnectTimeout() {

        synchronized (connectLock) {
            if (connectTimeoutHandler != null) {
                connectTimeoutHandler.removeMessages(3);
            } else {
                connectTimeoutHandler = new Handler(Looper.getMainLooper(),
                    new ConnectTimeoutCallback(this));
            }
            if (connectTimeoutHandler != null) {
                boolean result = connectTimeoutHandler.sendEmptyMessageDelayed(3,
                    3000L);
                HMSLog.d("KitApiClientImpl",
                    "sendEmptyMessageDelayed for onConnectionResult 3 seconds. the result is : " + result);
            }
        }
    }

    /**
     * Runs only from onServiceConnected after the status became 2; the reply reaches onResult
     * through ConnectCallback.
     */
    private void sendConnectRequest() {
        HMSLog.d("KitApiClientImpl", "Enter sendConnectRequest. pkgName:" + getClientPackageName());
        KitConnectRequest req = new KitConnectRequest(getHmsPackageName(),
            getClientPackageName(), getClientVersion());
        KitDataBuffer kitDataBuffer = new KitDataBuffer(req.buildEntity());
        ConnectCallback kitCallback = new ConnectCallback(this);
        sendAsync(kitDataBuffer, new KitResponseCallback(kitCallback));
    }

    private void sendDisconnectRequest() {
        HMSLog.d("KitApiClientImpl", "Enter sendDisconnectRequest. pkgName:" + getClientPackageName());

        // Passes the session id received in onResult; the reply reaches onDisconnectionResult,
        // which releases the binding.
        KitDisconnectRequest disconnectRequest = new KitDisconnectRequest(getHmsPackageName(), getClientPackageName(),
            getClientVersion(), sessionId);
        KitDataBuffer kitDataBuffer = new KitDataBuffer(disconnectRequest.buildEntity());
        DisconnectCallback kitCallback = new DisconnectCallback(this);
        sendAsync(kitDataBuffer, new KitResponseCallback(kitCallback));
    }

    private void unbindCoreService() {
        KitUtil.unbindService(context, this);
    }


    @Override
    public boolean isConnecting() {
        int status = connectionStatus.get();
        // Status 5 (binding) and 2 (waiting for the connect reply) both count as connecting.
        return status == 2 || status == 5;
    }

    public String getHmsPackageName() {
        return hmsPackageName;
    }

    public String getClientPackageName() {
        return context.getPackageName();
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnectedOrDisconnecting() {
        // Status 4 still counts, so isConnected stays true until onDisconnectionResult or a binder
        // callback resets the status to 1.
        return connectionStatus.get() == 3 ||
            connectionStatus.get() == 4;
    }

    @Override
    public void onBindingDied(ComponentName componentName) {
        HMSLog.i("KitApiClientImpl", "Enter service onBindingDied.");
        // The binding cannot deliver a usable binder, so it is released and the status reset
        // without notifying any listener; onNullBinding does the same.
        unbindCoreService();
        setConnectionStatus(1);
    }

    @Override
    public void onNullBinding(ComponentName componentName) {
        HMSLog.i("KitApiClientImpl", "Enter service onNullBinding.");
        unbindCoreService();
        setConnectionStatus(1);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        HMSLog.i("KitApiClientImpl", "Enter onServiceConnected.");
        // The bind succeeded, so only the bind timer is dropped; the connect timer keeps running
        // until onResult.
        cancelTimeout(2);
        kitService = IKitAIDLInvoke.Stub.asInterface(binder);
        if (kitService == null) {
            HMSLog.e("KitApiClientImpl", "In onServiceConnected, mKitService must not be null.");
            unbindCoreService();
            setConnectionStatus(1);
            if (resultListener != null) {
                resultListener.onConnectionFailed(new ConnectionResult(7));
            }
        } else if (connectionStatus.get() == 5) {
            setConnectionStatus(2);
            sendConnectRequest();
        } else if (connectionStatus.get() != 3) {
            unbindCoreService();
        } else {
            HMSLog.i("KitApiClientImpl", "connect status is connected");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        HMSLog.i("KitApiClientImpl", "Enter onServiceDisconnected.");
        // With the binder cleared, sendAsync sends nothing until the next connect; the connection
        // listener hears onConnectionSuspended(1).
        kitService = null;
        setConnectionStatus(1);
        if (connectionListener != null) {
            connectionListener.onConnectionSuspended(1);
        }
    }

    final void setConnectionStatus(int status) {
        connectionStatus.set(status);
    }

    final void onDisconnectionResult(int rtnCode, String errMsg, ResponseEntity entity) {
        // The reply code is only logged: the binding is released and the status reset whatever the
        // service answered.
        HMSLog.i("KitApiClientImpl", "Enter onDisconnectionResult, disconnect from server result: " + rtnCode);
        unbindCoreService();
        setConnectionStatus(1);
    }


    @Override
    public void initialize(Context context) {
        HMSLog.i("KitApiClientImpl", "====== KIT_SDK version: 10101000 ======");
        HMSLog.i("KitApiClientImpl", HMSLog.getVersion(context));
        int connectStatus = connectionStatus.get();
        HMSLog.i("KitApiClientImpl", "Enter connect, Connection Status: " + connectStatus);
        // A connect starts only from status 1 or an unrecognised value; calls made while binding,
        // waiting, connected or disconnecting do nothing.
        if (connectStatus != 3
            && connectStatus != 5
            && connectStatus != 2
            && connectStatus != 4) {
            hmsPackageName =
                TextUtils.isEmpty(hmsPackageName) ? KitUtil.getHmsPackageName(this.context) : hmsPackageName;
            int minVersion = getMinVersion();
            HMSLog.i("KitApiClientImpl", "connect minVersion:" + minVersion);
            ApiAvailability.setErrorCode(minVersion);
            // isHmsAvailable returns 0 when the package is usable; any other code, for example 2
            // when the installed version is below minVersion, is passed unchanged to the failure
            // listener below.
            int ret = MobileServicesUtil.isHmsAvailable(this.context, minVersion);
            HMSLog.i("KitApiClientImpl", "In connect, isHuaweiMobileServicesAvailable result: " + ret);
            KitPackageHelper kitPackageHelper = new KitPackageHelper(this.context);
            hmsVersionCode = kitPackageHelper.getVersionCode(
                MobileServicesUtil.resolveHmsPackageName(this.context));
            if (ret == 0) {
                // Status 5 is set before binding, so onServiceConnected finds the client binding
                // whenever it runs.
                setConnectionStatus(5);
                if (!bindCoreService()) {
                    setConnectionStatus(1);
                    HMSLog.e("KitApiClientImpl", "In connect, bind core service fail");
                    if (resultListener != null) {
                        resultListener.onConnectionFailed(new ConnectionResult(12));
                    }
                } else {
                    scheduleBindTimeout();
                    scheduleConnectTimeout();
                }
            } else if (resultListener != null) {
                resultListener.onConnectionFailed(new ConnectionResult(ret));
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Reads the version once when initialize has not filled it; the connection answer itself
        // depends only on the status.
        if (hmsVersionCode == 0) {
            KitPackageHelper kitPackageHelper = new KitPackageHelper(this.context);
            hmsVersionCode = kitPackageHelper.getVersionCode(
                MobileServicesUtil.resolveHmsPackageName(this.context));
        }
        return isConnectedOrDisconnecting();
    }

    /**
     * Removes the pending message and drops the handler under the matching lock; codes other than
     * 2 and 3 do nothing.
     */
    private void cancelTimeout(int what) {
        if (what == 2) {
            synchronized (bindLock) {
                if (bindTimeoutHandler != null) {
                    bindTimeoutHandler.removeMessages(what);
                    bindTimeoutHandler = null;
                }
            }
        }
        if (what == 3) {
            synchronized (connectLock) {
                if (connectTimeoutHandler != null) {
                    connectTimeoutHandler.removeMessages(what);
                    connectTimeoutHandler = null;
                }
            }
        }
    }

    @Override
    public void disconnect() {
        int connectStatus = connectionStatus.get();
        HMSLog.i("KitApiClientImpl", "Enter disconnect, Connection Status: " + connectStatus);
        // While waiting for the connect reply only the status changes; onResult then sees 4 and
        // sends the disconnect request once the session id is known.
        if (connectStatus == 2) {
            setConnectionStatus(4);
        } else if (connectStatus == 3) {
            setConnectionStatus(4);
            sendDisconnectRequest();
        } else if (connectStatus == 5) {
            cancelTimeout(2);
            setConnectionStatus(4);
        }
    }

    final void onResult(int resultCode, String status, ResponseEntity entity) {
        HMSLog.i("KitApiClientImpl", "Enter onConnectionResult, connect to server result: " + resultCode);
        cancelTimeout(3);
        // The session id is stored before the result is checked, so a reply that carries one keeps
        // it even on failure.
        if (entity instanceof KitConnectResponse) {
            sessionId = ((KitConnectResponse) entity).getSessionId();
        }
        if (resultCode == 0) {
            // A disconnect arrived while waiting, so the new session is ended instead of reporting
            // onConnected.
            if (connectionStatus.get() == 4) {
                sendDisconnectRequest();
                return;
            }
            setConnectionStatus(3);
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
        } else {
            // Result 1001 is reported to the connection listener as a suspension with cause 3, not
            // to the failure listener.
            if (1001 == resultCode) {
                unbindCoreService();
                setConnectionStatus(1);
                if (connectionListener != null) {
                    connectionListener.onConnectionSuspended(3);
                }
            } else {
                // The status string is parsed only for the log line; error_code stays -1 and
                // error_reason stays empty when missing or unparsable, and the listener receives
                // resultCode, not error_code.
                int errMsgCode = -1;
                String errMsgReason = "";
                try {
                    JSONObject jsonObject = new JSONObject(status);
                    if (jsonObject.has("error_code")) {
                        errMsgCode = jsonObject.getInt("error_code");
                    }
                    if (jsonObject.has("error_reason")) {
                        errMsgReason = jsonObject.getString("error_reason");
                    }
                } catch (JSONException de) {
                    HMSLog.e("KitApiClientImpl", "parse json Object error.", de);
                }
                HMSLog.e("KitApiClientImpl", "connect to server, status_code : " + resultCode + ", error_code : "
                    + errMsgCode + ", error_reason : " + errMsgReason);
                unbindCoreService();
                setConnectionStatus(1);
                if (resultListener != null) {
                    resultListener.onConnectionFailed(new ConnectionResult(resultCode));
                }
            }
        }
    }

    @Override
    public void sendRequest(String methodCall, int apiLevel, String jsonReq, ResponseCallback callback) {
        // The three request methods each build a request object from the caller's data, the
        // session id and the package names, then send it through sendAsync; before a connect reply
        // the session id is null.
        String json = new KitGetPermissionListRequest(methodCall, apiLevel, jsonReq, getSessionId(),
            getHmsPackageName(), getClientPackageName()).buildEntity();
        KitDataBuffer kitDataBuffer = new KitDataBuffer(json);
        sendAsync(kitDataBuffer, new KitResponseCallback(callback));
    }

    @Override
    public void requestAuth(int checkType, ResponseCallback callback) {
        String json = new KitCheckAuthSignatureRequest(checkType, getHmsPackageName(), getSessionId(),
            getClientPackageName(), getClientVersion()).buildEntity();
        KitDataBuffer kitDataBuffer = new KitDataBuffer(json);
        sendAsync(kitDataBuffer, new KitResponseCallback(callback));
    }

    @Override
    public void sendRequestByName(String versionBodyBundle, ResponseCallback callback) {
        String json = new KitGetVersionTableRequest(getHmsPackageName(), getSessionId(),
            getClientPackageName(), getClientVersion(), versionBodyBundle).buildEntity();
        KitDataBuffer kitDataBuffer = new KitDataBuffer(json);
        sendAsync(kitDataBuffer, new KitResponseCallback(callback));
    }

    public int getClientVersion() {
        // Fixed SDK version sent with connect, disconnect, auth and version-table requests; it
        // matches the value initialize logs.
        return 10101000;
    }

    public void setConnectionListener(ConnectionCallbacks connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setResultListener(OnConnectionFailedListener resultListener) {
        this.resultListener = resultListener;
    }


    /**
     * Without a binder the request is not sent and this method does not call the callback; a
     * RemoteException is only logged.
     */
    private void sendAsync(KitDataBuffer data, KitResponseCallback responseCallback) {
        try {
            if (kitService != null) {
                kitService.kitAsyncCall(data, responseCallback);
            }
        } catch (RemoteException e) {
            HMSLog.e("KitApiClientImpl", "AIDL asyncInvoke failed. ", e);
        }
    }
}
