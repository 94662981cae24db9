package com.huawei.hwkitassistant.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Runs at most one pending Runnable per task id, and the id also serves as the Message what code.
 * A task is removed before it runs, so each posted task runs at most once.
 */
public class TaskHandler extends Handler {

    private ConcurrentMap<Integer, Runnable> tasks = new ConcurrentHashMap<>();

    /**
     * constructor for TaskHandler
     *
     * @param looper message loop of a Handler.
     */
    public TaskHandler(Looper looper) {
        super(looper);
    }

    /**
     * Execute a task after the given delay, replacing any pending task with the same identifier.
     *
     * @param taskId task identifier.
     * @param delayTime delay exec time.
     * @param task task will be exec.
     */
    public void postTask(int taskId, long delayTime, Runnable task) {
        // Without this, the older delayed message would still fire at its original time and run
        // the replacement task early.
        cancelTask(taskId);
        tasks.put(taskId, task);
        sendEmptyMessageDelayed(taskId, delayTime);
    }

    @Override
    public void handleMessage(Message msg) {
        if (tasks.containsKey(msg.what)) {
            // The task is removed before run(), so a task that reposts its own id from inside
            // run() is kept for the next message.
            Runnable runnable = tasks.remove(msg.what);
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * cancel a pending task.
     *
     * @param taskId task identifier
     * @return  true if cancel is success, else is fail.
     */
    public boolean cancelTask(int taskId) {
        boolean isCancelled = false;
        // Messages are removed only when a task was stored, so an unknown id returns false and
        // leaves the queue alone.
        if (tasks.remove(taskId) != null) {
            removeMessages(taskId);
            isCancelled = true;
        }
        return isCancelled;
    }
}
