package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * Listener for changes of a renderer's vendor account id; DmcManager keeps the registered ones.
 */
public interface HuaweiIdChangedListener
{
}
