/*
 * Manages one VTP stream through FtSocket. connect creates a sending client stream and opens it
 * toward the remote address on a new thread, while listen creates a receiving server stream and
 * returns an integer read from its attributes. All instances share one FtSocket session: the first
 * user creates it, and it is removed when the last stream releases it, with sessionRefCount
 * counting users under sessionLock. Each successful path posts a VtpChannel and sets CONNECTED,
 * and close closes whichever streams exist and gives back their session references. seq,
 * keyFrameSent and subSeq are the state VtpChannel updates while sending video.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import android.os.Process;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Connection;
import com.huawei.android.airsharing.hisight.channel.ConnectionState;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.looper.Logger;

public final class VtpConnection extends Connection {
    private static final Object sessionLock = new Object();
    /**
     * Shared by every instance and read by VtpChannel; -1 means no session exists.
     */
    static int sessionId = -1;
    // frame sequence number, advanced after each complete key frame
    int seq = 0;
    // set once a key-type slice is sent, cleared when the key frame ends
    boolean keyFrameSent = false;
    // slice index within the current frame
    int subSeq = 0;
    /**
     * Logger object
     */
    static Logger logger = Logger.getInstance();
    boolean isVideo;
    private VtpChannel channel;
    /**
     * Number of open streams, across all instances, that hold the shared session. It changes only
     * under sessionLock.
     */
    private static int sessionRefCount = 0;
    int sendId = -1; /* stream to receiver */
    private int recvId = -1; /* stream from sender */
    private StreamListener streamListener = null;
    /**
     * error report manager
     */
    private DftManager errorReporter;

    public VtpConnection(DftManager errorReporter) {
        this.errorReporter = errorReporter;
    }

    /**
     * Takes one reference and returns the shared session id, creating the session only when no
     * reference is held. Example: the first caller moves the count from 0 to 1 and creates the
     * session, and the second reuses it and moves the count to 2. A failed create leaves the count
     * unchanged.
     */
    private static int createSession(boolean isBlock, String localIp) {
        synchronized (sessionLock) {
            logger.i("HiSight-M-VTP",
                    "createSession sSessionRef " + sessionRefCount + ", sSessionId " + sessionId);

            if (sessionRefCount == 0) {
                sessionId = FtSocket.createSession(true, localIp);
                if (sessionId == -1) {
                    logger.e("HiSight-M-VTP", "ERROR : create session error");
                    return -1;
                }
            }
            sessionRefCount++;
            return sessionId;
        }
    }

    /**
     * Gives back one reference and removes the session when the count reaches 0. A call with no
     * references held only logs a warning.
     */
    private static void removeSession() {
        synchronized (sessionLock) {
            if (sessionRefCount <= 0) {
                logger.w("HiSight-M-VTP", "ERROR : remove session error:" + sessionRefCount);
                return;
            }

            logger.i("HiSight-M-VTP", "removeSession sSessionRef " + sessionRefCount);
            --sessionRefCount;
            if (0 == sessionRefCount) {
                FtSocket.removeSession(sessionId);
                sessionId = -1;
            }
        }
    }

    @Override
    public int connect(Request request) {
        startConnecting(request);
        isVideo = request.getChannelType() == ChannelType.VIDEO;

        logger.i("HiSight-M-VTP", "openConnection in " + request);

        if (createSession(true, "AirSharing") == -1) {
            this.state = ConnectionState.DISCONNECTED;
            errorReporter.reportChannelFault(131, request, 6);
            return -1;
        }
        // Hands the request's address and data callbacks, and this connection, to the listener
        // given to FtSocket.
        streamListener = new StreamListener();
        streamListener.setQosCallback(request.getAddressCallback());
        streamListener.setDataCallback(request.getDataCallback());
        streamListener.setConnectionCallback(this);
        // create socket and get socket stream id
        sendId = FtSocket.createClient(sessionId, 0, request.getLocalIp(), 0, streamListener);
        // The session reference taken above is returned here, because close skips removeSession
        // while sendId is -1.
        if (sendId == -1) {
            logger.e("HiSight-M-VTP", "ERROR : openConnection in, create client error");
            errorReporter.reportChannelFault(131, request, 7);
            this.state = ConnectionState.DISCONNECTED;
            removeSession();
            return -1;
        }

        new Thread(() -> {
            logger.i("HiSight-M-VTP", "funcin  CastThread.");
            try {
                Process.setThreadPriority(-15);
            } catch (IllegalArgumentException | SecurityException e) {
                logger.e("HiSight-M-VTP", "ERROR : setThreadPriority Exception : " + e.toString());
            }
            // connect with destination ip and port
            if (!FtSocket.openStream(sessionId, sendId, request.getRemoteIp(), request.port())) {
                this.state = ConnectionState.DISCONNECTED;
                listener.onConnectionFailed(request, 8);
                logger.e("HiSight-M-VTP", "ERROR : open stream error");
            } else {
                logger.i("HiSight-M-VTP", "connectServer connect OK, stream id : "
                        + sendId);
                postChannel(request);
            }
            logger.i("HiSight-M-VTP", "openConnection, vtp connect thread exit.");
        }, "HiSightVtpSender").start();
        return 0;
    }

    /**
     * The state becomes CONNECTED before the listener receives the channel.
     */
    private void postChannel(Request request) {
        logger.i("HiSight-M-VTP", "createChannelAndPostState");
        // create a channel for this connection and pass it to the listener
        VtpChannel channel = new VtpChannel(this, this, request);
        this.state = ConnectionState.CONNECTED;
        this.channel = channel;
        listener.onChannelAccepted(this.channel);
    }

    public static void onStreamStatus(int streamId, int status) {
        logger.d("HiSight-M-VTP",
                "VtpConnection stream status streamid " + streamId + " status " + status);
    }

    @Override
    public void close() {
        logger.i("HiSight-M-VTP",
                "closeConnection, sSessionRef " + sessionRefCount + ", sessionId " + sessionId
                        + ", recvId " + recvId + ", mSendId " + sendId);
        // 通知外层框架停止接收数据
        this.state = ConnectionState.DISCONNECTED;
        // Each stream id is reset to -1 after its single removeSession call, so calling close
        // again does not release a reference twice.
        listener.onChannelClosed(this.channel);
        if (sendId != -1) {
            FtSocket.closeStream(sessionId, sendId);
            sendId = -1;
            removeSession();
        }
        if (recvId != -1) {
            FtSocket.closeStream(sessionId, recvId);
            recvId = -1;
            removeSession();
        }
        logger.i("HiSight-M-VTP", "closeConnection, sSessionRef " + sessionRefCount);
    }

    @Override
    public int listen(Request request) {
        int res;
        startConnecting(request);
        isVideo = request.getChannelType() == ChannelType.VIDEO;

        if (createSession(true, "AirSharing") == -1) {
            this.state = ConnectionState.DISCONNECTED;
            logger.e("HiSight-M-VTP", "ERROR : vtp createSession fail. ");
            errorReporter.reportChannelFault(131, request, 9);
            return -1;
        }

        streamListener = new StreamListener();
        streamListener.setQosCallback(request.getAddressCallback());
        streamListener.setDataCallback(request.getDataCallback());
        streamListener.setConnectionCallback(this);
        // 创建VTP的socket
        recvId = FtSocket.createServer(sessionId, 0, request.getLocalIp(), 0, streamListener);
        if (recvId == -1) {
            logger.e("HiSight-M-VTP", "ERROR : openConnection in, create server error");
            errorReporter.reportChannelFault(131, request, 10);
            this.state = ConnectionState.DISCONNECTED;
            removeSession();
            return -1;
        }
        // Reads option 1 of the new server stream as a StreamAttr; its integer value becomes the
        // return value of listen.
        StreamAttr attr = FtSocket.getOption(
                sessionId, recvId, "com.huawei.android.airsharing.hisight.channel.socket."
                        + "StreamAttr", 1);
        // Without the attribute, the stream is closed, its session reference is returned and
        // recvId goes back to -1, so close has nothing left to release.
        if (attr == null) {
            logger.e("HiSight-M-VTP", "getOption error");
            this.state = ConnectionState.DISCONNECTED;
            FtSocket.closeStream(sessionId, recvId);
            recvId = -1;
            removeSession();
            return -1;
        }

        logger.i("HiSight-M-VTP",
                "Start listen success! sessionId " + sessionId + ", recvId " + recvId);
        postChannel(request);
        res = attr.getIntValue();
        return res;
    }

    @Override
    public String toString() {
        return "VtpConnection{" + ", sendId=" + sendId + ", recvId=" + recvId + ", state=" + state
                + ", " + request + "}";
    }
}
