/*
 * Handles the device-auth library's callbacks for the session owned by one AuthenManager, whose
 * fields it reads and writes directly. Each callback first checks that the session id equals the
 * owner's current sessionId and ignores any mismatch. Outgoing handshake bytes go to
 * ConnectionManager to be sent to the peer, and a returned session key is stored on the owner.
 * When an AUTHENTICATE or BIND operation finishes, the callback reports the result to
 * ConnectionManager with that key and the PIN. When the library asks for confirmation, the
 * callback answers with parameters chosen by operation type.
 */
package com.huawei.android.airsharing.hisight.auth;

import android.text.TextUtils;

import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.OperationCode;

/**
 * Registered on every OperationParameter that AuthenManager builds, so all its callbacks concern
 * the owner's single session.
 */
final class AuthCallback implements HwDevAuthCallback {
    /**
     * Shared owner whose sessionId, sessionKey, pinCode, authInProgress and stateReporter this
     * callback reads and changes.
     */
    private AuthenManager owner;

    AuthCallback(AuthenManager authenManager) {
        owner = authenManager;
    }

    /**
     * For AUTHENTICATE and BIND, this releases the owner's in-progress flag so a new
     * authentication can start, stops the timer that authTask started, and passes on success
     * (result == 0) with the stored key and PIN.
     */
    public final void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] retData) {
        if (TextUtils.isEmpty(sessionId) || !sessionId.equals(owner.sessionId)) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onOperationFinished sessionId is invalid");
            return;
        }
        AuthenManager.sLog.d("HiSight-AuthenManager", "onOperationFinished operationCode:" + operationCode.toString() +
                ",result:" + Integer.toHexString(result));
        if (operationCode.equals(OperationCode.AUTHENTICATE) || operationCode.equals(OperationCode.BIND)) {
            owner.authInProgress.set(false);
            ConnectionManager.getInstance().cancelAuthTimer();
            // The session key passed here is only set if onSessionKeyReturned ran earlier for this
            // session; otherwise it is whatever the owner holds, null after destroy.
            ConnectionManager.getInstance().notifyAuthResult(result == 0, owner.sessionKey,
                    owner.pinCode);
            // Clearing the PIN after reporting keeps a later operation from reusing it, because
            // authTask and onReceiveRequest read it again.
            owner.pinCode = null;
        }

        // This check runs for every operation code, not only AUTHENTICATE and BIND, and reports
        // any result other than 0 or 251658257 as a fault.
        if (result != 0 && result != 251658257) {
            owner.stateReporter.reportCastPlusConnFault(2, 7, result);
        }
    }

    /**
     * Returns true only when non-empty data for the current session was forwarded to
     * ConnectionManager for sending. Empty data or a foreign session returns false.
     */
    public final boolean onDataTransmit(String sessionId, byte[] data) {
        if (data == null || data.length == 0) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onDataTransmit:passthroughData param is invalid!");
            return false;
        } else if (TextUtils.isEmpty(sessionId) || !sessionId.equals(owner.sessionId)) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onDataTransmit sessionid is invalid");
            return false;
        } else {
            AuthenManager.sLog.d("HiSight-AuthenManager", "onDataTransmit:passthroughData len:" + data.length);
            ConnectionManager.getInstance().notifySendAuthData(data);
            return true;
        }
    }

    /**
     * Stores the key on the owner and does nothing else. Null or empty keys and keys for other
     * sessions are dropped with a warning.
     */
    public final void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
        if (sessionKey == null || sessionKey.length == 0) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onDataTransmit:onSessionKeyReturned param is invalid!");
        } else if (TextUtils.isEmpty(sessionId) || !sessionId.equals(owner.sessionId)) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onSessionKeyReturned sessionid is invalid");
        } else {
            AuthenManager.sLog.d("HiSight-AuthenManager", "onDataTransmit:onSessionKeyReturned sessionKey len" +
                    sessionKey.length);
            owner.sessionKey = sessionKey;
        }
    }

    /**
     * Returns null for a null code or a foreign session. For key agreement, register and bind, the
     * answer carries the owner's current PIN. For authenticate, it carries no PIN. The add, remove
     * and unbind codes get a zero last argument, and any other code gets a different first value.
     */
    public final ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode) {
        ConfirmParams confirmParam;
        if (operationCode == null) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onDataTransmit:onReceiveRequest param is invalid!");
            confirmParam = null;
        } else if (TextUtils.isEmpty(sessionId) || !sessionId.equals(owner.sessionId)) {
            AuthenManager.sLog.w("HiSight-AuthenManager", "onReceiveRequest sessionid is invalid");
            confirmParam = null;
        } else {
            AuthenManager.sLog.d("HiSight-AuthenManager", "onDataTransmit:onReceiveRequest=" + operationCode.toString());
            switch (operationCode) {
                case AUTH_KEY_AGREEMENT:
                case REGISTER:
                case BIND:
                    confirmParam = new ConfirmParams(-2147483642, owner.pinCode, 16);
                    break;
                case AUTHENTICATE:
                    confirmParam = new ConfirmParams(-2147483642, null, 16);
                    break;
                case ADD_AUTH_INFO:
                case REMOVE_AUTH_INFO:
                case UNBIND:
                    confirmParam = new ConfirmParams(-2147483642, null, 0);
                    break;
                default:
                    confirmParam = new ConfirmParams(-2147483643, null, 0);
                    break;
            }
        }
        return confirmParam;
    }
}
