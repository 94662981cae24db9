package com.huawei.android.airsharing.api;

/**
 * The binder side of AppPlayerListener, as the player manager's dispatcher names it.
 */
public abstract class ListenerStub extends AppPlayerListener.Stub {
}
