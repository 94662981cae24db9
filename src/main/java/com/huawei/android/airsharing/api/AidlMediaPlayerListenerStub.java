package com.huawei.android.airsharing.api;

/**
 * The binder side of AppPlayerListener, as the kit adapter names it: the same class as
 * ListenerStub.
 */
public abstract class AidlMediaPlayerListenerStub extends ListenerStub {
}
