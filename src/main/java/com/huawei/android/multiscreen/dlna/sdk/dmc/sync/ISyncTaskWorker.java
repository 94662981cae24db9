/*
 * Minimal contract for a sync task: run it and read its last result.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

/**
 * 同步任务执行接口
 */
public interface ISyncTaskWorker
{
    default void runSync(int time){};
    
    Object getLastValue();
}
