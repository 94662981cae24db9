package com.huawei.android.multiscreen.dlna.sdk.networkmanager;

/**
 * How DLNA behaves when the network it runs on changes; DlnaManager keeps the one the app sets.
 */
public interface DlnaNetworkPolicy
{
}
