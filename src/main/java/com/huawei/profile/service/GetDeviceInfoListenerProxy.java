/*
 * Holds the binder it is built with and returns it from asBinder, the only method its interface
 * declares.
 */
package com.huawei.profile.service;

import android.os.IBinder;

/**
 * GetDeviceInfoListener over a binder of another process.
 */
final class GetDeviceInfoListenerProxy implements GetDeviceInfoListener {
    private final IBinder remote;

    GetDeviceInfoListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
