/*
 * State with no connection in progress. On entry it clears the active device's session key and
 * reports state 100. It accepts a connect request by choosing the projection mode and audio
 * support and by connecting the device. Type 7 devices connect through mCommonManager; any other
 * device gets the local RTSP server and channel. A successful connect arms a 60000 ms timeout and
 * moves to the setup state. It also stops a media or remote-control module whose start success
 * reaches this state.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.hisight.statemachine.State;

final class DisconnectedState extends State {
    private HiSightSession session;

    DisconnectedState(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    private DisconnectedState(HiSightSession hiSightSession) {
        super("HiSight-" + hiSightSession.mPid, "DisconnectedState");
        this.session = hiSightSession;
    }

    @Override
    public final void enter() {
        HiSightSession.sLog.d("HiSight-HiSightSession", "DisconnectedState enter.");
        // A type 7 active device is kept and the common manager is told to disconnect it; for any
        // other type the session drops the active device reference.
        if (session.activeDevice != null) {
            session.activeDevice.clearSessionKey();
            session.notifyActiveDeviceState(100);
            if (session.activeDevice.getDeviceType() == 7) {
                session.mCommonManager.notifyDisconnectDevice();
            } else {
                session.activeDevice = null;
            }
        }
    }

    @Override
    public final boolean processMessage(Message msg) {
        boolean isTransfer;
        boolean z = false;
        HiSightSession.sLog.i("HiSight-HiSightSession", "DisconnectedState " + session.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_CONNECT : // connect to a device
                // isTransfer ends up as the audio-support flag. MEDIA_RESOURCE gives true;
                // otherwise it is true unless arg1 is MIRROR_WITHOUT_AUDIO. Both mirror variants
                // store MIRROR, so only this flag keeps the audio choice. Example: arg1 equal to
                // MIRROR_WITHOUT_AUDIO.ordinal() gives mode MIRROR and isTransfer false.
                isTransfer = EProjectionMode.MEDIA_RESOURCE.ordinal() == msg.arg1;
                if (isTransfer) {
                    session.mProjectionMode = EProjectionMode.MEDIA_RESOURCE;
                } else {
                    isTransfer = EProjectionMode.MIRROR_WITHOUT_AUDIO.ordinal() != msg.arg1;
                    session.mProjectionMode = EProjectionMode.MIRROR;
                }
                HiSightSession.sLog.d("HiSight-HiSightSession", "connect device with projection mode " + session.mProjectionMode);
                HiSightDevice device = (HiSightDevice) msg.obj;
                if (device != null) {
                    // Local RTSP parameters are set for both connect paths before either one runs.
                    session.mRtspServer.setLocalParams(session.initRtspParamInfo(device));
                    boolean connectResult;
                    if (device.getDeviceType() == 7) {
                        connectResult = session.mCommonManager.connectDevice(device);
                    } else {
                        session.mRtspServer.start(device);
                        session.hiSightServerPort =
                            session.mChannelManager
                                .openRtspChannel(session.mRtspServer.getControlChannel(),
                                    session.mRtspServer.getMediaChannel());
                        // A negative port from openRtspChannel counts as a failed connect.
                        connectResult = session.hiSightServerPort >= 0;
                    }

                    if (connectResult) {
                        session.mMediaManager.setSupportAudio(isTransfer);
                        session.mChannelManager.setSupportAudio(isTransfer);
                        // The active device is only assigned on success, so a failed attempt
                        // leaves the previous value in place. The 60000 ms timeout is queued
                        // before the transition, and ConnectingState removes it once setup
                        // completes.
                        session.activeDevice = device;
                        session.sendMessageDelayed(session.obtainMessage(HiSightSession.MSG_CONNECT_TIMEOUT), 60000);
                        session.transitionTo(session.mSetupState);
                        break;
                    }
                    HiSightSession.sLog.e("HiSight-HiSightSession", "castplus device connect failed or rtsp start failed.");
                    // On failure the device is removed and reported with RTSP_START_FAILED and
                    // status 10, and the session stays in this state.
                    session.mDeviceManager.removeDevice(device);
                    session.reportConnectFailed(
                        HiSightSession.HiSightConnectFailedReason.RTSP_START_FAILED,
                        device);
                    session.notifyDeviceStatus(device,
                        HiSightManager.EhiSightDevStatus.CONNECTFAILED, 10);
                    break;
                }
                HiSightSession.sLog.e("HiSight-HiSightSession", "device missed, so bad.");
                // A connect without a device is reported as DEVICE_MISSED with no device, followed
                // by state 100.
                session.reportConnectFailed(
                    HiSightSession.HiSightConnectFailedReason.DEVICE_MISSED, null);
                session.notifyActiveDeviceState(100);
                break;
            case HiSightSession.MSG_SETUP_SUCCESS : // a module started late: stop it again
                int moduleId = msg.arg1;
                if (moduleId == 1001) {
                    session.mMediaManager.stop();
                    session.mRtspClient.stop();
                } else if (moduleId == 1002) {
                    session.mRemoteControlServer.stopServer();
                }
                break;
            default:
                // Any other message returns false, so it is not handled here.
                return z;
        }
        z = true;
        return z;

    }

}
