/*
 * Tracks the Wi-Fi P2P link: init fetches the system services, a command channel and a first
 * NetworkInfo, registerReceiver attaches a P2pStateReceiver that writes later events into the
 * package-private fields, and the query methods read them back. Connection is judged by scanning
 * interfaces whose name contains p2p for an address under 192.168.49., a scan that also sets
 * p2pConnected, so isP2pConnected and isNetworkAlive rescan before answering.
 * connectedOrConnecting has two writers, the receiver and the refresh callback, and the last one
 * wins. init must run before registerReceiver, unregisterReceiver or refreshNetworkConnectionInfo,
 * which use its fields unchecked.
 */
package com.huawei.android.airsharing.netwrokmgr;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.ReflectConnectivityManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public final class WifiP2pEngine extends NetworkEngine {
    static Logger sLog = Logger.getInstance();
    // context
    private Context mContext = null;

    // wifi p2p manager as core manager
    private WifiP2pManager p2pManager = null;

    // wifi manager
    private WifiManager wifiManager = null;

    // wifi p2p channel which send command
    private WifiP2pManager.Channel channel = null;

    // p2p broadcast
    private P2pStateReceiver receiver = null;

    // connectivity manager to get network info
    private ConnectivityManager connectivityManager = null;

    /**
     * Package-private so P2pStateReceiver sends through it; stays null until init runs with a
     * non-null context.
     */
    LocalBroadcastManager localBroadcastManager = null;

    // work frequency
    int workFrequency = 0;

    // Indicates whether the network connectivity
    // is established and ready for traffic
    private boolean p2pConnected = false;

    // Describes the status of a network interface of a given type.
    NetworkInfo networkInfo = null;

    // if network is connected or connecting
    boolean connectedOrConnecting = false;

    /**
    * 该接口用于初始化WiFi P2P网络，WiFi P2P开启功能必须调用Init接口
    * 
    * 
    * @param context 上下文对象
    * @return 无
    */
    public final void init(Context context) {
        mContext = context;
        // A null context is stored, but no service or channel is set up.
        if (null != mContext) {
            // WiFi manager
            wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

            // init p2p manager
            p2pManager = (WifiP2pManager)mContext.getSystemService(Context.WIFI_P2P_SERVICE);

            // get channel
            channel = p2pManager.initialize(mContext, mContext.getMainLooper(), null);

            // cm
            connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // broadcastMngr
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

            // get network info
            networkInfo = connectivityManager.getNetworkInfo(ReflectConnectivityManager.getIntField("TYPE_WIFI_P2P"));

            // init status
            p2pConnected = false;
            connectedOrConnecting = false;
        }
    }

    @Override
    public final String getIpAddress() {
        try {
            // If the enumeration is null there is nothing to scan and null is returned without
            // reaching the reset below, so p2pConnected keeps its previous value.
            if (null == NetworkInterface.getNetworkInterfaces()) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String ipAddr = null;
                // Only names containing p2p in any case are examined; for example p2p0 matches and
                // wlan0 is skipped.
                if (!ni.getName().toLowerCase(Locale.ENGLISH).contains("p2p")) {
                    continue;
                }
                getHardwareAddress(ni.getName());
                sLog.d("NetWorkMgrEngineWIFIP2P", "interface name " + ni.getName());
                for (InetAddress inetAddr : Collections.list(ni.getInetAddresses())) {
                    if (!inetAddr.isLoopbackAddress()) {
                        ipAddr = inetAddr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        if (ipAddr.startsWith("192.168.49.")) {
                            p2pConnected = true;
                            return ipAddr;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            sLog.d("NetWorkMgrEngineWIFIP2P" , "getIpAddress SocketException");
        }
        sLog.d("NetWorkMgrEngineWIFIP2P" , "getIpAddress fail");
        // Reached when no matching address exists or the scan threw, so the flag is cleared in
        // both cases.
        p2pConnected = false;
        return null;
    }

    @Override
    public final String getMacAddress() {
        // The MAC comes from WifiManager's current connection info, not from the p2p interface;
        // networkInfo only gates whether it is read.
        if ((null != networkInfo) && (null != wifiManager)) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();
            return macAddress;
        }
        return null;
    }

    /**
     * Matches the NET_TYPE 4 that P2pStateReceiver puts in its broadcasts.
     */
    @Override
    public final int getNetworkType() {
        // wifi p2p network type
        return 4;
    }

    @Override
    public final boolean isNetworkAlive() {
        getIpAddress();

        sLog.d("NetWorkMgrEngineWIFIP2P", "isP2Pconnected" + p2pConnected);
        return p2pConnected;
    }

    @Override
    public final boolean isNetworkConnectedOrConnecting() {
        // Returns the cached flag without rescanning; only P2pStateReceiver and the refresh
        // callback change it.
        sLog.w("NetWorkMgrEngineWIFIP2P", "isNetworkConnectedOrConnecting: " + connectedOrConnecting);
        return connectedOrConnecting;
    }

    @Override
    public final void refreshNetworkConnectionInfo() {
        sLog.d("NetWorkMgrEngineWIFIP2P", "refreshNetworkConnectionInfo in.");

        // request network, refresh result
        p2pManager.requestNetworkInfo(channel, new WifiP2pManager.NetworkInfoListener() {
            @Override
            public void onNetworkInfoAvailable(android.net.NetworkInfo info) {
                // This runs later on the channel's looper, the main looper passed in init, so the
                // flag changes after refreshNetworkConnectionInfo returns and a caller reading it
                // at once may still see the old value.
                if (info.isConnectedOrConnecting()) {
                    sLog.d("NetWorkMgrEngineWIFIP2P", "Network is Connected or Connecting now.");
                    // set connectedOrConnecting flag
                    connectedOrConnecting = true;
                } else {
                    sLog.d("NetWorkMgrEngineWIFIP2P", "Network is available now.");
                    // set connectedOrConnecting flag to false
                    connectedOrConnecting = false;
                }
            }
        });
    }

    @Override
    public final void registerReceiver() {
        // new receiver
        receiver = new P2pStateReceiver(this);

        // register receive broadcast
        IntentFilter filter = new IntentFilter();
        // p2p state change
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // p2p connection state change
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // The reference is kept so unregisterReceiver removes this same instance; mContext must
        // already be set by init.
        mContext.registerReceiver(receiver, filter);
    }

    @Override
    public final void unregisterReceiver() {
        if (null != receiver) {
            mContext.unregisterReceiver(receiver);
        }
    }

    @Override
    public final boolean isP2pConnected() {
        // Same rescan as isNetworkAlive, so both give the same answer for the same interfaces.
        getIpAddress();
        sLog.d("NetWorkMgrEngineWIFIP2P", "isP2Pconnected : " + p2pConnected);
        if (p2pConnected) {
            return true;
        }

        return false;
    }

    /**
     * 获取本地网卡的MAC地址
     * @param interfaceName 网卡接口名字
     * @return 网卡接口对应的MAC地址
     */
    private static String getHardwareAddress(String interfaceName) {
        try {
            if (null == NetworkInterface.getNetworkInterfaces()) {
                return null;
            }
            // A null interfaceName matches the first interface enumerated; otherwise names compare
            // ignoring case.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (null != interfaceName) {
                    if (!networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                        continue;
                    }
                }

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (null == macBytes) {
                    return null;
                }

                StringBuilder resString = new StringBuilder(20);

                for (byte mac : macBytes) {
                    // Each byte prints as two upper-case hex digits and a colon, for example 0x02
                    // 0xAB give 02:AB:, and the trailing colon is removed below.
                    resString.append(String.format("%02X:", mac));
                }

                if (resString.length() > 0) {
                    resString.deleteCharAt(resString.length() - 1);
                }
                return resString.toString();

            }
        } catch (SocketException ex) {
            sLog.d("NetWorkMgrEngineWIFIP2P", "getMACAddress SocketException");
        }
        return null;
    }
}
