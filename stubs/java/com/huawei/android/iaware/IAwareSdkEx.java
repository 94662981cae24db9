package com.huawei.android.iaware;

import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the phone vendor's resource-awareness service (framework SDK). The service does not
 * run here: a callback is accepted and never called.
 */
public final class IAwareSdkEx {
    private IAwareSdkEx() {
    }

    public static void registerCallback(int resourceType, String name, IBinder callback) {
        Log.w("IAwareSdkEx", "registerCallback " + resourceType + " " + name + ": no service");
    }
}
