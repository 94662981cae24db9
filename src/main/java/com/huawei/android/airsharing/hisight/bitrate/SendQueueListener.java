package com.huawei.android.airsharing.hisight.bitrate;

public interface SendQueueListener {
    /**
     * SenderQueue passes 1, 3 or 5 as fill rises, plus the packet count.
     */
    void onQueueLevel(int checkLevel, int queueSize);

    void onQueueEmpty();
}
