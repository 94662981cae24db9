package com.huawei.profile.connection;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds the device-profile service and hands its binder to the callback. One binding at a time:
 * binding again closes the previous one.
 */
public final class RemoteServiceManager {
    /**
     * The device-profile service of the system.
     */
    public static final String SERVICE_PACKAGE = "com.huawei.profile";

    public static final String SERVICE_ACTION = "com.huawei.profile.action.BIND_PROFILE_SERVICE";

    private static final String HILOG_TAG = "RemoteServiceManager";

    private final Context context;

    private RemoteServiceConnection connection;

    IBinder binder;

    BinderCallback callback;

    public RemoteServiceManager(Context context) {
        this.context = context;
    }

    /**
     * False when the service cannot be bound.
     */
    public synchronized boolean bind(BinderCallback callback) {
        close();
        this.callback = callback;
        connection = new RemoteServiceConnection(this);
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return true;
            }
        } catch (SecurityException e) {
            Log.e(HILOG_TAG, "bind profile service denied");
        }
        Log.e(HILOG_TAG, "bind profile service failed");
        close();
        return false;
    }

    /**
     * A connection that comes up after this is unbound by RemoteServiceConnection itself.
     */
    public synchronized void close() {
        if (connection != null) {
            connection.closed = true;
            unbindService(connection);
            connection = null;
        }
        binder = null;
    }

    void unbindService(ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.w(HILOG_TAG, "profile service is not bound");
        }
    }
}
