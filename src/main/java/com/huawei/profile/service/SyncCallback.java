package com.huawei.profile.service;

import android.os.IInterface;

/**
 * The binder through which the device-profile service reports the result of syncDeviceInfoEx. The app passes none, so no
 * callback method is declared.
 */
public interface SyncCallback extends IInterface {
}
