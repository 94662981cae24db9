package com.huawei.dis.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the client side of the decision service contract: the proxy over the service's
 * binder.
 */
public final class DecisionServiceStub {
    static final int TRANSACTION_EXECUTE = IBinder.FIRST_CALL_TRANSACTION;

    private DecisionServiceStub() {
    }

    public static IDecisionService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(IDecisionService.DESCRIPTOR);
        if (local instanceof IDecisionService) {
            return (IDecisionService) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy implements IDecisionService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void execute(java.util.Map request, IDecisionCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IDecisionService.DESCRIPTOR);
                data.writeMap(request);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                remote.transact(TRANSACTION_EXECUTE, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
