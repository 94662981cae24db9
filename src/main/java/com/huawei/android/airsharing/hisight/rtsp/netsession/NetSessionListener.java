/*
 * Receives NetSession events: connection with its protocol, received bytes, errors flagged by
 * channel origin, and closes flagged normal or abnormal.
 */
package com.huawei.android.airsharing.hisight.rtsp.netsession;

import com.huawei.android.airsharing.hisight.channel.Protocol;

public interface NetSessionListener {
    void onClosed(boolean normally);

    void onConnected(Protocol protocol);

    void onDataReceived(byte[] data);

    void onError(boolean channelError, String reason);
}
