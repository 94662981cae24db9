/*
 * State of the session state machine during active playback. Entering it starts media playback; if
 * that fails it requests a disconnect and reports an error. It answers local pause commands by
 * sending an RTSP pause and peer pause requests by moving straight to the session's paused state.
 * It also requests an IDR frame on trigger 1, forwards display resizes and reports device state
 * 103 for message 32. Messages it does not handle return false.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.hisight.statemachine.State;

import org.json.JSONObject;

final class PlayingState extends State {
    private HiSightSession session;

    /**
     * The byte argument is not used; this constructor only delegates to the private one.
     */
    PlayingState(HiSightSession session, byte marker) {
        this(session);
    }

    private PlayingState(HiSightSession session) {
        super("HiSight-" + session.mPid, "PlayingState");
        this.session = session;
    }

    @Override
    public final void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "PlayingState enter.");
        if (session.mMediaManager.play()) {
            return;
        }
        HiSightSession.sLog.e("HiSight-HiSightSession", "media manager play error, so disconnect.");
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
        session.mNetworkReporter.reportCastPlusError(1, 4, 0);
    }

    @Override
    public final boolean processMessage(Message msg) {
        boolean ret = true;
        HiSightSession.sLog.d("HiSight-HiSightSession", "PlayingState " + session.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_PAUSE:
                // If the RTSP pause cannot be sent, the session stays in playing.
                if (session.mRtspServer.pause()) {
                    session.transitionTo(session.mPausedState);
                    break;
                }
                HiSightSession.sLog.e("HiSight-HiSightSession", "rtsp send pause error.");
                break;
            case HiSightSession.MSG_PAUSE_REQ:
                // Unlike MSG_PAUSE, no RTSP pause is sent here; PausedState.enter then pauses the
                // media manager.
                session.transitionTo(session.mPausedState);
                break;
            case HiSightSession.MSG_PAUSE_RSP:
                break;
            case HiSightSession.MSG_PROCESS_TRIGGER_REQ:
                HiSightSession.sLog.i("HiSight-HiSightSession", "Sink trigger " + msg.arg1);
                if (msg.arg1 == 1) {
                    session.mMediaManager.requestIdrFrame();
                    break;
                }
                break;
            case HiSightSession.MSG_RESIZE_SOURCE_DISPLAY:
                Object obj = msg.obj;
                // A payload of any other type is ignored.
                if (obj instanceof JSONObject) {
                    session.mMediaManager.resizeSourceDisplay((JSONObject) obj);
                    break;
                }
                break;
            // Message 32 only reports device state 103 and keeps the current state.
            case 32:
                session.notifyActiveDeviceState(103);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public final void exit() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "PlayingState exit.");
    }
}
