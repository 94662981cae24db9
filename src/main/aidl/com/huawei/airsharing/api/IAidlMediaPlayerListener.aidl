package com.huawei.airsharing.api;

import com.huawei.airsharing.api.NotificationInfo;

/** A kit client's player listener: the kit side of AppPlayerListener. */
interface IAidlMediaPlayerListener {
    void onStateChanged(in NotificationInfo info);
    void onMediaItemChanged(in NotificationInfo info);
    void onError(in NotificationInfo info);
    void onBufferedPositionChanged(int position);
    void onPositionChanged(int position);
    void onRateChanged(float rate);
    void onRepeatModeChanged(String repeatMode);
    void onVolumeChanged(int volume);
    void onVolumeMutedChanged(boolean muted);
}
