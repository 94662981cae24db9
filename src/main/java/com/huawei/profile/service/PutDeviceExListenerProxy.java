/*
 * Holds the binder it is built with and returns it from asBinder, the only method its interface
 * declares.
 */
package com.huawei.profile.service;

import android.os.IBinder;

/**
 * PutDeviceExListener over a binder of another process.
 */
final class PutDeviceExListenerProxy implements PutDeviceExListener {
    private final IBinder remote;

    PutDeviceExListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
