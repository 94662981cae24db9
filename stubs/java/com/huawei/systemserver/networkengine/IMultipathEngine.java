package com.huawei.systemserver.networkengine;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the phone vendor's multipath network engine (a system-server binder interface):
 * turns a package's multipath policy on or off and says whether multipath is supported.
 */
public interface IMultipathEngine extends IInterface {
    int enableMultipathPolicy(String packageName, String param, String netId, MultipathPolicy policy,
            String accessMethod, String apiName) throws RemoteException;

    int disableMultipathPolicy(String packageName, String param, String accessMethod, String apiName)
            throws RemoteException;

    int getMultipathSupported(String packageName, String accessMethod, String apiName) throws RemoteException;
}
