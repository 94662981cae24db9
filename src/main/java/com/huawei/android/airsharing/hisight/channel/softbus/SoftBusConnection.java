/*
 * Runs one media or control channel over a distributed session service. The session type and
 * session name come from the Request. connect opens the session on a background thread and reports
 * acceptance or failure to the listener. listen only registers a session server and waits for the
 * peer to open a session. Incoming data goes to the Request's DataCallback, write sends through
 * the current session, and close closes or cancels the session and then removes the session
 * server.
 */
package com.huawei.android.airsharing.hisight.channel.softbus;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;
import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Connection;
import com.huawei.android.airsharing.hisight.channel.ConnectionState;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.IStream;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

public final class SoftBusConnection extends Connection implements Channel {

    private String sessionName;
    String tag = "Hisight-SoftBusConnection-";
    final Logger log = Logger.getInstance();

    private Session session;
    private DftManager connectionListener;
    private int sessionType;
    private String mPackageName = "com.huawei.hisight";
    private SessionAttribute sessionAttribute = new SessionAttribute(0);
    DataCallback mDataCallback;
    private long mStartTime;
    // CreateSession返回session对调用方而言为透明对象，消息接收通过回调
    private ISessionListener sessionListener = new ISessionListener() {
        public int onSessionOpened(Session session) {
            log.i(tag, "cast onSessionOpened, deviceId:" + UtilTools.maskString(session.getPeerDeviceId())
                    + ",sessionName:" + session.getPeerSessionName() + ", state:" + session.getStatus()
                    + ", isServer: " + session.isServerSide());
            String sessionName = session.getMySessionName();
            // Server-side sessions with status 1 are only logged. Client-side sessions are only
            // logged too, because connect handles its own openSession result. Any other
            // server-side session becomes this channel's session.
            if (session.getStatus() == 1 && session.isServerSide()) {
                log.i(tag, sessionName + " is opening");
            } else if (session.isServerSide() == false) {
                log.i(tag, "this is client side " + sessionName);
            } else {
                handleOpenedSession(session);
                log.i(tag, "onSessionOpened out");
            }
            return 0;
        }

        public void onSessionClosed(Session session) {
            log.i(tag, "onSessionClosed in " + session.getMySessionName());
            // Reports closure to the listener but leaves the state field as it is.
            if (listener != null) {
                listener.onChannelClosed(SoftBusConnection.this);
            }
            log.i(tag, "onSessionClosed out");
        }

        @Override
        public void onBytesReceived(Session session, byte[] data) {
            log.v(tag, "cast plus onBytesReceived");
            if (mDataCallback == null) {
                log.i(tag, "dataCallback is null " + request);
            } else {
                mDataCallback.onData(data, 0);
            }
        }

        @Override
        public void onMessageReceived(Session session, byte[] data) {
        }

        @Override
        public boolean onDataAvailable(Session session, int i) {
            return false;
        }

        @Override
        public void onStreamReceived(Session session, IStream iStream) {
            log.v(tag, "cast plus onStreamReceived");
            if (mDataCallback == null) {
                log.i(tag, "dataCallback is null " + request);
            } else {
                mDataCallback.onData(iStream.streamData, 0);
            }
        }

    };

    /**
     * Stores the session and marks the channel CONNECTED. Returns false when the session is null
     * or no listener is set; in that case the state is not changed, but a non-null session is
     * still stored. The logged cost is measured from mStartTime, which configure sets.
     */
    private boolean handleOpenedSession(Session session) {
        boolean result = true;
        if (session != null) {
            String sessionName = session.getMySessionName();
            long time = System.currentTimeMillis() - mStartTime;
            log.i(tag, sessionName + " connection openSession time cost " + time + " ms");
            this.session = session;
            if (listener == null) {
                result = false;
                log.i(tag, request + ", listener is null, openSession fail.");
            } else {
                state = ConnectionState.CONNECTED;
                listener.onChannelAccepted(this);
            }
        } else {
            result = false;
        }

        return result;
    }

