package com.huawei.hwddmp.discover;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor nearby SDK's discovery callback (a binder interface).
 */
public interface IDiscoveryCallback extends IInterface {
    void onDiscoverySuccess(int subscribeId) throws RemoteException;

    void onDiscoverFailed(int errCode, String errMsg) throws RemoteException;

    void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException;

    abstract class Stub extends Binder implements IDiscoveryCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
