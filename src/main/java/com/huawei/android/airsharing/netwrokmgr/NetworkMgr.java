package com.huawei.android.airsharing.netwrokmgr;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrConfig.NetworkMgrNetLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * network manager, providing the interface of wifi station connection & wifi-p2p.
 *
 */
public final class NetworkMgr {
    /**
     * instance of networkMgr.
     */
    private static NetworkMgr instance = null;

    /**
     * log object, the NetworkMgr log can share with NetWorkMgrEngine.
     */
    static Logger sLog = Logger.getInstance();

    /**
     * context of NetworkMgr.
     */
    private Context mContext = null;

    /**
     * config keep info of enabling engine.
     */
    private NetworkMgrConfig config = null;

    /**
     * receiver receive all kinds of network state events.
     */
    private NetworkStateReceiver stateReceiver = null;

    /**
     * networkMgr engine list.
     */
    private List engineList = new ArrayList(5);

    /**
     * listener list management.
     */
    NetworkMgrListenerList listeners = new NetworkMgrListenerList();

    /**
     * wifi lock used to prevent cpu become sleep while module need wifi's alive operation.
     */
    private WifiManager.WifiLock wifiLock = null;

    /**
     * The current active network information.
     */
    String activeNetInfo = "";

    /**
     * the current active network type.
     */
    int activeNetType = -1;

    /**
     * use local broadcast receiver to communicate with local thread.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * if wifi and wifip2p conect at the same time, if wifip2p engine is first setting.
     */
    private volatile boolean wifiP2pEngineFirst = false;

    /**
     * clear wifi p2p engine first flag.
     */
    public void clearWifiP2pEngineFirst() {
        wifiP2pEngineFirst = false;
    }

