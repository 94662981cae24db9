package com.huawei.android.airsharing.api;

/**
 * The binder side of MessageListener, as the player manager's dispatcher names it.
 */
public abstract class DataCallbackStub extends MessageListener.Stub {
}
