/*
 * Runs one cast connection at a time from the sending side. It opens a data channel to a chosen
 * device, exchanges a JSON handshake, hands authentication to one of two authenticators, sends
 * encrypted address and port details, and keeps a list of trusted peers matched against a
 * database. Every outgoing message is a JSON header holding version, operType, a random
 * sequenceNumber and a data string; incoming messages are dispatched on the same operType: 1 for
 * handshake, 2 for authentication payload, 3 for the consultation reply. Events are posted as
 * message codes to a ConnectionHandler on this class's own thread, and the package-private methods
 * read the same Bundle keys those messages carry. Results reach the JsonCallback together with
 * resultData, which collects fields from the peer's replies. connectDevice must run before the
 * handshake, because it sets connectDevice and authHandler, and sendConsultationInfo needs the
 * session key that handleAuthResult stores.
 */
package com.huawei.android.airsharing.hisight.connection;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.database.ConnectionRecord;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.auth.AuthenManager;
import com.huawei.android.airsharing.hisight.auth.Authenticator;
import com.huawei.android.airsharing.hisight.auth.DataChannel;
import com.huawei.android.airsharing.hisight.auth.LegacyDataChannel;
import com.huawei.android.airsharing.hisight.auth.PinCodeProducer;
import com.huawei.android.airsharing.hisight.auth.VerifyManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.player.PlayerSourceManager;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectInfo;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose fields describe only the current connection, so a new connectDevice
 * call replaces the previous device, channel and authenticator rather than adding a second
 * session.
 */
public final class ConnectionManager {
    private static Logger sLog = Logger.getInstance();
    private static ConnectionManager instance = null;
    /**
     * Receives message codes 1 to 8 from the notify methods below; it is bound to the looper of
     * the thread started in the constructor.
     */
    private ConnectionHandler messageHandler;
    /**
     * Used as the data channel only when UtilTools reports no auth message service.
     */
    private LegacyDataChannel legacyChannel = new LegacyDataChannel();
    /**
     * Chosen in connectDevice, either verifyManager or legacyChannel; every send, disconnect and
     * channel close in this class goes through it.
     */
    private DataChannel connectionHandler;
    /**
     * Starts at 1 and is overwritten by the peer's handshake reply; it selects the authentication
     * path and is stored with each connection record.
     */
    private int authMode;
    /**
     * Pin derived in the passive-match handshake case; notifyStartAuth reads it once and then
     * clears it.
     */
    private String mAuthCode;
    private AuthenManager authenManager = new AuthenManager();
    private VerifyManager verifyManager = new VerifyManager();
    /**
     * Chosen per connection from the peer's auth version: verifyManager for "2.0", authenManager
     * otherwise.
     */
    private Authenticator authHandler;
    private JsonCallback listener = null;
    private HiSightDevice connectDevice = null;
    /**
     * Sent with every notifyResult call, so fields gathered from the handshake and consultation
     * replies stay visible to the listener until connectDevice clears allowedAlways or they are
     * overwritten.
     */
    private JSONObject resultData = new JSONObject();
    /**
     * Set in connectDevice and cleared once by disconnectDevice; onConnectionException acts only
     * while this and authChannelConnected are both true.
     */
    private final AtomicBoolean deviceConnected = new AtomicBoolean(false);
    /**
     * Guards closeChannel so disconnectAuthChannel closes the channel at most once per
     * connectDevice call.
     */
    private final AtomicBoolean authChannelConnected = new AtomicBoolean(false);
    /**
     * Written only under lock, so a waiter on readyCondition sees a consistent value when
     * signalled.
     */
    private AtomicBoolean dbReady = new AtomicBoolean(false);
    /**
     * Trusted-peer records in use order: handleAuthResult appends new or refreshed records at the
     * end, so index 0 holds the least recently authenticated device. Guarded by recordsLock.
     */
    private List connectionRecords = new ArrayList();
    private final Object recordsLock = new Object();
    private final Lock lock = new ReentrantLock();
    private final Condition readyCondition = lock.newCondition();
    /**
     * initConnectionRecords does its work only when this reaches zero, that is, on the second call
     * after init.
     */
    private final AtomicInteger initCount = new AtomicInteger(2);
    /**
     * Shares the looper of messageHandler, so the timeout task and handled messages run one at a
     * time on the same thread.
     */
    private Handler workHandler;
    /**
     * Runs when the authentication timer expires: reports a fault, then queues a connection
     * exception with reason 9 as message 8 instead of acting on it directly.
     */
    private Runnable authTimeoutTask = () -> {
        sLog.e("HiSight-ConnectionManager", "handle authentication timeout!!!");
        this.reporter.reportCastPlusConnFault(2, 8, 0);
        notifyConnectionException(9);
    };
    private Context mContext;
    private DataBaseManager recordDb;
    private int sessionId;
    private DftManager reporter;