    /**
     * private construction function.
     *
     * @param context
     */
    private NetworkMgr(Context context) {
        // Keeps the application context rather than the caller's, because this singleton lives as
        // long as the process and would otherwise hold on to an activity.
        mContext = context.getApplicationContext();

        if (engineList.size() != 0) {
            engineList.clear();
        }

        // Only the wifi and wifi-p2p levels are added, so the engine list holds one WifiBandUtil
        // and one WifiP2pEngine, in the order getNetLevels returns them.
        config = new NetworkMgrConfig();
        config.addNetLevel(NetworkMgrNetLevel.NETWORKMGR_NET_LEVEL_WIFI);
        config.addNetLevel(NetworkMgrNetLevel.NETWORKMGR_NET_LEVEL_WIFIP2P);

        // Create all engines
        Iterator it = config.getNetLevels().iterator();
        while (it.hasNext()) {
            NetworkMgrNetLevel type = (NetworkMgrNetLevel) it.next();
            if (NetworkMgrNetLevel.NETWORKMGR_NET_LEVEL_WIFI == type) {
                WifiBandUtil wifiBandEngine = new WifiBandUtil();
                wifiBandEngine.init(mContext);
                engineList.add(wifiBandEngine);
                continue;
            }

            if (NetworkMgrNetLevel.NETWORKMGR_NET_LEVEL_WIFIP2P == type) {
                WifiP2pEngine wifiTcpEngine = new WifiP2pEngine();
                wifiTcpEngine.init(mContext);
                engineList.add(wifiTcpEngine);
                continue;
            }
        }

        // Takes a snapshot of the active network so the first broadcast has something to compare
        // against; with no live wifi engine, activeNetType stays -1 and activeNetInfo stays "".
        activeNetInfo = "";
        if (isCurrentNetworkActive()) {
            activeNetType = this.getActiveNetType();
            activeNetInfo = this.getActiveInfo();
        }

        // Must be set before registerListener runs, because the first listener registers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    /**
     * init NetworkMgr, and refresh the p2p status.
     */
    public void init() {
        sLog.i("NetworkMgr", "init in.");
        Iterator it = engineList.iterator();
        while (it.hasNext()) {
            NetworkEngine engine = (NetworkEngine) it.next();

            // Only the p2p engine is refreshed here; the wifi engine relies on its own init from
            // the constructor.
            if (engine instanceof WifiP2pEngine) {
                sLog.d("NetworkMgr", "refresh NetWorkMgrEngineWIFIP2P Info.");
                engine.refreshNetworkConnectionInfo();
            }
        }
    }

    /**
     * set wifi alive lock.
     *
     * @param held for true, it will be alive, for false, it will release the lock
     */
    public void setWifiLockHeld(boolean held) {
        // Does nothing until resetWifiLock has created a lock. The lock is not reference counted,
        // so one release undoes any number of acquires; the isHeld checks skip redundant calls.
        if (wifiLock != null) {
            if (held
                    && (!wifiLock.isHeld())) {
                wifiLock.acquire();
            } else if ((!held)
                    && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * reset the wifi lock set, old lock will be recycled.
     *
     * @param tag debug string
     */
    public void resetWifiLock(Class tag) {
        // Remembers whether the old lock was held so the new lock is acquired again and wifi stays
        // awake across the swap.
        boolean bHeld = false;
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                bHeld = true;
                wifiLock.release();
            }
            wifiLock = null;
        }

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // String.valueOf gives "null" for a null tag, so creating the lock does not fail because
        // of the tag.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, String.valueOf(tag));
        wifiLock.setReferenceCounted(false);
        if (bHeld) {
            wifiLock.acquire();
        }
    }

    /**
     * get instance of NetworkMgr.
     *
     * @param context the NetworkMgr application route, to get application use path
     * @return NetworkMgr object
     */
    public static synchronized NetworkMgr getInstance(Context context) {
        // Synchronized so only one instance is ever built; the context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new NetworkMgr(context);
        }
        return instance;
    }

    /**
     * register network event's listener object to NetworkMgr.
     *
     * @param listener network event callback interface
     */
    public void registerListener(NetworkStateListener listener) {
        // First registration
        if (0 == listeners.getListSize()) {
            // Receivers are registered only when the list goes from empty to non-empty. A null
            // listener is not added, so the count stays 0 and the next call runs this block again.
            sLog.d("NetworkMgr", "registerRecv in");
            stateReceiver = new NetworkStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
            localBroadcastManager.registerReceiver(stateReceiver, intentFilter);
            Iterator it = engineList.iterator();
            while (it.hasNext()) {
                NetworkEngine engine = (NetworkEngine) it.next();
                engine.registerReceiver();
            }
        }
        listeners.addListener(listener);
    }

    /**
     * unregister network event's listener object to NetworkMgr.
     *
     * @param listener network event callback interface
     */
    public void unregisterListener(NetworkStateListener listener) {
        listeners.removeListener(listener);

        // The receivers are torn down once the last listener is gone, mirroring the registration
        // in registerListener.
        if (0 == listeners.getListSize()) {
            sLog.d("NetworkMgr", "unregisterRecv in");
            localBroadcastManager.unregisterReceiver(stateReceiver);
            Iterator it = engineList.iterator();
            while (it.hasNext()) {
                NetworkEngine engine = (NetworkEngine) it.next();
                engine.unregisterReceiver();
            }
        }
    }

    /**
     * Returns the first WifiBandUtil whose network is alive, or null. Both branches search the
     * same way, so the result does not depend on wifiP2pEngineFirst.
     */
    private NetworkEngine getWifiEngine() {
        // if p2p's engine is in front of wifi
        sLog.d("NetworkMgr", "wifiP2pEngineFirst = " + wifiP2pEngineFirst + ", network engine list size = "
                + engineList.size());
        if (wifiP2pEngineFirst) {
            // get wifi engine
            NetworkEngine engine = null;
            Iterator it = engineList.iterator();
            while (it.hasNext()) {
                engine = (NetworkEngine) it.next();
                if (engine.isNetworkAlive() && (engine instanceof WifiBandUtil)) {
                    return engine;
                }
            }

            return null;
        } else {
            // get wifi engine
            Iterator it = engineList.iterator();
            while (it.hasNext()) {
                NetworkEngine engine = (NetworkEngine) it.next();
                if (engine.isNetworkAlive() && (engine instanceof WifiBandUtil)) {
                    return engine;
                }
            }

            return null;
        }
    }

    /**
     * get mac address.
     *
     * @return string of mac address
     */
    public String getMacAddress() {
        String ret = null;
        // Returns null when no wifi engine is alive.
        NetworkEngine engine = getWifiEngine();
        ret = (engine != null) ? engine.getMacAddress() : null;
        return ret;
    }

    /**
     * get current network information, local address.
     *
     * @return string of active network information
     */
    public String getActiveInfo() {
        String ret = null;
        NetworkEngine engine = getWifiEngine();
        // Returns null when no wifi engine is alive, which is why the receiver compares
        // activeNetInfo in a null-safe way.
        ret = (engine != null) ? engine.getIpAddress() : null;
        return ret;
    }

    /**
     * check if current network is active.
     *
     * @return is network active?
     */
    public boolean isNetWorkActive() {
        NetworkEngine engine = getWifiEngine();
        boolean bRet = (engine != null) ? engine.isNetworkAlive() : false;
        sLog.d("NetworkMgr", "isNetWorkActive" + bRet);
        return bRet;
    }

    /**
     * get active network type.
     *
     * @return -1 : no network is active
     */
    public int getActiveNetType() {
        NetworkEngine engine = getWifiEngine();
        // -1 is the same "no network" value that the receiver keeps in activeNetType.
        int nRet = (engine != null) ? engine.getNetworkType() : -1;
        sLog.d("NetworkMgr", "getActiveNetType" + nRet);
        return nRet;
    }

    /**
     * refresh the cached active network type and information.
     */
    public void updateActiveNetType() {
        activeNetType = getActiveNetType();
        activeNetInfo = getActiveInfo();
        sLog.i("NetworkMgr", "updateActiveNetType " + "to " + activeNetType);
    }

    /**
     * check if current network is in activing state.
     *
     * @return is network active?
     */
    synchronized boolean isCurrentNetworkActive() {
        // Synchronized on the manager, unlike the other queries, because it is called from the
        // constructor and from the receiver.
        if (null != engineList) {
            NetworkEngine engine = getWifiEngine();
            return (engine != null) ? engine.isNetworkAlive() : false;
        } else {
            return false;
        }
    }

    /**
     * check if wifip2p is in connected | connecting state .
     *
     * @return is wifip2p connected?
     */
    public boolean isWifiP2pEngineActive() {
        // Reports the state of the first WifiP2pEngine, and false if there is none.
        for (Iterator it = engineList.iterator(); it.hasNext();) {
            NetworkEngine engine = (NetworkEngine) it.next();
            if (engine instanceof WifiP2pEngine) {
                return engine.isNetworkConnectedOrConnecting();
            }
        }

        return false;
    }

    /**
     * check if the specified network's power is in active state.
     *
     * @param netType which network to query
     * @return if network is active
     */
    public boolean isNetworkTypeActive(int netType) {
        if (null != engineList) {
            for (Iterator it = engineList.iterator(); it.hasNext();) {
                NetworkEngine engine = (NetworkEngine) it.next();
                // Only the first engine of the requested type is checked, and it reports
                // isP2pConnected whatever kind of engine it is.
                if (engine.getNetworkType() == netType) {
                    return engine.isP2pConnected();
                }
            }
            return false;
        } else {
            sLog.e("NetworkMgr", "mNetworkEngineList error ! do you init the networkmgr?");
            return false;
        }
    }
}
