/*
 * Callback contract for device changes: a required per-type update hook and a connect-status hook
 * that does nothing unless overridden.
 */
package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.device.HuaweiDevice;

public interface DeviceEventListener {
    void onDeviceUpdate(int deviceType);

    default void onDeviceConnectStatus(HuaweiDevice deviceInfo, int subtype) {}
}
