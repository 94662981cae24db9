/*
 * State-machine state that is active while a cast connection is being built. It reacts to
 * authentication outcomes, opens the RTSP and media channels, starts the media, remote-control and
 * RTCP parts, and answers the sink's setup. Two fields track media and remote-control progress:
 * enter() resets both to idle, MSG_SETUP moves them to starting, and
 * MSG_SETUP_SUCCESS/MSG_SETUP_FAILED with module ids 1001 and 1002 move them on. The state leaves
 * for the playing or streaming state once the needed parts report success. Failure paths either
 * send MSG_DISCONNECT back to this state or defer it and transition to the disconnecting state,
 * where teardown runs. Messages with a cast name that are not handled here are deferred for a
 * later state.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.hisight.statemachine.State;

final class ConnectingState extends State {
    private HiSightSession session;

    ConnectingState(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    private ConnectingState(HiSightSession hiSightSession) {
        super("HiSight-HiSightSession", "ConnectingState");
        this.session = hiSightSession;
    }

    /**
     * Progress of the media (id 1001) and remote-control (id 1002) modules for the current
     * attempt. Both are reset to STATE_IDLE on every enter(), so a result left over from an
     * earlier attempt cannot complete this one.
     */
    private HiSightSession.ModuleState mediaState;
    private HiSightSession.ModuleState remoteControlState;

    @Override
    public boolean processMessage(Message msg) {
        boolean isValid;

        HiSightSession.sLog.i("HiSight-HiSightSession", "ConnectingState " + session.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_SETUP : // prepare and start the media and remote control modules
                // The negotiated parameters travel in msg.obj and are cast without a check, so
                // MSG_SETUP must always carry a ParamInfo.
                ParamInfo paramInfo = (ParamInfo) msg.obj;
                HiSightSession.sLog.i("HiSight-HiSightSession", "prepareModules in ");
                long tmStart = System.currentTimeMillis();
                // Both states are set to starting before anything is launched, because the success
                // and failure handlers below only act on a module that is in STATE_STARTING.
                remoteControlState = HiSightSession.ModuleState.STATE_STARTING;
                mediaState = HiSightSession.ModuleState.STATE_STARTING;
                HiSightSession.sLog.d("HiSight-HiSightSession", "prepareModules negotiation algId is " + paramInfo.getSinkType());
                session.updateDeviceSubtype(paramInfo);
                // The CastMediaFormats stored on the session here is handed to the remote-control
                // server two lines later, so it has to be built first.
                session.mSurfaceServer = new CastMediaFormats(paramInfo, session.mContext);
                session.mMediaManager.setup(session.activeDevice, paramInfo);
                session.mRemoteControlServer.start2(session.mSurfaceServer, session.activeDevice, paramInfo);
                session.mRtspClient.startRtcp(session.activeDevice, paramInfo.getSinkType());
                session.executeFeatureSet(paramInfo);
                HiSightSession.sLog.i("HiSight-HiSightSession", "prepareModules out, cost " + (System.currentTimeMillis() - tmStart) + " ms");

                // arg1 carries the VTP server port, which is passed on to openMediaChannel.
                int vtpServerPort = msg.arg1;
                HiSightSession.sLog.d("HiSight-HiSightSession", "media vtp server port: " + vtpServerPort);
                int sinkTsPort = session.mChannelManager
                    .openMediaChannel(paramInfo, session.mMediaManager.getChannelListener(),
                        session.mMediaManager.getPeerListener(), vtpServerPort);
                // -1 means the sink gave no TS port. The session cannot go on without it, so it
                // disconnects through message 14, which tears down the started modules.
                if (sinkTsPort == -1) {
                    HiSightSession.sLog.e("HiSight-HiSightSession", "ts port is mandatory in sink.");
                    session.sendMessage(HiSightSession.MSG_DISCONNECT);
                    break;
                }
                // The control channel's listening port is one of the three ports sent to the sink
                // in the setup response.
                int controlPort =
                    session.mChannelManager
                        .listen(ChannelType.CONTROL, session.mRemoteControlServer.getChannelListener(),
                            session.mRemoteControlServer.getDataCallback());
                HiSightSession.sLog.d("HiSight-HiSightSession", "remoteControl server port: " + controlPort);
                // The RTCP port stays 0 unless auto-reconnect is enabled, and 0 is then what the
                // setup response carries.
                int rtcpPort = 0;
                if (session.mAutoReconnect) {
                    rtcpPort =
                        session.mChannelManager
                            .listen(ChannelType.RTCP, session.mRtspClient.getChannel(),
                                session.mRtspClient.getChannelStatus());
                }
                // The response goes out before the media module is started, so a start failure
                // below is handled by a separate disconnect after the sink already has its ports.
                session.mRtspServer.sendSetupResponse(sinkTsPort, controlPort, rtcpPort);

                boolean started = session.mMediaManager.start();
                if (started) {
                    HiSightSession.sLog.e("HiSight-HiSightSession", "Media module startup completed!");
                } else {
                    HiSightSession.sLog.e("HiSight-HiSightSession", "failed to start media!");
                    session.sendMessage(HiSightSession.MSG_DISCONNECT);
                }
                break;
            case HiSightSession.MSG_SETUP_SUCCESS : // a module started
                int moduleId = msg.arg1;
                // A success message only counts while its module is still starting, so a duplicate
                // success, or one arriving before MSG_SETUP, changes nothing.
                if (moduleId == 1001 && mediaState == HiSightSession.ModuleState.STATE_STARTING) {
                    mediaState = HiSightSession.ModuleState.STATE_START_SUCCESS;
                }
                if (moduleId == 1002 && remoteControlState == HiSightSession.ModuleState.STATE_STARTING) {
                    remoteControlState = HiSightSession.ModuleState.STATE_START_SUCCESS;
                }
                boolean mediaStartSuccess = mediaState == HiSightSession.ModuleState.STATE_START_SUCCESS;
                // the remote control module is optional: idle counts as ready
                isValid = remoteControlState == HiSightSession.ModuleState.STATE_IDLE
                    || remoteControlState == HiSightSession.ModuleState.STATE_START_SUCCESS;

                // Example: if media success arrives while remote control is still starting,
                // nothing happens. When the 1002 success follows, both checks hold and the state
                // moves on. Queued MSG_SETUP_SUCCESS messages are removed so they do not reach the
                // playing state.
                if (mediaStartSuccess && isValid) {
                    session.removeMessages(HiSightSession.MSG_CONNECT_TIMEOUT);
                    session.removeMessages(HiSightSession.MSG_SETUP_SUCCESS);
                    session.transitionTo(session.mPlayingState);
                }
                break;
            case HiSightSession.MSG_SETUP_FAILED : // a module failed to start
                moduleId = msg.arg1;
                // The reason stays NONE for a module id other than 1001, 1002 or 1005, or when
                // that module was not in progress; it is reported and the disconnect follows
                // anyway.
                HiSightSession.HiSightConnectFailedReason reason =
                    HiSightSession.HiSightConnectFailedReason.NONE;
                // A media failure stops the media module, and it also stops the remote-control
                // server if that part was starting or already running.
                if (moduleId == 1001 && mediaState == HiSightSession.ModuleState.STATE_STARTING) {
                    mediaState = HiSightSession.ModuleState.STATE_START_FAILED;
                    session.mMediaManager.stop();
                    if (remoteControlState == HiSightSession.ModuleState.STATE_STARTING || remoteControlState ==
                        HiSightSession.ModuleState.STATE_START_SUCCESS) {
                        session.mRemoteControlServer.stopServer();
                    }
                    reason = HiSightSession.HiSightConnectFailedReason.SETUP_MEDIA_FAILED;
                }
                // A remote-control failure counts from either starting or started. It also stops
                // the media module and the RTSP client if media was still in progress.
                if (moduleId == 1002 && (remoteControlState == HiSightSession.ModuleState.STATE_STARTING
                    || remoteControlState == HiSightSession.ModuleState.STATE_START_SUCCESS)) {
                    remoteControlState = HiSightSession.ModuleState.STATE_START_FAILED;
                    session.mRemoteControlServer.stopServer();
                    if (mediaState == HiSightSession.ModuleState.STATE_STARTING || mediaState ==
                        HiSightSession.ModuleState.STATE_START_SUCCESS) {
                        session.mMediaManager.stop();
                        session.mRtspClient.stop();
                    }
                    reason = HiSightSession.HiSightConnectFailedReason.SETUP_RC_FAILED;
                }
                if (moduleId == 1005) {
                    reason = HiSightSession.HiSightConnectFailedReason.SETUP_CHANNEL_FAILED;
                }
                HiSightSession.sLog.i("HiSight-HiSightSession", "handleSetupFailed module id " + moduleId + ", reason "
                    + reason);
                session.reportConnectFailed(reason, session.activeDevice);
                // The disconnect is deferred rather than handled here, so it is processed by the
                // disconnecting state after the transition.
                session.deferMessage(HiSightSession.MSG_DISCONNECT);
                session.transitionTo(session.mDisconnectingState);
                break;
            case HiSightSession.MSG_PEER_RENDER_READY :
                paramInfo = (ParamInfo) msg.obj;
                HiSightSession.sLog.i("HiSight-HiSightSession", "Handle peer player ready " + paramInfo.getVersion());
                int ready = msg.arg1;
                // Peer-ready is only acted on in MEDIA_RESOURCE mode; in mirror mode the message
                // is consumed with no effect.
                if (session.mProjectionMode == EProjectionMode.MEDIA_RESOURCE) {
                    // Both conditions must hold: the ready flag in arg1 must be 1 and the player
                    // control server must start. If either fails, the session disconnects.
                    if (ready == 1 && session.mPlayerControlServer.start(session.activeDevice, paramInfo)) {
                        session.removeMessages(HiSightSession.MSG_CONNECT_TIMEOUT);
                        session.transitionTo(session.mStreamingState);
                    } else {
                        HiSightSession.sLog.e(
                            "HiSight-HiSightSession",
                            "player control server start failed, projection mode " + session.mProjectionMode
                                + ", ready flag: " + ready);
                        session.sendMessage(HiSightSession.MSG_DISCONNECT);
                        session.transitionTo(session.mDisconnectingState);
                    }
                }
                break;
            case HiSightSession.MSG_DISCONNECT : // disconnect
                session.removeMessages(HiSightSession.MSG_CONNECT_TIMEOUT);
                session.notifyActiveDeviceState(105);
                // Deferring this same message lets the disconnecting state receive it after the
                // transition and run the teardown. The timeout is removed first so it cannot fire
                // on top of that teardown.
                session.deferMessage(msg);
                session.transitionTo(session.mDisconnectingState);
                break;
            case HiSightSession.MSG_CONNECT_TIMEOUT : // connection timed out
                session.notifyDeviceStatus(session.activeDevice, HiSightManager.EhiSightDevStatus.CONNECTFAILED, 1);
                session.deferMessage(HiSightSession.MSG_DISCONNECT);
                session.transitionTo(session.mDisconnectingState);
                session.mNetworkReporter.reportCastPlusConnFault(5, 30, 0);
                break;
            case HiSightSession.MSG_AUTH_CODE_RESULT :
                HiSightSession.sLog.d("HiSight-HiSightSession", "auth code message.arg1 " + msg.arg1);
                // A nonzero arg1 forwards the auth code from the AuthenticationInfo in msg.obj.
                // Zero makes the common manager drop the device and disconnects the session.
                if (msg.arg1 != 0) {
                    session.mCommonManager.notifyStartAuth(false, ((AuthenticationInfo) msg.obj).getAuthCode());
                    break;
                }
                session.mCommonManager.notifyDisconnectDevice();
                session.sendMessage(HiSightSession.MSG_DISCONNECT);
                break;
            case HiSightSession.MSG_AUTH_SUCCESS :
                session.mRtspServer.start(session.activeDevice);
                int serverPort = session.mChannelManager.openRtspChannel(session.mRtspServer.getControlChannel(),
                    session.mRtspServer.getMediaChannel());
                // Here isValid means failure: either the RTSP channel could not be opened
                // (negative port) or the consultation info could not be sent. Example: serverPort
                // -1 gives true and starts the disconnect path; port 5000 with a successful send
                // gives false and the state stays put.
                isValid = serverPort < 0 || !session.mCommonManager.sendConsultationInfo(serverPort);
                if (isValid) {
                    session.mNetworkReporter.reportCastPlusConnFault(4, 29, 0);
                    session.removeMessages(HiSightSession.MSG_CONNECT_TIMEOUT);
                    session.notifyActiveDeviceState(105);
                    session.notifyDeviceStatus(session.activeDevice,
                        HiSightManager.EhiSightDevStatus.CONNECTFAILED, 10);
                    session.deferMessage(msg);
                    session.transitionTo(session.mDisconnectingState);
                }
                break;
            case HiSightSession.MSG_PROCESS_TRIGGER_REQ :
            // These are kept for a later state by deferring them, so they are handled once the
            // connection exists.
            case HiSightSession.MSG_MEDIA_RECV_ACTION_FROM_PEERS :
                session.deferMessage(msg);
                break;
            case HiSightSession.MSG_KIT_AUTH_CONTINUE :
                session.mCommonManager.continueToAuth();
                break;

            case HiSightSession.MSG_AUTH_FAILED:
                HiSightSession.sLog.d("HiSight-HiSightSession", "handleAuthFailed, message.arg1 = " + msg.arg1);
                int status;
                // map the auth failure code to the reported device status
                switch (msg.arg1) {
                    case 4:
                        status = 4;
                        break;
                    case 9:
                        status = 1;
                        break;
                    case 10:
                        status = 5;
                        break;
                    case 11:
                        status = 6;
                        break;
                    case 18:
                        status = 18;
                        break;
                    case 19:
                        status = 19;
                        break;
                    // Any other failure code returns handled without a status notification or a
                    // disconnect.
                    default:
                        return true;
                }
                session.notifyDeviceStatus(session.activeDevice, HiSightManager.EhiSightDevStatus.CONNECTFAILED, status);
                session.sendMessage(HiSightSession.MSG_DISCONNECT);
                break;
            default:
                // A what with no cast message name is returned as not handled; a named one is
                // deferred.
                if (TextUtils.isEmpty(HiSightSession.getCastMessageName(msg.what))) {
                    return false;
                } else {
                    session.deferMessage(msg);
                    break;
                }
        }
        // Every case that ends in break reports the message as handled.
        isValid = true;
        return isValid;

    }

    @Override
    public void enter() {

        HiSightSession.sLog.d("HiSight-HiSightSession", "ConnectingState enter.");
        // Reports state 101 for the active device and clears module progress before any setup
        // message can arrive.
        session.notifyStateChanged(session.activeDevice, 101, 0);
        mediaState = HiSightSession.ModuleState.STATE_IDLE;
        this.remoteControlState = HiSightSession.ModuleState.STATE_IDLE;
    }
}
