/*
 * Turns RTSP session callbacks into messages for the session state machine. Setup requests are
 * accepted only in the connecting state, and play or pause requests only while connected or
 * connecting. The boolean results tell the RTSP side whether the request was taken. Teardown and
 * errors mark the active device and queue a disconnect, and event changes are routed by module id.
 * Module parameter negotiation fills in media and player-control parameters before the RTSP server
 * sends its request.
 */
package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.hisight.media.MediaManager;
import com.huawei.android.airsharing.hisight.rtsp.RtspSessionCallback;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;

final class RtspEventListener implements RtspSessionCallback {
    private HiSightSession session;

    private RtspEventListener(HiSightSession session) {
        this.session = session;
    }

    RtspEventListener(HiSightSession session, byte marker) {
        this(session);
    }

    @Override
    public final boolean onSetupRequest(ParamInfo paramInfo, int vtpPort, int status) {
        // Setup is queued only while connecting; in any other state it is refused with false and
        // nothing is sent.
        if (session.getCurrentState() instanceof ConnectingState) {
            // arg1 carries the VTP port, arg2 is set to -1 and the parameters ride in obj.
            session.sendMessage(session.obtainMessage(HiSightSession.MSG_SETUP, vtpPort, -1, paramInfo));
            return true;
        }
        HiSightSession.sLog.e("HiSight-HiSightSession", "state error, " + session.getCurrentState());
        return false;
    }

    @Override
    public final void onRenderReady(ParamInfo paramInfo, int readyFlag) {
        // The ready flag travels in arg1 and the parameters in obj.
        session.sendMessage(session.obtainMessage(HiSightSession.MSG_PEER_RENDER_READY, readyFlag, 0, paramInfo));
    }

    @Override
    public final boolean onPlayRequest(ParamInfo paramInfo, int vtpPort) {
        if (session.isConnectedOrConnecting()) {
            // Packed the way PausedState reads it: arg1 is the VTP port, where -1 means no VTP,
            // and obj is the ParamInfo.
            session.sendMessage(session.obtainMessage(HiSightSession.MSG_PLAY_REQ, vtpPort, 0, paramInfo));
            return true;
        }
        HiSightSession.sLog.d("HiSight-HiSightSession", "play request failed, state error: " + session.getCurrentStateName());
        return false;
    }

    @Override
    public final boolean onPauseRequest() {
        if (session.isConnectedOrConnecting()) {
            session.sendMessage(HiSightSession.MSG_PAUSE_REQ);
            return true;
        }
        HiSightSession.sLog.d("HiSight-HiSightSession", "pause request failed, state error: " + session.getCurrentStateName());
        return false;
    }

    @Override
    public final void tearDown() {
        if (session.activeDevice != null) {
            // tearDown sets the device flag to true, while notifyError sets it to false; both then
            // queue the same disconnect.
            session.activeDevice.setTearDown(true);
        }
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
        HiSightSession.sLog.d("HiSight-HiSightSession", "receive tearDown");
    }

    @Override
    public final void notifyError() {
        if (session.activeDevice != null) {
            session.activeDevice.setTearDown(false);
        }
        HiSightSession.sLog.e("HiSight-HiSightSession", "notifyError .");
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
    }

    @Override
    public final void onTriggerRequest(int trigger) {
        session.sendMessage(HiSightSession.MSG_PROCESS_TRIGGER_REQ, trigger);
    }

    @Override
    public final void notifyEventChange(int moduleId, int eventId, String moduleData) {
        // Any -1 id or null data is rejected with only a log entry.
        if (moduleId == -1 || eventId == -1 || moduleData == null) {
            HiSightSession.sLog.e("HiSight-HiSightSession", "Notify event change fail, module " + moduleId + " event " + eventId + " param " + moduleData);
            return;
        }
        HiSightSession.sLog.i("HiSight-HiSightSession", "Notify event change module " + moduleId + " event " + eventId);
        switch (moduleId) {
            // Module 1000 is only logged. For 1001, the event id and data are forwarded as a
            // message when a media manager exists. 1003 goes to the session's cast control
            // handler. Any other id is logged as unknown.
            case 1000:
                HiSightSession.sLog.i("HiSight-HiSightSession", "Rtsp notify event change, module " + moduleId);
                return;
            case 1001:
                if (session.mMediaManager != null) {
                    HiSightSession.sLog.i("HiSight-HiSightSession", "Media notify event change, module " + moduleId);
                    session.sendMessage(HiSightSession.MSG_MEDIA_RECV_ACTION_FROM_PEERS, eventId, moduleData);
                    return;
                }
                return;
            case 1003:
                HiSightSession.sLog.i("HiSight-HiSightSession", "Cast control notify event change, module " + moduleId);
                session.notifyCastControlData(moduleData);
                return;
            default:
                HiSightSession.sLog.e("HiSight-HiSightSession", "Unknown module notify event change module " + moduleId);
                return;
        }
    }

    @Override
    public final void notifyModuleCustomParamsNegotiation(String controllerParams, String mediaParams) {
        // Requires an active device, because its type is read before anything else.
        int deviceType = session.activeDevice.getDeviceType();
        HiSightSession.sLog.i("HiSight-HiSightSession", "notifyModuleCustomParamsNegotiation in, deviceType " + deviceType);
        if (session.mMediaManager != null) {
            // Each parameter set is transformed only if its module exists, but the RTSP request is
            // sent in every case with whatever parameters were set.
            session.mRtspServer.setMediaCustomParams(MediaManager.handleCustomNegotiationParams(mediaParams, deviceType));
        }
        if (session.mPlayerControlServer != null) {
            session.mRtspServer.setPlayerControlParams(session.mPlayerControlServer.handleCustomNegotiationParams(controllerParams));
        }
        session.mRtspServer.sendModuleParamsRequest();
    }
}
