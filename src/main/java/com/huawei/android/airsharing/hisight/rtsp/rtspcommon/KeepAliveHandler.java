/*
 * Runs the keep-alive and negotiation timers on the sender looper. Message 5 asks the session
 * listener for a keep-alive unless the debug property turns keep-alive off. Message 6 means
 * nothing valid arrived in time, and message 7 means negotiation did not finish in time.
 * RtspChannelManager posts and removes these messages, and this handler acts on them when they
 * come due.
 */
package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class KeepAliveHandler extends Handler {
    private RtspChannelManager controller;

    KeepAliveHandler(RtspChannelManager controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        RtspChannelManager.sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("Handle message id: ").append(
            msg.what).toString());
        switch (msg.what) {
            case 5:
                if (RtspChannelManager.closeKeepAlive) {
                    RtspChannelManager.sLog.e("HiSight-RTSP-NetM", "Need send KA, but keep alive is closed.");
                } else {
                    // Message 5 is not posted again here; sendRequest and scheduleKeepAlive post
                    // the next one.
                    controller.listener.onKeepAliveDue();
                }
                break;
            case 6:
                RtspChannelManager.sLog.e("HiSight-RTSP-NetM", new StringBuilder().append(
                    "KA timeout, notify error is ").append(!RtspChannelManager.closeKeepAlive).toString());
                if (!RtspChannelManager.closeKeepAlive) {
                    // Reports the same false play state used for a negotiation timeout.
                    controller.listener.onPlayStateChanged(false);
                }
                if (controller.mHandler != null) {
                    // Dropping a pending message 5 stops further keep-alive requests once the peer
                    // is taken as silent.
                    controller.mHandler.removeMessages(5);
                }
                break;
            case 7:
                RtspChannelManager.sLog.e("HiSight-RTSP-NetM", "Negotiation process timeout.");
                controller.listener.onPlayStateChanged(false);
                break;
            default:
                break;
        }
    }
}
