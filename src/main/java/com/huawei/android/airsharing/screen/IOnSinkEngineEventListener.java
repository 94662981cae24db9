package com.huawei.android.airsharing.screen;

/**
 * Sink-side event receiver. ScreenEngineClientJni passes the engine's event type and message
 * through unchanged.
 */
public interface IOnSinkEngineEventListener {
    /**
     * deal Event callback, fired by Engine module
     * @param type event type
     * @param msg message
     */
    public void onDealNowSharingJniCallback(int type, String msg);
}
