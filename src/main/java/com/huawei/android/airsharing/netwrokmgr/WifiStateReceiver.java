/*
 * Turns system Wi-Fi broadcasts into a local broadcast with action NETWORKMGR_NET_STATE_ACTIONFLAG
 * and NET_TYPE 2, using the WifiBandUtil it is given for the WifiManager, the shared workFrequency
 * field and the LocalBroadcastManager. Network-state changes send state 1 on a confirmed
 * connection and 3 on disconnection; radio on and off changes send 101 and 102. Every other state
 * is ignored and sends nothing.
 */
package com.huawei.android.airsharing.netwrokmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.huawei.android.airsharing.looper.Utils;

final class WifiStateReceiver extends BroadcastReceiver {
    private WifiBandUtil engine;

    /**
    * 该接口初始化WifiStateReceiver类的对象
    * 
    * WifiStateReceiver类主要是实现功能是接收wifi的状态改变以及更新状态到统一的广播。
    * @param engine 需要传入WifiBandUtil类的对象
    */
    WifiStateReceiver(WifiBandUtil engine) {
        this.engine = engine;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ((null == context) || (null == intent)) {
            WifiBandUtil.sLog.d("NetWorkMgrEngineWIFI", "arg0 or intent is null");
            return;
        }
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without the NetworkInfo extra there is no state to map, so nothing is sent.
            if (null == networkInfo) {
                return;
            }
            // network state
            Intent netStateChangeIntent = new Intent();
            netStateChangeIntent.setAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
            netStateChangeIntent.putExtra("NET_TYPE", 2);
            switch (networkInfo.getState()) {
                case CONNECTED:
                    WifiBandUtil.sLog.d("WIFIENGINE", "CONNECTED");
                    // A CONNECTED event is forwarded only if WifiBandUtil's own check also says
                    // the network is alive; otherwise nothing is sent and workFrequency is left
                    // unchanged.
                    if (!engine.isNetworkAlive()) {
                        WifiBandUtil.sLog.e("NetworkMgr", "isNetworkAlive is false");
                        return;
                    }
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE", 1);
                    //get wifi frequency info
                    WifiManager wifiManager = engine.wifiManager;
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The frequency comes from the current connection info rather than the
                    // broadcast, and is stored on the engine even when it is not positive.
                    engine.workFrequency = wifiInfo.getFrequency();
                    WifiBandUtil.sLog.d("NetWorkMgrEngineWIFI", "wifiInfo mFreq: " + engine.workFrequency);
                    // Only a positive value is attached, for example 2412 or 5180; a value of 0
                    // sends state 1 without the frequency extra.
                    if (engine.workFrequency > 0) {//Operating frequency is MHz greater than 0
                        netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_WORK_FREQUENCE", engine.workFrequency);
                    }
                    engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
                    break;

                case DISCONNECTED:
                    WifiBandUtil.sLog.d("WIFIENGINE", "DISCONNECTED");
                    // The disconnect broadcast carries no frequency, so sending it before
                    // workFrequency is reset does not change its content.
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE", 3);
                    engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
                    engine.workFrequency = 0;
                    break;

                // Intermediate and unknown states send no broadcast, so listeners see only the
                // CONNECTED and DISCONNECTED edges.
                case SUSPENDED:
                    break;

                case DISCONNECTING:
                    break;

                case UNKNOWN:
                    break;

                case CONNECTING:
                    break;

                default:
                    break;
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The fallback 0 equals WifiManager.WIFI_STATE_DISABLING, so if the helper yields it
            // the event lands in a case that sends nothing.
            int wifiState = Utils.getIntExtraSafe(intent, WifiManager.EXTRA_WIFI_STATE, 0);
            // network state
            Intent netStateChangeIntent = new Intent();
            netStateChangeIntent.setAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
            netStateChangeIntent.putExtra("NET_TYPE", 2);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    WifiBandUtil.sLog.d("WIFIENGINE", "WIFI_STATE_ENABLED");
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE", 101);
                    engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    WifiBandUtil.sLog.d("WIFIENGINE", "WIFI_STATE_DISABLED");
                    netStateChangeIntent.putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE",
                        102);
                    engine.localBroadcastManager.sendBroadcast(netStateChangeIntent);
                    break;

                // Transitional and unknown radio states are dropped; only fully enabled or fully
                // disabled produce 101 or 102.
                case WifiManager.WIFI_STATE_DISABLING:
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                    break;

                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;

                default:
                    break;
            }
        }
    }
}
