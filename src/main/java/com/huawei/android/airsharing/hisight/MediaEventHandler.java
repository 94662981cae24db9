/*
 * Listener for media-module events. Display changes go to the remote-control server when one
 * exists. Encoder errors and host-unreachable events become disconnect messages, and channel
 * creation is reported as a setup success for module 1001. Audio and video resume events are
 * gathered in a bit mask, and message 32 is posted once the device's needs are met; the mask is
 * then reset.
 */
package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlParams;

final class MediaEventHandler implements MediaEventListener {
    private HiSightSession session;
    /**
     * Bit 1 marks audio resumed and bit 2 marks video resumed; the mask is cleared to 0 each time
     * message 32 is posted.
     */
    private int readyFlags;

    private MediaEventHandler(HiSightSession hiSightSession) {
        this.session = hiSightSession;
        this.readyFlags = 0;
    }

    MediaEventHandler(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    @Override
    public final void onVirtualDisplayCreated(RemoteControlParams params) {
        // The server reference is checked because these callbacks can arrive while the session has
        // no remote-control server.
        if (session.mRemoteControlServer != null) {
            session.mRemoteControlServer.onVirtualDisplayCreated(params);
        }
    }

    @Override
    public final void onDefaultDisplayRotated(RemoteControlParams params) {
        if (session.mRemoteControlServer != null) {
            session.mRemoteControlServer.onDefaultDisplayRotated(params);
        }
    }

    @Override
    public final void onEncoderError() {
        HiSightSession.sLog.i("HiSight-HiSightSession", "MediaManager onVideoEncoderError");
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
    }

    @Override
    public final void onResolutionChanged(int width, int height) {
        if (session.mRemoteControlServer != null) {
            session.mRemoteControlServer.onDisplayResolutionChanged(width, height);
        }
    }

    @Override
    public final void onChannelsCreated() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "MediaManager onConnectedSuccess.");
        // 1001 is the media module id that ConnectingState matches against its media progress.
        session.sendMessage(HiSightSession.MSG_SETUP_SUCCESS, 1001);
    }

    @Override
    public final void onHostNetworkUnreachable() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onHostNetworkUnreachable");
        session.sendMessage(HiSightSession.MSG_DISCONNECT);
        // The disconnect is queued before the fault is reported to the network reporter.
        session.mNetworkReporter.reportCastPlusError(0, 2, 0);
    }

    @Override
    public final void onLocalNetworkUnreachable() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onLocalNetworkUnreachable");
    }

    @Override
    public final void onNetworkUnreachable() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "onNetworkUnreachable");
    }

    @Override
    public final void onStatusMessage(int msgType, String msgContent) {
        // Status messages are tagged with the media module id 1001 when passed to the session.
        session.sendModuleEvent(1001, msgType, msgContent);
    }

    @Override
    public final void onSwitchModeNotify(RemoteControlParams params) {
        if (session.mRemoteControlServer != null) {
            session.mRemoteControlServer.onSwitchModeNotify(params);
        }
    }

    @Override
    public final void onPcDisplayStatusChanged(RemoteControlParams params) {
        if (session.mRemoteControlServer != null) {
            session.mRemoteControlServer.onPcDisplayStatusChanged(params);
        }
    }

    @Override
    public final void onAudioResumed() {
        readyFlags |= 1;
        updateReadyState();
    }

    @Override
    public final void onVideoResumed() {
        readyFlags |= 2;
        updateReadyState();
    }

    // Type 7 devices need both flags set; others only the second one.
    private void updateReadyState() {
        // Example for type 7: video alone gives 2 and waits; a later audio resume makes it 3, so
        // message 32 is sent and the mask is reset. For other types, a video resume sends at once,
        // while an audio-only 1 stays set until video arrives.
        if (session.activeDevice.getDeviceType() == 7) {
            if ((readyFlags & 1) > 0 && (readyFlags & 2) > 0) {
                session.sendMessage(32);
                this.readyFlags = 0;
            }
            return;
        }
        if ((readyFlags & 2) > 0) {
            session.sendMessage(32);
            this.readyFlags = 0;
        }
    }
}
