package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.statemachine.State;

final class ConnectedState extends State {
    private HiSightSession mSession;

    ConnectedState(HiSightSession session) {
        super("HiSight-" + session.mPid, "ConnectedState");
        mSession = session;
    }

    @Override
    public void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "ConnectedState enter.");

        // Entering this state always notifies state 102 with the session flags, counts a connect
        // success and closes the connecting phase of the session KPI.
        mSession.notifyStateChanged(mSession.activeDevice,
            102,
            mSession.sessionFlags);

        mSession
            .mNetworkReporter
            .recordProjectionAction(7);

        mSession
            .mNetworkReporter
            .recordProjectionMode(1, 1);
    }

    @Override
    public boolean processMessage(Message msg) {
        HiSightSession.sLog.d("HiSight-HiSightSession", "ConnectedState "
            + mSession.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_DISCONNECT:
                mSession.notifyActiveDeviceState(105);
                // The message is deferred before the transition so that the disconnecting state
                // also receives message 14. The connected phase of the session KPI is closed and the
                // trace is ended.
                mSession.deferMessage(msg);
                mSession.transitionTo(mSession.mDisconnectingState);
                mSession
                    .mNetworkReporter
                    .recordProjectionMode(1, 2);
                DftManager.endTrace();
                break;
            case 16: {
                // msg.obj must be a Long. A null obj throws NullPointerException on unboxing, and
                // any other type throws ClassCastException.
                long what = (Long) msg.obj;
                mSession.mMediaManager.updateBitrateByRtcp(what);
                break;
            }
            case HiSightSession.MSG_MEDIA_RECV_ACTION_FROM_PEERS: {
                String collaborationName = (String) msg.obj;
                mSession.mMediaManager.onPeerAction(msg.arg1, collaborationName);
                break;
            }
            case HiSightSession.MSG_PC_PROJECTION_MODE_CHANGED:
                mSession.mMediaManager.pcProjectionModeChanged(msg.arg1);
                break;
            case HiSightSession.MSG_PC_DISPLAY_STATUS_CHANGED:
                mSession.mMediaManager.pcDisplayAttachedStatus();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void exit() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "ConnectedState exit.");
    }
}
