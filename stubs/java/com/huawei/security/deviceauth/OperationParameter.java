package com.huawei.security.deviceauth;

/**
 * Stand-in for the vendor device-authentication SDK's operation: the session and the callback
 * that hears of its progress.
 */
public class OperationParameter {
    private final SessionInfo sessionInfo;

    private HwDevAuthCallback callbackHandler;

    public OperationParameter(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public HwDevAuthCallback getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(HwDevAuthCallback callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
