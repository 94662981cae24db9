package com.huawei.android.airsharing.hisight.playercontrol;

/**
 * 播放器监听器
 *
 */
public interface PlayerControlListener {
    /**
     * 播放器事件回调
     * @param event 事件类型
     * @param value 参数
     * @param extra 扩展字段
     */
    void onEvent(int event, int value, String extra);
}
