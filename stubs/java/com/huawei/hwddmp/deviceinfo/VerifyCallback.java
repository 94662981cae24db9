package com.huawei.hwddmp.deviceinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor nearby SDK's device verification callback (a binder interface).
 */
public interface VerifyCallback extends IInterface {
    void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

    void onDeviceVerifyFail(String reason) throws RemoteException;

    abstract class Stub extends Binder implements VerifyCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
