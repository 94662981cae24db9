package com.huawei.android.airsharing.api;

import com.huawei.android.airsharing.api.NotificationInfo;

/** What the app-stream or DLNA player reports to the client that plays on it. */
interface AppPlayerListener {
    void onNotification(String key, in NotificationInfo info);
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
