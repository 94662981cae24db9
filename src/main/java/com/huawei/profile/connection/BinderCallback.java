package com.huawei.profile.connection;

import android.os.IBinder;

/**
 * the callback to inform the binder state
 */
public interface BinderCallback {
    /**
     * Called only while the connection is open, with the binder just received.
     */
    void onBinderReady(IBinder binder);

    void onDisconnect();
}
