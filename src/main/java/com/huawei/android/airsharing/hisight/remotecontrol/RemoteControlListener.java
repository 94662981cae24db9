package com.huawei.android.airsharing.hisight.remotecontrol;

/**
 * 远程控制回调接口
 *
 */
public interface RemoteControlListener {

    /**
     * 远程控制启动回调
     */
    void onStart();

    /**
     * 远程控制停止回调
     */
    void onStop();
}
