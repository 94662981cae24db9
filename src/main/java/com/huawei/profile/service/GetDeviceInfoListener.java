package com.huawei.profile.service;

import android.os.IInterface;

/**
 * The binder through which the device-profile service reports the device info asked for with getDeviceInfo. The app passes none, so no
 * callback method is declared.
 */
public interface GetDeviceInfoListener extends IInterface {
}
