package com.huawei.profile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;


import java.util.List;

/**
 * Base of an app's service that the device-profile service calls with the device-info changes it
 * was subscribed to (subscribeDeviceInfo names this service's component). Each call carries a list
 * of changes, which reaches h.
 */
public abstract class a extends Service {
    /**
     * The contract of the change callback, shared with the device-profile service.
     */
    public static final String DESCRIPTOR = "com.huawei.profile.service.IDeviceInfoChangeListener";

    public static final int TRANSACTION_DEVICE_INFO_CHANGED = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder changeListener = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_DEVICE_INFO_CHANGED) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            h(data.createTypedArrayList(com.huawei.profile.subscription.deviceinfo.a.CREATOR));
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return changeListener;
    }

    /**
     * The changed devices, each a com.huawei.profile.subscription.deviceinfo.a.
     */
    protected abstract void h(List changedDevices);
}
