package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import com.huawei.android.airsharing.hisight.channel.Protocol;

// CHECKSTYLE:OFF
public interface RtspSessionListener {
    /**
     * rtsp请求通知
     *
     * @param rtspRequest 请求
     * @return 是否处理成功
     */
    boolean handleRequest(RtspMessage rtspRequest);

    /**
     * rtsp回应通知
     *
     * @param rtspResponse 回应
     * @return 是否处理成功
     */
    boolean handleResponse(RtspMessage rtspResponse);

    /**
     * 保活(M10)请求到时通知
     */
    void onKeepAliveDue();

    /**
     * 播放状态通知
     *
     * @param isPlay 是否在播放
     */
    void onPlayStateChanged(boolean isPlay);

    /**
     * 协议外部模块变更通知
     *
     * @param newProtocol 新的协议
     */
    void onProtocolChanged(Protocol newProtocol);
}
// CHECKSTYLE:ON
