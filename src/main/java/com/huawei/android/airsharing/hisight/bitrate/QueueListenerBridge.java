/*
 * Forwards send-queue callbacks as messages to a BitrateFpsManager's handler, so the queue thread
 * only posts them and the handler's thread acts on them.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.os.Message;

final class QueueListenerBridge implements SendQueueListener {
    private BitrateFpsManager sender;

    QueueListenerBridge(BitrateFpsManager sender) {
        this.sender = sender;
    }

    public final void onQueueLevel(int checkLevel, int queueSize) {
        // Code 104 carries the level in arg1 and the queue size in arg2.
        Message message = sender.handler.obtainMessage(104, checkLevel, queueSize);
        sender.handler.sendMessage(message);
    }

    public final void onQueueEmpty() {
        Message message = sender.handler.obtainMessage(105, 0, 0);
        sender.handler.sendMessage(message);
    }
}
