/*
 * Runs each bind or authentication as an Exchange held per instance under its session id, passing
 * JSON messages whose step is 1 (operation, user type, sender id, nonce), 2 (responder nonce,
 * proof, id), 3 (initiator proof) or -1 (a refusal or failure result); finish drops the exchange
 * and reports through the operation's callback. Trust keys and registrations are static, so every
 * instance in the process shares them, while the own id that isTrustPeer and deleteLocalAuthInfo
 * read is set only by isRegistered or registerNewUser for a user of kind 1. On success the
 * returned session key is the HMAC over "key" and both nonces, cut to the asked length clamped to
 * 16 to 32 bytes: a length of 8 gives 16 bytes, 64 gives 32.
 */
package com.huawei.security.deviceauth;

import android.content.Context;
import android.util.Log;

import com.huawei.android.airsharing.looper.Utils;
import com.huawei.hmskit.utils.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor device-authentication service (framework SDK). It binds two devices by
 * a PIN and authenticates devices bound before, through a challenge exchange whose messages the
 * caller carries to the peer ({@code onDataTransmit} out, {@code processReceivedData} in): the
 * initiator sends a nonce, the responder (asked for the PIN by {@code onReceiveRequest}) answers
 * with its nonce and an HMAC-SHA256 proof over both nonces, the initiator checks it and sends its
 * own proof. Both ends then derive the same session key; a bind also keeps that key as the trust
 * of the peer, for this device (the id of its registered own user). A wrong PIN fails the proof
 * check on both ends. Trust lives as long as the process.
 */
public final class HwDeviceAuthManager {
    public static final int ACCEPTED = 0x80000006;

    public static final int REJECTED = 0x80000005;

    public static final int ERROR_PROOF_MISMATCH = 0x0F000001;

    public static final int ERROR_NOT_TRUSTED = 0x0F000002;

    private static final String TAG = "DeviceAuthStandIn";

    /**
     * Own device id (hex) to user type to peer id (hex) to the key agreed at binding.
     */
    private static final Map<String, Map<String, Map<String, byte[]>>> TRUST = new ConcurrentHashMap<>();

    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private final HwDevAuthConnectionCallback connectionCallback;

    private final Map<String, Exchange> exchanges = new ConcurrentHashMap<>();

    private volatile String selfIdHex = "";

