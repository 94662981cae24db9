package com.huawei.android.app;

import android.util.Log;

/**
 * Stand-in for the phone vendor's activity manager extension (framework SDK, not served by any
 * registry). Here no vendor activity manager runs: notifiers are accepted but never called, and
 * there is no record of the last resumed activity.
 */
public final class ActivityManagerEx {
    private ActivityManagerEx() {
    }

    public static void registerHwActivityNotifier(IHwActivityNotifierEx notifier, String reason) {
        Log.d("ActivityManagerEx", "registerHwActivityNotifier " + reason);
    }

    public static void unregisterHwActivityNotifier(IHwActivityNotifierEx notifier) {
        Log.d("ActivityManagerEx", "unregisterHwActivityNotifier");
    }

    /**
     * An ActivityInfo on a device; null here.
     */
    public static Object getLastResumedActivity() {
        return null;
    }
}
