package com.huawei.android.os;

import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Stand-in for the phone vendor's service manager access (framework SDK): the platform's
 * ServiceManager; null when no such service runs.
 */
public final class ServiceManagerEx {
    private ServiceManagerEx() {
    }

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}
