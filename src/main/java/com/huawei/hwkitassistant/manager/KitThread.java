package com.huawei.hwkitassistant.manager;

import android.os.HandlerThread;

/**
 * Run the task in this thread.
 */
class KitThread extends HandlerThread {

    /**
     * Create an inner KitThread with the name from the input variable.
     *
     * @param name The KitThread name.
     */
    KitThread(String name) {
        // The looper exists only after start(). KitManager starts the thread before calling
        // getLooper().
        super(name);
    }
}
