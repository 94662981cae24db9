/*
 * Runs on the NetSession handler thread and forwards queued messages to the session's listener.
 * Message 1 carries the connected Protocol and triggers onConnected; message 2 carries received
 * bytes for onDataReceived. A connect message without a Protocol is logged and reported as an
 * abnormal close. Other objects on message 2, and other codes, are dropped.
 */
package com.huawei.android.airsharing.hisight.rtsp.netsession;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.hisight.channel.Protocol;

final class NetMessageHandler extends Handler {
    private NetSession netSession;

    private NetMessageHandler(NetSession netSession, Looper looper) {
        super(looper);
        this.netSession = netSession;
    }

    /**
     * The byte argument is not read; it only selects this package-visible constructor.
     */
    NetMessageHandler(NetSession netSession, Looper looper, byte ignored) {
        this(netSession, looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (msg.obj instanceof Protocol) {
                    this.netSession.sLog.i("HiSight-Net", this.netSession.logPrefix + "Socket connected");
                    this.netSession.listener.onConnected((Protocol) msg.obj);
                    return;
                }
                this.netSession.sLog.e("HiSight-Net", "msg obj is not ChannelType. " + msg.obj);
                this.netSession.listener.onClosed(false);
                return;
            case 2:
                if (msg.obj instanceof byte[]) {
                    this.netSession.listener.onDataReceived((byte[]) msg.obj);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
