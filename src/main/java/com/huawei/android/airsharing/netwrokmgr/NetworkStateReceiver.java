/*
 * Turns local broadcasts about engine state into listener callbacks for NetworkMgr. NetworkMgr
 * registers it for the action NETWORKMGR_NET_STATE_ACTIONFLAG when the first listener arrives.
 * Each broadcast's state extra picks a path: 1 or 7 is handled as a connect, 3 or 6 as a
 * disconnect, and any other value is forwarded to onErrorCode. The connect and disconnect paths
 * compare the manager's cached activeNetType and activeNetInfo with fresh values from its alive
 * wifi engine. When they differ, the paths update the cache before they notify, so listeners and
 * later broadcasts see the new values.
 */
package com.huawei.android.airsharing.netwrokmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.looper.Utils;

/**
 * The network status change receiving class.
 *
 */
final class NetworkStateReceiver extends BroadcastReceiver {
    /*
     * owning network manager
     */
    private NetworkMgr networkMgr;

    /**
     * constructor function, init member.
     *
     * @param networkMgrTmp NetworkMgr instance
     */
    NetworkStateReceiver(NetworkMgr networkMgrTmp) {
        // The receiver reads and writes this manager's cached type, cached info and listener list
        // directly.
        networkMgr = networkMgrTmp;
    }

