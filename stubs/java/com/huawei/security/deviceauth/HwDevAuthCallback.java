package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's operation callback: data to pass to the
 * peer, the agreed session key, the end of an operation, and the question whether to accept a
 * peer's request (with the PIN to use).
 */
public interface HwDevAuthCallback {
    void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] returnData);

    boolean onDataTransmit(String sessionId, byte[] data);

    void onSessionKeyReturned(String sessionId, byte[] sessionKey);

    ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode);
}