    public SoftBusConnection(DftManager connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public int connect(final Request request) {
        // connect returns 0 right away. The result reaches the listener from the thread below.
        startConnecting(request);
        new Thread(() -> {
            log.i(tag, "start openSession " + request);
            int result = -1;
            // Has to run first, because it sets sessionType, sessionName, mPackageName and
            // mStartTime, which the calls below read.
            configure(request);
            sessionAttribute = new SessionAttribute(sessionType);
            // media channels use session type 8
            if (sessionType == 8) {
                int[] streamType = new int[] {1};
                sessionAttribute.setAttribute(4, streamType);
            }
            int[] fastTransDataType = new int[] {3, 1, 2};
            sessionAttribute.setAttribute(1, fastTransDataType);
            // A failure here is only logged, and openSession is still attempted.
            int ret = SessionService.createSessionServer(mPackageName, sessionName, sessionListener);
            log.i(tag, "createSessionServer result:" + ret + ", sessionName:" + sessionName);
            // The same sessionName is used as both the local and the peer session name. The peer
            // must therefore build an identical name from the same channel type and session id.
            Session session = SessionService.openSession(sessionName, sessionName, request.getRemoteId(),
                    "", sessionAttribute);
            // If handleOpenedSession rejects a non-null session, result stays at -1 and takes the
            // failure branch below.
            if (session != null) {
                boolean isOpen = handleOpenedSession(session);
                if (isOpen) {
                    log.i(tag, "type:" + request.getChannelType() + " openSession success. ");
                    result = 0;
                }
            } else {
                result = SessionService.getErrorCode();
                log.e(tag, "openSession fail, SessionService errorCode is " + result);
                // An error code of 0 would count as success in the switch below, so it is changed
                // to -1.
                if (result == 0) {
                    result = -1;
                }
            }

            log.i(tag, "handle openSession result " + result);
            switch(result) {
                case 0:
                    long time = System.currentTimeMillis() - mStartTime;
                    log.i(tag, "open channel time cost:" + time);
                    break;
                // This code is logged as a cancellation and, unlike the other failures, is not
                // reported through onConnectionFailed.
                case 400007:
                    log.i(tag, "connection cancelled " + result);
                    break;
                default:
                    log.i(tag, "connect failed, errorCode:" + result + ", " + request);
                    listener.onConnectionFailed(request, result);
                    break;
            }
        }).start();
        return 0;
    }

    private void configure(Request request) {
        // Appends on every call, so a connection that is configured twice gets the channel type
        // twice in its tag.
        tag += request.getChannelType();
        mDataCallback = request.getDataCallback();
        mStartTime = System.currentTimeMillis();
        // session type 2 for non-media channels, 8 for audio and video
        int type = 2;
        ChannelType channel = request.getChannelType();
        // AUDIO and VIDEO choose type 8. The listed control types and any unlisted type keep type
        // 2, and unlisted types are also logged.
        switch (channel) {
            case AUDIO:
            case VIDEO:
                type = 8;
                break;
            case AUTH:
            case CONTROL:
            case RTCP:
            case RTSP:
                break;
            default:
                log.i(tag, "chooseSessionType error type " + channel);
                break;
        }
        sessionType = type;
        mPackageName = request.getContext().getPackageName();
        ChannelType type1 = request.getChannelType();
        int sessionId = request.getSessionId();
        sessionName = "CastPlusNetSession" + type1 + sessionId;
    }

    @Override
    public int listen(final Request request){
        startConnecting(request);
        configure(request);
        int ret = SessionService.createSessionServer(mPackageName, sessionName, sessionListener);
        // A negative result is reported as a channel fault but is still returned to the caller.
        if (ret < 0) {
            connectionListener.reportChannelFault(131, request, 12);
        }
        log.i(tag, "createSessionServer result:" + ret + ", sessionName:" + sessionName);
        return ret;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void close() {
        log.i(tag, "close " + request);
        // The session is read and the field cleared before the listener is told. A concurrent
        // write then sees null and fails instead of sending on a closing session.
        Session s = this.session;
        if (this.session != null) {
            this.session = null;
        }
        state = ConnectionState.DISCONNECTED;
        listener.onChannelClosed(SoftBusConnection.this);
        log.i(tag, "closeSession ");
        // An open session is closed. Without one, an open may still be pending, so it is cancelled
        // with the same names and attribute object that connect used.
        if (s != null) {
            log.i(tag, "invoke close session " + request);
            SessionService.closeSession(s);
        } else {
            log.i(tag, "invoke cancel session, " + request);
            log.i(tag, "cancel session, " + request);
            int ret = SessionService.cancelSession(sessionName, sessionName, request.getRemoteId(), "", sessionAttribute);
            log.i(tag, "cancel session result " + ret);
            if (ret != 0) {
                // Checked again because handleOpenedSession may have stored a session after the
                // field was cleared above. If the cancel failed, that late session is closed.
                if (this.session != null) {
                    log.i(tag, "cancelSession fail, close session");
                    SessionService.closeSession(this.session);
                }
            }
        }

        String sessioName = sessionName;
        log.i(tag, "removeSessionServer " + sessionName);
        // Runs in every case, so a later listen or connect has to register the session server
        // again.
        int ret = SessionService.removeSessionServer(mPackageName, sessioName);
        log.i(tag, "removeSessionServer result " + ret + ", " + sessionName);
    }

    @Override
    public boolean write(byte[] data) {
        boolean result = false;
        // Read once into a local, so if close clears the field during a send, s cannot become null
        // between the check and the send.
        Session s = session;
        if (s == null) {
            log.e(tag, "send bytes fail, session is null. " + request);
            return false;
        }
        int ret;
        // Type 2 channels send plain bytes, and every other type sends a stream frame with no
        // extra parameters. Only a return value of 0 counts as sent.
        if (sessionType == 2) {
            ret = s.sendBytes(data);
        } else {
            ret = s.sendStream(data, null);
        }
        if (ret != 0) {
            log.i(tag, "sendData fail, result " + ret + ", " + request);
        } else {
            result = true;
            log.v(tag, "send success");
        }
        return result;
    }

    @Override
    public boolean handles(RtpPacket packet) {
        if (packet == null) {
            return false;
        }
        return write(packet.getData());
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        return str
                .append("SoftBusConnection{")
                .append("sessionName=").append(sessionName)
                .append(", state=").append(state)
                .append(", sessionType=").append(sessionType)
                .append(", request=").append(request)
                .append("}")
                .toString();
    }
}
