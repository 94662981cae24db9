package com.huawei.android.airsharing.netwrokmgr;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.util.UtilMethod;

/**
 * Wi-Fi station backend, the sibling of WifiP2pEngine, with the static band helpers that the
 * reporters use. init must run with a non-null context before anything else.
 */
public final class WifiBandUtil extends NetworkEngine {
    static Logger sLog = Logger.getInstance();

    private Context mContext = null;

    /**
     * Package-visible so WifiStateReceiver can read the connection info and send broadcasts, and
     * write workFrequency directly.
     */
    WifiManager wifiManager = null;

    LocalBroadcastManager localBroadcastManager = null;

    int workFrequency = 0;

    private ConnectivityManager connectivityManager = null;

    private WifiStateReceiver receiver = null;

    private boolean connectedOrConnecting = false;

    public final void init(Context context) {
        mContext = context;
        if (null != mContext) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            refreshNetworkConnectionInfo();
        }
    }

    private NetworkInfo getWifiNetworkInfo() {
        return (null == connectivityManager) ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    final String getIpAddress() {
        if (null == wifiManager) {
            return null;
        }
        // The platform gives the address as an int in network byte order, lowest octet first;
        // 0 means no address.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (0 == ip) {
            sLog.d("NetWorkMgrEngineWIFI", "getIpAddress fail");
            return null;
        }
        return UtilMethod.buildIpStr(ip);
    }

    @Override
    final String getMacAddress() {
        if (null == wifiManager) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * For this engine the link is the station's: NetworkMgr.isNetworkTypeActive(2) asks this.
     */
    @Override
    final boolean isP2pConnected() {
        NetworkInfo info = getWifiNetworkInfo();
        return (null != info) && info.isConnected();
    }

    @Override
    final boolean isNetworkAlive() {
        boolean alive = isP2pConnected() && (null != getIpAddress());
        sLog.d("NetWorkMgrEngineWIFI", "isNetworkAlive " + alive);
        return alive;
    }

    @Override
    final boolean isNetworkConnectedOrConnecting() {
        return connectedOrConnecting;
    }

    /**
     * Type 2 matches the NET_TYPE value that WifiStateReceiver puts on its broadcasts.
     */
    @Override
    final int getNetworkType() {
        return 2;
    }

    @Override
    final void registerReceiver() {
        receiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(receiver, filter);
    }

    @Override
    final void unregisterReceiver() {
        if (null != receiver) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    final void refreshNetworkConnectionInfo() {
        NetworkInfo info = getWifiNetworkInfo();
        connectedOrConnecting = (null != info) && info.isConnectedOrConnecting();
    }

    /**
     * The 5 GHz band, 4900 to 5900 MHz.
     */
    public static boolean is5G(int frequency) {
        return frequency >= 4900 && frequency <= 5900;
    }

    /**
     * The 2.4 GHz band, as Utils.isIn24GHzBand takes it (2401 to 2499 MHz).
     */
    public static boolean is2G(int frequency) {
        return Utils.isIn24GHzBand(frequency);
    }

    /**
     * True when a channel, given as a channel number or as a frequency in MHz, lies in the 5 GHz
     * band; -1 (no channel) gives false.
     */
    public static boolean getFrequencyBand(int channel) {
        return ChannelUtils.isSecondBand(channel);
    }
}