    /**
     * flow control of the network state change.
     *
     * @param context application context
     * @param intent handling intent object
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("NETWORKMGR_NET_STATE_ACTIONFLAG".equals(action)) {
            // A missing extra reads as -1; a state of -1 falls to the final else and reaches
            // listeners as error code -1.
            int iNetState = Utils.getIntExtraSafe(intent, "NETWORKMGR_NET_EXTRA_INFO_STATE", -1);
            int iNetType = Utils.getIntExtraSafe(intent, "NET_TYPE", -1);
            NetworkMgr.sLog.d("NetworkMgr", "NETWORKMGR_NET_STATE_ACTIONFLAG iNetState = " + iNetState + " iNetType ="
                    + iNetType);
            // This does not return, so state 3 on type 4 also goes on to the disconnect branch
            // below, and listeners may get both 403 and a state-change call.
            if ((3 == iNetState)
                    && (4 == iNetType)) {
                // report engine state 403 for state 3 on net type 4
                networkMgr.listeners.notifyEngineStateChange(403);
            }

            // states 1 and 7 are handled as connected, 3 and 6 as disconnected
            if ((1 == iNetState)
                            || (7 == iNetState)) {
                NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg iNetState = " + iNetState + " iNetType = " + iNetType);
                // The live type from the first alive WifiBandUtil engine, or -1 if none is alive.
                int typeTmp = networkMgr.getActiveNetType();
                NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg mActiveNetType = " + networkMgr.activeNetType
                        + " typeTmp = " + typeTmp);

                // An empty cache means this is the first connect. For example, cached -1 and live
                // type 2 make the cache 2 plus the current address, and listeners get code 1 with
                // an empty previous info.
                if (networkMgr.activeNetType == -1) {
                    networkMgr.activeNetType = typeTmp;
                    networkMgr.activeNetInfo = networkMgr.getActiveInfo();

                    NetworkStateInfo stateInfo = new NetworkStateInfo();
                    stateInfo.setPrevInfo("");
                    stateInfo.setCurInfo(networkMgr.activeNetInfo);
                    stateInfo.setNetType(networkMgr.activeNetType);

                    NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg NETWORKMGR_NET_STATE_IPCHANGED case 1");
                    networkMgr.listeners.notifyNetStateChange(1, stateInfo);
                } else if ((networkMgr.activeNetType != -1) && (networkMgr.activeNetType != typeTmp)) {
                    NetworkStateInfo stateInfo = new NetworkStateInfo();
                    stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                    stateInfo.setCurInfo(networkMgr.getActiveInfo());
                    stateInfo.setNetType(typeTmp);
                    networkMgr.activeNetType = typeTmp;
                    networkMgr.activeNetInfo = stateInfo.getCurInfo();

                    NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg NETWORKMGR_NET_STATE_IPCHANGED case 2");
                    networkMgr.listeners.notifyNetStateChange(7, stateInfo);
                } else if (((networkMgr.activeNetType == typeTmp))
                        && (networkMgr.activeNetInfo == null
                                ? networkMgr.getActiveInfo() != null
                                : !networkMgr.activeNetInfo.equals(networkMgr.getActiveInfo()))) {
                    NetworkStateInfo stateInfo = new NetworkStateInfo();
                    stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                    stateInfo.setCurInfo(networkMgr.getActiveInfo());
                    stateInfo.setNetType(typeTmp);
                    networkMgr.activeNetInfo = stateInfo.getCurInfo();
                    networkMgr.activeNetType = typeTmp;
                    NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg NETWORKMGR_NET_STATE_IPCHANGED! case 3");
                    networkMgr.listeners.notifyNetStateChange(7, stateInfo);
                } else {
                    // Nothing changed, so a repeated connect broadcast sends no notification.
                    NetworkMgr.sLog.d("NetworkMgr", "dealConnectedMsg case 4");
                }
            } else if ((3 == iNetState)
                            || (6 == iNetState)) {
                NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg mActiveNetType = " + networkMgr.activeNetType);
                // The wifi engine is still alive, so a disconnect is reported only as a change of
                // type or address, never as code 3.
                if (networkMgr.isCurrentNetworkActive()) {
                    NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg isCurrentNetworkActive true");
                    if ((networkMgr.activeNetType != networkMgr.getActiveNetType())) {
                        NetworkStateInfo stateInfo = new NetworkStateInfo();
                        stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                        stateInfo.setCurInfo(networkMgr.getActiveInfo());
                        stateInfo.setNetType(networkMgr.getActiveNetType());

                        networkMgr.activeNetInfo = stateInfo.getCurInfo();
                        networkMgr.activeNetType = stateInfo.getNetType();
                        NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg NETWORKMGR_NET_STATE_IPCHANGED case 1");
                        networkMgr.listeners.notifyNetStateChange(7, stateInfo);
                    } else if ((networkMgr.activeNetType == networkMgr.getActiveNetType())
                            && ((networkMgr.activeNetInfo == null || (!networkMgr.activeNetInfo.equals(networkMgr
                                    .getActiveInfo()))))) {
                        NetworkStateInfo stateInfo = new NetworkStateInfo();
                        stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                        stateInfo.setCurInfo(networkMgr.getActiveInfo());
                        stateInfo.setNetType(networkMgr.getActiveNetType());

                        networkMgr.activeNetInfo = stateInfo.getCurInfo();
                        networkMgr.activeNetType = stateInfo.getNetType();
                        NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg NETWORKMGR_NET_STATE_IPCHANGED case 2");
                        networkMgr.listeners.notifyNetStateChange(7, stateInfo);
                    }
                } else {
                    NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg isCurrentNetworkActive false");
                    // No engine is alive. A disconnect is reported once while a type is cached;
                    // resetting the type to -1 keeps later disconnect broadcasts silent until a
                    // connect fills the cache again.
                    if (networkMgr.activeNetType != -1) {
                        NetworkStateInfo stateInfo = new NetworkStateInfo();
                        stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                        stateInfo.setCurInfo("");
                        // The type comes from the broadcast extra, because no engine is alive to
                        // query.
                        stateInfo.setNetType(iNetType);

                        networkMgr.activeNetInfo = stateInfo.getCurInfo();
                        networkMgr.activeNetType = -1;
                        NetworkMgr.sLog.d("NetworkMgr", "dealDisconectedMsg NETWORKMGR_NET_STATE_DISCONNECTED case 3");
                        networkMgr.listeners.notifyNetStateChange(3, stateInfo);
                    }
                }
            } else {
                // deal with other unknown state
                NetworkStateInfo stateInfo = new NetworkStateInfo();
                // For other states the cached info is refreshed but activeNetType is left
                // unchanged, and the raw state goes to onErrorCode instead of onStateChanged.
                stateInfo.setPrevInfo(networkMgr.activeNetInfo);
                stateInfo.setCurInfo(networkMgr.getActiveInfo());
                stateInfo.setNetType(iNetType);
                networkMgr.activeNetInfo = stateInfo.getCurInfo();
                networkMgr.listeners.notifyEngineStateChange(iNetState);
            }
        }
    }
}
