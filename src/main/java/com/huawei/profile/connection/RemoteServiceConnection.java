package com.huawei.profile.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 *the connection to monitor the connection state of remote service
 */
final class RemoteServiceConnection implements ServiceConnection {

    private static final String HILOG_TAG = "RemoteServiceConnection";

    /**
     * Volatile so that a close made on another thread is seen by the connection callbacks.
     */
    volatile boolean closed;

    final RemoteServiceManager manager;

    RemoteServiceConnection(RemoteServiceManager manager) {
        this.manager = manager;
    }

    /**
     * callback when service is connected
     * @param name component name
     * @param binder return binder
     */
    @Override
    public final void onServiceConnected(ComponentName name, final IBinder binder) {
        // A bind that completes after close is never handed to the callback; the service is
        // unbound one second later instead.
        if (closed) {
            // the connection was already closed, so unbind the service after a 1 sec delay
            final RemoteServiceConnection self = this;
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(HILOG_TAG, "the service is already closed, unbindService");
                            manager.unbindService(self);
                        }
                    }, 1000);
            return;
        }
        // The binder is stored before notifying, so the callback can read manager.binder.
        manager.binder = binder;
        if (manager.callback != null) {
            manager.callback.onBinderReady(manager.binder);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Nothing to report if never connected or already closed; clearing binder keeps repeated
        // disconnects from notifying twice.
        if (manager.binder == null || closed) {
            return;
        }

        manager.binder = null;

        if (manager.callback != null) {
            manager.callback.onDisconnect();
        }

        Log.e(HILOG_TAG, "Connection to data service is disconnected unexpectedly.");
    }
}
