/*
 * Measures accumulated running time with SystemClock.elapsedRealtime, which keeps counting during
 * deep sleep. start and stop mark running spans whose lengths add into totalTime, and
 * getElapsedTime adds the open span, if any, to that sum.
 */
package com.huawei.android.airsharing.stats.timing;

import android.os.SystemClock;

import com.huawei.android.airsharing.looper.Logger;

public final class Timer2 {
    static {
        Logger.init();
    }

    private final String mName;

    private long mUpdateTime;

    private long totalTime;

    private long loadedTime;

    private boolean running;

    public Timer2(String name) {
        mName = name;
    }

    /**
     * Adds the open span only while running and only once the clock has passed mUpdateTime. For
     * example, totalTime 500, started at 2000 and now 2300 gives 800.
     */
    private long computeElapsed(long current) {
        long elapsed = totalTime;
        if (running && (current > mUpdateTime)) {
            elapsed += current - mUpdateTime;
        }
        return elapsed;
    }

    public final long getElapsedTime() {
        return computeElapsed(SystemClock.elapsedRealtime());
    }

    public final boolean isRunning() {
        return running;
    }

    public final void start() {
        if (running) {
            return; // already running
        }
        running = true;
        mUpdateTime = SystemClock.elapsedRealtime();
    }

    public final void stop() {
        if (!running) {
            return; // already stopped
        }
        totalTime = computeElapsed(SystemClock.elapsedRealtime());
        running = false;
    }

    /**
     * While running, the span start moves to now, so timing restarts from zero without stopping.
     */
    public final void reset() {
        totalTime = 0;
        loadedTime = 0;
        if (running) {
            mUpdateTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final String toString() {
        return " [Timer " + mName + "]  isRunning" + running + " isSuspend" + false + " mTotalTime:"
            + totalTime + " mLoadedTime:" + loadedTime + " CurrentTime:" + getElapsedTime();
    }
}
