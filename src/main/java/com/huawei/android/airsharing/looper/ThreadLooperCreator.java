/*
 * Starts a thread that runs a looper and blocks until that thread publishes the looper through a
 * shared static field and a semaphore. Synchronization keeps two concurrent builds from reading
 * each other's looper.
 */
package com.huawei.android.airsharing.looper;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Thread looper creator.
 */
public final class ThreadLooperCreator {
    static Looper looper;
    static Semaphore looperReady;

    static {
        // Starts with no permits, so acquire blocks until the runnable releases one.
        looperReady = new Semaphore(0);
    }

    public static synchronized Looper buildLooper() {
        Thread thread = new Thread(new LooperRunnable((byte) 0));
        thread.start();
        try {
            // If interrupted, the method returns whatever the shared field holds, without waiting
            // for the new thread.
            looperReady.acquire();
        } catch (InterruptedException e) {
            Log.e("ThreadLooperCreator", "buildLooper get a InterruptedException");
        }
        return looper;
    }

    public static synchronized void quitLooper(Looper looper) {
        looper.quit();
    }
}
