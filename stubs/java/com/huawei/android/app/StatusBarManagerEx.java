package com.huawei.android.app;

import android.app.StatusBarManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the phone vendor's status bar extension (framework SDK). Collapsing goes to the
 * platform's StatusBarManager; the platform has no recent-apps call, so those are only logged.
 */
public final class StatusBarManagerEx {
    private StatusBarManagerEx() {
    }

    public static void collapsePanels(Context context) {
        Object manager = context.getSystemService(Context.STATUS_BAR_SERVICE);
        if (manager instanceof StatusBarManager) {
            ((StatusBarManager) manager).collapsePanels();
        }
    }

    public static void preloadRecentApps() throws RemoteException {
        Log.d("StatusBarManagerEx", "preloadRecentApps");
    }

    public static void toggleRecentApps() throws RemoteException {
        Log.d("StatusBarManagerEx", "toggleRecentApps");
    }
}
