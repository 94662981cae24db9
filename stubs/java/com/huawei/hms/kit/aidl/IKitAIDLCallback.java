package com.huawei.hms.kit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the reply side of the kit host app's service contract: the host answers a
 * kitAsyncCall by calling onResult on the binder that came with the request.
 */
public interface IKitAIDLCallback extends IInterface {
    String DESCRIPTOR = "com.huawei.hms.kit.aidl.IKitAIDLCallback";

    int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(KitDataBuffer response) throws RemoteException;

    /**
     * Receiving side, extended by the kit client's response callback.
     */
    abstract class Stub extends Binder implements IKitAIDLCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_ON_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onResult(data.readInt() != 0 ? KitDataBuffer.CREATOR.createFromParcel(data) : null);
            return true;
        }
    }
}
