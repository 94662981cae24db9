package com.huawei.dis.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the receiving side of the decision service's callback: the service's result map
 * arrives in onResult.
 */
public abstract class DecisionCallbackStub extends Binder implements IDecisionCallback {
    static final int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

    public DecisionCallbackStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public abstract void onResult(Map result) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_ON_RESULT) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Map result = new HashMap();
        data.readMap(result, getClass().getClassLoader());
        onResult(result);
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
