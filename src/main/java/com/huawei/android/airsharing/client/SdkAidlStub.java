package com.huawei.android.airsharing.client;

/**
 * The binder side of IAidlHwAuthenManager, the SDK's entry to the player manager.
 */
public abstract class SdkAidlStub extends IAidlHwAuthenManager.Stub {
}
