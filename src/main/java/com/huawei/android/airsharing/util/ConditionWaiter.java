package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.PollingWaiter;

/**
 * The older name of PollingWaiter: isReady() polled by waitUntil(retries, intervalMs).
 */
public abstract class ConditionWaiter extends PollingWaiter {
}
