package com.huawei.hms.kit.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the kit host app's service contract (action com.huawei.hms.kit.kitservice): one
 * one-way call that takes a JSON request and answers through the callback binder. The kit host
 * itself is another app's sign-in and app-signature service and is not rebuilt: nothing here
 * serves this contract, so the kit client finds no host and vouches for no app.
 */
public interface IKitAIDLInvoke extends IInterface {
    String DESCRIPTOR = "com.huawei.hms.kit.aidl.IKitAIDLInvoke";

    int TRANSACTION_KIT_ASYNC_CALL = IBinder.FIRST_CALL_TRANSACTION;

    void kitAsyncCall(KitDataBuffer request, IKitAIDLCallback callback) throws RemoteException;

    /**
     * Client side of the contract: the proxy over a host binder.
     */
    abstract class Stub {
        public static IKitAIDLInvoke asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IKitAIDLInvoke) {
                return (IKitAIDLInvoke) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements IKitAIDLInvoke {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void kitAsyncCall(KitDataBuffer request, IKitAIDLCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_KIT_ASYNC_CALL, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
