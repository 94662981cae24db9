/*
 * Declares the per-port operations a worker uses to drive a DLNA renderer: pushing media, reading
 * transport state, play, stop and pause, and fetching protocol info, each addressed by the
 * renderer's port. Because it extends ISyncTaskWorker, implementers also provide getLastValue.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.dmc.EPushResult;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;

/**
 * 媒体状态同步接口
 */
public interface IPlayerStateWorker extends ISyncTaskWorker
{
    // 推送操作
    EPushResult push(final int port, final MediaInfo mediaInfo, final String dlnaToken, final boolean isLocal);
    
    // 获取播放状态
    TransportStateInfo getPlayerState(final int port);
    
    // 播放操作
    boolean play(final int port);
    
    // 停止操作
    boolean stop(final int port);
    
    // 暂停操作
    boolean pause(final int port);
    
    /**
     * Overloads the inherited runSync(int) with a port and a delay; unlike that one, it has no
     * default body, so every implementer must supply it.
     */
    void runSync(int port, int delay);
    
    /**
     * 获取协议信息
     *
     * @param port 端口
     * @return DLNAProtocolInfo
     */
    public DLNAProtocolInfo getProtocolInfo(int port);
}
