package com.huawei.android.airsharing.api;

/**
 * The binder side of MessageListener, as the kit adapter names it: the same class as
 * DataCallbackStub.
 */
public abstract class RemoteCtrlEventProcessorStub extends DataCallbackStub {
}
