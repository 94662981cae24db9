package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.PollingWaiter;

/**
 * Waits, polling, until checkCondition() holds or the time runs out.
 */
public abstract class HwConditionLock extends PollingWaiter {
    private static final int POLL_INTERVAL_MS = 50;

    public abstract boolean checkCondition();

    @Override
    public final boolean isReady() {
        return checkCondition();
    }

    /**
     * Returns true as soon as checkCondition() holds, false when it still fails after timeoutMs.
     */
    public boolean waitContidion(int timeoutMs) {
        return waitUntil(Math.max(1, timeoutMs / POLL_INTERVAL_MS), POLL_INTERVAL_MS);
    }
}
