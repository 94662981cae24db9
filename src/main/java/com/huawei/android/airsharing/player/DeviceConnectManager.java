/*
 * Keeps the set of device ids registered with the connection-state service and sends that service
 * JSON state events, reaching it only through reflection on EmcomManagerEx. An id must be
 * registered before either notify method sends anything for it, and unregistering ends that. Every
 * access to the id set is synchronized on it. The caught reflection and JSON failures are only
 * logged, so callers never learn whether a call took effect. One lazily created instance is shared
 * through getInstance.
 */
package com.huawei.android.airsharing.player;

import android.emcom.IConnectCallback;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.emcom.EmcomManagerEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceConnectManager {
    private static final Logger logger = Logger.getInstance();
    /**
     * Used only by notifyStateChangedWithReason. Codes that are not keys pass through unchanged: 1
     * becomes 7307 and 2 becomes 7006, while 7309 and 0 stay as they are.
     */
    private static HashMap errorCodeMap = new HashMap<Integer, Integer>(10);

    static {
        errorCodeMap.put(3, 7006);
        errorCodeMap.put(2, 7006);
        errorCodeMap.put(4, 7006);
        errorCodeMap.put(1, 7307);
        errorCodeMap.put(5, 7006);
        errorCodeMap.put(6, 7006);
        errorCodeMap.put(17, 7006);
        errorCodeMap.put(18, 7006);
        errorCodeMap.put(19, 7305);
        errorCodeMap.put(20, 7306);
    }

    private static DeviceConnectManager instance = null;
    private static EmcomManagerEx emcomManager = null;
    /**
     * Holds ids only, not protocols, and guards every register, unregister and notify decision.
     */
    private final HashSet<String> registeredDeviceIds = new HashSet();
    /**
     * One callback object is passed with every registration.
     */
    private AllConnectCallback deviceStateCallback = new AllConnectCallback();

    private DeviceConnectManager() {
    }

    /**
     * The callback registered with the connection-state service; the service makes no calls back
     * that this app acts on.
     */
    private static final class AllConnectCallback extends IConnectCallback.Stub {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DeviceConnectManager getInstance() {
        if (instance == null) {
            instance = new DeviceConnectManager();
        }
        return instance;
    }

    /**
     * Nothing is cached; the instance is fetched again on each call.
     */
    private static synchronized EmcomManagerEx getEmcomManager() {
        return EmcomManagerEx.getInstance();
    }

    final void registerDeviceConnectManager(String deviceId, String deviceProtocol) {
        synchronized (registeredDeviceIds) {
            // A duplicate id returns without logging. The protocol is not compared, so registering
            // a known id under a second protocol does nothing.
            if (registeredDeviceIds.contains(deviceId)) {
                return;
            }
            try {
                // getDeclaredMethod finds only methods declared on the runtime class itself, not
                // inherited ones, and the lookup is repeated on every call.
                Method registerMethod = getEmcomManager().getClass().getDeclaredMethod("registerDeviceStateManagerCb",
                        new Class[]{String.class, String.class, IConnectCallback.class});
                registerMethod.invoke(getEmcomManager(), new Object[]{deviceId, deviceProtocol, this.deviceStateCallback});
                // The id is recorded only after invoke returns normally. After any caught failure
                // it stays out of the set, and later notifications for it are dropped without a
                // log.
                registeredDeviceIds.add(deviceId);
            } catch (NoSuchMethodException e) {
                logger.e("AllConnectManager", "NoSuchMethodException");
            } catch (IllegalAccessException e2) {
                logger.e("AllConnectManager", "IllegalAccessException");
            } catch (IllegalArgumentException e3) {
                logger.e("AllConnectManager", "IllegalArgumentException");
            } catch (InvocationTargetException e4) {
                logger.e("AllConnectManager", "InvocationTargetException");
            }
        }
        // Reached only when the id was not already registered, including after a caught failure.
        logger.i("AllConnectManager", "regDeviceConnectManager protocol: " + deviceProtocol);
    }

    final void unRegisterDeviceConnectManager(String deviceId, String deviceProtocol) {
        synchronized (registeredDeviceIds) {
            // An unknown id returns with no call and no log.
            if (!registeredDeviceIds.contains(deviceId)) {
                return;
            }
            try {
                Method unRegisterMethod = getEmcomManager().getClass().getDeclaredMethod("unRegisterDeviceStateManagerCb",
                        new Class[]{String.class, String.class});
                unRegisterMethod.invoke(getEmcomManager(), new Object[]{deviceId, deviceProtocol});
                // The id is removed only after success, so a failed unregister leaves it in place
                // and notifications for it keep being sent.
                registeredDeviceIds.remove(deviceId);
            } catch (NoSuchMethodException e) {
                logger.e("AllConnectManager", "NoSuchMethodException");
            } catch (IllegalAccessException e2) {
                logger.e("AllConnectManager", "IllegalAccessException");
            } catch (IllegalArgumentException e3) {
                logger.e("AllConnectManager", "IllegalArgumentException");
            } catch (InvocationTargetException e4) {
                logger.e("AllConnectManager", "InvocationTargetException");
            }
        }
        logger.i("AllConnectManager", "unRegDeviceConnectManager protocol: " + deviceProtocol);
    }

    final void notifyStateChanged(String connectedDeviceId, String deviceProtocol, int deviceState, int connectSource) {
        synchronized (registeredDeviceIds) {
            // Only the membership check holds the lock; the event is built and sent after the lock
            // is released.
            if (!registeredDeviceIds.contains(connectedDeviceId)) {
                return;
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventTime", System.currentTimeMillis());
            jsonObject.put("deviceId", connectedDeviceId);
            jsonObject.put("processState", deviceState);
            // Source 101 gets one fixed label and every other value gets the other.
            jsonObject.put("connectSource", connectSource == 101 ? "HiPlay" : "Others");
            logger.i("AllConnectManager",
                    "notifyStateChanged, id: " + UtilTools.maskString(connectedDeviceId) + ", protocol: "
                            + deviceProtocol + ", status: " + deviceState + ", castSource:" + connectSource);
            Method notifyMethod = getEmcomManager().getClass().getDeclaredMethod("notifyDeviceConnectState", new Class[]{String.class,
                    String.class, String.class});
            notifyMethod.invoke(getEmcomManager(), new Object[]{connectedDeviceId, deviceProtocol, jsonObject.toString()});
        } catch (JSONException e) {
            logger.e("AllConnectManager", "JSONException");
        } catch (NoSuchMethodException e2) {
            logger.e("AllConnectManager", "NoSuchMethodException");
        } catch (IllegalAccessException e3) {
            logger.e("AllConnectManager", "IllegalAccessException");
        } catch (IllegalArgumentException e4) {
            logger.e("AllConnectManager", "IllegalArgumentException");
        } catch (InvocationTargetException e5) {
            logger.e("AllConnectManager", "InvocationTargetException");
        }
    }

    final void notifyStateChangedWithReason(String connectedDeviceId, String deviceProtocol, int deviceState, int connectSource, int errorCode) {
        synchronized (registeredDeviceIds) {
            if (!registeredDeviceIds.contains(connectedDeviceId)) {
                return;
            }
        }
        // For example, reason 19 is sent as 7305, while 0 is sent as 0.
        int translatedErrorCode = ((Integer) errorCodeMap.getOrDefault(Integer.valueOf(errorCode), Integer.valueOf(errorCode))).intValue();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventTime", System.currentTimeMillis());
            jsonObject.put("deviceId", connectedDeviceId);
            jsonObject.put("processState", deviceState);
            // The error code is sent as a string, while processState stays a number.
            jsonObject.put("errorCode", Integer.toString(translatedErrorCode));
            jsonObject.put("connectSource", connectSource == 101 ? "HiPlay" : "Others");
            logger.i("AllConnectManager",
                    "notifyStateChanged, id: " + UtilTools.maskString(connectedDeviceId) + ", protocol: "
                            + deviceProtocol + ", status: " + deviceState + ", reason: " + translatedErrorCode + ", castSource:" + connectSource);
            Method notifyMethod = getEmcomManager().getClass().getDeclaredMethod("notifyDeviceConnectState", new Class[]{String.class,
                    String.class, String.class});
            notifyMethod.invoke(getEmcomManager(), new Object[]{connectedDeviceId, deviceProtocol, jsonObject.toString()});
        } catch (JSONException e) {
            logger.e("AllConnectManager", "JSONException");
        } catch (NoSuchMethodException e2) {
            logger.e("AllConnectManager", "NoSuchMethodException");
        } catch (IllegalAccessException e3) {
            logger.e("AllConnectManager", "IllegalAccessException");
        } catch (IllegalArgumentException e4) {
            logger.e("AllConnectManager", "IllegalArgumentException");
        } catch (InvocationTargetException e5) {
            logger.e("AllConnectManager", "InvocationTargetException");
        }
    }
}
