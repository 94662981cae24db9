/*
 * Sits between a NetSession and an RtspSessionListener. Received bytes are parsed into RtspMessage
 * objects and sent on as responses or requests, and outgoing request strings go to the session as
 * UTF-8. It also drives three delayed messages on its own HandlerThread, handled by
 * KeepAliveHandler: 5 for the next keep-alive, 6 for the receive timeout and 7 for the negotiation
 * timeout. mHandler stays null until start runs, and every timer method skips on null. closeSocket
 * closes the session, removes all three messages and quits the thread.
 */
package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.hisight.rtsp.netsession.NetSession;
import com.huawei.android.airsharing.hisight.rtsp.netsession.NetSessionListener;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.SystemPropUtil;

import java.nio.charset.StandardCharsets;

/**
 * rtsp network controller.
 */
public final class RtspChannelManager implements NetSessionListener {
    static Logger sLog = Logger.getInstance();
    /**
     * Read once when the class loads, default false; when true, KeepAliveHandler neither requests
     * keep-alives nor reports a timeout as an error.
     */
    static final boolean closeKeepAlive = SystemPropUtil.getBoolean("debug.hisight.rtsp.closeka", false);

    /**
     * Built by start on the sender thread's looper and read by KeepAliveHandler; null before
     * start.
     */
    Handler mHandler;

    RtspSessionListener listener;
    private NetSession netManager;
    /**
     * Delay for message 5: 60000 ms by default and 30000 after setCastKeepAlive.
     */
    private int keepAliveIntervalMs;
    /**
     * Silence allowed before message 6 fires: 120000 ms by default and 60000 in cast mode, twice
     * the interval in both cases.
     */
    private int keepAliveTimeoutMs;
    /**
     * True from construction, cleared by closeSocket and set again by onConnected; sendRequest and
     * setNegotiatedAlgorithm refuse to act while it is false.
     */
    private boolean sessionOpen;
    private HandlerThread senderThread;

    public RtspChannelManager(RtspSessionListener listener) {
        keepAliveIntervalMs = 60000;
        keepAliveTimeoutMs = 120000;
        sessionOpen = true;
        this.listener = listener;

        netManager = new NetSession(this, true);
        sLog.i("HiSight-RTSP-NetM", "Set rtsp controller listener.");
    }

    public final void start() {
        netManager.start();

        senderThread = new HandlerThread("RtspNetSender");
        senderThread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler can be
        // built right after the thread starts.
        mHandler = new KeepAliveHandler(this, senderThread.getLooper());
    }

    // NetSession listener
    @Override
    public final void onConnected(Protocol protocol) {
        sessionOpen = true;
        listener.onProtocolChanged(protocol);
        DftManager.getInstance().recordProjectionMode(2, 3);
    }

    @Override
    public final void onDataReceived(byte[] data) {
        String str = new String(data, StandardCharsets.UTF_8);
        sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("On data ").append(
            str.startsWith("RTSP/") ? "Response..." : "Request...").append(System.lineSeparator()).toString());
        RtspMessage msg = RtspMessage.parse(str);
        // parse gives null for text with fewer than two CRLF lines; such data is dropped and does
        // not refresh the timeout.
        if (msg == null) {
            sLog.e("HiSight-RTSP-NetM", "On data invalid msg.");
            return;
        }
        if (mHandler != null) {
            // Each valid incoming message removes and re-posts the timeout, so it fires only after
            // keepAliveTimeoutMs of silence; with the defaults, messages at 0 s and 100 s move the
            // timeout to 220 s.
            mHandler.removeMessages(6);
            mHandler.sendEmptyMessageDelayed(6, keepAliveTimeoutMs);
            sLog.i("HiSight-RTSP-NetM", "Refresh keep alive timeout message.");
        }

