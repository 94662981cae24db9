/*
 * Translates system Wi-Fi P2P broadcasts into a local broadcast with action
 * NETWORKMGR_NET_STATE_ACTIONFLAG and NET_TYPE 4, and copies the latest connection facts into the
 * owning WifiP2pEngine's package-private fields networkInfo, connectedOrConnecting and
 * workFrequency. It sends through the engine's localBroadcastManager, so the engine's init must
 * have run before a broadcast arrives. Enable and disable events map to states 401 and 402,
 * connection events to 1 or 3.
 */
package com.huawei.android.airsharing.netwrokmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.huawei.android.airsharing.looper.Utils;

final class P2pStateReceiver extends BroadcastReceiver {
    private WifiP2pEngine engine;

    P2pStateReceiver(WifiP2pEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // network state
                Intent netStateChangeIntent = new Intent();
                netStateChangeIntent.setAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
                netStateChangeIntent.putExtra("NET_TYPE", 4);
                // The fallback -1 never equals WIFI_P2P_STATE_ENABLED, so a state that cannot be
                // read is reported as 402.
                int state = Utils.getIntExtraSafe(intent, WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (WifiP2pManager.WIFI_P2P_STATE_ENABLED == state) {
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE",
                        401);
                } else {
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE",
                        402);
                }
                engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Called for its side effect: it rescans the p2p interfaces and sets the engine's
                // p2pConnected flag, so isP2pConnected and isNetworkAlive agree with this event;
                // the returned address is dropped.
                engine.getIpAddress();
                engine.networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // connectedOrConnecting keeps its previous value when the broadcast carries no
                // NetworkInfo.
                if (engine.networkInfo != null) {
                    engine.connectedOrConnecting = engine.networkInfo.isConnectedOrConnecting();
                    WifiP2pEngine.sLog.d("NetWorkMgrEngineWIFIP2P", "NetWorkMgrEngineWIFIP2P mIsConnectedOrConnecting is: " + engine.connectedOrConnecting);
                }

                // network state
                Intent netStateChangeIntent = new Intent();
                netStateChangeIntent.setAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
                netStateChangeIntent.putExtra("NET_TYPE", 4);
                if ((null != engine.networkInfo) && (engine.networkInfo.isConnected())) {

                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE",
                        1);

                    // get wifi frequency info
                    WifiP2pGroup wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    if (null != wifiP2pInfo) {
                        engine.workFrequency = wifiP2pInfo.getFrequency();
                        WifiP2pEngine.sLog.d("NetWorkMgrEngineWIFIP2P", "p2p work freq is " + engine.workFrequency);
                        // Frequency is attached only when positive; a group reporting 0 still
                        // sends state 1, just without the frequency extra.
                        if (engine.workFrequency > 0) {
                            // Operating frequency greater than 0
                            netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_WORK_FREQUENCE", engine.workFrequency);
                        }
                    }
                } else {
                    // Cleared so the previous group's frequency does not outlive the connection in
                    // the engine.
                    engine.workFrequency = 0;
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE",
                        3);
                }
                engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
            }
        }
    }
}