    /**
     * Starts a dedicated thread, with 10 passed as its priority, whose looper backs both handlers;
     * the default auth mode is 1 until a handshake reply changes it.
     */
    private ConnectionManager() {
        sLog.i("HiSight-ConnectionManager", "start ConnectionManager");
        HandlerThread handlerThread = new HandlerThread(
                "HiSight-ConnectionManager", 10);
        handlerThread.start();
        this.messageHandler = new ConnectionHandler(handlerThread.getLooper());
        this.workHandler = new Handler(handlerThread.getLooper());
        this.authMode = 1;
        this.reporter = DftManager.getInstance();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Resets the init counter to 2 and clears dbReady under the lock, so initConnectionRecords
     * must be called twice again before records are rebuilt. Stores the listener, context and
     * session id used by later messages, then starts both authenticators.
     */
    public final void init(Context context, int sessionId, JsonCallback jsonCallback) {
        sLog.i("HiSight-ConnectionManager", "init");
        this.initCount.set(2);
        this.listener = jsonCallback;
        this.mContext = context;
        this.sessionId = sessionId;
        this.lock.lock();
        try {
            this.dbReady.set(false);
        } finally {
            this.lock.unlock();
        }
        this.recordDb = DataBaseManager.getInstance(context);
        this.authenManager.init(context);
        this.authenManager.connectAuthService();
        this.verifyManager.initAuthentication(context);
    }

    public final void deInit() {
        sLog.i("HiSight-ConnectionManager", "deInit");
        this.authenManager.destroy();
        this.verifyManager.deInit();
    }

    /**
     * Decodes the bytes as UTF-8 JSON; returns null on null input or a parse failure, which the
     * caller treats as an empty message.
     */
    private static JSONObject convertJsonObject(byte[] data) {
        JSONObject jsonObject = null;
        if (data == null) {
            sLog.e("HiSight-ConnectionManager", "convertJsonObject, data is null");
        } else {
            String json = new String(data, StandardCharsets.UTF_8);
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException unused) {
                sLog.e("HiSight-ConnectionManager", "convertJsonObject, construct jsonData failed");
            }
        }
        return jsonObject;
    }

    /**
     * Builds the handshake payload: trust flags come from the chosen authHandler keyed on the
     * device's indication, so connectDevice must have set both connectDevice and authHandler. A
     * JSONException is logged and the partly filled object is still returned.
     */
    private JSONObject buildPhoneData(int kitAuthChoice) {
        JSONObject phoneData = new JSONObject();
        try {
            phoneData.put("triggerType", this.connectDevice.getTriggerType());
            phoneData.put("deviceName", Utils.getDeviceName(this.mContext));
            phoneData.put("currentTime", System.currentTimeMillis());
            phoneData.put("deviceIp", this.connectDevice.getLocalIpAddress());
            phoneData.put("isGenericTrusted", this.authHandler
                    .isPeerTrusted(1, this.connectDevice.getIndication()));
            phoneData.put("isPwdTrusted", this.authHandler
                    .isPeerTrusted(2, this.connectDevice.getIndication()));
            phoneData.put("isSameAccount", this.authHandler
                    .isPeerValid(this.connectDevice.getIndication()));
            phoneData.put("traceid", DftManager.getTraceIdString());
            phoneData.put("kitAuthChoice", kitAuthChoice);
            addAuthVersion(phoneData);
        } catch (JSONException e) {
            sLog.e("HiSight-ConnectionManager", " get phone data exception");
        }
        return phoneData;
    }

    /**
     * transferMode 1 and the session id are added only when the softbus service exists and the
     * debug property is true; otherwise the peer receives only authVersion.
     */
    private void addAuthVersion(JSONObject phoneData) throws JSONException {
        phoneData.put("authVersion", getAuthVersion());
        boolean propValue = SystemPropUtil.getBoolean("debug.castplus.softbus", false);
        sLog.d("HiSight-ConnectionManager", "softbus prop " + propValue);
        if (UtilTools.isSoftbusServiceExists() && propValue) {
            phoneData.put("transferMode", 1);
            phoneData.put("sessionId", this.sessionId);
        }
    }

