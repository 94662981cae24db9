package com.huawei.hwddmp.authmsgservice;

/**
 * Stand-in for the vendor nearby SDK's auth channel listener.
 */
public interface IAuthMsgListener {
    void onChannelOpened(long channelId, String channelInfo, String peerUdid, boolean isInitiator);

    void onChannelClosed(long channelId, String reason);

    void onMsgReceived(long channelId, byte[] data);

    void onServiceDied();
}
