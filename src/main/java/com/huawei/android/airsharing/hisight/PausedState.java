/*
 * State of the session state machine while playback is paused. Entering it pauses the media
 * manager and reports device state 104; if pausing fails it requests a disconnect and reports an
 * error. While paused it handles setup results, local play commands, peer play requests, triggers
 * and display resizes, and moves to the session's playing state when play goes through. It works
 * directly on the session's RTSP server, media manager and channel manager through the shared
 * session object.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.hisight.channel.socket.FtSocket;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.hisight.statemachine.State;

import org.json.JSONObject;

final class PausedState extends State {
    private HiSightSession session;

    /**
     * The byte argument is not used; this constructor only delegates to the private one.
     */
    PausedState(HiSightSession session, byte marker) {
        this(session);
    }

    private PausedState(HiSightSession session) {
        super("HiSight-" + session.mPid, "PausedState");
        this.session = session;
    }

    @Override
    public void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "PausedState enter.");
        if (session.mMediaManager.pause()) {
            session.notifyActiveDeviceState(104);
        } else {
            HiSightSession.sLog.e("HiSight-HiSightSession", "media manager pause error, so disconnect.");
            // The disconnect is requested by message rather than by a direct call, and the error
            // is reported after it.
            session.sendMessage(HiSightSession.MSG_DISCONNECT);
            session.mNetworkReporter.reportCastPlusError(1, 3, 0);
        }
    }

    @Override
    public boolean processMessage(Message msg) {
        boolean ret = true;
        HiSightSession.sLog.d("HiSight-HiSightSession", "PausedState " + session.getWhatName(msg.what));
        ParamInfo param;
        int vtpPort;
        switch (msg.what) {
            case HiSightSession.MSG_SETUP_SUCCESS:
                // Only a setup success with arg1 1001 moves to playing; any other setup success is
                // consumed and ignored.
                if (msg.arg1 == 1001) {
                    HiSightSession.sLog.d("HiSight-HiSightSession", "media start vtp success.");
                    session.transitionTo(session.mPlayingState);
                    break;
                }
                break;
            case HiSightSession.MSG_SETUP_FAILED:
                // Only a setup failure with arg1 1005 leads to a disconnect; other failures are
                // consumed and ignored.
                if (msg.arg1 == 1005) {
                    HiSightSession.sLog.e("HiSight-HiSightSession", "play msg, start vtp failed.");
                    session.sendMessage(HiSightSession.MSG_DISCONNECT);
                    break;
                }
                break;
            case HiSightSession.MSG_PLAY:
                // If the RTSP play cannot be sent, the session stays paused and the message still
                // counts as handled.
                if (session.mRtspServer.play()) {
                    session.transitionTo(session.mPlayingState);
                    break;
                }
                HiSightSession.sLog.e("HiSight-HiSightSession", "rtsp send play error.");
                break;
            case HiSightSession.MSG_PLAY_REQ:
                param = (ParamInfo) msg.obj;
                vtpPort = msg.arg1;
                // With no VTP port (-1), no parameters or no VTP support, no media channel is
                // opened here, and the state goes straight to playing unless the check below
                // blocks it.
                if (vtpPort == -1 || param == null || !param.isVtpSupported()) {
                    // Only move on when the required media channels are still present.
                    if (session.isFeatureSupported(session.mRtspServer.getInputFeatures(), 301)
                            && session.activeDevice.isValid()) {
                        boolean bool;
                        // With audio support for the device, both terminate bits 1 and 2 must be
                        // set; without it, bit 1 alone is enough. Example: mTerminateFlag 1 gives
                        // true for a device without audio support but false for one with it, so
                        // only the first transitions.
                        if (session.mMediaManager.isAudioSupportedFor(session.activeDevice.getDeviceType())) {
                            if ((session.mTerminateFlag & 1) <= 0 || (session.mTerminateFlag & 2) <= 0) {
                                bool = false;
                            } else {
                                bool = true;
                            }
                        } else if ((session.mTerminateFlag & 1) > 0) {
                            bool = true;
                        } else {
                            bool = false;
                        }
                        if (!bool) {
                            HiSightSession.sLog.d(
                                "HiSight-HiSightSession",
                                "process play req, media channel removed, do not transfer state.");
                            break;
                        }
                    }
                    session.transitionTo(session.mPlayingState);
                    break;
                }
                // This case makes no transition; a later handled message, such as a setup success
                // with arg1 1001, moves the state on.
                int startTs = session.mChannelManager.openMediaChannel(param, session.mMediaManager.getChannelListener(),
                        session.mMediaManager.getPeerListener(), vtpPort);
                // A return of -1 is treated as fatal and queues a disconnect; any other value
                // keeps the session paused.
                if (startTs == -1) {
                    HiSightSession.sLog.e("HiSight-HiSightSession", "ts port is mandatory in sink.");
                    session.sendMessage(HiSightSession.MSG_DISCONNECT);
                    break;
                }
                break;
            case HiSightSession.MSG_PLAY_RSP:
                break;
            case HiSightSession.MSG_PROCESS_TRIGGER_REQ:
                HiSightSession.sLog.i("HiSight-HiSightSession", "Sink trigger " + msg.arg1);
                // Trigger 101 closes the media channels and stops VTP only when the socket layer
                // supports VTP; other triggers are only logged.
                if (msg.arg1 == 101 && FtSocket.supportVtp()) {
                    session.mChannelManager.closeMediaChannels();
                    session.mMediaManager.stopVtp();
                    break;
                }
                break;
            case HiSightSession.MSG_RESIZE_SOURCE_DISPLAY:
                // Resizing while paused is limited to device type 5 with subtype 51; for any other
                // device the message is consumed without effect.
                if (session.mDeviceType == 5 && session.mDeviceSubType == 51) {
                    HiSightSession.sLog.d("HiSight-HiSightSession", "resizeDisplay in paused state,only pad support this function currently");
                    session.mMediaManager.resizeSourceDisplay((JSONObject) msg.obj);
                    break;
                }
                break;
            default:
                // Returning false reports the message as not handled by this state.
                ret = false;
                break;
        }
        return ret;
    }
}
