/*
 * Calls isReady at a fixed interval until it holds or the retries run out, and returns its final
 * value.
 */
package com.huawei.android.airsharing.looper;

import android.os.SystemClock;

/**
 * Polling waiters.
 */
public abstract class PollingWaiter {
    public abstract boolean isReady();

    public final boolean waitUntil(int retryTime, int sampleIntervalInMs) {
        while (!isReady()) {
            SystemClock.sleep(sampleIntervalInMs);
            // A count of 0 or 1 still sleeps once; 3 retries at 100 ms wait at most 300 ms.
            if (--retryTime <= 0) {
                break;
            }
        }
        return isReady();
    }
}
