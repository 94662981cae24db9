package com.huawei.dis.aidl;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Stand-in for the service contract of the decision service app (com.huawei.recsys), another app
 * that is not rebuilt: one call that takes a request map and answers through the callback.
 */
public interface IDecisionService extends IInterface {
    String DESCRIPTOR = "com.huawei.dis.aidl.IDecisionService";

    void execute(Map request, IDecisionCallback callback) throws RemoteException;
}
