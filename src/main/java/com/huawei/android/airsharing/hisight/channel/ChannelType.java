package com.huawei.android.airsharing.hisight.channel;

/**
 * Part of Request equality, and closeChannel selects connections by this value.
 */
public enum ChannelType {
    AUTH, // 认证
    RTSP, // 控制(信令交互)
    RTCP, // 码率通道
    VIDEO, // 视频
    AUDIO, // 音频
    CONTROL; // 控制

    private ChannelType() {
    }
}