    /**
     * Takes the device info of the first connect type present, in the order LAN, BLE, COAP. The
     * version is "2.0" only when that info carries a cast capability entry whose first byte has
     * bit 0x02 set; for example a first byte of 0x03 yields "2.0" and 0x01 yields "1.0".
     */
    private String getAuthVersion() {
        String authVersion = "1.0";
        Map deviceInfoMap = connectDevice.getDeviceInfo();
        DeviceInfo deviceInfo;
        if (deviceInfoMap.containsKey(ConnectType.LAN)) {
            deviceInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.LAN);
        } else if (deviceInfoMap.containsKey(ConnectType.BLE)) {
            deviceInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.BLE);
        } else {
            deviceInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.COAP);
        }

        if (deviceInfo != null && deviceInfo.getCustDataMap() != null) {
            byte[] capBytes = (byte[]) deviceInfo.getCustDataMap().get(Capability.CAST_PLUS);
            if (capBytes != null) {
                if ((capBytes[0] & 0x02) != 0) {
                    authVersion = "2.0";
                }
            }
        }
        return authVersion;
    }

    /**
     * Wraps the encrypted port and both encrypted addresses for the consultation message; the byte
     * arrays become JSON arrays of numbers. For auth version "2.0" the session key, device name
     * and retry count are added as well. Returns null if any put fails.
     */
    private JSONObject buildEncryptedData(String encryptedPort, byte[] source, byte[] sink) {
        JSONObject encryptedData = new JSONObject();
        try {
            // The encrypted port arrives as an ISO-8859-1 string, which maps each byte to exactly
            // one character, so the ciphertext bytes survive the string conversion unchanged.
            encryptedData.put("port", encryptedPort);
            JSONArray sourceJson = new JSONArray(source);
            JSONArray sinkJson = new JSONArray(sink);
            encryptedData.put("sourceIp", sourceJson);
            encryptedData.put("sinkIp", sinkJson);
            encryptedData.put("modelName", Build.MODEL);
            addAuthVersion(encryptedData);
            if (getAuthVersion().equals("2.0")) {
                byte[] sessionKey = this.connectDevice.getSessionKey();
                JSONArray sessionKeyJson = new JSONArray(sessionKey);
                encryptedData.put("sessionKey", sessionKeyJson);
                encryptedData.put("deviceName", Utils.getDeviceName(this.mContext));
                encryptedData.put("deviceCastSource", this.connectDevice.getRetryCount());
            }
        } catch (JSONException e) {
            sLog.e("HiSight-ConnectionManager", " get encrypted data exception");
            encryptedData = null;
        }
        return encryptedData;
    }

    /**
     * Header shared by every outgoing message; returns null if a put fails.
     */
    private static JSONObject buildSendHead(int operType) {
        JSONObject sendHead = new JSONObject();
        try {
            sendHead.put("version", "1.0");
            sendHead.put("operType", operType);
            // A fresh SecureRandom value per message, logged alongside the operType to match sent
            // messages in logs.
            sendHead.put("sequenceNumber", new SecureRandom().nextInt());
        } catch (JSONException e) {
            sLog.e("HiSight-ConnectionManager", " get send data Head exception");
            sendHead = null;
        }
        return sendHead;
    }

    /**
     * Adds the payload string to a new header under "data"; returns null if the header or the put
     * fails.
     */
    private JSONObject buildSendData(int operType, String data) {
        JSONObject sendData = null;
        JSONObject sendHead = buildSendHead(operType);
        if (sendHead != null) {
            try {
                sendHead.put("data", data);
                // getString converts the stored int to text, so this read does not throw for the
                // numeric sequence number.
                String seqNum = sendHead.getString("sequenceNumber");
                sLog.i("HiSight-ConnectionManager",
                        "CastSequenceNumber:" + seqNum + ",send oper type:" + operType);
                sendData = sendHead;
            } catch (JSONException e) {
                sLog.e("HiSight-ConnectionManager", " get send data exception");
            }
        }
        return sendData;
    }

    /**
     * Records the device, marks both device and auth channel as connected, and picks the channel
     * and the authenticator before opening the channel. Returns false at once for a null device,
     * leaving earlier state untouched.
     */
    public final boolean connectDevice(HiSightDevice device) {
        boolean result = false;
        if (device == null) {
            return result;
        }
        sLog.i("HiSight-ConnectionManager", "connectDevice");
        this.deviceConnected.set(true);
        this.authChannelConnected.set(true);
        this.connectDevice = device;
        this.reporter.setDeviceInfo(this.connectDevice);
        this.connectionHandler = UtilTools.isAuthMsgServiceExists() ? this.verifyManager : this.legacyChannel;
        // Clears the previous session's value so disconnectDeviceLocked falls back to its default
        // of true unless this session's handshake sets it.
        this.resultData.remove("allowedAlways");
        String authVersion = getAuthVersion();
        sLog.i("HiSight-ConnectionManager", "select mAuth, auth version " + authVersion);
        this.authHandler = authVersion.equals("2.0") ? this.verifyManager : this.authenManager;
        result = this.connectionHandler.connectDevice(device);
        return result;
    }

    private boolean sendData(byte[] data) {
        return this.connectionHandler.sendData(data);
    }

    /**
     * Sends operType 1 with the phone data; if the message cannot be built an empty byte array is
     * sent instead.
     */
    final boolean startHandshake(int kitAuthChoice) {
        boolean result;
        this.reporter.beginTrace("castplus handshake");
        JSONObject sendHandshakeData = buildSendData(1, buildPhoneData(kitAuthChoice).toString());
        result = sendData(sendHandshakeData == null ? new byte[0] : sendHandshakeData.toString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /**
     * Encrypts the port and the local and remote addresses with the session key stored by
     * handleAuthResult, then sends them as operType 3. Returns false and sends nothing if any
     * encrypted result is null or empty.
     */
    public final boolean sendConsultationInfo(int port) {
        boolean result = false;
        byte[] sessionKey = this.connectDevice.getSessionKey();
        byte[] encryptedPort = ApiUtil.encrypt(1, Utils.intToByteArray(port), sessionKey);
        byte[] encryptedLocalIp = ApiUtil.encrypt(1, this.connectDevice.getLocalIpAddress().getBytes(StandardCharsets.UTF_8), sessionKey);
        byte[] encryptedRemoteIp = ApiUtil.encrypt(1, this.connectDevice.getRemoteIpAddress().getBytes(StandardCharsets.UTF_8), sessionKey);
        if (encryptedPort == null || encryptedPort.length == 0) {
            sLog.e("HiSight-ConnectionManager", "port encrypt fail");
        } else if (encryptedLocalIp != null && encryptedRemoteIp != null && encryptedLocalIp.length != 0 && encryptedRemoteIp.length != 0) {
            sLog.i("HiSight-ConnectionManager", "send consultation info for the next job, " + connectDevice);
            JSONObject sendConsultationData = buildSendData(3, (Objects.requireNonNull(buildEncryptedData(new String(encryptedPort, StandardCharsets.ISO_8859_1), encryptedLocalIp, encryptedRemoteIp))).toString());
            result = sendData(sendConsultationData == null ? null : sendConsultationData.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            sLog.e("HiSight-ConnectionManager", "ip encrypt fail");
        }
        return result;
    }

    /**
     * Parses an incoming message and dispatches on operType. Returns false for unparsable data, a
     * failed handshake, or a consultation reply whose data is not JSON; unknown operTypes are
     * logged and return true.
     */
    public final boolean handleReceiveData(byte[] data) {
        boolean result = false;
        JSONObject parsedData = convertJsonObject(data);
        if (parsedData == null) {
            sLog.e("HiSight-ConnectionManager", "received data is empty!");
            this.reporter.reportCastPlusConnFault(0, 0, 0);
        } else {
            int operType = parsedData.optInt("operType");
            sLog.i("HiSight-ConnectionManager", "handleReceiveData, version: " + parsedData.optString("version") + ", operType: " + operType);
            String dataStr = parsedData.optString("data");
            switch (operType) {
                case 1:
                    result = handleHandshakeData(dataStr);
                    break;
                // Auth payloads are not handled here; they are forwarded as message 2 so
                // receiveAuthData runs them on the handler thread. An empty payload is dropped but
                // still counts as success.
                case 2:
                    result = true;
                    if (!TextUtils.isEmpty(dataStr)) {
                        byte[] messageData = dataStr.getBytes(StandardCharsets.UTF_8);
                        sLog.i("HiSight-ConnectionManager", "notifyReceiveAuthData");
                        Message msg = this.messageHandler.obtainMessage(2);
                        msg.getData().putByteArray("AUTHDATA", messageData);
                        msg.sendToTarget();
                    }
                    break;
                // Consultation reply: the data string must itself be JSON.
                case 3:
                    JSONObject consultJson;
                    try {
                        consultJson = new JSONObject(dataStr);
                    } catch (JSONException e) {
                        sLog.e("HiSight-ConnectionManager", "handle consult failed, no json data");
                        consultJson = null;
                    }
                    if (consultJson != null) {
                        // isVirginSink is written before any result is reported so the listener
                        // sees it with this consultation's outcome.
                        try {
                            resultData.put("isVirginSink",
                                    consultJson.optBoolean("isVirginSink", false));
                        } catch (JSONException e) {
                            sLog.w("HiSight-ConnectionManager",
                                    "handle consult failed, parse big data error");
                        }

                        // consultResult 0 first queues message 6, then reports 12; 9 reports a
                        // fault and queues a connection exception; any other value is forwarded to
                        // the listener unchanged.
                        int consultResult = consultJson.optInt("consultResult");
                        if (consultResult == 0) {
                            sLog.i("HiSight-ConnectionManager", "notifyDisconnectAuthChannel");
                            this.messageHandler.obtainMessage(6).sendToTarget();
                            notifyResult(12);
                            this.reporter.recordProjectionMode(2, 2);
                        } else if (consultResult == 9) {
                            this.reporter.reportCastPlusConnFault(4, 28, 0);
                            notifyConnectionException(9);
                        } else {
                            notifyResult(consultResult);
                        }

                        try {
                            // reset the flag as one connection happen
                            resultData.put("isVirginSink", false);
                        } catch (JSONException e) {
                            sLog.w("HiSight-ConnectionManager",
                                    "handle consult failed, init big data error");
                        }
                        DftManager.endTrace();
                        // The trace opened by startHandshake ends here, whatever the consult
                        // result was.
                        result = true;
                    }
                    break;
                default:
                    result = true;
                    sLog.w("HiSight-ConnectionManager", "invalid data");
                    break;
            }
        }
        return result;
    }

    /**
     * Handles the peer's handshake reply: copies descriptive fields into resultData, then either
     * stops on a busy peer, follows a kit authorization policy, or starts authentication by the
     * peer's authMode. Returns false when the data is not JSON or the mode or policy is not
     * handled.
     */
    private boolean handleHandshakeData(String data) {
        boolean result = true;
        JSONObject handShakeData;
        try {
            handShakeData = new JSONObject(data);
        } catch (JSONException e) {
            sLog.e("HiSight-ConnectionManager", "handleHandshakeData failed, no json data");
            handShakeData = null;
        }
        if (handShakeData == null) {
            return false;
        }
        try {
            // optString gives an empty string for missing keys, so absent fields are stored as
            // empty rather than skipped.
            this.resultData.put("packageName", handShakeData.optString("packageName"));
            this.resultData.put("castpluskitVersionName", handShakeData.optString("castpluskitVersionName"));
            this.resultData.put("productName", handShakeData.optString("productName"));
            this.resultData.put("productId", handShakeData.optString("productId"));
            // Defaults to true when missing; only an explicit false makes disconnectDeviceLocked
            // delete this device's trust record.
            this.resultData.put("allowedAlways", handShakeData.optBoolean("allowedAlways", true));
        } catch (JSONException e) {
            sLog.w("HiSight-ConnectionManager", "handleHandshakeData failed, parse big data error");
        }
        int handshakeResult = handShakeData.optInt("handshakeResult");
        // handshakeResult 4 is logged as a busy peer: report 4 and queue a disconnect. Any other
        // value reports 5 and continues.
        if (handshakeResult == 4) {
            sLog.w("HiSight-ConnectionManager", "remote device is busy");
            notifyResult(4);
            notifyDisconnectDevice();
        } else {
            notifyResult(5);
            // A reply carrying kitAuthStatus takes the kit authorization path; the authMode path
            // below is skipped.
            if (handShakeData.has("kitAuthStatus")) {
                if (handShakeData == null) {
                    sLog.e("HiSight-ConnectionManager", "handleKitAuthResult failed, null data");
                    result = false;
                } else {
                    int kitAuthStatus = handShakeData.optInt("kitAuthStatus");
                    int kitAuthPolicy = handShakeData.optInt("kitAuthPolicy");
                    sLog.i("HiSight-ConnectionManager", "handleKitAuthResult, auth status:" +
                            kitAuthStatus + ", auth policy:" + kitAuthPolicy);
                    // Policy 1 reports 15 and policy 2 reports 16; policy 4 sends a new handshake
                    // with kitAuthChoice 1; any other policy returns false.
                    switch (kitAuthPolicy) {
                        case 1:
                            notifyResult(15);
                            result = true;
                            break;
                        case 2:
                            notifyResult(16);

                            result = true;
                            break;
                        case 4:
                            result = this.startHandshake(1);
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            } else if (handShakeData == null) {
                sLog.e("HiSight-ConnectionManager", "handleAuthMode failed, null data");
                result = false;
            } else {
                // The peer's authMode replaces the stored one and drives the branch below, and
                // later setAuthData and receiveAuthData calls.
                this.authMode = handShakeData.optInt("authMode");
                sLog.i("HiSight-ConnectionManager", "handleAuthMode, authMode: " + this.authMode);
                this.reporter.setMode(this.authMode);
                this.reporter.recordProjectionMode(2, 1);
                int triggerType = handShakeData.optInt("triggerType", 0);
                // transferMode is applied to the device only when the peer sends it.
                if (handShakeData.has("transferMode")) {
                    sLog.i("HiSight-ConnectionManager", "transfer mode is" + handShakeData.optInt("transferMode"));
                    connectDevice.setTransferMode(handShakeData.optInt("transferMode"));
                }
                // In either mode a peer that already reports trust starts authentication with no
                // code; otherwise mode 1 branches on triggerType and mode 2 reports 8.
                switch (this.authMode) {
                    case 1:
                        if (handShakeData.optBoolean("isGenericTrusted")) {
                            notifyStartAuth(true, null);
                            result = true;
                        } else {
                            String salt = handShakeData.optString("salt");
                            boolean isConfirmed = handShakeData.optBoolean("isConfirmed");
                            String authData = this.connectDevice.getAuthData();
                            // Trigger types 0 and 3 report 7 if confirmed, else 6; type 1 derives
                            // a pin when confirmed and reports 22, else 6; type 2 starts
                            // authentication with the device's auth data; any other type reports
                            // 6.
                            switch (triggerType) {
                                case 0:
                                case 3:
                                    notifyResult(isConfirmed ? 7
                                            : 6);
                                    result = true;
                                    break;
                                case 1:
                                    if (isConfirmed) {
                                        if (!TextUtils.isEmpty(salt) && !TextUtils.isEmpty(authData)) {
                                            // The pin is kept in mAuthCode for a later
                                            // notifyStartAuth(false, null); if salt or auth data
                                            // is empty, no pin is stored but 22 is still reported.
                                            this.mAuthCode = PinCodeProducer.generatePinCode(authData, salt);
                                        } else {
                                            sLog.e("HiSight-ConnectionManager", "trigger type is passive match, but auth data or salt is null");
                                        }
                                    }
                                    notifyResult(isConfirmed ? 22
                                            : 6);
                                    result = true;
                                    break;
                                case 2:
                                    if (!TextUtils.isEmpty(authData)) {
                                        notifyStartAuth(false, authData);
                                        result = true;
                                    } else {
                                        sLog.e("HiSight-ConnectionManager", "trigger type is active match, but auth data is null");
                                    }
                                    break;
                                default:
                                    notifyResult(6);
                                    result = true;
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (handShakeData.optBoolean("isPwdTrusted")) {
                            notifyStartAuth(true, null);
                            result = true;
                        } else {
                            notifyResult(8);
                            result = true;
                        }
                        break;
                    default:
                        sLog.w("HiSight-ConnectionManager", "handleAuthMode, unhandled authMode: " + this.authMode);
                        result = false;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Sends a new handshake with kitAuthChoice 1; a send failure is turned into a connection
     * exception with reason 9.
     */
    public final void continueToAuth() {
        sLog.d("HiSight-ConnectionManager", "continueToAuth in");
        if (!startHandshake(1)) {
            sLog.e("HiSight-ConnectionManager", "continueToAuth failed");
            this.notifyConnectionException(9);
        }
    }

    /**
     * Sends the "AUTHDATA" bytes from the Bundle as an operType 2 message, decoded as UTF-8 for
     * the data field. Returns false when the Bundle or the bytes are missing.
     */
    final boolean sendAuthData(Bundle bundle) {
        boolean result = false;
        if (bundle == null) {
            sLog.w("HiSight-ConnectionManager", "through auth data is null!");
        } else {
            byte[] authData = BundleUtils.getByteArray(bundle, "AUTHDATA");
            if (authData == null) {
                sLog.w("HiSight-ConnectionManager", "through auth data is null!");
            } else {
                JSONObject sendData = buildSendData(2,
                        new String(authData, StandardCharsets.UTF_8));
                result = sendData(sendData == null ? null : sendData.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /**
     * Hands peer authentication bytes to the chosen authenticator with the current authMode and
     * the device's indication. Returns true as soon as the bytes are present; the authenticator
     * reports its outcome separately.
     */
    final boolean receiveAuthData(Bundle bundle) {
        boolean result = false;
        if (bundle == null) {
            sLog.w("HiSight-ConnectionManager", "receive auth msgData is null!");
        } else {
            byte[] authData = BundleUtils.getByteArray(bundle, "AUTHDATA");
            if (authData == null) {
                sLog.w("HiSight-ConnectionManager", "receive auth data is null!");
            } else {
                result = true;
                this.authHandler.processData(this.authMode, this.connectDevice.getIndication(), authData);
            }
        }
        return result;
    }

    /**
     * With no "AUTHCODE" in the Bundle the peer is authenticated without a pin; otherwise the pin
     * is passed on. Returns false only for a null Bundle.
     */
    final boolean setAuthData(Bundle bundle) {
        boolean result = true;
        if (bundle == null) {
            sLog.w("HiSight-ConnectionManager", " set auth data is null!");
            result = false;
        } else {
            String pinCode = BundleUtils.getString(bundle, "AUTHCODE");
            if (TextUtils.isEmpty(pinCode)) {
                this.authHandler.authenticatePeer(this.authMode, this.connectDevice.getIndication());
            } else {
                this.authHandler.authenticateWithPin(this.authMode, this.connectDevice.getIndication(), pinCode);
            }
        }
        return result;
    }

    /**
     * On success with a session key: stores the key, reports 0, and adds or refreshes this
     * device's connection record. Returns false only when the Bundle or the device is null; a
     * failed result or missing key changes nothing and returns true.
     */
    final boolean handleAuthResult(Bundle bundle) {
        boolean result = false;
        if (bundle == null || this.connectDevice == null) {
            sLog.w("HiSight-ConnectionManager", " auth result param is null!");
        } else {
            boolean authResult = BundleUtils.getBoolean(bundle, "AUTHRESULT", false);
            byte[] sessionKey = BundleUtils.getByteArray(bundle, "SESSIONKEY");
            if (authResult && sessionKey != null) {
                this.connectDevice.setSessionKey(sessionKey);
                notifyResult(0);
                this.reporter.setDeviceInfo(this.connectDevice);
                // The record is built from the display name and current authMode, and is looked up
                // in the list by equality.
                ConnectionRecord connectionRecord = new ConnectionRecord(this.connectDevice.getDisplayName(), this.authMode);
                synchronized (this.recordsLock) {
                    int indexOf = this.connectionRecords.indexOf(connectionRecord);
                    if (indexOf >= 0) {
                        sLog.i("HiSight-ConnectionManager", "updateCastplusConnectionRecord, record list size:" + this.connectionRecords.size());
                        ConnectionRecord record = (ConnectionRecord) this.connectionRecords.get(indexOf);
                        // On a successful update the record is moved to the end of the list,
                        // marking it most recently used; if the update fails the device's auth
                        // info is removed instead.
                        if (this.recordDb.updateCastplusConnectionRecord(this.connectDevice, record)) {
                            this.connectionRecords.remove(indexOf);
                            this.connectionRecords.add(record);
                        } else {
                            this.authHandler.removeAuthInfo(this.authMode, this.connectDevice.getDisplayName());
                        }
                    } else {
                        sLog.i("HiSight-ConnectionManager", "addCastplusConnectionRecord, record list size:" + this.connectionRecords.size());
                        Optional trustedPeers = this.authHandler.getTrustedPeers(this.authMode);
                        // With 31 or more trusted peers in this mode, the record at index 0, the
                        // least recently used, is removed from the list, the database and its
                        // authenticator before the new one is added. For example, 31 peers and
                        // records [A, B] evict A.
                        if (trustedPeers.isPresent() && ((List) trustedPeers.get()).size() >= 31) {
                            if (this.connectionRecords.isEmpty()) {
                                sLog.e("HiSight-ConnectionManager", "removeDeviceIfNeeded failed, no records");
                            } else {
                                sLog.i("HiSight-ConnectionManager", "trust peers has exceeded limit, remove the least use device");
                                ConnectionRecord record2 = (ConnectionRecord) this.connectionRecords.remove(0);
                                this.recordDb.deleteCastplusConnectionRecords(record2.getRecordId());
                                this.authHandler.removeAuthInfo(record2.getAuthMode(), record2.getDeviceId());
                            }
                        }
                        // If the database insert fails the new trust is removed again, so the
                        // authenticator does not keep a peer with no record.
                        Optional addCastplusConnectionRecord = this.recordDb.addCastplusConnectionRecord(this.connectDevice, this.authMode);
                        if (addCastplusConnectionRecord.isPresent()) {
                            this.connectionRecords.add(addCastplusConnectionRecord.get());
                        } else {
                            this.authHandler.removeAuthInfo(this.authMode, this.connectDevice.getDisplayName());
                        }
                    }
                }
                result = true;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Synchronized on the instance, so concurrent calls run one at a time. A failed channel
     * disconnect is reported as a fault but does not stop the allowedOnce cleanup below.
     */
    private synchronized void disconnectDeviceLocked() {
        if (this.connectDevice == null) {
            sLog.w("HiSight-ConnectionManager", "no current connect device");
        } else {
            sLog.d("HiSight-ConnectionManager", "start disconnect device");
            if (!this.connectionHandler.disconnectDevice()) {
                sLog.w("HiSight-ConnectionManager", "disconnect socket failed");
                this.reporter.reportCastPlusConnFault(1, 2, 0);
            }
            // allowedAlways false, set from the handshake reply, means trust was granted for this
            // session only, so the device's records are deleted on disconnect.
            if (!this.resultData.optBoolean("allowedAlways", true)) {
                String indication = this.connectDevice.getIndication();
                sLog.i("HiSight-ConnectionManager", "need delete allowedOnce record" + UtilTools.maskString(indication));
                this.removeDevice(indication);
            }
        }
    }

    /**
     * Does nothing with no device or when the channel was already closed; otherwise cancels the
     * timer before closing so a pending timeout cannot fire after the close.
     */
    final void disconnectAuthChannel() {
        if (this.connectDevice != null) {
            if (!this.authChannelConnected.get()) {
                sLog.i("HiSight-ConnectionManager", "current auth channel has disconnect");
            } else {
                sLog.i("HiSight-ConnectionManager", "disconnectAuthChannel");
                this.authChannelConnected.set(false);
                this.cancelAuthTimer();
                this.connectionHandler.closeChannel();
            }
        }
    }

    /**
     * Idempotent per connection: the first call clears deviceConnected and disconnects; later
     * calls only report 21 to the listener.
     */
    public final void disconnectDevice() {
        if (this.connectDevice == null) {
            sLog.e("HiSight-ConnectionManager", "no current connect device");
        } else if (!this.deviceConnected.get()) {
            sLog.i("HiSight-ConnectionManager", "current device have disconnected");
            this.notifyReportDisconnectCompleted();
        } else {
            sLog.i("HiSight-ConnectionManager", "disconnectDevice");
            this.deviceConnected.set(false);
            this.cancelAuthTimer();
            this.disconnectDeviceLocked();
        }
    }

    /**
     * Ignored once either flag is cleared, so a disconnect or closed auth channel suppresses later
     * exception reports. The disconnect happens before the reason is reported to the listener.
     */
    final void onConnectionException(int reason) {
        if (this.deviceConnected.get() && this.authChannelConnected.get()) {
            sLog.w("HiSight-ConnectionManager", "connectionException");
            this.disconnectDevice();
            this.notifyResult(reason);
        }
    }

    /**
     * Passes resultData with every code; with no listener the result is only logged.
     */
    private void notifyResult(int resultCode) {
        if (this.listener == null) {
            sLog.e("HiSight-ConnectionManager", "notifyResult, mListener is null");
        } else {
            this.listener.onResult(resultCode, this.resultData);
        }
    }

    /**
     * Unlike notifyResult, the listener receives null data here.
     */
    public final void notifyConnectionFailed(int reason) {
        if (this.listener != null) {
            sLog.i("HiSight-ConnectionManager", "notify connection failed, reason = " + reason);
            this.listener.onResult(reason, null);
        }
    }

    /**
     * Queues message 5 with arg1 set to -1.
     */
    public final void notifySendHandshakeData() {
        sLog.i("HiSight-ConnectionManager", "notifySendHandshakeData");
        Message msg = this.messageHandler.obtainMessage(5);
        msg.arg1 = -1;
        msg.sendToTarget();
    }

    public final void notifyConnecting() {
        PlayerSourceManager.getInstance()
                .reportHiSightStatus(connectDevice, ConnectionState.EStatus.CONNECTING, 0);
    }

    /**
     * Queues outgoing auth bytes as message 1 under "AUTHDATA", the key sendAuthData reads.
     */
    public final void notifySendAuthData(byte[] data) {
        sLog.i("HiSight-ConnectionManager", "notifySendAuthData");
        Message msg = this.messageHandler.obtainMessage(1);
        msg.getData().putByteArray("AUTHDATA", data);
        msg.sendToTarget();
    }

    /**
     * Queues message 3, carrying "AUTHCODE" only when a code is available; with no code
     * setAuthData authenticates without a pin.
     */
    public final void notifyStartAuth(boolean isVerifyCodeEmpty, String authData) {
        if (this.connectDevice == null) {
            sLog.w("HiSight-ConnectionManager", "current connect device is null");
        } else {
            sLog.i("HiSight-ConnectionManager", "notifyStartAuth");
            // When a code is expected but none is given, the pin stored by the passive-match
            // handshake is used and cleared, so it is consumed at most once; for example handshake
            // triggerType 1 confirmed, then notifyStartAuth(false, null) sends that pin.
            if (!isVerifyCodeEmpty && TextUtils.isEmpty(authData)) {
                authData = this.mAuthCode;
                this.mAuthCode = null;
            }
            Message msg = this.messageHandler.obtainMessage(3);
            if (!TextUtils.isEmpty(authData)) {
                msg.getData().putString("AUTHCODE", authData);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Queues message 4; "SESSIONKEY" and "AUTHCODE" are added only when present, and
     * handleAuthResult needs the session key to treat the result as a success.
     */
    public final void notifyAuthResult(boolean result, byte[] sessionKey, String authCode) {
        sLog.d("HiSight-ConnectionManager", "notifyAuthResult");
        Message msg = this.messageHandler.obtainMessage(4);
        msg.getData().putBoolean("AUTHRESULT", result);
        if (sessionKey != null) {
            msg.getData().putByteArray("SESSIONKEY", sessionKey);
        }
        if (!TextUtils.isEmpty(authCode)) {
            msg.getData().putString("AUTHCODE", authCode);
        }
        msg.sendToTarget();
    }

    public final void notifyDisconnectDevice() {
        sLog.d("HiSight-ConnectionManager", "notifyDisconnectDevice");
        this.messageHandler.obtainMessage(7).sendToTarget();
    }

    /**
     * Uses the same reason 9 as the authentication timer.
     */
    public final void notifyTimeout() {
        this.notifyConnectionException(9);
    }

    /**
     * The reason travels in arg1 of message 8.
     */
    public final void notifyConnectionException(int reason) {
        sLog.d("HiSight-ConnectionManager", "notifyConnectionException with reason: " + reason);
        Message msg = this.messageHandler.obtainMessage(8);
        msg.arg1 = reason;
        msg.sendToTarget();
    }

    public final void notifyReportDisconnectCompleted() {
        sLog.i("HiSight-ConnectionManager", "reportDisconnectCompleted");
        this.notifyResult(21);
    }

    /**
     * Cancelling first means a restart pushes the deadline back instead of leaving two timeout
     * tasks queued.
     */
    public final void startAuthTimer(long timeout) {
        // the timer always uses a fixed 10 s period
        this.cancelAuthTimer();
        this.workHandler.postDelayed(this.authTimeoutTask, 10000L);
    }

    public final void cancelAuthTimer() {
        this.workHandler.removeCallbacks(authTimeoutTask);
    }

    /**
     * Rebuilds the in-memory record list on the second call after init. Only records present both
     * in the authenticators and in the database are kept; trust entries with no database row are
     * removed from both authenticators, and database rows with no trust entry are deleted. Then
     * dbReady is set and readyCondition signalled.
     */
    public final void initConnectionRecords() {
        if (this.initCount.decrementAndGet() != 0) {
            sLog.i("HiSight-ConnectionManager", "wait another service init finish, now count is " + this.initCount.get());
        } else {
            synchronized (this.recordsLock) {
                this.connectionRecords.clear();
                List<ConnectionRecord> hiChainRecords = this.loadHiChainRecords();
                List dbRecords = this.recordDb.getCastplusConnectionRecords(0, false, 0);
                sLog.i("HiSight-ConnectionManager", "hichain size :" + hiChainRecords.size() + ", dbRecords size :" + dbRecords.size());
                // Example: trusted [A, B] and database [B, C] keep [B], remove A's auth info from
                // both authenticators, and delete C's row.
                if (!hiChainRecords.isEmpty() && !dbRecords.isEmpty()) {
                    for (ConnectionRecord record : hiChainRecords) {
                        int index = dbRecords.indexOf(record);
                        if (index >= 0) {
                            // Removing the matched row from dbRecords leaves only unmatched rows
                            // for the deletion loop below.
                            this.connectionRecords.add(dbRecords.remove(index));
                        } else if (!this.connectionRecords.contains(record)) {
                            this.authenManager.removeAuthInfo(record.getAuthMode(), record.getDeviceId());
                            this.verifyManager.removeAuthInfo(record.getAuthMode(), record.getDeviceId());
                        }
                    }
                    Iterator it = dbRecords.iterator();
                    while (it.hasNext()) {
                        this.recordDb.deleteCastplusConnectionRecords(((ConnectionRecord) it.next()).getRecordId());
                    }
                    sLog.i("HiSight-ConnectionManager", "initConnectionRecordsFromDb success, record size:" + this.connectionRecords.size());
                } else {
                    sLog.i("HiSight-ConnectionManager", "initConnectionRecordsFromDb, either hichain or database is empty.");
                    for (ConnectionRecord record2 : hiChainRecords) {
                        this.authenManager.removeAuthInfo(record2.getAuthMode(), record2.getDeviceId());
                        this.verifyManager.removeAuthInfo(record2.getAuthMode(), record2.getDeviceId());
                    }
                    this.recordDb.deleteCastplusConnectionRecords(0);
                }
            }
            sLog.i("HiSight-ConnectionManager", "database condition signal in.");
            // The signal is issued only after the list is built and the records lock released.
            this.lock.lock();
            try {
                this.dbReady.set(true);
                this.readyCondition.signal();
            } finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Collects trusted peers for modes 1 and 2 from both authenticators into records; a peer
     * trusted by both appears twice.
     */
    private List loadHiChainRecords() {
        List arrayList = new ArrayList();
        Optional<List<String>> users = this.authenManager.getTrustedPeers(1);
        if (users.isPresent()) {
            for (String deviceId : users.get()) {
                arrayList.add(new ConnectionRecord(deviceId, 1));
            }
        }
        users = this.authenManager.getTrustedPeers(2);
        if (users.isPresent()) {
            for (String deviceId : users.get()) {
                arrayList.add(new ConnectionRecord(deviceId, 2));
            }
        }

        Optional<List<String>> userIds = verifyManager.getTrustedPeers(1);
        if (userIds.isPresent()) {
            for (String deviceId : userIds.get()) {
                arrayList.add(new ConnectionRecord(deviceId, 1));
            }
        }

        userIds = verifyManager.getTrustedPeers(2);
        if (userIds.isPresent()) {
            for (String deviceId : userIds.get()) {
                arrayList.add(new ConnectionRecord(deviceId, 2));
            }
        }
        return arrayList;
    }

    /**
     * Returns a copy made under the lock, so callers can iterate without holding recordsLock.
     */
    public final List<String> getDeviceIds() {
        List<String> deviceIds = new ArrayList<>();
        synchronized (this.recordsLock) {
            for (ConnectionRecord record : (List<ConnectionRecord>) this.connectionRecords) {
                deviceIds.add(record.getDeviceId());
            }
        }
        return deviceIds;
    }

    /**
     * Connection details come only from verifyManager, whichever channel is in use.
     */
    public final ConnectInfo getConnectInfo() {
        return verifyManager.getConnectInfo();
    }

    /**
     * Removes every trust entry, database row and list entry for the given id. Nothing is removed
     * when neither authenticator reports any trusted peer, even if matching rows exist.
     */
    public final void removeDevice(String deviceId) {
        List hichainRecords = this.loadHiChainRecords();
        sLog.i("HiSight-ConnectionManager", "hichainRecords size = " + hichainRecords.size());
        if (!hichainRecords.isEmpty()) {
            Iterator it = hichainRecords.iterator();
            while (it.hasNext()) {
                ConnectionRecord record = (ConnectionRecord) it.next();
                if (deviceId.equals(record.getDeviceId())) {
                    this.authenManager.removeAuthInfo(record.getAuthMode(), record.getDeviceId());
                    verifyManager.removeAuthInfo(record.getAuthMode(), record.getDeviceId());
                }
            }
            // Removal uses the iterator, so deleting matching entries while walking the list does
            // not throw.
            synchronized (this.recordsLock) {
                Iterator it2 = this.connectionRecords.iterator();
                while (it2.hasNext()) {
                    ConnectionRecord connectRecord = (ConnectionRecord) it2.next();
                    if (deviceId.equals(connectRecord.getDeviceId())) {
                        DataBaseManager.getInstance(this.mContext).deleteCastplusConnectionRecords(connectRecord.getRecordId());
                        it2.remove();
                        sLog.i("HiSight-ConnectionManager", "has removed device info from Database and ConnectionRecords, id = " + ApiUtil.convertIdForPackage(deviceId));
                    }
                }
            }
        }
    }
}
