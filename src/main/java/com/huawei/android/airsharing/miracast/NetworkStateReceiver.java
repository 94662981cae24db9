/*
 * Tracks Wi-Fi and P2P link state from network-manager broadcasts while holding the engine's
 * castStateLock. State 3 resets the matching frequency. On P2P it can also report a teardown once.
 * State 1 records the working frequency, may mark the network ready and then refreshes the
 * engine's frequency state.
 */
package com.huawei.android.airsharing.miracast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.android.airsharing.looper.Utils;

import java.util.Locale;

final class NetworkStateReceiver extends BroadcastReceiver {
    private MiracastEngine engine;

    NetworkStateReceiver(MiracastEngine miracastEngine, byte b) {
        this(miracastEngine);
    }

    private NetworkStateReceiver(MiracastEngine miracastEngine) {
        this.engine = miracastEngine;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.engine.dfxReporter.resumeMiracastTrace();
        // All engine fields here are read and written under castStateLock, so other holders of
        // that lock never see a half-updated frequency or flag set.
        synchronized (this.engine.castStateLock) {
            if (intent != null) {
                // Other actions skip the handling but still reach the closing frequency log.
                if ("NETWORKMGR_NET_STATE_ACTIONFLAG".equals(intent.getAction())) {
                    // A missing extra defaults to -1, which matches none of the state or type
                    // branches below.
                    int iNetState = Utils.getIntExtraSafe(intent, "NETWORKMGR_NET_EXTRA_INFO_STATE", -1);
                    int iNetType = Utils.getIntExtraSafe(intent, "NET_TYPE", -1);
                    MiracastEngine.sLog.debug("MiraCastEngine", "NetworkStateRecv netState = " + iNetState + " netType =" + iNetType);
                    if (iNetState == 3) {
                        MiracastEngine.sLog.debug("MiraCastEngine", "NetworkStateRecv mHasReceiveTearDown = " + this.engine.hasReceiveTearDown + "; mHasDisconnDevice = " + this.engine.hasDisconnDevice + "; mHasReportP2pDisconn = " + this.engine.hasReportP2pDisconn);
                        if (iNetType == 2) {
                            this.engine.wifiFreq = -1;
                        } else if (iNetType == 4) {
                            this.engine.p2pFreq = -1;
                            this.engine.resetP2pConnection();
                            // The teardown is notified and reported only when none of the three
                            // flags shows the disconnect was already seen or reported.
                            if (!this.engine.hasReceiveTearDown && !this.engine.hasDisconnDevice && !this.engine.hasReportP2pDisconn) {
                                this.engine.notifyTearDown(true);
                                // This produces, for example, {"IsHwTv":"true"}, with
                                // Locale.ENGLISH keeping the boolean text fixed.
                                String hwTvInfo = String.format(Locale.ENGLISH, "{\"IsHwTv\":\"%s\"}", Boolean.valueOf(this.engine.projectionSession.isHwTvConnected()));
                                this.engine.sender.report(this.engine.projectionSession.getCallerPackage(), 5, hwTvInfo);
                                this.engine.dfxReporter.reportMiracastDisconnect(this.engine.projectionSession.isHwTvConnected());
                            }
                        } else {
                            MiracastEngine.sLog.info("MiraCastEngine", "netType is neither wifi nor p2p");
                        }
                    } else if (iNetState == 1) {
                        // A missing frequency extra gives 0.
                        int iFreq = Utils.getIntExtraSafe(intent, "NETWORKMGR_NET_EXTRA_INFO_WORK_FREQUENCE", 0);
                        if (iNetType == 2) {
                            this.engine.wifiFreq = iFreq;
                            // Readiness is signalled only when the new Wi-Fi frequency passes the
                            // engine's check and casting has not been stopped.
                            if (this.engine.isWifiFrequencyValid() && !this.engine.castStopped) {
                                Log.d("MiraCastEngine", "NetworkStateRecv iNetState pop!");
                                this.engine.setNetStateReady(true);
                                this.engine.callbackDispatcher.notifyReady();
                            }
                        } else if (iNetType == 4) {
                            if (HwMiracastStateCallback.EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED != this.engine.getMiracastStatus()) {
                                this.engine.p2pFreq = iFreq;
                                // A Wi-Fi value below 2412, such as the -1 set by state 3, is
                                // refreshed from WifiManager's connection info once a positive P2P
                                // frequency is known.
                                if (this.engine.p2pFreq > 0 && this.engine.wifiFreq < 2412) {
                                    this.engine.wifiFreq = this.engine.wifiManager.getConnectionInfo().getFrequency();
                                }
                            }
                        } else {
                            MiracastEngine.sLog.info("MiraCastEngine", "netType is neither wifi nor p2p");
                        }
                        // This runs for every state-1 broadcast, whatever the type, and it also
                        // clears the pending device id and caller name.
                        this.engine.updateFrequencyState(false);
                        this.engine.pendingDeviceId = "";
                        this.engine.callerName = "";
                    } else {
                        MiracastEngine.sLog.info("MiraCastEngine", "netState is other");
                    }
                }
                Log.d("MiraCastEngine", "NetworkStateRecv mWifiFreq: " + this.engine.wifiFreq + ", mP2pFreq: " + this.engine.p2pFreq);
            }
        }
    }
}
