/*
 * State that rejects connect requests, stops every module on a setup failure, and runs device
 * discovery with a retry every 3000 ms. The discovery object is created lazily on the first start:
 * NearbyDiscovery when UtilTools reports the auth message service, LegacyDiscovery otherwise. It
 * is then kept on the session for later starts, stops and retries. processMessage returns true for
 * every message, including ones no case matches.
 */
package com.huawei.android.airsharing.hisight;

import android.os.Message;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.hisight.discovery.LegacyDiscovery;
import com.huawei.android.airsharing.hisight.discovery.NearbyDiscovery;
import com.huawei.android.airsharing.hisight.statemachine.State;

final class DefaultState extends State {
    private HiSightSession session;

    DefaultState(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    private DefaultState(HiSightSession hiSightSession) {
        super("HiSight-" + hiSightSession.mPid, "DefaultState");
        this.session = hiSightSession;
    }

    @Override
    public boolean processMessage(Message msg) {
        HiSightDevice device;
        HiSightSession.sLog.d("HiSight-HiSightSession", "DefaultState " + session.getWhatName(msg.what));
        switch (msg.what) {
            case HiSightSession.MSG_CONNECT :
                device = (HiSightDevice) msg.obj;
                // A connect request handled here is refused: the device gets status 10 and is
                // removed from the device manager.
                session.notifyDeviceStatus(device, HiSightManager.EhiSightDevStatus.CONNECTFAILED, 10);
                session.mDeviceManager.removeDevice(device);
                break;
            case HiSightSession.MSG_SETUP_FAILED :
                session.mRemoteControlServer.stopServer();
                session.mMediaManager.stop();
                session.mRtspClient.stop();
                break;
            case HiSightSession.MSG_START_DISCOVERY :
                int earlierType = msg.arg1;
                // Discovery starts only when arg1 equals mDiscoveryRetryCount; any other value
                // leaves the message with no effect.
                if (earlierType == session.mDiscoveryRetryCount) {
                    if (session.mMediaServer == null) {
                        if (UtilTools.isAuthMsgServiceExists()) {
                            session.mMediaServer =
                                new NearbyDiscovery(session.mContext, session.mPid, session.mHiSightManager);
                        } else {
                            session.mMediaServer =
                                new LegacyDiscovery(session.mContext, session.mPid, session.mHiSightManager);
                        }
                    }
                    session.mMediaServer.startDiscovery();
                    session.setConnectType(1);
                    // The first retry is queued 3000 ms after the start; MSG_DISCOVERY_RETRY then
                    // keeps rescheduling itself.
                    session.sendMessageDelayed(session.obtainMessage(HiSightSession.MSG_DISCOVERY_RETRY), 3000);
                    break;
                }
                break;
            case HiSightSession.MSG_STOP_DISCOVERY:
                // The queued retry is removed first so it cannot restart discovery after this
                // stop.
                session.removeMessages(HiSightSession.MSG_DISCOVERY_RETRY);
                if (session.mMediaServer != null) {
                    session.mMediaServer.stopDiscovery();
                    break;
                }
                break;
            case HiSightSession.MSG_DISCOVERY_RETRY : // retry discovery until the attempt limit is passed
                if (session.mMediaServer != null) {
                    // mConnectType serves as the attempt counter: each retry adds one, and once it
                    // exceeds 40 discovery stops and no further retry is queued. Example: a value
                    // of 40 becomes 41, so discovery stops.
                    int temp = session.mConnectType + 1;
                    session.mConnectType = temp;
                    if (temp > 40) {
                        session.mMediaServer.stopDiscovery();
                        break;
                    } else {
                        session.mMediaServer.startDiscovery();
                        session.sendMessageDelayed(session.obtainMessage(HiSightSession.MSG_DISCOVERY_RETRY), 3000);
                        break;
                    }
                }
                break;
        }
        return true;
    }
}