        // A leading "RTSP/" marks a status line and so a response; anything else goes to the
        // request handler.
        if (str.startsWith("RTSP/")) {
            listener.handleResponse(msg);
        } else {
            listener.handleRequest(msg);
        }
    }

    @Override
    public final void onError(boolean enabled, String errMsg) {
        sLog.e("HiSight-RTSP-NetM", new StringBuilder().append("On receive error ").append(errMsg).append(
            " flag ").append(enabled).toString());
        this.listener.onPlayStateChanged(enabled);
    }

    @Override
    public final void onClosed(boolean enabled) {
        sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("On closed, flag ").append(enabled).toString());
        this.listener.onPlayStateChanged(enabled);
    }

    public final ChannelCallback getControlChannel() {
        return netManager.getChannelCallback();
    }

    public final DataCallback getMediaChannel() {
        return netManager.getDataCallback();
    }

    public final boolean sendRequest(String reqeustStr) {
        if (TextUtils.isEmpty(reqeustStr)) {
            sLog.e("HiSight-RTSP-NetM", "Request string is null.");
            return false;
        }
        byte[] data = reqeustStr.getBytes(StandardCharsets.UTF_8);

        // The check runs after encoding, so a closed session still rejects the request before any
        // timer changes.
        if (!sessionOpen) {
            sLog.e("HiSight-RTSP-NetM", "Send rtsp request, session is null.");
            return false;
        }
        if (mHandler != null) {
            // Each outgoing request restarts the keep-alive countdown, so message 5 fires only
            // after keepAliveIntervalMs with nothing sent.
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, keepAliveIntervalMs);
            sLog.i("HiSight-RTSP-NetM", "Refresh keep alive message.");
        }
        sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("Send rtsp request... ").append(data.length).append(
            System.lineSeparator()).toString());
        return netManager.sendData(data);
    }

    public final void cancelKeepAlive() {
        if (mHandler != null) {
            mHandler.removeMessages(5);
            mHandler.removeMessages(6);
        }
    }

    public final void scheduleKeepAlive() {
        if (mHandler != null) {
            // Posts without removing first, so two calls leave two of each message pending;
            // cancelKeepAlive removes every copy.
            mHandler.sendEmptyMessageDelayed(5, keepAliveIntervalMs);
            mHandler.sendEmptyMessageDelayed(6, keepAliveTimeoutMs);
            sLog.i("HiSight-RTSP-NetM", "Schedule keep alive message.");
        }
    }

    public final void setCastKeepAlive() {
        // Only the stored delays change; messages already queued keep their old due times until
        // they are next re-posted.
        keepAliveIntervalMs = 30000;
        keepAliveTimeoutMs = 60000;
        sLog.i("HiSight-RTSP-NetM",
            new StringBuilder().append("Set cast keep alive interval ").append(keepAliveIntervalMs).append(
                " timeout ").append(keepAliveTimeoutMs).toString());
    }

    /**
     * free msg and socket.
     */
    public final void closeSocket() {
        sLog.i("HiSight-RTSP-NetM", "Close socket.");
        // The guard makes netManager.close run once per open session.
        if (sessionOpen) {
            netManager.close();
            sessionOpen = false;
        }
        sLog.i("HiSight-RTSP-NetM",
            new StringBuilder().append("Removing message and stop thread is ").append(senderThread != null).toString());
        if (mHandler != null) {
            mHandler.removeMessages(5);
            mHandler.removeMessages(6);
            mHandler.removeMessages(7);
        }

        if (senderThread != null) {
            // quitSafely lets messages already due run and drops those dated later; mHandler is
            // not cleared.
            boolean ret = senderThread.quitSafely();
            sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("Msg Thread quit return : ").append(ret).toString());
        }
    }

    /**
     * set negotiating process state.
     * @param enabled negotiating process state
     */
    public final void setNegotiating(boolean enabled) {
        if (mHandler != null) {
            // true removes the pending negotiation timeout, and false arms it for 10 seconds.
            if (enabled) {
                mHandler.removeMessages(7);
            } else {
                mHandler.sendEmptyMessageDelayed(7, 10000L);
            }
        }
    }

    public final void setNegotiatedAlgorithm(int algorithmId) {
        if (!sessionOpen) {
            sLog.e("HiSight-RTSP-NetM", "Set negotiated algorithm id fail, session is closed.");
            return;
        }
        sLog.i("HiSight-RTSP-NetM", new StringBuilder().append("Setting negotiated algorithm id ").append(
            algorithmId).toString());
        // Passed on to the session only while it is open.
        netManager.setKeyId(algorithmId);
    }
}
