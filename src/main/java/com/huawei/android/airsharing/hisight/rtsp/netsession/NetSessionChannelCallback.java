/*
 * Receives channel events for a NetSession. On open it records the channel together with its
 * request's protocol and session key. It then posts message 1 so that the listener's onConnected
 * runs on the session's handler thread. Connection failure and close go straight to the listener
 * as abnormal and normal closes, and a channel error becomes onError with channelError true.
 */
package com.huawei.android.airsharing.hisight.rtsp.netsession;

import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.Request;

final class NetSessionChannelCallback implements ChannelCallback {
    private NetSession netSession;

    NetSessionChannelCallback(NetSession netSession) {
        this.netSession = netSession;
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        this.netSession.channel = channel;
        this.netSession.protocol = channel.getRequest().getProtocol();
        // The protocol and key are stored before the connect message is posted, because
        // onDataReceived and sendData read them to decide whether crypto applies.
        this.netSession.mSessionKey = channel.getRequest().getSessionKey();
        this.netSession.sendMessage(1, this.netSession.protocol);
    }

    @Override
    public final void onConnectionFailed(Request request, int error) {
        this.netSession.sLog.i("HiSight-Net", "onChannelOpenFailed " + request + ", error " + error);
        this.netSession.listener.onClosed(false);
    }

    @Override
    public final void onChannelClosed(Channel channel) {
        this.netSession.sLog.i("HiSight-Net", "onChannelRemoved ");
        this.netSession.listener.onClosed(true);
    }

    @Override
    public final void onMessage(Channel channel, String error) {
        this.netSession.sLog.e("HiSight-Net", "onChannelError " + error);
        this.netSession.listener.onError(true, "Receive data fail.");
    }
}
