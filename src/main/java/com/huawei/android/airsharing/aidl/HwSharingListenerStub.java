package com.huawei.android.airsharing.aidl;

import com.huawei.android.airsharing.client.PlayerCallbackStub;

/**
 * The binder side of ClientCallback, as the kit adapter names it: the same class as
 * client.PlayerCallbackStub.
 */
public abstract class HwSharingListenerStub extends PlayerCallbackStub {
}
