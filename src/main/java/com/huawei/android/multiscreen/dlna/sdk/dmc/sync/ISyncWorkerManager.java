/*
 * Declares the manager that a DLNA controller calls to push media to a renderer and control it
 * (play, stop, pause, seek, volume), to read transport state, position and volume, and to register
 * listeners for state changes and sync failures. The perform* methods take one changed value each,
 * or a failure type with its message, matching the listener types registered here. Only the two
 * start overloads have default bodies, and both do nothing; every other method must be
 * implemented.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFaildMessage;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dmc.EPushResult;

/**
 * 同步任务管理接口
 */
public interface ISyncWorkerManager
{
    // 开启流程同步
    default void start()
    {
    }
    
    /**
     * Overload taking an interval; like start(), it does nothing unless an implementation
     * overrides it.
     */
    default void start(int interval)
    {
    }
    
    // 关闭
    void close();
    
    // 推送
    EPushResult push(final int port, final MediaInfo mediaInfo, final String dlnaToken, final boolean isLocal);
    
    // 播放
    boolean play(final int port);
    
    // 停止
    boolean stop();
    
    // 暂停
    boolean pause();
    
    // 获取播放状态
    TransportStateInfo getTransportInfo();
    
    // 获取当前播放状态
    TransportStateInfo getLastPlayState();
    
    // 获取播放位置
    PositionInfo getPositionInfo();
    
    // 获取音量
    VolumeInfo getVolume();
    
    // 设置音量
    boolean setVolume(final int volume);
    
    // 跳到指定位置
    boolean seek(final String position);
    
    // 启动流程同步
    void startProcessSync();
    
    // 停止流程同步
    void stopProcessSync();
    
    // 添加状态监听
    void addStateChangedListener(final PlayerStateChangedListener listener);
    
    // 移除状态监听
    void removeStateChangedListener(final PlayerStateChangedListener listener);
    
    // 添加同步失败监听
    void addFaildListener(final SyncFailedListener listener);
    
    // 移除同步失败监听
    void removeFaildListener(final SyncFailedListener listener);
    
    /**
     * Takes a full MediaInfo, whereas setLocalNextUri below takes only a URI string; both report
     * success as a boolean.
     */
    boolean setNextUri( MediaInfo mediaInfo);
    
    boolean setLocalNextUri(String uri);
    
    void performPositionChanged(PositionInfo position);
    
    void performMediaChanged(MediaInfo media);
    
    void performTransportStateChanged(TransportStateInfo transportState);
    
    void performVolumeChanged(VolumeInfo volume);
    
    void performFaild(ESyncFailedType type, SyncFaildMessage msg);
    
    /**
     * Counterpart to performPositionChanged, taking a position reading that did not change.
     */
    void onPositionUnchanged(PositionInfo position);
    
    /**
     * setCurrentMedia and getCurrentMedia hold the current media as a plain URI string, separate
     * from the MediaInfo passed to performMediaChanged.
     */
    void setCurrentMedia(String uri);
    
    String getCurrentMedia();
}
