package com.huawei.hwddmp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hwddmp.discover.ConnectInfo;

/**
 * Stand-in for the vendor nearby SDK's link callback (a binder interface) for a verified device.
 */
public interface IConnectCallback extends IInterface {
    void onConnected(int connectId, ConnectInfo connectInfo) throws RemoteException;

    void onConnectFailed(int errorCode, String reason) throws RemoteException;

    void onDisconnected(int connectId) throws RemoteException;

    abstract class Stub extends Binder implements IConnectCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
