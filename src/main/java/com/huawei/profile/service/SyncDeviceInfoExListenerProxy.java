/*
 * Holds the binder it is built with and returns it unchanged from asBinder, the single method
 * SyncCallback has.
 */
package com.huawei.profile.service;

import android.os.IBinder;

/**
 * SyncCallback over a binder of another process.
 */
final class SyncDeviceInfoExListenerProxy implements SyncCallback {
    private final IBinder remote;

    SyncDeviceInfoExListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
