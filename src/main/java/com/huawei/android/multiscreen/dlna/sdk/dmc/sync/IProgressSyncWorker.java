package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;

/**
 * 播放进度同步接口
 */
public interface IProgressSyncWorker extends ISyncTaskWorker
{
    // 最后一次成功读取的进度
    @Override
    PositionInfo getLastValue();

    // 跳到指定位置
    boolean seek(int instanceId, int seekMode, int paraType, String target);

    // 停止进度同步
    void stopProcessSync();

    // 启动进度同步
    void startProcessSync();

    // 锁定进度同步
    boolean lockProcess();

    // 解锁进度同步
    void unlockProcess();

    // 通知开始播放的位置
    void notifyPlay(String relTime);

    // 通知跳转的位置（毫秒）
    void notifySeek(int value);

    // 获取播放位置
    PositionInfo getPositionInfo(int instanceId);

    // 同步一次进度
    @Override
    void runSync(int instanceId);
}
