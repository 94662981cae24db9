package com.huawei.android.airsharing.screen;

/**
 * Source-side event receiver. ScreenEngineServerJni.EngineEventCB passes the engine's event type
 * and message through unchanged.
 */
public interface IOnSourceEngineEventListener {
    /**
     * deal EngineEvent callback, fired by Engine module
     * @param type event type
     * @param msg message
     */
    public void onDealNowSharingJniCallback(int type, String msg);
}
