/*
 * Teardown state entered after a failure or a disconnect request; its entry reports a cast error
 * through the network reporter. MSG_DISCONNECT tears down the RTSP server, channels, media, RTSP
 * client, remote-control and player-control servers, and removes the active device. A type 7
 * device then waits for MSG_DISCONNECT_COMPLETED, or for a 1500 ms timeout, before moving to the
 * init state. Any other device moves there at once.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.hisight.statemachine.State;

final class DisconnectingState extends State {
    private HiSightSession session;

    DisconnectingState(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    private DisconnectingState(HiSightSession hiSightSession) {
        super("HiSight-" + hiSightSession.mPid, "DisconnectingState");
        this.session = hiSightSession;
    }

    @Override
    public final void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "DisconnectingState enter.");
        session.mNetworkReporter.reportCastPlusError(4, 5, 0);
    }

    @Override
    public final boolean processMessage(Message msg) {
        boolean z = true;
        HiSightSession.sLog.d("HiSight-HiSightSession", " DisconnectingState " + session.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_DISCONNECT : // tear down all modules
                // The active device's start time is stamped with the current time before the
                // teardown begins.
                session.activeDevice.setStartTime(System.currentTimeMillis());
                session.mRtspServer.teardown();
                session.mChannelManager.closeAll();
                session.mMediaManager.stop();
                session.mRtspClient.stop();
                session.mRemoteControlServer.stopServer();
                session.mPlayerControlServer.stop();
                session.mDeviceManager.removeDevice(session.activeDevice);
                if (session.activeDevice.getDeviceType() == 7) {
                    HiSightSession.sLog.i("HiSight-HiSightSession", "ConnectionManager disconnect device");
                    session.mCommonManager.notifyDisconnectDevice();
                    // The delayed timeout makes sure the state is left even if the completion
                    // message never arrives.
                    session.sendEmptyMessageDelayed(HiSightSession.MSG_DISCONNECT_TIMEOUT, 1500);
                } else {
                    HiSightSession.sLog.i("HiSight-HiSightSession", "disconnect and transfer to disconnectedState");
                    session.transitionTo(session.mInitState);
                }
                // Channel resources are released in both branches, after the transition has been
                // requested.
                session.mChannelManager.release();
                break;
            case HiSightSession.MSG_DISCONNECT_COMPLETED :
                // Both pending messages are cleared so neither is delivered after the state has
                // been left.
                session.removeMessages(HiSightSession.MSG_DISCONNECT_COMPLETED);
                session.removeMessages(HiSightSession.MSG_DISCONNECT_TIMEOUT);
                session.transitionTo(session.mInitState);
                break;
            case HiSightSession.MSG_DISCONNECT_TIMEOUT : // disconnection timed out
                HiSightSession.sLog.i("HiSight-HiSightSession", "disconnection timed out");
                session.removeMessages(HiSightSession.MSG_DISCONNECT_TIMEOUT);
                session.transitionTo(session.mInitState);
                break;
            default:
                // Any other message is reported as not handled.
                z = false;
                break;
        }

        return z;
    }
}
