package com.huawei.profile.service;

import android.os.IInterface;

/**
 * The binder through which the device-profile service reports the result of syncDeviceInfo. The app passes none, so no
 * callback method is declared.
 */
public interface SyncDeviceInfoListener extends IInterface {
}
