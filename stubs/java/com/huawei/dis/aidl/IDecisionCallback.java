package com.huawei.dis.aidl;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Stand-in for the reply side of the decision service contract.
 */
public interface IDecisionCallback extends IInterface {
    String DESCRIPTOR = "com.huawei.dis.aidl.IDecisionCallback";

    void onResult(Map result) throws RemoteException;
}
