package com.huawei.android.airsharing.client;

/**
 * The binder side of ClientCallback, as the player manager's dispatcher names it.
 */
public abstract class PlayerCallbackStub extends ClientCallback.Stub {
}
