package com.huawei.airsharing.aidl;

/**
 * The binder side of IAidlKitPlayerManager.
 */
public abstract class AidlKitPlayerManagerStub extends IAidlKitPlayerManager.Stub {
}