    private HwDeviceAuthManager(HwDevAuthConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    public static HwDeviceAuthManager getInstance(Context context, HwDevAuthConnectionCallback callback) {
        return new HwDeviceAuthManager(callback);
    }

    public void connectDeviceAuthService() {
        connectionCallback.onServiceConnected();
    }

    public void disconnectDeviceAuthService() {
        exchanges.clear();
    }

    public boolean isRegistered(UserInfo userInfo) {
        noteSelf(userInfo);
        return REGISTERED.contains(hex(userInfo.getId()) + "/" + userInfo.getUserType());
    }

    public int registerNewUser(UserInfo userInfo, int flags, String appId, String extInfo) {
        noteSelf(userInfo);
        REGISTERED.add(hex(userInfo.getId()) + "/" + userInfo.getUserType());
        return 0;
    }

    private void noteSelf(UserInfo userInfo) {
        if (userInfo.getType() == 1) {
            selfIdHex = hex(userInfo.getId());
        }
    }

    public int bindPeer(OperationParameter operation, String pin, int keyLength) {
        if (pin == null || pin.isEmpty()) {
            return REJECTED;
        }
        return start(operation, OperationCode.BIND, pin.getBytes(StandardCharsets.UTF_8), keyLength);
    }

    public int authenticatePeer(OperationParameter operation, String pin, int keyLength) {
        SessionInfo info = operation.getSessionInfo();
        byte[] trustKey = trustOf(hex(info.getSelfId()), info.getUserType()).get(hex(info.getPeerId()));
        if (trustKey == null) {
            return ERROR_NOT_TRUSTED;
        }
        return start(operation, OperationCode.AUTHENTICATE, trustKey, keyLength);
    }

    private int start(OperationParameter operation, OperationCode code, byte[] secret, int keyLength) {
        SessionInfo info = operation.getSessionInfo();
        Exchange exchange = new Exchange(operation, code, secret, keyLength, hex(info.getSelfId()));
        exchange.peerHex = hex(info.getPeerId());
        exchanges.put(info.getSessionId(), exchange);
        send(exchange, 1, "op", code.name(), "userType", info.getUserType(), "id",
                exchange.selfHex, "nonce", hex(exchange.selfNonce));
        return ACCEPTED;
    }

    public void processReceivedData(OperationParameter operation, byte[] data) {
        String sessionId = operation.getSessionInfo().getSessionId();
        try {
            JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
            int step = message.getInt("step");
            Exchange exchange = exchanges.get(sessionId);
            if (step == 1) {
                respond(operation, message);
            } else if (exchange == null) {
                Log.w(TAG, "no exchange for step " + step);
            } else if (step == -1) {
                finish(exchange, message.optInt("result", REJECTED), null);
            } else if (step == 2 && exchange.initiator) {
                exchange.peerNonce = Utils.hexToBytes(message.getString("nonce"));
                if (!exchange.proofMatches("responder", message.getString("proof"))) {
                    fail(exchange);
                    return;
                }
                send(exchange, 3, "proof", exchange.proof("initiator"));
                finish(exchange, 0, exchange.peerHex);
            } else if (step == 3 && !exchange.initiator) {
                if (exchange.proofMatches("initiator", message.getString("proof"))) {
                    finish(exchange, 0, exchange.peerHex);
                } else {
                    fail(exchange);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "bad auth data: " + e.getMessage());
        }
    }

    private void respond(OperationParameter operation, JSONObject request) throws JSONException {
        SessionInfo info = operation.getSessionInfo();
        OperationCode code = OperationCode.valueOf(request.getString("op"));
        String userType = request.optString("userType", info.getUserType());
        byte[] secret;
        ConfirmParams confirm = operation.getCallbackHandler().onReceiveRequest(info.getSessionId(), code);
        if (confirm == null || confirm.getConfirmation() != ACCEPTED) {
            secret = null;
        } else if (code == OperationCode.BIND) {
            secret = confirm.getPin() == null ? null : confirm.getPin().getBytes(StandardCharsets.UTF_8);
        } else {
            secret = trustOf(hex(info.getSelfId()), userType).get(request.getString("id"));
        }
        Exchange exchange = new Exchange(operation, code, secret, confirm == null ? 16 : confirm.getKeyLength(),
                hex(info.getSelfId()));
        exchange.initiator = false;
        exchange.userType = userType;
        exchange.peerHex = request.getString("id");
        exchange.peerNonce = Utils.hexToBytes(request.getString("nonce"));
        exchanges.put(info.getSessionId(), exchange);
        if (secret == null) {
            int result = code == OperationCode.BIND ? REJECTED : ERROR_NOT_TRUSTED;
            send(exchange, -1, "result", result);
            finish(exchange, result, null);
            return;
        }
        send(exchange, 2, "nonce", hex(exchange.selfNonce), "proof", exchange.proof("responder"),
                "id", exchange.selfHex);
    }

    private void fail(Exchange exchange) {
        send(exchange, -1, "result", ERROR_PROOF_MISMATCH);
        finish(exchange, ERROR_PROOF_MISMATCH, null);
    }

    private void send(Exchange exchange, int step, Object... fields) {
        JSONObject message = new JSONObject();
        try {
            message.put("step", step);
            for (int i = 0; i < fields.length; i += 2) {
                message.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            Log.w(TAG, "cannot build auth data");
            return;
        }
        exchange.operation.getCallbackHandler().onDataTransmit(exchange.sessionId(),
                message.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void finish(Exchange exchange, int result, String peerHex) {
        exchanges.remove(exchange.sessionId());
        HwDevAuthCallback callback = exchange.operation.getCallbackHandler();
        if (result == 0) {
            byte[] agreed = exchange.derive("key");
            if (exchange.code == OperationCode.BIND) {
                trustOf(exchange.selfHex, exchange.userType).put(peerHex, agreed);
            }
            callback.onSessionKeyReturned(exchange.sessionId(),
                    Arrays.copyOf(agreed, Math.max(16, Math.min(exchange.keyLength, agreed.length))));
        }
        callback.onOperationFinished(exchange.sessionId(), exchange.code, result, null);
    }

    public List<String> listTrustPeers(String appId, String userType, int type, byte[] selfId, boolean all) {
        return new ArrayList<>(trustOf(hex(selfId), userType).keySet());
    }

    public boolean isTrustPeer(UserInfo peer, String appId, boolean all) {
        return trustOf(selfIdHex, peer.getUserType()).containsKey(hex(peer.getId()));
    }

    public int deleteLocalAuthInfo(UserInfo peer) {
        return trustOf(selfIdHex, peer.getUserType()).remove(hex(peer.getId())) == null ? ERROR_NOT_TRUSTED : 0;
    }

    private static Map<String, byte[]> trustOf(String selfHex, String userType) {
        return TRUST.computeIfAbsent(selfHex, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(String.valueOf(userType), k -> new ConcurrentHashMap<>());
    }

    private static String hex(byte[] bytes) {
        return HexUtil.toHexString(bytes, false);
    }

    /**
     * One running bind or authentication, on one end.
     */
    private static final class Exchange {
        final OperationParameter operation;

        final OperationCode code;

        final byte[] secret;

        final int keyLength;

        final String selfHex;

        final byte[] selfNonce = new byte[16];

        boolean initiator = true;

        String userType;

        String peerHex;

        byte[] peerNonce;

        Exchange(OperationParameter operation, OperationCode code, byte[] secret, int keyLength, String selfHex) {
            this.operation = operation;
            this.code = code;
            this.secret = secret;
            this.keyLength = keyLength;
            this.selfHex = selfHex;
            this.userType = operation.getSessionInfo().getUserType();
            new SecureRandom().nextBytes(selfNonce);
        }

        String sessionId() {
            return operation.getSessionInfo().getSessionId();
        }

        byte[] derive(String label) {
            byte[] initiatorNonce = initiator ? selfNonce : peerNonce;
            byte[] responderNonce = initiator ? peerNonce : selfNonce;
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret, "HmacSHA256"));
                mac.update(label.getBytes(StandardCharsets.UTF_8));
                mac.update(initiatorNonce);
                return mac.doFinal(responderNonce);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException(e);
            }
        }

        String proof(String role) {
            return hex(derive(role));
        }

        boolean proofMatches(String role, String proof) {
            return MessageDigest.isEqual(derive(role), Utils.hexToBytes(proof));
        }
    }
}
