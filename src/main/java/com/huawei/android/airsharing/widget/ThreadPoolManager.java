/*
 * Runs background tasks on one shared pool and keeps their futures so they can be cancelled
 * together. execute is static and locked on the class: it rebuilds the pool if it has been shut
 * down, submits the task, and, under the instance's lock, drops finished futures before recording
 * the new one. cancelAll cancels every pending future without interrupting, so running tasks
 * finish while queued ones never start, then empties the list. getMainHandler returns a handler
 * bound to the main thread's looper.
 */
package com.huawei.android.airsharing.widget;

import android.os.Handler;
import android.os.Looper;

import com.huawei.android.airsharing.looper.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {
    private static Logger sLog = Logger.getInstance();

    private static final ThreadPoolManager sInstance = new ThreadPoolManager();

    private static ExecutorService executor = createExecutor();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private List futures;

    /**
     * Constructor: Private constructor.
     */
    private ThreadPoolManager() {
        futures = new ArrayList(10);
    }

    /**
     * Get the current instance.
     *
     * @return current instance
     */
    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    /**
     * Execute a task.
     *
     * @param task
     *                     the task to execute
     */
    public static synchronized void execute(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            sLog.i("Hisight-ThreadPoolManager", "executor is null, build a new executor.");
            executor = createExecutor();
        }
        Future future = executor.submit(task);
        synchronized (sInstance) {
            // Finished tasks are forgotten, so the list holds only work cancelAll can still stop.
            sInstance.futures.removeIf(done -> ((Future) done).isDone());
            sInstance.futures.add(future);
        }
    }

    public final void cancelAll() {
        synchronized (this) {
            if (!executor.isShutdown()) {
                synchronized (this) {
                    for (Object future1 : futures) {
                        Future future = (Future) future1;
                        if (!future.isDone()) {
                            future.cancel(false);
                        }
                    }
                }
                futures.clear();
            }
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private static ExecutorService createExecutor() {
        // Core and maximum sizes are both 10 and the queue is unbounded, so at most ten tasks run
        // at once and the rest wait in order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10,
                10,
                10L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Lets even core threads end after 10 seconds idle, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
