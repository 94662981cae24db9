package com.huawei.airsharing.api;

/**
 * The binder side of IKitPlayerService, the kit's entry to its player manager.
 */
public abstract class KitPlayerServiceStub extends IKitPlayerService.Stub {
}
