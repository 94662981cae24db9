package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;

/**
 * 音量同步接口
 */
public interface IVolumeSyncWorker extends ISyncTaskWorker
{
    // 获取音量
    VolumeInfo getVolumeInfo(int instanceId, int channel);

    // 设置音量
    boolean setVolume(int instanceId, int channel, int volume);
}
