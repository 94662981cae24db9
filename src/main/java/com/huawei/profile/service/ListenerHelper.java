package com.huawei.profile.service;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The binder through which the device-profile service reports the device info lists of
 * getDeviceInfoList and getDeviceInfoListWithExtra. The app passes none, so no callback method is
 * declared.
 */
public interface ListenerHelper extends IInterface {
    String DESCRIPTOR = "com.huawei.profile.service.ListenerHelper";

    /**
     * The local listener itself, a wrapper of a remote binder, or null for no binder.
     */
    static ListenerHelper asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ListenerHelper) {
            return (ListenerHelper) local;
        }
        return () -> binder;
    }
}
