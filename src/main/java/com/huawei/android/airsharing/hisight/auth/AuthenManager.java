/*
 * Drives peer authentication through the platform device-auth manager for one local device at a
 * time. init obtains the manager and builds two local identities from the device's UDID, and
 * connectAuthService starts the service connection. Once connected, connectionCallback registers
 * those identities and runs any authentication that was requested earlier. authenticatePeer and
 * authenticateWithPin allow one attempt at a time through authInProgress and build an
 * OperationParameter for a shared random session id. They then run authTask, which starts a timer
 * and calls bindPeer or authenticatePeer. AuthCallback reports the outcome and clears the flag,
 * while destroy resets all state.
 */
package com.huawei.android.airsharing.hisight.auth;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.os.BuildEx;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDevAuthConnectionCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationParameter;
import com.huawei.security.deviceauth.SessionInfo;
import com.huawei.security.deviceauth.UserInfo;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthenManager implements Authenticator {
    /**
     * Null until init and again after destroy; almost every public method returns early while it
     * is null.
     */
    HwDeviceAuthManager authManager;
    /**
     * Set only by the compareAndSet in the two authenticate methods. It is cleared by AuthCallback
     * when AUTHENTICATE or BIND finishes, and by destroy.
     */
    final AtomicBoolean authInProgress = new AtomicBoolean(false);
    UserInfo genericUserInfo;
    private HwDevAuthCallback authCallback = new AuthCallback(this);
    /**
     * Runs while holding lock so it cannot overlap registration in onServiceConnected or the
     * manager assignment in init. It does nothing unless the service is connected.
     */
    private Runnable authTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (lock) {
                if (!serviceConnected.get() || authManager == null) {
                    sLog.w("HiSight-AuthenManager", "now no connect hichain service");
                } else {
                    // Started before the call so that a call that never completes still times out;
                    // AuthCallback cancels it on finish.
                    ConnectionManager.getInstance().startAuthTimer(10000L);
                    int ret;
                    // The current pinCode chooses the call: empty means authenticate without a
                    // PIN, and any value means bind using that PIN.
                    if (TextUtils.isEmpty(pinCode)) {
                        ret = authManager.authenticatePeer(operationParam, null, 16);
                        sLog.d("HiSight-AuthenManager", "authenticatePeer is ret: " + Integer.toHexString(ret));
                    } else {
                        ret = authManager.bindPeer(operationParam, pinCode, 16);
                        sLog.d("HiSight-AuthenManager", "bindController is ret: " + Integer.toHexString(ret));
                    }
                    // Any return other than -2147483642 is treated as a failure to start. A fault
                    // is reported and ConnectionManager gets a timeout notice at once.
                    if (ret != -2147483642) {
                        stateReporter.reportCastPlusConnFault(2, 5, 0);
                        ConnectionManager.getInstance().notifyTimeout();
                    }
                }
            }
        }
    };
    /**
     * True from onServiceConnected until destroy; authTask and connectAuthService both check it.
     */
    final AtomicBoolean serviceConnected = new AtomicBoolean(false);
    private HwDevAuthConnectionCallback connectionCallback = new HwDevAuthConnectionCallback() {
        public final void onServiceDisconnected() {
            sLog.d("HiSight-AuthenManager", "onServiceDisconnected");
            // Because destroy sets the flag to false, only the first disconnect notice after a
            // connection tears down state.
            if (serviceConnected.get()) {
                destroy();
            }
        }

        public final void onServiceConnected() {
            sLog.d("HiSight-AuthenManager", "onServiceConnected");
            // Set before taking the lock so that the check below and a later authTask both see the
            // service as up.
            serviceConnected.set(true);
            synchronized (lock) {
                if (!serviceConnected.get() || authManager == null) {
                    sLog.w("HiSight-AuthenManager", "hichain service isn't connected");
                } else if (genericUserInfo == null || pwdUserInfo == null) {
                    sLog.w("HiSight-AuthenManager", "self info is null");
                } else {
                    int ret = 0;
                    // Each identity is registered only if it is not already known. ret is the sum
                    // of the return codes and stays 0 when no registration runs.
                    if (!authManager.isRegistered(genericUserInfo)) {
                        ret = 0 + authManager.registerNewUser(genericUserInfo, 0, null, null);
                    }
                    if (!authManager.isRegistered(pwdUserInfo)) {
                        ret += authManager.registerNewUser(pwdUserInfo, 0, null, null);
                    }
                    sLog.d("HiSight-AuthenManager", "registerNewUser:" + (ret == 0));
                }
            }
            ConnectionManager.getInstance().initConnectionRecords();
            // an authentication asked for before the service connected runs now
            if (authInProgress.get() && operationParam != null) {
                authTask.run();
            }
        }
    };
    /**
     * Set by init and used by both this class and AuthCallback to report connection faults.
     */
    DftManager stateReporter;
    /**
     * Guards access to authManager in init, authTask and onServiceConnected.
     */
    final Object lock = new Object();
    /**
     * Set only by authenticateWithPin, read by authTask and AuthCallback, and cleared after
     * AUTHENTICATE or BIND finishes and in destroy.
     */
    String pinCode;
    /**
     * Rebuilt by every processData and prepareOperation call. A non-null value together with
     * authInProgress marks an authentication waiting for the service.
     */
    OperationParameter operationParam;
    private String selfDeviceId;
    /**
     * Created once when first needed and reused by later operations until destroy. AuthCallback
     * rejects callbacks carrying any other id.
     */
    String sessionId;
    byte[] sessionKey;
    UserInfo pwdUserInfo;
    static Logger sLog = Logger.getInstance();

    /**
     * Only type 2 maps to "pwd". Every other value, for example 1 or 0, maps to "generic".
     */
    private static String getUserType(int authType) {
        return authType == 2 ? "pwd" : "generic";
    }

    /**
     * Setup happens only while authManager is null, so a repeated call just refreshes
     * stateReporter. If neither UDID source gives a value, no identities are built and
     * onServiceConnected skips registration.
     */
    public final void init(Context context) {
        String uid;
        if (authManager == null) {
            sLog.d("HiSight-AuthenManager", "initAuthentication");
            uid = BuildEx.getUDID();
            if (TextUtils.isEmpty(uid)) {
                uid = BuildEx.getHarmonyUDID();
            }
            // Identities are rebuilt only when the id changed, so the same device id keeps the
            // existing UserInfo objects.
            if (!TextUtils.isEmpty(uid) && !uid.equals(selfDeviceId)) {
                genericUserInfo = new UserInfo(getUserType(1), uid.getBytes(StandardCharsets.UTF_8), 1);
                pwdUserInfo = new UserInfo(getUserType(2), uid.getBytes(StandardCharsets.UTF_8), 1);
            }
            selfDeviceId = uid;
            synchronized (lock) {
                // Only obtains the manager with connectionCallback attached; the connection itself
                // starts in connectAuthService.
                authManager = HwDeviceAuthManager.getInstance(context, connectionCallback);
            }
        }
        stateReporter = DftManager.getInstance();
    }

    /**
     * Does nothing before init or once connected; the result arrives later through
     * connectionCallback.
     */
    public final void connectAuthService() {
        if (!serviceConnected.get() && authManager != null) {
            sLog.d("HiSight-AuthenManager", "connectDeviceAuthenService");
            authManager.connectDeviceAuthService();
        }
    }

    /**
     * Also runs on service disconnect. Afterwards authManager is null, so init must be called
     * again before any other operation works.
     */
    public final void destroy() {
        sLog.d("HiSight-AuthenManager", "destroy auth");
        serviceConnected.set(false);
        if (authManager != null) {
            authManager.disconnectDeviceAuthService();
            authManager = null;
        }
        authInProgress.set(false);
        genericUserInfo = null;
        pwdUserInfo = null;
        selfDeviceId = null;
        sessionId = null;
        sessionKey = null;
        pinCode = null;
        operationParam = null;
    }

    /**
     * Stores the id in the field as well as returning it. The 36 random bytes are rendered by
     * Arrays.toString as text such as "[12, -7, ...]".
     */
    private String getSessionId() {
        byte[] sessionIdBytes = new byte[36];
        new SecureRandom().nextBytes(sessionIdBytes);
        sessionId = Arrays.toString(sessionIdBytes);
        return sessionId;
    }

    @Override
    public final void processData(int authType, String dftpeerDeviceId, byte[] data) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
            return;
        }
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = getSessionId();
        }

        // Requires selfDeviceId and the peer id to be non-null, because both are converted to
        // UTF-8 bytes.
        SessionInfo sessionInfo = createSessionInfo(authType, dftpeerDeviceId);
        operationParam = new OperationParameter(sessionInfo);
        operationParam.setCallbackHandler(authCallback);
        authManager.processReceivedData(operationParam, data);
    }

    /**
     * Performs the same preparation as processData without sending data. The resulting
     * operationParam is what authTask uses.
     */
    private void prepareOperation(int authType, String peerDeviceId) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
            return;
        }

        if (TextUtils.isEmpty(sessionId)) {
            sessionId = getSessionId();
        }
        SessionInfo sessionInfo = createSessionInfo(authType, peerDeviceId);
        operationParam = new OperationParameter(sessionInfo);
        operationParam.setCallbackHandler(authCallback);
    }

    @Override
    public final void authenticateWithPin(int authType, String peerDeviceId, String pin) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
        } else if (TextUtils.isEmpty(peerDeviceId) || TextUtils.isEmpty(pin)) {
            sLog.e("HiSight-AuthenManager", "peerId or pin is empty");
        } else {
            // Only the caller that flips the flag from false to true proceeds; other calls are
            // logged and dropped until the flag is cleared.
            if (authInProgress.compareAndSet(false, true)) {
                pinCode = pin;

                prepareOperation(authType, peerDeviceId);

                // When the service is not yet connected, the prepared operation waits and
                // onServiceConnected runs authTask later.
                if (serviceConnected.get()) {
                    authTask.run();
                } else {
                    sLog.w("HiSight-AuthenManager", "connect auth service unfinished, pending bind");
                }
            } else {
                sLog.w("HiSight-AuthenManager", "now is wait authing...");
            }
        }
    }

    @Override
    public final void authenticatePeer(int authType, String peerDeviceId) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
        } else if (TextUtils.isEmpty(peerDeviceId)) {
            sLog.w("HiSight-AuthenManager", "peerDeviceId is null");
        } else if (authInProgress.compareAndSet(false, true)) {
            prepareOperation(authType, peerDeviceId);

            if (serviceConnected.get()) {
                authTask.run();
            } else {
                sLog.w("HiSight-AuthenManager", "connect auth service unfinished, auth bind");
            }
        } else {
            sLog.w("HiSight-AuthenManager", "now is wait authing...");
        }
    }

    @Override
    public final Optional getTrustedPeers(int deviceType) {
        if (authManager == null || TextUtils.isEmpty(selfDeviceId)) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null or self deviceId is null");
            return Optional.empty();
        }

        List peerDeviceIds = authManager.listTrustPeers(null, getUserType(deviceType), 0, selfDeviceId.getBytes(
                StandardCharsets.UTF_8), true);
        if (peerDeviceIds == null || peerDeviceIds.isEmpty()) {
            return Optional.empty();
        }

        List peerDeviceIdList = new ArrayList(peerDeviceIds.size());
        for (String peerDeviceId : (List<String>) peerDeviceIds) {
            peerDeviceIdList.add(Utils.hexToAscii(peerDeviceId));
        }
        return Optional.of(peerDeviceIdList);
    }

    @Override
    public final boolean isPeerTrusted(int targetDeviceType, String peerDeviceId) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
            return false;
        } else if (TextUtils.isEmpty(peerDeviceId) || peerDeviceId.length() > 64) {
            sLog.e("HiSight-AuthenManager", "invalid peerId");
            return false;
        } else {
            UserInfo authTargetUser = createUserInfo(targetDeviceType, peerDeviceId);
            return authManager.isTrustPeer(authTargetUser, null, true);
        }
    }

    @Override
    public final boolean isPeerValid(String peerDeviceId) {
        return false;
    }

    @Override
    public final void removeAuthInfo(int authType, String dftpeerDeviceId) {
        if (authManager == null) {
            sLog.w("HiSight-AuthenManager", "HiChain manager is null");
        } else {
            UserInfo authTargetUser = createUserInfo(authType, dftpeerDeviceId);
            if (authTargetUser != null) {
                int ret = authManager.deleteLocalAuthInfo(authTargetUser);
                sLog.d("HiSight-AuthenManager", "deleteLocalAuthInfo:" + (ret == 0));
            }
        }
    }

    /**
     * Returns null for null or over-length ids; callers must check for null.
     */
    private UserInfo createUserInfo(int authType, String dftpeerDeviceId) {
        if (dftpeerDeviceId == null || dftpeerDeviceId.length() > 64) {
            return null;
        }
        return new UserInfo(getUserType(authType), dftpeerDeviceId.getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Combines the shared sessionId, the user type and this device's and the peer's ids as UTF-8
     * bytes.
     */
    private SessionInfo createSessionInfo(int authType, String dftpeerDeviceId) {
        SessionInfo si = new SessionInfo(sessionId, getUserType(authType), selfDeviceId.getBytes(StandardCharsets.UTF_8),
                1, dftpeerDeviceId.getBytes(StandardCharsets.UTF_8), 0, null);

        return si;
    }
}
