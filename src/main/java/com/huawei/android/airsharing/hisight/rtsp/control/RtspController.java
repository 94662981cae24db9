/*
 * Runs the source side of an RTSP-style control session over the channel held in
 * RtspChannelManager: it answers requests from the peer and drives a numbered negotiation forward
 * from the peer's replies. handleRequest dispatches peer requests by the start of their status
 * line, while handleResponse branches on rtspState, the step whose reply is awaited, and usually
 * sends the next request. localParams holds this side's capabilities and negotiatedParams starts
 * as its clone, narrowed by the fields of the peer's reply to the parameter request. One sequence
 * counter numbers every outgoing request, and keepAliveSeq lets keep-alive replies skip the state
 * machine.
 */
package com.huawei.android.airsharing.hisight.rtsp.control;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.hisight.channel.socket.FtSocket;
import com.huawei.android.airsharing.hisight.rtsp.RtspSessionCallback;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspChannelManager;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspEncap;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspMessage;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspSessionListener;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RtspController implements RtspSessionListener {
    /**
     * Read once when the class loads, with "unknown" when the property is not set; a value
     * starting with "mt" forces fixed fps and bitrates in negotiateVideoParams when bit 0 of the
     * peer's asymmetric field is set.
     */
    private static final String PLATFORM = SystemPropUtil.getString("ro.board.platform", "unknown");

    /**
     * This side's capabilities as given to setLocalParams. processAnnounce writes the chosen
     * control and media algorithm ids into it, and processFeatureSet narrows its feature set to
     * the shared features.
     */
    private ParamInfo localParams;

    /**
     * Starts as a clone of localParams, so any field the peer does not send or sends out of range
     * keeps the local value. This object is what reaches the listener and the set-parameter
     * request.
     */
    private ParamInfo negotiatedParams;

    private RtspSessionCallback listener;

    /**
     * Which reply handleResponse expects: 1 after the options request, 3 after the parameter
     * request, 4 after the set-parameter request, 5 after an action request, 10 after a keep-alive
     * and 11 after this side's ANNOUNCE; 0 means no step is pending.
     */
    private int rtspState = 0;

    /**
     * Lifecycle state separate from rtspState: start accepts only 0 and sets 1, sendSetupResponse
     * sets 3, and stopEngine returns it to 0 so start can run again.
     */
    private int mState = 0;

    /**
     * Set by start and sent later in the set-parameter request built by sendModuleParamsRequest.
     */
    private String localIp;

    /**
     * Sequence number of the latest keep-alive request, 0 until one is sent. A reply whose CSeq
     * equals it is handled as a keep-alive reply whatever rtspState holds.
     */
    private int keepAliveSeq = 0;

    /**
     * CSeq of the last SETUP request from the peer, echoed by sendSetupResponse; it stays 0 if no
     * SETUP has arrived.
     */
    private int cseq;

    private Logger sLog = Logger.getInstance();

    /**
     * Created with this object as its listener, so the channel calls back handleRequest,
     * handleResponse, onProtocolChanged, onPlayStateChanged and onKeepAliveDue.
     */
    private RtspChannelManager channel = null;

    private DftManager traceStats;

    /**
     * Pre-incremented before every outgoing request, so the first request carries 1 and each later
     * one the next number.
     */
    private int sequence;

    /**
     * The channel is created here but only started by start; both state fields and the counter
     * begin at 0.
     */
    public RtspController(RtspSessionCallback listener) {
        this.listener = listener;
        channel = new RtspChannelManager(this);
        rtspState = 0;
        mState = 0;
        sequence = 0;
        traceStats = DftManager.getInstance();
    }

    /**
     * Must run before start and before any message is handled, since those paths read localParams;
     * a null argument fails at the clone call. Calling it again discards all earlier negotiation
     * results.
     */
    public void setLocalParams(ParamInfo params) {
        localParams = params;
        negotiatedParams = (ParamInfo) localParams.clone();
    }

    /**
     * Returns false for a null device, a missing listener or any mState other than 0. On success
     * it starts the channel and records the local address but sends nothing; the session waits for
     * the peer to begin.
     */
    public boolean start(HiSightDevice device) {
        boolean isStart = false;
        if (device == null) {
            sLog.e("HiSight-RTSP-Ctl", "start fail, device is null");
            return isStart;
        }
        if (listener == null || mState != 0) {
            Log.e("HiSight-RTSP-Ctl", "Start server, listener is not set or state invalid " + mState);
            return isStart;
        }

        channel.start();
        String localIp = device.getLocalIpAddress();
        String remoteIp = device.getRemoteIpAddress();
        sLog.i("HiSight-RTSP-Ctl", "Start device type " + localParams.getDeviceType() + ", subtype "
                + localParams.getDeviceSubtype() + ",local " + ApiUtil.anonymizeIp(localIp) + ",remote "
                + ApiUtil.anonymizeIp(remoteIp));
        this.localIp = localIp;
        mState = 1;
        isStart = true;

        return isStart;
    }

    /**
     * Delegates to the channel manager.
     */
    public ChannelCallback getControlChannel() {
        return channel.getControlChannel();
    }

    public DataCallback getMediaChannel() {
        return channel.getMediaChannel();
    }

    /**
     * After negotiation this holds only the input features both sides listed, or nothing when the
     * peer sent no his_feature header.
     */
    public Set getInputFeatures() {
        return negotiatedParams.getFeatureSet();
    }

    /**
     * Stored in negotiatedParams, which sendModuleParamsRequest later passes to the set-parameter
     * request builder.
     */
    public void setPlayerControlParams(String feature) {
        negotiatedParams.setPlayerControllerCapability(feature);
    }

    /**
     * Stored in negotiatedParams for the same set-parameter request.
     */
    public void setMediaCustomParams(String feature) {
        negotiatedParams.setMediaCapability(feature);
    }

    public void sendSetupResponse(int controlPort, int mediaPort, int playFrequency) {
        // Keep-alive is scheduled before the SETUP response is sent. mState moves to 3 even when
        // sending fails; the failure is only reported to the listener through notifyError.
        channel.scheduleKeepAlive();

        // Uses the CSeq saved from the peer's SETUP request so the peer can match this response to
        // that request.
        String responseStr = RtspEncap.buildSetupResponse(cseq, controlPort, mediaPort, playFrequency);
        boolean isRst = channel.sendRequest(responseStr);

        mState = 3;
        if (!isRst) {
            sLog.e("HiSight-RTSP-Ctl", "Send setup response error");
            listener.notifyError();
        }
    }

    /**
     * rtspState is set before sending so the peer's reply lands in state 5, which returns the
     * state to 0.
     */
    public boolean play() {
        sLog.i("HiSight-RTSP-Ctl", "Play");
        rtspState = 5;
        return sendAction(RtspEncap.ActionType.PLAY);
    }

    /**
     * Same path as play, with the PAUSE action type.
     */
    public boolean pause() {
        sLog.i("HiSight-RTSP-Ctl", "Pause");
        rtspState = 5;
        return sendAction(RtspEncap.ActionType.PAUSE);
    }

    /**
     * The engine is stopped whether or not the request was sent, so mState returns to 0 and the
     * socket is closed either way; the result only reports the send.
     */
    public boolean teardown() {
        sLog.i("HiSight-RTSP-Ctl", "Teardown");
        boolean isSuccess = sendAction(RtspEncap.ActionType.TEARDOWN);
        stopEngine();
        return isSuccess;
    }

    /**
     * Each call consumes one sequence number. The trace id line is appended only when moduleId
     * equals the version code and data contains CAST_PLAY; data is read only when moduleId
     * matches, so a null data is tolerated for other modules.
     */
    public boolean sendEventChange(int moduleId, int eventId, String data) {
        sLog.d("HiSight-RTSP-Ctl", "Send event change, module id " + moduleId + " send event " + eventId);
        String eventContent = RtspEncap.buildEventChangeRequest(moduleId, eventId, data,
                localParams.getVersion(), ++sequence);
        if (moduleId == HiSightSession.getVersionCode() && data.contains("CAST_PLAY")) {
            eventContent += "traceid:" + DftManager.getTraceIdString() + RtspMessage.getCrlf();
        }

        boolean isSuccess = false;
        if (TextUtils.isEmpty(eventContent)) {
            sLog.e("HiSight-RTSP-Ctl", "Send event change message is null.");
        } else {
            isSuccess = channel.sendRequest(eventContent);
        }

        return isSuccess;
    }

    /**
     * Changes only the channel's keep-alive timing; the keep-alive itself is scheduled by
     * sendSetupResponse.
     */
    public void setKeepAliveInterval() {
        channel.setCastKeepAlive();
        sLog.i("HiSight-RTSP-Ctl", "Detect keep alive feature, set cast keep alive interval.");
    }

    /**
     * processAnnounce sets the negotiating flag, and it is cleared here for any protocol other
     * than SOFTBUS; for SOFTBUS it stays set.
     */
    @Override
    public void onProtocolChanged(Protocol tcp) {
        sLog.i("HiSight-RTSP-Ctl", "On peer ready, rtsp " + tcp);
        if (tcp != Protocol.SOFTBUS) {
            channel.setNegotiating(false);
        }
    }

    /**
     * Dispatches on the start of the status line; each branch sets result from its own send, and
     * any false result ends in notifyError. Methods not listed get a 405 reply carrying the
     * request's CSeq.
     */
    @Override
    public boolean handleRequest(RtspMessage message) {
        boolean result = false;
        int videoPort = -1;
        sLog.i("HiSight-RTSP-Ctl", "On request " + message.getStatusLine());
        // The peer's ANNOUNCE opens the encrypted negotiation; processAnnounce replies and sends
        // this side's ANNOUNCE.
        if (message.getStatusLine().startsWith("ANNOUNCE")) {
            result = processAnnounce(message);
        } else if (message.getStatusLine().startsWith("OPTIONS")) {
            // The Public header lists the methods this side answers, prefixed with the local
            // version.
            String rspStr = RtspEncap.buildOptionResponse(message, "200 OK",
                    "Public: hisight" + localParams.getVersion()
                            + ", SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER",
                    null);

            result = channel.sendRequest(rspStr);

            if (!result) {
                sLog.e("HiSight-RTSP-Ctl", "Send M2 response error.");
                // A failed reply is reported as a connection fault here and also reaches
                // notifyError at the end of this method.
                traceStats.reportCastPlusConnFault(3, 18, 0);
                ConnectionManager.getInstance().notifyConnectionFailed(20);
            }

            // Only after the OPTIONS reply is sent does this side send its parameter request,
            // moving to state 3 so the peer's reply is processed in handleResponse case 3.
            if (result) {
                sendParamRequest();
                rtspState = 3;
            }
        } else if (message.getStatusLine().startsWith("SETUP")) {
            // Nothing is sent here: the listener gets the negotiated parameters and answers later
            // through sendSetupResponse, which reuses the saved CSeq, so result is true
            // regardless.
            traceStats.recordProjectionMode(2, 4);
            cseq = RtspMessage.parseIntField((String) message.getHeaders().get("cseq"));

            // A media port is parsed only for a peer of device type 7 or when VTP was negotiated;
            // otherwise the listener gets -1.
            if ((negotiatedParams.getDeviceType() == 7)
                    || (negotiatedParams.isVtpSupported())) {
                int mediaPort = parseVtpPort(message);
                videoPort = mediaPort;
            }

            listener.onSetupRequest(negotiatedParams, videoPort, -1);
            result = true;
        } else if (message.getStatusLine().startsWith("PLAY")) {
            // The reply adds a 30-second session timeout and an open-ended range starting now.
            String rspStr = "";
            if (message.getStatusLine().startsWith("PLAY")) {
                rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
                rspStr = rspStr + "Session: timeout=30" + System.lineSeparator();
                rspStr = rspStr + "Range: " + "npt=now-" + System.lineSeparator();
                result = channel.sendRequest(rspStr);
            }

            // The port is read only when VTP was negotiated; otherwise -1 is passed.
            if (negotiatedParams.isVtpSupported()) {
                videoPort = parseVtpPort(message);
            }

            listener.onPlayRequest(negotiatedParams, videoPort);
        } else if (message.getStatusLine().startsWith("PAUSE")) {
            // The listener is told of the pause even when the reply could not be sent; notifyError
            // then follows.
            String rspStr = "";
            if (message.getStatusLine().startsWith("PAUSE")) {
                rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
                result = channel.sendRequest(rspStr);
            }
            listener.onPauseRequest();
        } else if (message.getStatusLine().startsWith("TEARDOWN")) {
            // Keep-alive is cancelled before replying, then the engine is stopped, so no
            // keep-alive follows the teardown. The listener's tearDown runs even when the reply
            // fails, and notifyError follows it in that case.
            traceStats.markRemoteDisconnect(true);
            sLog.i("HiSight-RTSP-Ctl", "Receive sink teardown request.");
            if (message.getStatusLine().startsWith("TEARDOWN")) {
                channel.cancelKeepAlive();

                String rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
                result = channel.sendRequest(rspStr);
                if (!result) {
                    sLog.e("HiSight-RTSP-Ctl", "Send teardown request fail.");
                }
                stopEngine();
            }

            listener.tearDown();
        } else if (message.getStatusLine().startsWith("RENDER_READY")) {
            sLog.i("HiSight-RTSP-Ctl", "Receive render ready request.");
            String rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
            if (!channel.sendRequest(rspStr)) {
                sLog.e("HiSight-RTSP-Ctl", "Send render ready request fail.");
            } else {
                String reader = (String) message.getHeaders().get("readyflag");
                if (reader != null) {
                    int readyFlag = RtspMessage.parseIntField(reader);
                    videoPort = readyFlag;
                    sLog.i("HiSight-RTSP-Ctl", "Ready flag is " + videoPort);
                }
            }

            listener.onRenderReady(negotiatedParams, videoPort);
            result = true;
        } else if (message.getStatusLine().startsWith("SET_PARAMETER")) {
            sLog.i("HiSight-RTSP-Ctl", "Receive sink set param request.");
            String rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
            result = channel.sendRequest(rspStr);
            if (!result) {
                sLog.e("HiSight-RTSP-Ctl", "Send set parameter request fail.");
            } else {
                String trigger = (String) message.getHeaders().get("trigger");
                if (trigger != null) {
                    sLog.i("HiSight-RTSP-Ctl", "Receive get trigger request " + trigger);
                    if (trigger != null) {
                        int statusFlag = RtspMessage.parseIntField(trigger);
                        videoPort = statusFlag;
                        sLog.i("HiSight-RTSP-Ctl", "Trigger is " + videoPort);
                        if (videoPort != -1) {
                            listener.onTriggerRequest(videoPort);
                        }
                    }
                }

                String trigger2 = (String) message.getHeaders().get("his_trigger_method");
                if (trigger2 != null) {
                    sLog.i("HiSight-RTSP-Ctl", "Trigger method is " + trigger2);
                    // An event change is delivered only when module_id, event and param are all
                    // present and both ids parse to something other than -1; e.g. module_id 2,
                    // event 5, param "x" gives notifyEventChange(2, 5, "x").
                    if (trigger2.contains("SEND_EVENT_CHANGE")) {
                        sLog.i("HiSight-RTSP-Ctl", "Receive event change data request.");
                        int moduleId = -1;
                        if (message.getHeaders().containsKey("module_id")) {
                            String moduleStr = (String) message.getHeaders().get("module_id");
                            moduleId = RtspMessage.parseIntField(moduleStr);
                        }

                        int eventId = -1;
                        if (message.getHeaders().containsKey("event")) {
                            String eventStr = (String) message.getHeaders().get("event");
                            eventId = RtspMessage.parseIntField(eventStr);
                        }

                        String moduleData = null;
                        if (message.getHeaders().containsKey("param")) {
                            moduleData = (String) message.getHeaders().get("param");
                        }

                        // restoreTraceId runs before the listener call and clearTrace after it,
                        // both only for the version-code module with a traceid header, so the pair
                        // brackets that call.
                        if (moduleId == HiSightSession.getVersionCode()
                                && message.getHeaders().containsKey("traceid")) {
                            String traceId = (String) message.getHeaders().get("traceid");
                            traceStats.restoreTraceId(traceId);
                        }

                        sLog.i("HiSight-RTSP-Ctl", "Receive event change request module " + moduleId
                                + " event " + eventId);
                        if (moduleId != -1 && eventId != -1 && moduleData != null) {
                            listener.notifyEventChange(moduleId, eventId, moduleData);
                        }

                        if (moduleId == HiSightSession.getVersionCode()
                                && message.getHeaders().containsKey("traceid")) {
                            DftManager.clearTrace();
                        }
                    }
                }
            }
        } else if (message.getStatusLine().startsWith("GET_PARAMETER")) {
            // Answered with 200 and no body.
            sLog.i("HiSight-RTSP-Ctl", "Receive sink get param request.");
            String rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
            result = channel.sendRequest(rspStr);
            if (!result) {
                sLog.e("HiSight-RTSP-Ctl", "Send rtsp request fail.");
            }
        } else {
            // The reply echoes the request's CSeq so the peer can match the rejection.
            StringBuilder sb = new StringBuilder(16);
            sb.append("RTSP/1.0 405 Method Not Allowed");
            sb.append(RtspMessage.getCrlf());
            sb.append("CSeq: ");
            sb.append(message.getCseq());
            sb.append(RtspMessage.getCrlf());
            sb.append(RtspMessage.getCrlf());
            result = channel.sendRequest(sb.toString());
        }

        // Any failed request branch is reported to the listener through notifyError.
        if (!result) {
            sLog.e("HiSight-RTSP-Ctl", "On request error.");
            listener.notifyError();
        }

        return result;
    }

    /**
     * A keep-alive reply is checked first and leaves rtspState unchanged; every other reply is
     * handled by the step in rtspState, and failures are reported as a connection fault and
     * through notifyError.
     */
    @Override
    public boolean handleResponse(RtspMessage message) {
        boolean result = false;
        sLog.i("HiSight-RTSP-Ctl", "On response, State:" + rtspState);
        String reader = (String) message.getHeaders().get("cseq");
        // Before any keep-alive is sent keepAliveSeq is 0, so only a reply with CSeq 0 would
        // match. E.g. a keep-alive sent as sequence 7 sets keepAliveSeq to 7, and a reply with
        // CSeq 7 is checked only for status 200.
        int keepAliveCount = RtspMessage.parseIntField(reader);
        // response to the last keep-alive (M10) request
        if (keepAliveCount == keepAliveSeq) {
            int statusCode = message.getStatusCode();
            if (statusCode != 200) {
                sLog.e("HiSight-RTSP-Ctl",
                        "Send M10 response status is not 200 ok, status code is " + message.getStatusCode());
            } else {
                result = true;
            }
        } else {
            int preState = rtspState;
            boolean negoResult = false;
            switch (rtspState) {
                // The options reply is only checked for 200 and the state stays 1; the parameter
                // request is sent when the peer's own OPTIONS request arrives in handleRequest.
                case 1: {
                    int statusCode = message.getStatusCode();
                    if (statusCode != 200) {
                        sLog.e("HiSight-RTSP-Ctl",
                                "Send M1 response status is not 200 ok, status code is "
                                        + message.getStatusCode());
                    } else {
                        result = true;
                    }
                    break;
                }
                // Video negotiation must succeed before the module headers are passed to the
                // listener. The state stays 3; sendModuleParamsRequest sends the next request and
                // moves it to 4.
                case 3: {
                    if (message == null) {
                        sLog.e("HiSight-RTSP-Ctl", "Process M3 response is null");
                        traceStats.reportCastPlusConnFault(3, 20, 0);
                        ConnectionManager.getInstance().notifyConnectionFailed(20);
                        result = false;
                    } else {
                        result = negotiateVideoParams(message);
                        if (result) {
                            result = negotiateModuleParams(message);
                        }
                    }
                    break;
                }
                // On 200 this sends the SETUP action and moves to 5; on any other status the state
                // stays 4.
                case 4: {
                    int statusCode = message.getStatusCode();
                    if (statusCode != 200) {
                        sLog.e("HiSight-RTSP-Ctl",
                                "Send M4 response status is not 200 ok");
                    } else {
                        result = true;
                    }

                    if (result) {
                        result = sendAction(RtspEncap.ActionType.SETUP);
                        rtspState = 5;
                    }
                    break;
                }
                // Any reply ends the step and returns to 0, but only 200 counts as success.
                case 5: {
                    int statusCode = message.getStatusCode();
                    if (statusCode != 200) {
                        sLog.e("HiSight-RTSP-Ctl",
                                "Send M5 response status is not 200 ok, status code is "
                                        + message.getStatusCode());
                    } else {
                        result = true;
                    }
                    rtspState = 0;
                    break;
                }
                // Reached only when a reply with a CSeq other than keepAliveSeq arrives while the
                // state is 10; it returns to 0 and counts as success.
                case 10: {
                    rtspState = 0;
                    result = true;
                    break;
                }
                // Reply to this side's ANNOUNCE; its status is not checked. The algorithm ids
                // stored by processAnnounce go to the channel and negotiatedParams before the next
                // request is sent.
                case 11:
                {
                    channel.setNegotiatedAlgorithm(localParams.getSinkType());
                    negotiatedParams.setSinkType(localParams.getSinkType());
                    negotiatedParams.setSourceType(localParams.getSourceType());
                    // Device type 4 skips the options exchange and sends the parameter request
                    // directly, moving to 3; any other type sends the options request and moves to
                    // 1. result is true either way and the send outcome is kept in negoResult.
                    if (localParams.getDeviceType() != 4)
                    {
                        String request = RtspEncap.buildOptionRequest(++sequence);
                        if (TextUtils.isEmpty(request)) {
                            sLog.e("HiSight-RTSP-Ctl", "Send M1 request string is null");
                        } else {
                            negoResult = channel.sendRequest(request);
                        }
                        rtspState = 1;
                    }
                    else
                    {
                        negoResult = sendParamRequest();
                        rtspState = 3;
                    }

                    result = true;
                    break;
                }
                // Unexpected states return true, so they raise no fault report and no notifyError.
                default: {
                    sLog.e("HiSight-RTSP-Ctl", "Response state is " + rtspState);
                    result = true;
                    break;
                }
            }

            // For state 11 the send outcome decides and otherwise result does. E.g. state 11 with
            // a failed send gives errorType 1 and a fault report from mapErrorCode(11, 1), but
            // result stays true, so notifyError is not called.
            int errorType = preState == 11 ? negoResult ? 0 : 1 : result ? 0 : 1;

            if (errorType == 1) {
                int errorCode = DftManager.mapErrorCode(preState, rtspState);
                traceStats.reportCastPlusConnFault(3, errorCode, 0);
                ConnectionManager.getInstance().notifyConnectionFailed(20);
            }

            // Failure is reported to the listener through notifyError after any fault report above.
            if (!result) {
                sLog.e("HiSight-RTSP-Ctl", "On response error in state" + rtspState);
                listener.notifyError();
            }
        }

        return result;
    }

    @Override
    public void onPlayStateChanged(boolean flag) {
        sLog.e("HiSight-RTSP-Ctl", "On peer gone, disconnect flag is " + flag);
        // A true flag tears the session down. A false one is reported through notifyError.
        if (flag) {
            listener.tearDown();
        } else {
            listener.notifyError();
        }
    }

    /**
     * keepAliveSeq is recorded before sending so the reply can be matched. rtspState becomes 10
     * whatever step was pending, even when the send fails; an empty request changes neither field
     * but still consumes a sequence number.
     */
    @Override
    public void onKeepAliveDue() {
        String request = RtspEncap.buildGetParameterHeader(++sequence, localParams.getVersion());
        if (!TextUtils.isEmpty(request)) {
            keepAliveSeq = sequence;
            sLog.i("HiSight-RTSP-Ctl", "Send M10, current keep-alive sequence id: " + keepAliveSeq);
            channel.sendRequest(request);
            rtspState = 10;
        } else {
            sLog.e("HiSight-RTSP-Ctl", "Send M10 keep-alive request is null.");
        }
    }

    /**
     * Does not cancel keep-alive itself; the TEARDOWN request path cancels it first. Always
     * returns true.
     */
    private boolean stopEngine() {
        sLog.i("HiSight-RTSP-Ctl", "Stop engine.");
        mState = 0;
        channel.closeSocket();
        return true;
    }

    /**
     * The 200 reply goes out first. Each later failure (no encrypt_description, empty
     * encrypt_list, no parsable cipher, no control or media algorithm) notifies the listener and
     * returns false; handleRequest then calls notifyError again for that false result.
     */
    private boolean processAnnounce(RtspMessage message) {
        channel.setNegotiating(true);
        boolean result = true;

        String rspStr = RtspEncap.buildCommonResponse(message, "200 OK");
        result = channel.sendRequest(rspStr);
        String reader = (String) message.getHeaders().get("encrypt_description");
        if (reader == null) {
            sLog.e("HiSight-RTSP-Ctl", "Process announce, not carry encrypt_description field.");
            listener.notifyError();
            result = false;
        } else {
            String encryptList = RtspMessage.getTargetString(reader, "encrypt_list=", ";");
            sLog.d("HiSight-RTSP-Ctl", "processAnnounce encrypt_list=" + encryptList);

            String channelAlgorithm = null;

            if (TextUtils.isEmpty(encryptList)) {
                sLog.e("HiSight-RTSP-Ctl", "Process announce get encrypt method list fail.");
                listener.notifyError();
                result = false;
            } else {
                List<String> mencryptList = ApiUtil.parseCipherList(encryptList);
                if (mencryptList == null || mencryptList.isEmpty()) {
                    sLog.e("HiSight-RTSP-Ctl", "Process announce parse cipher item fail.");
                    listener.notifyError();
                    result = false;
                } else {
                    channelAlgorithm = ApiUtil.selectControlAlgorithm(mencryptList);

                    if (channelAlgorithm == null) {
                        sLog.e("HiSight-RTSP-Ctl", "Process announce controlChannelAlgorithm == null.");
                        listener.notifyError();
                        result = false;
                    } else {

                        // The chosen control and media algorithm ids are parked in localParams as
                        // sink and source type; case 11 of handleResponse copies them to the
                        // channel and negotiatedParams.
                        localParams.setSinkType(ApiUtil.getAlgorithmId(channelAlgorithm));

                        String channelAlgorithmTemp = null;
                        channelAlgorithmTemp = ApiUtil.selectMediaAlgorithm(mencryptList);

                        if (channelAlgorithmTemp == null)
                        {
                            sLog.e("HiSight-RTSP-Ctl", "Process announce mediaChannelAlgorithm == null.");
                            listener.notifyError();
                            result = false;
                        }
                        else
                        {
                            localParams.setSourceType(ApiUtil.getAlgorithmId(channelAlgorithmTemp));

                            // Echoes the parsed list joined by ", ": ["a", "b"] builds "a, b, "
                            // and the substring drops the last two characters, giving "a, b". The
                            // list is known to be non-empty here, so the length is at least 2.
                            StringBuffer sb = new StringBuffer();
                            for (String encryptAlgorithm : mencryptList) {
                                sb.append(encryptAlgorithm).append(", ");
                            }

                            String sendData = sb.substring(0, sb.length() - 2);
                            int channelVersion = 1;
                            sLog.i("HiSight-RTSP-Ctl", "AuthNeg: We rcv encrypt data " + encryptList + ", send data="
                                    + sendData + ", get version " + channelVersion + ", get ControlAlgId = "
                                    + localParams.getSinkType() + ", get MediaAlgId = " + localParams.getSourceType());

                            // Consumes one sequence number and moves to 11, so the peer's reply is
                            // handled by case 11; the send result is not checked.
                            String requestStr = RtspEncap.buildAnnounceRequest(sendData, ++sequence, channelVersion,
                                    DftManager.getTraceIdString());
                            channel.sendRequest(requestStr);
                            rtspState = 11;
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the number after client_port= in the transport header, or -1 when the header or
     * field is missing or the value does not parse.
     */
    private int parseVtpPort(RtspMessage message) {
        String reader = (String) message.getHeaders().get("transport");
        int mVtpPort = -1;
        if (reader == null) {
            sLog.e("HiSight-RTSP-Ctl", "Process setup request, not carry transport field.");
        } else {
            String vtpPortStr = RtspMessage.getTargetString(reader, "client_port=", null);
            if (TextUtils.isEmpty(vtpPortStr)) {
                sLog.e("HiSight-RTSP-Ctl", "Get vtp port str is null.");
            } else {
                mVtpPort = RtspMessage.parseIntField(vtpPortStr);
                if (mVtpPort == -1) {
                    sLog.i("HiSight-RTSP-Ctl", "Get vtp port is invalid.");
                }
            }
        }
        return mVtpPort;
    }

    /**
     * listType 1 is the generic list, 2 the HIDC list and 3 the vendor list. The negotiated list
     * is cleared, then refilled in the peer's order with the peer entries found in the matching
     * local list. E.g. peer "a, b, c" and local [b, c, d] give [b, c].
     */
    private void negotiateUibcList(String matchStr, int listType) {
        int matchIndex = -1;
        // Entries are split on exactly ", ", so "a,b" is one entry; a peer entry listed twice is
        // added twice.
        String[] ability = matchStr.split(", ");

        if (listType == 2) {
            negotiatedParams.getHidcCapList().clear();
        } else if (listType == 1) {
            negotiatedParams.getGenericCapList().clear();
        } else if (listType == 3) {
            negotiatedParams.getVendorCapList().clear();
        }

        for (int i = 0; i < ability.length; i++) {

            if (listType == 2) {
                matchIndex = localParams.getHidcCapList().indexOf(ability[i]);
            } else if (listType == 1) {
                matchIndex = localParams.getGenericCapList().indexOf(ability[i]);
            } else if (listType == 3) {
                matchIndex = localParams.getVendorCapList().indexOf(ability[i]);
            }

            sLog.i("HiSight-RTSP-Ctl",
                    "Determine Uibc listType " + listType + ", determine str is " + ability[i]
                            + ", localList index " + matchIndex);
            if (matchIndex != -1) {

                if (listType == 2) {
                    negotiatedParams.getHidcCapList().add(ability[i]);
                } else if (listType == 1) {
                    negotiatedParams.getGenericCapList().add(ability[i]);
                } else if (listType == 3) {
                    negotiatedParams.getVendorCapList().add(ability[i]);
                }
            }

        }
    }

    /**
     * A missing his_feature header clears the negotiated features; a header without
     * input_feature_set leaves both sets unchanged, as does an empty local set.
     */
    private void processFeatureSet(String featureSet) {
        // if there no his_feature, do not support any input event
        if (featureSet == null) {
            (negotiatedParams.getFeatureSet()).clear();
            return;
        }
        String reader = RtspMessage.getTargetString(featureSet, "input_feature_set=", ";");
        if (!TextUtils.isEmpty(reader)) {
            if (localParams.getFeatureSet().isEmpty()) {
                sLog.e("HiSight-RTSP-Ctl", "Process feature set, local feature is empty.");
                return;
            }

            // Non-numeric peer entries are skipped. Both sets are then cut to the shared features:
            // local {1, 2, 3} with peer "2, 3, 5" leaves {2, 3} in both.
            Set<Integer> sourceFeature = new HashSet<Integer>();
            String[] splits = reader.trim().split(", ");
            for (String feature : splits) {
                if (TextUtils.isEmpty(feature)) {
                    continue;
                }
                sLog.i("HiSight-RTSP-Ctl", "Sink feature: " + feature);

                try {
                    sourceFeature.add(Integer.valueOf(feature));
                } catch (NumberFormatException e) {
                    sLog.e("HiSight-RTSP-Ctl", "Sink feature is not a number: " + feature);
                }
            }

            (negotiatedParams.getFeatureSet()).retainAll(sourceFeature);
            (localParams.getFeatureSet()).retainAll(negotiatedParams.getFeatureSet());
        } else {
            sLog.e("HiSight-RTSP-Ctl", "Process feature set, not carry input_feature_set field.");
        }
    }

    /**
     * Always returns true; either header may be null and is passed to the listener as is.
     */
    private boolean negotiateModuleParams(RtspMessage message) {
        boolean result = true;
        HashMap<String, String> headers = message.getHeaders();

        String controllerParams = headers.get("his_player_controller_capability");
        String mediaParams = headers.get("his_media_capability");
        sLog.i("HiSight-RTSP-Ctl",
                "processModuleCustomParams in, controllerParams: " + controllerParams + ",mediaParams " + mediaParams);
        listener.notifyModuleCustomParamsNegotiation(controllerParams, mediaParams);
        return result;
    }

    /**
     * Returns false only for empty headers, a non-200 status or missing his_version, or missing
     * his_video_formats. Every other field is optional and keeps the cloned local value when
     * absent or out of range.
     */
    private boolean negotiateVideoParams(RtspMessage message) {
        HashMap<String, String> headers = message.getHeaders();
        if (headers.isEmpty()) {
            sLog.e("HiSight-RTSP-Ctl", "Response header is empty.");
            return false;
        }

        if (message.getStatusCode() != 200 || !headers.containsKey("his_version")) {
            sLog.e("HiSight-RTSP-Ctl", "Process M3 Responce Error, status is not 200 ok, status code is "
                    + message.getStatusCode() + "or not carry his_version field.");

            // 19 is reported for a bad status and 21 for a missing version field.
            int errorCode = message.getStatusCode() != 200 ? 19 : 21;

            traceStats.reportCastPlusConnFault(3, errorCode, 0);
            ConnectionManager.getInstance().notifyConnectionFailed(20);
            return false;
        }

        String versionStr = headers.get("his_version");
        negotiatedParams.setVersion(RtspMessage.parseDoubleField(versionStr));
        sLog.i("HiSight-RTSP-Ctl", "Sink HiSight version is " + negotiatedParams.getVersion());

        // With no device type header the local type is kept and the subtype reset to 0. With the
        // header, only positive parsed values replace the cloned ones.
        String deviceTypeStr = headers.get("his_device_type");
        if (deviceTypeStr == null) {
            negotiatedParams.setDeviceType(localParams.getDeviceType());
            negotiatedParams.setDeviceSubtype(0);
            sLog.i("HiSight-RTSP-Ctl", "The device type is not carried, Sink device type "
                    + negotiatedParams.getDeviceType() + " subtype " + negotiatedParams.getDeviceSubtype());
        } else {
            sLog.i("HiSight-RTSP-Ctl", deviceTypeStr);
            int deviceType = 0;
            int deviceSubtype = 0;
            String typeStr = RtspMessage.getTargetString(deviceTypeStr, "device_type", ";");
            deviceType = !TextUtils.isEmpty(typeStr) ? RtspMessage.parseIntField(typeStr) : 0;
            if (deviceType > 0) {
                negotiatedParams.setDeviceType(deviceType);
            }

            String subtypeStr = RtspMessage.getTargetString(deviceTypeStr, "subtype", ";");
            deviceSubtype = !TextUtils.isEmpty(subtypeStr) ? RtspMessage.parseIntField(subtypeStr) : 0;
            if (deviceSubtype > 0) {
                negotiatedParams.setDeviceSubtype(deviceSubtype);
            }

            sLog.i("HiSight-RTSP-Ctl", "Sink device type " + deviceType + " subtype " + deviceSubtype);
        }

        String videoFormats = headers.get("his_video_formats");
        if (videoFormats == null) {
            sLog.e("HiSight-RTSP-Ctl", "Process M3 Rsp Error, sink not carry his_video_formats field.");
            traceStats.reportCastPlusConnFault(3, 22, 0);
            ConnectionManager.getInstance().notifyConnectionFailed(20);
            return false;
        } else {
            sLog.i("HiSight-RTSP-Ctl", "His_video_formats: " + videoFormats);
        }

        // The resolution changes only when both height and width parse to positive values;
        // otherwise the cloned local resolution stays.
        String mHeight = RtspMessage.getTargetString(videoFormats, "height", ";");
        String mWidth = RtspMessage.getTargetString(videoFormats, "width", ";");

        int sinkHeight = 0;
        int sinkWidth = 0;
        sinkHeight = !TextUtils.isEmpty(mHeight) ? RtspMessage.parseIntField(mHeight) : 0;
        sinkWidth = !TextUtils.isEmpty(mWidth) ? RtspMessage.parseIntField(mWidth) : 0;
        if (sinkHeight > 0 && sinkWidth > 0) {
            negotiatedParams.setVideoHeight(sinkHeight);
            negotiatedParams.setVideoWidth(sinkWidth);
            sLog.d("HiSight-RTSP-Ctl", "negotiateResolution in, width: " + sinkWidth + " height: " + sinkHeight);
            // the local maximum side length limits the negotiated resolution
            int maCapability = localParams.getReservedInt1();
            int negWidth = sinkWidth;
            int negHeight = sinkHeight;
            if (maCapability <= 0)
            {
                sLog.d("HiSight-RTSP-Ctl", "negotiateResolution, invalid sideLengthMax.");
            }
            else
            {
                sLog.d("HiSight-RTSP-Ctl", "negotiateResolution, sideLengthMax: " + maCapability);
                // The larger side is scaled to the local maximum and both results are floored to
                // even numbers. E.g. width 1920, height 1080 and maximum 1280 give scales 0.84375
                // and 1.5, so 1.5 is used: height 720 and width 1280.
                if (sinkHeight > maCapability || sinkWidth > maCapability)
                {
                    sLog.d("HiSight-RTSP-Ctl", "negotiateResolution, reduce resolution");
                    double scaleW = (double) sinkHeight / (double) maCapability;
                    double scaleH = (double) sinkWidth / (double) maCapability;
                    double scale = Math.max(scaleW, scaleH);
                    negHeight = (int) (sinkHeight / scale) / 2 * 2;
                    negWidth = (int) (sinkWidth / scale) / 2 * 2;
                }

                if ((negHeight == sinkHeight) && (negWidth == sinkWidth))
                {
                    sLog.d("HiSight-RTSP-Ctl", "negotiateResolution out, but resolution not changed ");
                }
                else
                {
                    sLog.d("HiSight-RTSP-Ctl", "negotiateResolution out, neg VideoWidth: " + negWidth 
                        + ", neg VideoHeight: " + negHeight);
                }

                negotiatedParams.setVideoHeight(negHeight);
                negotiatedParams.setVideoWidth(negWidth);
            }
        }

        int sourceCodecs = localParams.getCodecs();
        // The codec defaults to 1 and becomes the smaller of the sink and local values only when
        // the sink sends a positive value. E.g. sink 3 and local 2 give 2; no sink value gives 1
        // whatever the local value.
        negotiatedParams.setCodecs(1);
        String vCodecs = RtspMessage.getTargetString(videoFormats, "codecs", ";");
        int sinkCodecs = 0;
        sinkCodecs = !TextUtils.isEmpty(vCodecs) ? RtspMessage.parseIntField(vCodecs) : 0;
        if (sinkCodecs > 0)
        {
            int negCodecs = sinkCodecs <= sourceCodecs ? sinkCodecs : sourceCodecs;
            sLog.i("HiSight-RTSP-Ctl", "processSinkVideoCodecs, sourcecodecs: " + sourceCodecs + " sinkcodecs: "
                    + sinkCodecs + " negcodecs: " + negCodecs);
            negotiatedParams.setCodecs(negCodecs);
        }

        String asymm = RtspMessage.getTargetString(videoFormats, "asymmetric", ";");
        int trackId = 0;
        trackId = !TextUtils.isEmpty(asymm) ? RtspMessage.parseIntField(asymm) : 0;
        // isMtAsymmetric is true when bit 0 of the asymmetric value is clear. With the bit set on
        // an "mt" platform the fps is forced to 30; otherwise the sink fps is used only within 20
        // to 60.
        boolean isMtAsymmetric = (trackId & 1) == 0;
        negotiatedParams.setTrackId(trackId);
        if (!isMtAsymmetric && PLATFORM.startsWith("mt")) {
            negotiatedParams.setFps(30);
            sLog.i("HiSight-RTSP-Ctl", "processSinkVideo adjust to asymmetric");
        } else {
            String fpsStr = RtspMessage.getTargetString(videoFormats, "fps", ";");

            if (!TextUtils.isEmpty(fpsStr)) {
                int sinkFps = 0;
                sinkFps = RtspMessage.parseIntField(fpsStr);
                if (sinkFps >= 20 && sinkFps <= 60) {
                    negotiatedParams.setFps(sinkFps);
                }
            }
        }

        String gopStr = RtspMessage.getTargetString(videoFormats, "gop", ";");
        if (!TextUtils.isEmpty(gopStr)) {
            int sinkGop = 0;
            sinkGop = RtspMessage.parseIntField(gopStr);
            // A sink GOP is accepted when it is -1 or from 30 to 600; otherwise the cloned value
            // stays.
            if (sinkGop == -1 || (sinkGop >= 30 && sinkGop <= 600)) {
                negotiatedParams.setGop(sinkGop);
            }
        }

        String dpiStr = RtspMessage.getTargetString(videoFormats, "dpi", ";");
        if (!TextUtils.isEmpty(dpiStr)) {
            // The parsed dpi is stored without a range check.
            negotiatedParams.setDpi(RtspMessage.parseIntField(dpiStr));
        }

        String screenWidthStr = RtspMessage.getTargetString(videoFormats, "scr-w", ";");
        String screenHeightStr = RtspMessage.getTargetString(videoFormats, "scr-h", ";");
        int srcHeight = 0;
        srcHeight = !TextUtils.isEmpty(screenHeightStr) ? RtspMessage.parseIntField(screenHeightStr) : 0;
        int srcWidth = 0;
        srcWidth = !TextUtils.isEmpty(screenWidthStr) ? RtspMessage.parseIntField(screenWidthStr) : 0;
        // Screen size is taken only when both values are positive.
        if (srcHeight > 0 && srcWidth > 0) {
            negotiatedParams.setScreenHeight(srcHeight);
            negotiatedParams.setScreenWidth(srcWidth);
        }

        // Parsed again from the same header, so this gives the same flag as before.
        asymm = RtspMessage.getTargetString(videoFormats, "asymmetric", ";");
        trackId = !TextUtils.isEmpty(asymm) ? RtspMessage.parseIntField(asymm) : 0;
        isMtAsymmetric = (trackId & 1) == 0;
        // With the asymmetric bit set on an "mt" platform all three bitrates are fixed at
        // 1,000,000.
        if (!isMtAsymmetric && PLATFORM.startsWith("mt")) {
            negotiatedParams.setBitrate(1000000);
            negotiatedParams.setMinBitrate(1000000);
            negotiatedParams.setMaxBitrate(1000000);
            sLog.i("HiSight-RTSP-Ctl", "processSinkBitrate adjust to asymmetric ");
        } else {
            String bitrateStr = RtspMessage.getTargetString(videoFormats, "bitrate", ";");
            int sinkBitrate = 0;
            sinkBitrate = !TextUtils.isEmpty(bitrateStr) ? RtspMessage.parseIntField(bitrateStr) : 0;
            String vbrMinStr = RtspMessage.getTargetString(videoFormats, "vbr-min", ";");
            String vbrMaxStr = RtspMessage.getTargetString(videoFormats, "vbr-max", ";");
            int sinkVbrMin = 0;
            int sinkVbrMax = 0;
            sinkVbrMin = !TextUtils.isEmpty(vbrMinStr) ? RtspMessage.parseIntField(vbrMinStr) : 0;
            sinkVbrMax = !TextUtils.isEmpty(vbrMaxStr) ? RtspMessage.parseIntField(vbrMaxStr) : 0;

            // A missing or out-of-range bitrate (0 counts as missing) falls back to the midpoint
            // of a valid VBR range. E.g. vbr-min 2,000,000 and vbr-max 8,000,000 give 5,000,000.
            // Without a valid range nothing is set and the cloned bitrates stay.
            if ((sinkBitrate < 500000) || (sinkBitrate > 20000000)) {
                if ((sinkVbrMin >= 500000) && (sinkVbrMax <= 20000000)
                        && sinkVbrMin <= sinkVbrMax) {
                    sinkBitrate = Math.round((sinkVbrMin + sinkVbrMax) / 2.0f);
                    negotiatedParams.setBitrate(sinkBitrate);
                    negotiatedParams.setMinBitrate(sinkVbrMin);
                    negotiatedParams.setMaxBitrate(sinkVbrMax);
                }
                sLog.i("HiSight-RTSP-Ctl",
                        "Sink bitrate " + sinkBitrate + " vbr-min " + sinkVbrMin + " vbr-max " + sinkVbrMax);
            } else {
                // An in-range bitrate is kept with a VBR range that contains it, or alone when
                // both range values are 0. Any other range marks it illegal and nothing is set.
                boolean isLegal = true;
                if ((sinkVbrMin >= 500000) && (sinkVbrMax <= 20000000)
                        && (sinkBitrate >= sinkVbrMin) && (sinkBitrate <= sinkVbrMax)) {
                    sLog.i("HiSight-RTSP-Ctl", "Sink vbr-min " + sinkVbrMin + " vbr-max " + sinkVbrMax);
                    negotiatedParams.setMinBitrate(sinkVbrMin);
                    negotiatedParams.setMaxBitrate(sinkVbrMax);
                } else if (sinkVbrMin != 0 || sinkVbrMax != 0) {
                    sLog.e("HiSight-RTSP-Ctl",
                            "Sink bitrate illegal " + sinkBitrate + " min " + sinkVbrMin + " max " + sinkVbrMax);
                    isLegal = false;
                } else {
                    sLog.i("HiSight-RTSP-Ctl", "Sink vbr range not setting, vbr-min and vbr-max using default value");
                }

                if (isLegal) {
                    sLog.i("HiSight-RTSP-Ctl", "Sink bitrate " + sinkBitrate);
                    negotiatedParams.setBitrate(sinkBitrate);
                }
            }
        }

        sLog.i("HiSight-RTSP-Ctl", "neg video formats: " + negotiatedParams.toString());

        String featureStr = headers.get("his_feature");
        processFeatureSet(featureStr);

        // The sink audio codec value is accepted only when it equals the local value exactly;
        // otherwise 0 is stored.
        String audioCodecsStr = headers.get("his_audio_codecs");
        if (audioCodecsStr != null) {

            int sinkAudioCodecs = RtspMessage.parseIntField(audioCodecsStr);
            if (sinkAudioCodecs != localParams.getAudioCodecs()) {
                sinkAudioCodecs = 0;
            }

            negotiatedParams.setAudioCodecs(sinkAudioCodecs);
            sLog.i("HiSight-RTSP-Ctl", "Sink audioCodecs " + sinkAudioCodecs + " negotiated value "
                    + negotiatedParams.getAudioCodecs());
        }

        // UIBC needs local support, an input_category_list naming HIDC or GENERIC, successful
        // generic and then HIDC list negotiation where each applies, and at least one of the two
        // enabled. A failed generic step skips the HIDC step.
        String uibcCapabilityStr = headers.get("his_uibc_capability");
        if (uibcCapabilityStr == null) {
            negotiatedParams.setUibcSupported(false);
            sLog.i("HiSight-RTSP-Ctl", "Sink doesn't appear to support UIBC.");
        } else {
            boolean uibcResult = false;
            if (!localParams.isUibcSupported()) {
                sLog.e("HiSight-RTSP-Ctl", "Process Uibc, local not support uibc.");
            } else {
                String inputCategoryStr = RtspMessage.getTargetString(uibcCapabilityStr, "input_category_list=",
                        ";");
                if (TextUtils.isEmpty(inputCategoryStr)) {
                    sLog.e("HiSight-RTSP-Ctl", "Process Uibc, not carry include input_category_list field.");
                } else if (!inputCategoryStr.contains("HIDC")
                        && !inputCategoryStr.contains("GENERIC")) {
                    sLog.e("HiSight-RTSP-Ctl", "Process Uibc, input_category_list not HIDC or GENERIC.");
                } else {

                    boolean success = true;
                    negotiatedParams.setGenericSupported(false);
                    if (inputCategoryStr.contains("GENERIC")
                            && localParams.isGenericSupported()) {
                        String genericStr = RtspMessage.getTargetString(uibcCapabilityStr, "generic_cap_list=", ";");
                        if (TextUtils.isEmpty(genericStr)) {
                            sLog.e("HiSight-RTSP-Ctl", "Process Uibc, no generic_cap_list.");
                            success = false;
                        } else if (localParams.getGenericCapList().isEmpty()) {
                            sLog.e("HiSight-RTSP-Ctl", "Process Uibc, local genericList is empty.");
                            success = false;
                        }

                        if (success) {
                            negotiateUibcList(genericStr, 1);
                            negotiatedParams.setGenericSupported(true);
                        }
                    }

                    if (success) {
                        negotiatedParams.setHidcSupported(false);
                        if (inputCategoryStr.contains("HIDC")
                                && localParams.isHidcSupported()) {
                            String hidcStr = RtspMessage.getTargetString(uibcCapabilityStr, "hidc_cap_list=", ";");
                            if (TextUtils.isEmpty(hidcStr)) {
                                sLog.e("HiSight-RTSP-Ctl", "Process Uibc, no hidc_cap_list.");
                                success = false;
                            } else if (localParams.getHidcCapList().isEmpty()) {
                                sLog.e("HiSight-RTSP-Ctl", "Process Uibc, local hidcList is empty.");
                                success = false;
                            }

                            if (success) {
                                negotiateUibcList(hidcStr, 2);
                                negotiatedParams.setHidcSupported(true);
                            }
                        }
                    }

                    // to avoid the case: generic = false and hid = false
                    if (success && !negotiatedParams.isGenericSupported() && !negotiatedParams.isHidcSupported()) {
                        sLog.e("HiSight-RTSP-Ctl", "Process Uibc, Negotiated result not support generic and not hidc.");
                        success = false;
                    }

                    // Vendor support is only ever set to true here, so the cloned local value
                    // stays when the vendor list is missing or empty.
                    if (success && localParams.isVendorSupported()) {
                        String vendorStr = RtspMessage.getTargetString(uibcCapabilityStr, "vendor_cap_list=", ";");
                        if (TextUtils.isEmpty(vendorStr)) {
                            // a missing vendor list does not fail the UIBC negotiation
                            sLog.e("HiSight-RTSP-Ctl", "Process Uibc, no vendor_cap_list.");
                        } else if (localParams.getVendorCapList().isEmpty()) {
                            sLog.e("HiSight-RTSP-Ctl", "Process Uibc, local vendor_list is empty.");
                        } else {
                            negotiateUibcList(vendorStr, 3);
                            negotiatedParams.setVendorSupported(true);
                        }
                    }

                    uibcResult = success;
                }
            }

            negotiatedParams.setUibcSupported(uibcResult);
            sLog.i("HiSight-RTSP-Ctl", "Negotiated UIBC result is " + negotiatedParams.isUibcSupported());
        }

        // The sink's Wi-Fi frequency goes into reservedInt2 only when it parses to something other
        // than -1; the VTP check below reads that value.
        String netStr = headers.get("his_network_config");
        if (netStr == null) {
            sLog.e("HiSight-RTSP-Ctl", "Process network config, not carry his_network_config.");
        } else {
            String wifiStr = RtspMessage.getTargetString(netStr, "wifi_frequency=", ";");
            if (TextUtils.isEmpty(wifiStr)) {
                sLog.e("HiSight-RTSP-Ctl", "Process network config, not carry wifi_frequency field.");
            } else {
                int wifiFrequence = RtspMessage.parseIntField(wifiStr);
                if (wifiFrequence != -1)
                {
                    negotiatedParams.setReservedInt2(wifiFrequence);
                }

                sLog.i("HiSight-RTSP-Ctl", "Process network config, sink WiFi frequency: " + wifiFrequence);
            }
        }

        // supportAV takes the local VTP mode only outside the 2.4 GHz band, judged by
        // reservedInt2; on that band it falls through to the final branch and VTP is off.
        // supported, or support_power_saving when FtSocket.PC_SUPPORT_VTP is set, gives mode 1.
        String vtpStr = headers.get("his_vtp");
        if (vtpStr == null) {
            sLog.i("HiSight-RTSP-Ctl", "Peer not support vtp.");
            negotiatedParams.setVtpMode(0);
        } else if ("supportAV".equalsIgnoreCase(vtpStr)
                && !Utils.isIn24GHzBand(negotiatedParams.getReservedInt2())) {
            negotiatedParams.setVtpMode(localParams.getVtpMode());
            sLog.i("HiSight-RTSP-Ctl",
                    "Peer support vtp, Negotiated Vtp result is " + negotiatedParams.getVtpMode());
        } else if ("supported".equalsIgnoreCase(vtpStr)
                || (FtSocket.PC_SUPPORT_VTP && "support_power_saving".equalsIgnoreCase(vtpStr))) {
            negotiatedParams.setVtpMode(1);
            sLog.i("HiSight-RTSP-Ctl", "Peer support vtp for video, result is " + negotiatedParams.getVtpMode());
        } else {
            sLog.i("HiSight-RTSP-Ctl", "Peer carries invalid vtp flag " + vtpStr);
            negotiatedParams.setVtpMode(0);

        }

        return true;
    }

    /**
     * Built from localParams and consumes one sequence number; callers set rtspState to 3 after
     * it.
     */
    private boolean sendParamRequest() {
        boolean result = true;
        String data = RtspEncap.buildGetParameterRequest(localParams, ++sequence);
        if (TextUtils.isEmpty(data)) {
            sLog.e("HiSight-RTSP-Ctl", "Send M3 request string is null");
            result = false;
        } else {
            result = channel.sendRequest(data);
        }

        return result;
    }

    /**
     * Used by play, pause, teardown and case 4 of handleResponse. A null type returns false
     * without consuming a sequence number.
     */
    private boolean sendAction(RtspEncap.ActionType type) {
        boolean result = false;
        if (type == null) {
            sLog.e("HiSight-RTSP-Ctl", "Send action type is null");
        } else {
            sLog.i("HiSight-RTSP-Ctl", "Send action method is " + type);
            String data = RtspEncap.buildTriggerActionRequest(type, localParams.getVersion(),
                    ++sequence);
            if (TextUtils.isEmpty(data)) {
                sLog.e("HiSight-RTSP-Ctl", "Send action request string is null");
            } else {
                result = channel.sendRequest(data);
            }
        }

        return result;
    }

    /**
     * Sends negotiatedParams with the local version and the address saved by start. rtspState
     * moves to 4 even when the request is empty or the send fails, so the next reply goes to case
     * 4.
     */
    public void sendModuleParamsRequest() {
        boolean result = false;
        sLog.i("HiSight-RTSP-Ctl", "Module custom params negotiation done,send M4 request: " + keepAliveSeq);
        String data = RtspEncap.buildSetParameterRequest(negotiatedParams, localParams.getVersion(), localIp,
                ++sequence);
        if (TextUtils.isEmpty(data)) {
            sLog.e("HiSight-RTSP-Ctl", "Send M4 request string is null");
        } else {
            result = channel.sendRequest(data);
        }

        rtspState = 4;
        sLog.i("HiSight-RTSP-Ctl", "Send M4 request,result: " + result);
    }
}
