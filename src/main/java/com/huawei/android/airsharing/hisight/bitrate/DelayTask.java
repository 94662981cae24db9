/*
 * A java.util.concurrent.Delayed entry that expires a fixed time after it is created, measured on
 * the uptime clock, and orders itself by remaining delay.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.os.SystemClock;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

final class DelayTask implements Delayed {
    private final long time;

    DelayTask(long timeoutTime) {
        // Default delay time : 1 minute, the argument is not used
        this.time = SystemClock.uptimeMillis() + 60000;
    }

    public final long getDelay(TimeUnit unit) {
        // Converts the remaining milliseconds into the requested unit; the value goes negative
        // once the deadline has passed, which marks the entry as expired.
        long d = unit.convert(time - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        return d;
    }

    public final int compareTo(Delayed other) {
        return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public final boolean equals(Object o) {
        // Keeps identity equality, so compareTo can return 0 for two tasks while equals is false.
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    public final String toString() {
        return "DelayTask : " + time;
    }
}
