/*
 * Callback that HwWelinkManager invokes, while holding its lock, with each device status.
 */
package com.huawei.android.airsharing.welink;

public interface WeLinkStatusListener {
    void onDevStatusChanged(HwWelinkManager.EWeLinkDevStatus status);
}
