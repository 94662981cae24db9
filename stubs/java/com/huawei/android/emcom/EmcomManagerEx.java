/*
 * One shared instance answers every call alike: it logs a warning naming the request with its
 * module or protocol, returns -1 and keeps no state, so calls in any order give the same results.
 */
package com.huawei.android.emcom;

import android.emcom.IConnectCallback;
import android.emcom.IOnehopCallback;
import android.emcom.OnehopSendDataPara;
import android.util.Log;

/**
 * Stand-in for the phone vendor's "onehop" near-field connection service (framework SDK). The
 * service does not run here: each request fails with -1 and no callback is ever made.
 */
public final class EmcomManagerEx {
    private static final int NO_SERVICE = -1;

    private static final EmcomManagerEx INSTANCE = new EmcomManagerEx();

    private EmcomManagerEx() {
    }

    public static EmcomManagerEx getInstance() {
        return INSTANCE;
    }

    public int onehopConnectDevice(String deviceId, String moduleName, int type, String extInfo) {
        return noService("onehopConnectDevice " + moduleName);
    }

    public int onehopDisconnectDevice(String deviceId, String moduleName, int type, String extInfo) {
        return noService("onehopDisconnectDevice " + moduleName);
    }

    public int onehopSendData(OnehopSendDataPara para) {
        return noService("onehopSendData " + para.moduleName);
    }

    public int onehopRegisterModule(String moduleName, IOnehopCallback callback) {
        return noService("onehopRegisterModule " + moduleName);
    }

    public int onehopStartDeviceFind(String moduleName, boolean isActive) {
        return noService("onehopStartDeviceFind " + moduleName);
    }

    public int onehopStopDeviceFind(String moduleName) {
        return noService("onehopStopDeviceFind " + moduleName);
    }

    public int onehopUnregisterModule(String moduleName) {
        return noService("onehopUnregisterModule " + moduleName);
    }

    public int registerDeviceStateManagerCb(String deviceId, String protocol, IConnectCallback callback) {
        return noService("registerDeviceStateManagerCb " + protocol);
    }

    public int unRegisterDeviceStateManagerCb(String deviceId, String protocol) {
        return noService("unRegisterDeviceStateManagerCb " + protocol);
    }

    public int notifyDeviceConnectState(String deviceId, String protocol, String state) {
        return noService("notifyDeviceConnectState " + protocol);
    }

    private static int noService(String request) {
        Log.w("EmcomManagerEx", request + ": no onehop service");
        return NO_SERVICE;
    }
}
