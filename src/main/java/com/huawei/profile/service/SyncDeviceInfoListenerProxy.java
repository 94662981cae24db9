/*
 * Holds the binder it is built with and returns it unchanged from asBinder, the single method its
 * interface has.
 */
package com.huawei.profile.service;

import android.os.IBinder;

/**
 * SyncDeviceInfoListener over a binder of another process.
 */
final class SyncDeviceInfoListenerProxy implements SyncDeviceInfoListener {
    private final IBinder remote;

    SyncDeviceInfoListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
