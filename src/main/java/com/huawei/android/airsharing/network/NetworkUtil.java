package com.huawei.android.airsharing.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.util.APSSID;
import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.ThreadCommonHandler;
import com.huawei.android.airsharing.util.UtilMethod;
import com.huawei.android.airsharing.util.UtilMethodReflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络 工具类 对系统接口的封装
 */
public class NetworkUtil
{
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Shared logger instance that every method and inner class of this object writes through.
     */
    private static final IICLOG mLog = IICLOG.getInstance();

    /**
     * Network id meaning "no network"; addNetwork returns it on failure, and forgetNetwork and
     * disconnectNetwork treat it as "nothing to remove or disable".
     */
    private static final int INVALID_NETWORK_ID = -1;

    /**
     * Auth type codes that choose which key‑management block creatWifiConfiguration fills;
     * connectWifi passes OPEN when the password is empty or the text "null", otherwise WPA.
     */
    private static final int TYPE_AUTHTYPE_OPEN = 0;

    private static final int TYPE_AUTHTYPE_PWD_WEP = 1;

    private static final int TYPE_AUTHTYPE_PWD_WPA = 2;

    /**
     * Public codes for listener callbacks; onWifiStateChange also receives raw platform
     * WIFI_STATE_* values (0 to 4) from the state broadcast and the DISABLED command, so both
     * ranges arrive on the same callback.
     */
    public static final int WIFI_PWD_ERROR = 30;

    public static final int WIFI_DISCONNECT = 31;

    public static final int WIFI_CONNECTED = 32;

    public static final int WIFI_CONNECTING = 33;

    public static final int WIFI_AP_ENABLED = 34;

    public static final int WIFI_AP_DISABLED = 35;

    /**
     * Command ids handled by SwitchWifiHandler; destroyWifiHandler removes every one of them, so a
     * new command id needs a matching removeMessages there.
     */
    private static final int CMD_SWITCH_WIFI_SCANNING = 46;

    private static final int CMD_SWITCH_WIFI_SCANNED = 47;

    private static final int CMD_SWITCH_WIFI_CONNECTING = 48;

    private static final int CMD_SWITCH_WIFI_CONNECTING_TIMEOUT = 49;

    private static final int CMD_SWITCH_WIFI_CONNECTED = 50;

    private static final int CMD_SWITCH_WIFI_DISABLED = 51;

    private static final int CMD_SWITCH_WIFI_SUPPLICANT = 60;

    /**
     * Pause in milliseconds between addNetwork and enableNetwork in connectWifi; the calling
     * thread sleeps for the whole second.
     */
    private static final int CONNECT_SLEEP_TIME = 1 * 1000;

    /**
     * Delays in milliseconds that sendConnectedWifiCmd chooses between; delayed=true picks 3000,
     * false picks 100.
     */
    private static final int CONNECT_WIFI_CMD_DELAY_LONG = 3 * 1000;

    private static final int CONNECT_WIFI_CMD_DELAY_SHORT = 100;

    /**
     * Bundle key under which a CMD_SWITCH_WIFI_CONNECTING message carries the password string.
     */
    private static final String EXTRA_MSG_DATA_CMD = "EXTRA_MSG_DATA_CMD";

    /**
     * WEP key lengths of 10, 26 and 58 characters are taken as raw hex keys when every character
     * is a hex digit; other lengths are quoted as text.
     */
    private static final int PWD_LENGTH_SHORT = 10;

    private static final int PWD_LENGTH_MIDDLE = 26;

    private static final int PWD_LENGTH_LONG = 58;

    /**
     * Static, yet filled from the instance's WifiManager by getHideFiledsValue in each
     * constructor, so every new NetworkUtil overwrites the values seen by all instances.
     */
    private static String EXTRA_WIFI_AP_STATE;

    private static int WIFI_AP_STATE_DISABLED;

    private static int WIFI_AP_STATE_DISABLING;

    private static int WIFI_AP_STATE_ENABLING;

    private static int WIFI_AP_STATE_ENABLED;

    private static int WIFI_AP_STATE_FAILED;

    /**
     * checkAndUpdateLevel moves RESTORE_ALL back to RESTORE_DEFAULT and then calls backup(); the
     * other two levels are left as they are.
     */
    protected enum RestoreLevel
    {
        RESTORE_DEFAULT, RESTORE_NETCONFIG, RESTORE_ALL
    }

    /**
     * Only the ordinal of SECURITY_OPEN is used here, compared against MyScanResult.mSecurityValue
     * to decide on an automatic connection.
     */
    public enum SecurityType
    {
        SECURITY_OPEN, SECURITY_WEP, SECURITY_PSK, SECURITY_EAP
    }

    /**
     * Platform services fetched once in the constructor and used directly by almost every method.
     */
    private WifiManager mWifiManager;

    private ConnectivityManager mConnManager;

    protected Context mContext;

    /**
     * Built by init(); deInit stops it, and the scan, connect and state paths all assume it
     * exists.
     */
    private Scanner mScanner;

    /**
     * Listeners are added and removed under this object's monitor, and the receivers and handler
     * walk the list to report scan, Wi‑Fi, AP and RSSI changes.
     */
    private List<IOnNetworkListener> mListNetworkListener;

    /**
     * Tracks whether a connection attempt is in flight; created in init and used by connect,
     * cancel, the handler and the receivers.
     */
    private Connecter mConnecter;

    /**
     * Registered in init for Wi‑Fi, AP, RSSI, network and supplicant broadcasts and unregistered
     * in deInit.
     */
    private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver;

    /**
     * Registered only while a scan is running; it is dropped once a non‑empty result arrives, on
     * scanner failure, or in deInit.
     */
    private WifiScanAvalibleBroadcastReceiver mWifiScanAvalibleBroadcastReceiver;

    /**
     * Serializes scan and connect commands; it is null until init, so the senders check for null
     * before posting.
     */
    private SwitchWifiHandler mSwitchWifiHandler;

    /**
     * While true, checkAndUpdateLevel leaves mRestoreLevel untouched and backup() is never called.
     */
    protected boolean isServerOperating;

    /**
     * Group type handed to APSSID.isSsidValid when sorting scan results into the matching list;
     * set on each valid scanWifi call.
     */
    private String mGroupType;

    protected RestoreLevel mRestoreLevel = RestoreLevel.RESTORE_DEFAULT;

    // 判断是否初始化完成
    private boolean inited;

    /**
     * Snapshot of the connection info taken by updateConnectionState while Wi‑Fi is enabled; the
     * refresh and the receivers compare SSIDs against it.
     */
    private WifiInfo mLastConnInfo;

    /**
     * Last non‑null detailed state seen by updateConnectionState; passed to MyScanResult.update
     * and posted with each supplicant command.
     */
    private DetailedState mLastState;

    /**
     * Mirrors NetworkInfo.isConnected from the network broadcast and the CONNECTED/DISABLED
     * commands; while true, supplicant broadcasts no longer update the scanner or the snapshot.
     */
    private AtomicBoolean mConnected;

    /**
     * Set by scanWifi and cleared when a non‑empty scan is published or the scanner is destroyed;
     * while set, the AP going down re‑enables Wi‑Fi.
     */
    private AtomicBoolean mFirstScanning;

    /**
     * Network chosen for connecting; set by connectWifi and sendConnectedWifiCmd, cleared by
     * disconnectNetwork and deInit, and compared with incoming SSIDs.
     */
    private MyScanResult mSelectedWifi;

    /**
     * AP flags from the last AP broadcast: ENABLED gives opened=true/closed=false, DISABLED gives
     * the reverse, and any other state clears both.
     */
    protected boolean mBAPOpened;

    protected boolean mBAPClosed;

    /**
     * Scan entries whose SSID matched the group type, strongest signal first; replaced on every
     * constructAccessPoints() run that got results.
     */
    private List<MyScanResult> mScanP6List;

    /**
     * List returned by getMyScanResults; it holds the same MyScanResult objects as mScanP6List, so
     * a change of state through either list shows in both.
     */
    private List<MyScanResult> mScanWifiList;

    /**
     * AP state action string resolved in getHideFiledsValue; the connectivity receiver filters on
     * it and compares incoming actions with it.
     */
    private String WIFI_AP_STATE_CHANGED_ACTION;

    public NetworkUtil(Context context)
    {
        // Only the context, the listener list, the resolved AP values and the services are
        // prepared here; no receiver or handler exists until init().
        mContext = context;
        mListNetworkListener = new ArrayList<IOnNetworkListener>();
        getHideFiledsValue();
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 初始化，该方法一旦执行后必须在合适时机执行deinit()，否则无法进行正常的逻辑处理
     */
    public synchronized void init()
    {
        mLog.d(TAG, " ---------> init start");
        // Each init creates a new scanner, connecter, flags and handler, so any state from an
        // earlier session starts over.
        mScanner = new Scanner();
        mConnecter = new Connecter();
        mConnected = new AtomicBoolean(false);
        mFirstScanning = new AtomicBoolean(false);
        mSwitchWifiHandler = new SwitchWifiHandler();
        registerConnectivityBroadcastReceiver();
        // Set last: SwitchWifiHandler drops every message while inited is false, so commands
        // posted by early broadcasts are ignored until setup is complete.
        inited = true;
        mLog.i(TAG, "<===========  init End");
    }

    /**
     * 销毁
     */
    public synchronized void deInit()
    {
        mLog.d(TAG, " -----------> deInit start");
        // Cleared first, under the same monitor the handler takes, so any command processed after
        // deInit returns is dropped.
        inited = false;
        // 注销两个广播
        unregisterConnectivityBroadcastReceiver();
        // Both receivers go first so no new broadcast can post commands while the handler and
        // scanner are being torn down.
        unregisterWifiScanAvalibleBroadcastReceiver();

        // 清空网络状态通知监听器
        if (mListNetworkListener != null)
        {
            // Listeners must register again after a later init.
            mListNetworkListener.clear();
        }

        // Pending commands are removed before the scanner stops, so a queued SCANNED or CONNECTED
        // cannot act on a stopped session.
        destroyWifiHandler();
        destroyScanner();

        // A forced disconnect clears the attempt flag; deInit relies on init having created
        // mConnecter, mScanner and mFirstScanning.
        mConnecter.disconnect(true);
        mSelectedWifi = null;
        mLog.i(TAG, "<===========  Deinit End");
    }

    private void destroyWifiHandler()
    {
        /** WifiHandler的销毁 step-1 */
        if (mSwitchWifiHandler != null)
        {
            mLog.d(TAG, "-----> destroyWifiHandler Start ");
            // Every command id this class posts is removed after destroy, so no queued timeout or
            // scan command runs after teardown.
            mSwitchWifiHandler.destroy();
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_SCANNING);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_SCANNED);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_CONNECTING);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_CONNECTED);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_DISABLED);
            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_SUPPLICANT);
            mLog.i(TAG, "<======= destroyWifiHandler End ");
        }
    }

    private void destroyScanner()
    {
        // Cleared so a later AP shutdown broadcast does not switch Wi‑Fi back on.
        mFirstScanning.set(false);
        if (mScanner != null)
        {
            // stop() puts the count at its idle value and removes the pending scan; handleMessage
            // does nothing while the count is idle.
            mScanner.stop();
            mScanner.destroy();
        }
    }

    /**
     * 设置原来WiFi状态信息
     * 
     * @param wifiState
     *            Wifi的状态信息
     * @param mWifiInfo
     *            Wifi的数据信息
     */
    public void setWifiState(boolean wifiState, WifiInfo mWifiInfo)
    {
        mLog.d(TAG, "-------> setWifiState: wifiState =" + wifiState + ", mWifiInfo = " + mWifiInfo);
        // Switches Wi‑Fi to the given state before restoring anything; when disabling, nothing
        // more is done.
        mWifiManager.setWifiEnabled(wifiState);
        if (wifiState)
        {
            // A saved info whose network id is not -1 is reconnected with enableNetwork(id, true);
            // otherwise the current network is disabled and dropped to restore a "no connection"
            // state.
            if (null != mWifiInfo && -1 != mWifiInfo.getNetworkId())
            {
                mLog.i(TAG, "恢复之前的 WiFi配置信息");
                int netWorkId = mWifiInfo.getNetworkId();
                mWifiManager.enableNetwork(netWorkId, true);
            }
            else
            {
                mLog.i(TAG, "恢复之前的无  WiFi连接状态的信息");
                // Reads the current connection info right after enabling Wi‑Fi, so the id disabled
                // is whatever the platform reports at that moment.
                mWifiManager.disableNetwork(getWifiInfo().getNetworkId());
                mWifiManager.disconnect();
            }
        }
        else
        {
            mLog.i(TAG, "wifiState = false");
        }
    }

    /**
     * 配置原来热点信息
     * 
     * @param apconfig
     *            需要配置的热点配置信息
     */
    public void setApConfig(WifiConfiguration apconfig)
    {
        // Delegates to the WifiManagerHideMethod helper with this object's WifiManager.
        WifiManagerHideMethod.setWifiApConfiguration(mWifiManager, apconfig);
    }

    /**
     * 开启热点
     * 
     * @param apconfig
     *            热点配置信息
     */
    public void openAp(WifiConfiguration apconfig)
    {
        // The AP is switched off first and then on with the new config, so a running AP restarts
        // with the given settings.
        WifiManagerHideMethod.setWifiApEnabled(mWifiManager, null, false);
        WifiManagerHideMethod.setWifiApEnabled(mWifiManager, apconfig, true);
    }

    /**
     * 关闭热点
     */
    public void closeAp()
    {
        // Switches the AP off through the same helper call, with no config.
        WifiManagerHideMethod.setWifiApEnabled(mWifiManager, null, false);
    }

    /**
     * 获取WiFi状态
     */
    public boolean getWifiState()
    {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * 获取WiFi信息
     * 
     * @return 当前WiFi连接信息
     */
    public WifiInfo getWifiInfo()
    {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * 判断热点的状态
     * 
     * @param judgeOpen
     *            决定热点的开关状态
     */
    public boolean getApState(boolean judgeOpen)
    {
        // With judgeOpen=true only the ENABLED state counts as true; with judgeOpen=false every
        // state except DISABLED counts, so ENABLING, DISABLING and FAILED also give true.
        boolean result = true;
        int apstate = WifiManagerHideMethod.getWifiApState(mWifiManager);
        if (judgeOpen)
        {
            result = (apstate == WIFI_AP_STATE_ENABLED);
        }
        else
        {
            result = (apstate != WIFI_AP_STATE_DISABLED);
        }
        return result;
    }

    /**
     * AP的连接状态
     */
    protected boolean getAPTethered()
    {
        // True only when the reflected getTetheredIfaces call returns a non‑empty array; a null
        // manager or null result gives false.
        String[] tethered = null;
        if (mConnManager != null)
        {
            tethered = getTetheredIfaces(mConnManager);
            return tethered != null && tethered.length > 0;
        }
        return false;
    }

    private String[] getTetheredIfaces(ConnectivityManager mConnManager)
    {
        String[] value = null;
        Method method;
        try
        {
            // Looked up by reflection on ConnectivityManager; a missing method returns null, which
            // the caller reads as "not tethered".
            method = ConnectivityManager.class.getDeclaredMethod("getTetheredIfaces");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            return null;
        }
        Object object = UtilMethodReflection.invokeMethod(mConnManager, method);
        if (object != null)
        {
            // The reflective result is cast straight to String[]; a null result stays null.
            value = (String[])object;
        }
        return value;
    }

    /**
     * 获取热点配置信息
     */
    public WifiConfiguration getApConfig()
    {
        return WifiManagerHideMethod.getWifiApConfiguration(mWifiManager);
    }

    /**
     * 获取本机IP地址
     * 
     * @return 本机IP地址
     */
    public String getLocalIP()
    {
        return (getApState(true)) ? "192.168.43.1"
                : ((getWifiState()) ? UtilMethod.buildIpStr(getWifiInfo().getIpAddress())
                        : null);
    }

    /**
     * 扫描WiFi的具体方法
     * 
     * @param grouptype
     *            组名参数
     */
    public void scanWifi(String grouptype)
    {
        // A null context or an empty group type only logs an error; no state changes and no scan
        // starts.
        if (null != mContext && !TextUtils.isEmpty(grouptype))
        {
            mGroupType = grouptype;
            // Marks the first scan so AP‑down broadcasts re‑enable Wi‑Fi while this scan is
            // pending.
            mFirstScanning.set(true);
            // The scan‑results receiver goes in before any scan starts so the first
            // SCAN_RESULTS_AVAILABLE broadcast is not missed.
            registerWifiScanAvalibleBroadcastReceiver();
            // 如果WiFi状态开启的情况下,发送命令 开始扫描 wifi
            boolean isWifiEnabled = mWifiManager.isWifiEnabled();
            if (isWifiEnabled)
            {
                // 获取wifi列表
                mLog.d(TAG, "开始-扫描符合条件的热点列表 at " + SystemClock.elapsedRealtime() + " ms");
                // forceScan resets both counters and queues an immediate scan, replacing one
                // already pending.
                mScanner.forceScan();
            }
            else
            {
                // 如果未开启的情况下,应该打开
                mLog.d(TAG, "========== 打开 " + "网络" + "  ==========");
                // With Wi‑Fi off, enabling it is the whole action here; the later
                // WIFI_STATE_CHANGED ENABLED broadcast posts CMD_SWITCH_WIFI_SCANNING, which
                // forces the scan once the scanner is idle.
                openWifi(true);
            }
        }
        else
        {
            mLog.e(TAG, "null == mContext || TextUtils.isEmpty(" + grouptype + ")");
        }
    }

    /**
     * 连接wifi的具体逻辑
     * 
     * @param myScanResult
     *            Wifi点配置信息
     * @param pwd
     *            WiFi连接密码
     * @return 配置结果
     */
    public boolean connectWifi(MyScanResult myScanResult, String pwd)
    {
        mLog.d(TAG, "------------> connectWifi ");
        // Returns true when the target is already the current network or enableNetwork accepted
        // it; any early exit returns false.
        boolean succeeded = false;
        // 成功发起连接指定WIFI命令
        if (mConnecter.isConnected())
        {
            // An attempt is already flagged, so this call changes nothing and returns false.
            mLog.e(TAG, "mConnecter.isConnected() == true");
        }
        else
        {
            // Raises the attempt flag before validating input; every failing branch below clears
            // it with a forced disconnect, so the flag stays set only when an attempt is really
            // under way.
            mConnecter.connect();
            if (null == myScanResult)
            {
                mConnecter.disconnect(true);
                mLog.e(TAG, "null == myScanResult, break!!!!");
            }
            else
            {
                // 保存当前选中的热点
                mSelectedWifi = myScanResult;
                // 获取当前wifi的状态,如果是OK的,那么执行具体的连接方法
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                {
                    // An entry with a saved config either matches the current SSID, and CONNECTED
                    // is posted after 100 ms, or is enabled by its stored network id.
                    if (null != myScanResult.mConfig)
                    {
                        // 去掉字符串中的 "
                        String curWifiSSID = UtilMethod.removeSpecficChar(getWifiInfo().getSSID());
                        // Both SSIDs pass through removeSpecficChar so the quoted platform SSID
                        // compares equal to the config's; the match is case‑sensitive.
                        String configSSID = UtilMethod.removeSpecficChar(myScanResult.mConfig.SSID);
                        mLog.d(TAG, "myScanResult.mConfig.SSID = " + configSSID);
                        mLog.d(TAG, "curWifiSSID = " + curWifiSSID);
                        if (configSSID.equals(curWifiSSID))
                        {
                            mLog.d(TAG, "当前连接的网络即为要去连接的目标网络 ");
                            succeeded = true;
                            sendConnectedWifiCmd(myScanResult, false);
                        }
                        else
                        {
                            mLog.d(TAG, "使能目标网络  mNetworkId = " + myScanResult.mNetworkId);
                            // else enable this network
                            succeeded = mWifiManager.enableNetwork(myScanResult.mNetworkId, true);
                        }
                    }
                    else
                    {
                        mLog.d(TAG, "null == myScanResult.mConfig");
                        WifiConfiguration mNewConfig;
                        // An empty password or the literal text "null" builds an open config;
                        // anything else builds a WPA‑PSK config.
                        if (TextUtils.isEmpty(pwd) || "null".equals(pwd))
                        {
                            mNewConfig = creatWifiConfiguration(
                                    myScanResult.mScanResult, null, TYPE_AUTHTYPE_OPEN);
                        }
                        else
                        {
                            mNewConfig = creatWifiConfiguration(
                                    myScanResult.mScanResult, pwd, TYPE_AUTHTYPE_PWD_WPA);
                        }
                        if (null == mNewConfig)
                        {
                            mConnecter.disconnect(true);
                            mLog.e(TAG, "null == mNewConfig, break!");
                        }
                        else
                        {
                            // Any saved network whose SSID equals the quoted scan SSID is removed
                            // first, so the new config replaces it.
                            WifiConfiguration tempConfig = isNetworkExsits(myScanResult.mScanResult.SSID);
                            if (tempConfig != null)
                            {
                                mWifiManager.removeNetwork(tempConfig.networkId);
                            }
                            // 增加一个新的网络
                            int newNetworkId = mWifiManager.addNetwork(mNewConfig);
                            // The id is written back into the config so updateConfig hands the
                            // entry the id assigned by addNetwork, or -1 on failure.
                            mNewConfig.networkId = newNetworkId;
                            mLog.d(TAG, "addNetwork and newNetwordId = " + newNetworkId);
                            if (INVALID_NETWORK_ID != newNetworkId)
                            {
                                // 等待1S后操作
                                SystemClock.sleep(CONNECT_SLEEP_TIME);
                                succeeded = mWifiManager.enableNetwork(newNetworkId, true);
                                mLog.d(TAG, "succeeded = " + succeeded);
                                if (succeeded)
                                {
                                    // 将新的 配置信息 添加到 全局WiFi列表中
                                    myScanResult.updateConfig(mNewConfig);
                                }
                            }
                            // Covers both a failed addNetwork (id -1) and a refused enableNetwork;
                            // after success the flag stays set until CONNECTED, DISABLED, the
                            // timeout or a second DISCONNECTED clears it.
                            if (!succeeded)
                            {
                                mConnecter.disconnect(true);
                            }
                        }
                    }
                }
                else
                {
                    mConnecter.disconnect(true);
                    mLog.e(TAG, "mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED, break!");
                }
            }
        }
        return succeeded;
    }

    /**
     * 取消连接方法
     */
    public void cancelConnect()
    {
        mLog.d(TAG, "mSelectedWifi = " + mSelectedWifi);
        mLog.d(TAG, "mConnecter.isConnected() = " + mConnecter.isConnected());
        // 如果处于连接状态,并且选中的热点不为空
        if (mConnecter.isConnected() && mSelectedWifi != null)
        {
            // disconnectNetwork disables the network, clears the flag and drops the selection,
            // unless the entry's network id is -1.
            disconnectNetwork(mSelectedWifi);
            mLog.d(TAG, "取消连接选中的热点  at ：" + SystemClock.elapsedRealtime() + " ms");
        }
        // The list's states are refreshed and listeners are told to redraw whether or not anything
        // was cancelled; a null list is skipped by constructAccessPoints.
        constructAccessPoints(mScanWifiList);
        for (IOnNetworkListener listener : mListNetworkListener)
        {
            mLog.d(TAG, "通知UI刷新WiFi 的列表显示 ：" + listener);
            listener.onScanWifiOver();
        }
    }

    /**
     * 删除网络方法
     * 
     * @param ssid
     *            要删除的网络的SSID
     */
    public void forgetNetwork(String ssid)
    {
        Log.d(TAG, "---------> forgetNetwork start network = " + ssid);
        // Needs a prior scan, since mScanWifiList is walked directly; only the first entry whose
        // stripped SSID equals ssid exactly is used.
        int networkId = -1;
        for (MyScanResult result : mScanWifiList)
        {
            mLog.d(TAG, " removeSpecficChar(result.mScanResult.SSID) = " + UtilMethod.removeSpecficChar(result.mScanResult.SSID));
            if (UtilMethod.removeSpecficChar(result.mScanResult.SSID).equals(ssid))
            {
                networkId = result.mNetworkId;
                Log.d(TAG, "networkId = " + networkId);
                disconnectNetwork(result);
                break;
            }
        }
        // Nothing is removed when no entry matched or the matched entry's id is -1; the error log
        // is the only result then.
        if (networkId != -1)
        {
            mWifiManager.removeNetwork(networkId);
            // saveConfiguration persists the removal, then the list is refreshed and every
            // listener redraws.
            mWifiManager.saveConfiguration();
            constructAccessPoints(mScanWifiList);
            for (IOnNetworkListener listener : mListNetworkListener)
            {
                mLog.d(TAG, "通知UI刷新WiFi 的列表显示 ：");
                listener.onScanWifiOver();
            }
            mLog.d(TAG, "<--------- forgetNetwork end network");
        }
        else
        {
            mLog.e(TAG, "<--------- forgetNetwork end network");
        }
    }

    public synchronized void addNetworkListener(IOnNetworkListener networkListener)
    {
        // A listener already in the list is not added twice, so it gets one callback per event.
        if ((mListNetworkListener != null) && (!mListNetworkListener.contains(networkListener)))
        {
            mListNetworkListener.add(networkListener);
        }
    }

    public synchronized void removeNetworkListener(IOnNetworkListener networkListener)
    {
        // Removing a listener that is not registered does nothing.
        if ((mListNetworkListener != null) && (mListNetworkListener.contains(networkListener)))
        {
            mListNetworkListener.remove(networkListener);
        }
    }

    public List<MyScanResult> getMyScanResults()
    {
        if (null != mScanWifiList)
        {
            // May return null before the first scan; the same list object is replaced, not changed
            // in place, on each rebuild.
            mLog.i(TAG, "getMyScanResults 的size  = " + mScanWifiList.size());
        }
        return mScanWifiList;
    }

    /**
     * 以最强信号排序
     */
    private Comparator<MyScanResult> mComparatorScanResultByRssi = new Comparator<MyScanResult>() {

        @Override
        public int compare(MyScanResult lhs, MyScanResult rhs)
        {
            // Sorts strongest signal first: comparing lhs=-40 with rhs=-70 gives -70-(-40)=-30, a
            // negative result, so -40 dBm comes before -70 dBm.
            return rhs.mScanResult.level - lhs.mScanResult.level;
        }
    };

    /**
     * 连接器
     */
    private class Connecter
    {
        /**
         * Despite the isConnected name, this flag means "a connection attempt is in flight", not
         * that a link is up.
         */
        private AtomicBoolean mConnecting;

        /**
         * Counts unforced disconnects since the last connect(); reset to 0 by connect().
         */
        private int mRetry;

        Connecter()
        {
            mConnecting = new AtomicBoolean(false);
        }

        private void connect()
        {
            mConnecting.set(true);
            mRetry = 0;
        }

        private void disconnect(boolean forced)
        {
            // A forced call always clears the flag; an unforced one clears it only on its second
            // call since connect() (++ gives 1, then 2 ≥ 2), so one DISCONNECTED is tolerated.
            if (forced || ++mRetry >= 2)
            {
                mConnecting.set(false);
            }
        }

        private boolean isConnected()
        {
            return mConnecting.get();
        }
    }

    /**
     * 内部类 :对勾选的wifi进行扫描工作,扫描具体逻辑
     */
    @SuppressLint("HandlerLeak")
    private class Scanner extends ThreadCommonHandler
    {
        /**
         * Delay between repeated scans and between failed‑scan retries, 6 seconds.
         */
        private static final int INTERVAL_TIME = 6 * 1000;

        /**
         * Limit on consecutive startScan failures, and also the count below which isScanning is
         * true.
         */
        private static final int MAX_RETRY_COUNT = 3;

        private static final int MESSAGE_ID_SCANNER = 0;

        private static final int MAX_SCANNER_COUNT = Integer.MAX_VALUE;

        private int mRetry;

        /**
         * A count of Integer.MAX_VALUE means idle, so no message runs a scan; forceScan sets 0 to
         * start.
         */
        private int mScanCount = MAX_SCANNER_COUNT;

        void resume()
        {
            // Restarts the loop only when a scan is active and none is queued, so a pause followed
            // by resume never doubles the queue.
            if (isScanning() && !hasMessages(MESSAGE_ID_SCANNER))
            {
                sendEmptyMessage(MESSAGE_ID_SCANNER);
            }
        }

        void forceScan()
        {
            // Both counters go back to 0 so the scanner counts as scanning again and gets a fresh
            // failure budget.
            mScanCount = 0;
            mRetry = 0;
            removeMessages(MESSAGE_ID_SCANNER);
            sendEmptyMessage(MESSAGE_ID_SCANNER);
        }

        @SuppressLint("HandlerLeak")
        void pause()
        {
            // A pending scan is being cancelled, so the count drops by one (never below 0) and the
            // replacement scan sent by resume is not counted twice.
            if (isScanning() && hasMessages(MESSAGE_ID_SCANNER))
            {
                mScanCount -= 1;
                mScanCount = mScanCount < 0 ? 0 : mScanCount;
            }
            removeMessages(MESSAGE_ID_SCANNER);
        }

        void stop()
        {
            mScanCount = MAX_SCANNER_COUNT;
            removeMessages(MESSAGE_ID_SCANNER);
        }

        boolean isScanning()
        {
            // True for the first three successful scans after forceScan (counts 0, 1, 2); at 3 it
            // turns false even though scans keep repeating every 6 s until stop().
            return mScanCount < MAX_RETRY_COUNT;
        }

        int scanCount()
        {
            return mScanCount;
        }

        @Override
        public void handleMessage(Message message)
        {
            mLog.d(TAG, "mScanCount = " + mScanCount);
            // An idle count makes a stray message a no‑op.
            if (mScanCount < MAX_SCANNER_COUNT)
            {
                // A successful start resets the failure count and schedules the next scan 6 s
                // later.
                if (mWifiManager.startScan())
                {
                    mLog.e(TAG, "start Scan ing");
                    mLog.i(TAG, "Scanner startScan=" + mScanCount);
                    mRetry = 0;
                    if (++mScanCount < MAX_SCANNER_COUNT)
                    {
                        sendEmptyMessageDelayed(MESSAGE_ID_SCANNER, INTERVAL_TIME);
                    }
                    else
                    {
                        // Reached only if the count climbs to Integer.MAX_VALUE; it wraps to 0
                        // instead of landing on the idle value.
                        mScanCount = 0;
                    }
                }
                else if (++mRetry >= MAX_RETRY_COUNT)
                {
                    // Third consecutive failure: the scanner goes idle, the scan receiver goes
                    // away, and SCANNED is posted so listeners still get a result from whatever
                    // results the platform already holds.
                    mLog.i(TAG, "scanner retry=" + mRetry);
                    mScanCount = MAX_SCANNER_COUNT;
                    mRetry = 0;
                    unregisterWifiScanAvalibleBroadcastReceiver();
                    if (null != mContext)
                    {
                        mLog.e(TAG, "Scan wifilist is null");
                    }
                    if (mSwitchWifiHandler != null)
                    {
                        mSwitchWifiHandler.sendEmptyMessage(CMD_SWITCH_WIFI_SCANNED);
                    }
                }
                else
                {
                    // A failure below the limit simply retries after the same 6 s interval.
                    sendEmptyMessageDelayed(MESSAGE_ID_SCANNER, INTERVAL_TIME);
                }
            }
        }
    }

    /**
     * 内部类 :处理扫描、连接WiFi等命令
     */
    @SuppressLint("HandlerLeak")
    private class SwitchWifiHandler extends ThreadCommonHandler
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Takes the outer monitor, so commands never interleave with init, deInit or listener
            // registration.
            synchronized (NetworkUtil.this)
            {

                mLog.d(TAG, "-----> handleMessage  Start ");
                // Before init or after deInit every command is dropped, only logged.
                if (!inited)
                {
                    mLog.e(TAG, "true == mFinished");
                }
                else
                {
                    mLog.d(TAG, "=====> SwitchWifiHandler handleMessage :msg.what = " + msg.what);
                    switch (msg.what)
                    {
                    // 扫描符合条件的热点列表
                        case CMD_SWITCH_WIFI_SCANNING:
                        {
                            mLog.i(TAG, "isConnected = " + mConnecter.isConnected());
                            // Scan requests are ignored while a connection attempt is flagged,
                            // returning before the closing log.
                            if (mConnecter.isConnected())
                            {
                                return;
                            }
                            else
                            {
                                // 如果不再扫描状态,那么应该立马设置扫描
                                if (!mScanner.isScanning())
                                {
                                    // Starts a fresh scan only when none is active, so repeated
                                    // Wi‑Fi‑enabled broadcasts don't restart a running scan.
                                    mScanner.forceScan();
                                }
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_SCANNED:
                        {
                            mLog.i(TAG, "isConnected=" + mConnecter.isConnected());
                            // Scan results that arrive during a connection attempt are ignored so
                            // the lists don't change under it.
                            if (mConnecter.isConnected())
                            {
                                return;
                            }
                            // 开始获取手机所连接的wifi信息
                            constructAccessPoints();
                            // 如果客户过滤后的Wifi信息,则进行相应的通知操作
                            if (mScanWifiList == null || mScanWifiList.size() < 1)
                            {
                                // An empty list ends the scan only after isScanning turns false;
                                // e.g. after the third successful empty scan the count is 3, so
                                // the scanner stops and listeners are told.
                                if (!mScanner.isScanning())
                                {
                                    mLog.d(TAG, "完成-扫描符合条件的热点列表 at " + SystemClock.elapsedRealtime() + " ms");
                                    mScanner.stop();
                                    unregisterWifiScanAvalibleBroadcastReceiver();
                                    for (IOnNetworkListener listner : mListNetworkListener)
                                    {
                                        listner.onScanWifiOver();
                                    }
                                }
                                else
                                {
                                    mLog.d(TAG, "扫描 ：" + mScanner.scanCount() + "次，结果为空，未达到允许的最高扫描次数，继续尝试扫描.....");
                                }
                            }
                            else
                            {
                                mLog.i(TAG, " mScanWifiList.size=" + mScanWifiList.size());
                                // Any non‑empty result ends the scan at once and drops the
                                // first‑scan mark.
                                mScanner.stop();
                                mLog.i(TAG, " mScanner.stop() finish");
                                if (mFirstScanning.get())
                                {
                                    mFirstScanning.set(false);
                                }
                                unregisterWifiScanAvalibleBroadcastReceiver();
                                for (IOnNetworkListener listner : mListNetworkListener)
                                {
                                    listner.onScanWifiOver();
                                }
                                // Exactly one matching network whose security value equals the
                                // SECURITY_OPEN ordinal (0) triggers an automatic connection
                                // through connectP6Network.
                                if (mScanWifiList != null
                                        && mScanWifiList.size() == 1
                                        && (mScanWifiList.get(0).mSecurityValue == SecurityType.SECURITY_OPEN
                                                .ordinal()))
                                {
                                    for (IOnNetworkListener listner : mListNetworkListener)
                                    {
                                        listner.onWifiStateChange(WIFI_CONNECTING);
                                    }
                                    // If the auto‑connect didn't start or confirm a connection,
                                    // the flag is cleared, states are refreshed and listeners get
                                    // WIFI_DISCONNECT.
                                    if (!connectP6Network())
                                    {
                                        mConnecter.disconnect(true);
                                        constructAccessPoints(mScanWifiList);
                                        for (IOnNetworkListener listner : mListNetworkListener)
                                        {
                                            mLog.e(TAG, "notify  : WIFI_CONNECT_FAILED");
                                            listner.onWifiStateChange(WIFI_DISCONNECT);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_CONNECTING:
                        {
                            // Expects the target entry in obj and the password under
                            // EXTRA_MSG_DATA_CMD in the message data.
                            MyScanResult myScanResult = (MyScanResult)msg.obj;
                            String pwd = msg.getData().getString(EXTRA_MSG_DATA_CMD);
                            for (IOnNetworkListener listener : mListNetworkListener)
                            {
                                listener.onWifiStateChange(WIFI_CONNECTING);
                            }
                            boolean ret = connectWifi(myScanResult, pwd);
                            mLog.d(TAG, "connectNetwork ret=" + ret);
                            // A flag still set after connectWifi means an attempt is under way, so
                            // the timeout is armed; a cleared flag means the attempt failed at
                            // once.
                            if (mConnecter.isConnected())
                            {
                                // The 20 s timeout is armed while an attempt is still flagged.
                                // Any older pending timeout is removed first, so at most one is
                                // queued.
                                removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                                sendEmptyMessageDelayed(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT,
                                        20 * 1000);
                            }
                            else
                            {
                                for (IOnNetworkListener listener : mListNetworkListener)
                                {
                                    listener.onWifiStateChange(WIFI_DISCONNECT);
                                }
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_CONNECTING_TIMEOUT:
                        {
                            mLog.i(TAG, " mConnecter.isConnected() = " + mConnecter.isConnected());
                            // Gives up only if the attempt is still flagged and a network is
                            // selected; a CONNECTED that arrived first has already removed this
                            // message.
                            if (mConnecter.isConnected() && mSelectedWifi != null)
                            {
                                disconnectNetwork(mSelectedWifi);
                                for (IOnNetworkListener listener : mListNetworkListener)
                                {
                                    listener.onWifiStateChange(WIFI_DISCONNECT);
                                }
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_CONNECTED:
                        {
                            // Cancels the timeout, records the link as up and clears the attempt
                            // flag before telling listeners.
                            removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                            mConnected.set(true);
                            mLog.d(TAG, "完成-成功连接指定热点at " + SystemClock.elapsedRealtime() + " ms");
                            mConnecter.disconnect(true);
                            for (IOnNetworkListener listener : mListNetworkListener)
                            {
                                listener.onWifiStateChange(WIFI_CONNECTED);
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_DISABLED:
                        {
                            // Clears the link and attempt state and reports the raw platform Wi‑Fi
                            // state to listeners.
                            removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                            mConnected.set(false);
                            mConnecter.disconnect(true);
                            mLog.d(TAG, "完成-失败连接指定热点at " + SystemClock.elapsedRealtime() + " ms");
                            for (IOnNetworkListener listener : mListNetworkListener)
                            {
                                listener.onWifiStateChange(mWifiManager.getWifiState());
                            }
                            break;
                        }
                        case CMD_SWITCH_WIFI_SUPPLICANT:
                        {
                            // Carries the detailed state stored by the receiver; only one of these
                            // commands is queued at a time.
                            DetailedState dState = (DetailedState)msg.obj;
                            refreshWifiListByDetailedStateChange(msg.what, dState);
                            break;
                        }
                        default:
                            break;
                    }
                    mLog.i(TAG, "<======= handler End ");
                }
            }
        }
    }

    /**
     * 更新连接状态
     * 
     * @param state
     *            Wifi状态
     */
    private void updateConnectionState(NetworkInfo.DetailedState state)
    {
        mLog.d(TAG, "mWifiManager.isWifiEnabled() = " + mWifiManager.isWifiEnabled());
        // With Wi‑Fi off, any pending scan is cancelled and the snapshot is left as it was.
        if (!mWifiManager.isWifiEnabled())
        {
            mScanner.pause();
        }
        else
        {
            mLog.d(TAG, "state = " + state);
            // OBTAINING_IPADDR cancels the delayed scan and resume sends one at once if still
            // scanning; other states resume only when nothing is queued.
            if (state == DetailedState.OBTAINING_IPADDR)
            {
                mScanner.pause();
                mScanner.resume();
            }
            else
            {
                mScanner.resume();
            }
            // 保存最后一次连接WiFi的信息以及当前的状态
            mLastConnInfo = getWifiInfo();
            if (state != null)
            {
                mLastState = state;
            }
        }
    }

    /**
     * 用户打开或者关闭WIFI
     * 
     * @param enable
     *            控制开关标志位
     */
    private boolean openWifi(boolean enable)
    {
        // A fully enabled AP is switched off first, then Wi‑Fi is set; the return value is
        // setWifiEnabled's result.
        if (WIFI_AP_STATE_ENABLED == WifiManagerHideMethod.getWifiApState(mWifiManager))
        {
            setSoftApEnabled(false);
        }
        boolean result = mWifiManager.setWifiEnabled(enable);
        mLog.d(TAG, "openWifi(" + enable + ") result = " + result);
        return result;
    }

    /**
     * 设置热点的开关状态
     * 
     * @param enable
     *            热点开关状态
     */
    private boolean setSoftApEnabled(boolean enable)
    {
        boolean setRet = false;
        // Both helper calls pass false, so this always switches the AP off; the returned value is
        // the second call's result.
        WifiConfiguration config = WifiManagerHideMethod.getWifiApConfiguration(mWifiManager);
        // 热点关闭流程
        WifiManagerHideMethod.setWifiApEnabled(mWifiManager, null, false);
        setRet = WifiManagerHideMethod.setWifiApEnabled(mWifiManager, config, false);
        mLog.d(TAG, "setWifiApEnabled(" + enable + ") result = " + setRet);
        return setRet;
    }

    /**
     * 刷新WiFi列表
     * 
     * @param command
     *            刷新参数
     * @param state
     *            刷新状态
     */
    private void refreshWifiListByDetailedStateChange(int command, NetworkInfo.DetailedState state)
    {
        // 容错性的处理
        if (mScanWifiList == null)
        {
            // Before any scan there is nothing to refresh and nothing is changed.
            mLog.e(TAG, "null == mScanWifiList");
        }
        else
        {
            mLog.e(TAG, "command =" + command + " \n state.toString =" + String.valueOf(state));
            // States and configs are rebuilt from the platform first; the loop below then resets
            // all entries to IDLE and marks only the one matching the snapshot SSID.
            constructAccessPoints(mScanWifiList);
            MyScanResult findResult = null;
            WifiInfo connInfo = mLastConnInfo;
            mLog.i(TAG, "connInfo =" + connInfo);
            if (connInfo != null && connInfo.getSSID() != null)
            {
                String refreshSSID = UtilMethod.removeSpecficChar(connInfo.getSSID());
                mLog.d(TAG, "refreshSSID = " + refreshSSID);
                // The SSID match ignores case; the entry that matches gets the snapshot info and
                // the passed state through update.
                for (int i = 0; i < mScanWifiList.size(); i++)
                {
                    MyScanResult scanResult = mScanWifiList.get(i);
                    scanResult.mCurWifiState = DetailedState.IDLE;
                    String selSSID = UtilMethod.removeSpecficChar(scanResult.mScanResult.SSID);
                    mLog.d(TAG, "selSSID = " + selSSID);
                    if ((refreshSSID != null)
                            && (selSSID != null)
                            && (refreshSSID.equalsIgnoreCase(selSSID)))
                    {
                        findResult = scanResult;
                        scanResult.update(connInfo, state);
                    }
                }
            }
            // 判断wifi是否连接了之前所选中的条件
            if (DetailedState.DISCONNECTED == state && mConnecter.isConnected() && findResult != null
                    && mSelectedWifi != null
                    && findResult.mScanResult.SSID.equals(mSelectedWifi.mScanResult.SSID))
            {
                // A DISCONNECTED for the selected network counts as an unforced disconnect, so the
                // first one is tolerated and the second ends the attempt.
                mLog.d(TAG, "mConnecter isConnected=" + mConnecter.isConnected());
                mConnecter.disconnect(false);
                // Once the flag clears, the pending timeout is removed so no stale WIFI_DISCONNECT
                // is sent later.
                if (!mConnecter.isConnected() && mSwitchWifiHandler != null)
                {
                    mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                }
            }
        }
    }

    /**
     * 断开连接方法
     * 
     * @param myScanResult
     *            断开网络
     */
    private void disconnectNetwork(MyScanResult myScanResult)
    {
        // An entry with id -1 is only logged; the flag and the selection stay as they were.
        if (myScanResult.mNetworkId == -1)
        {
            mLog.e(TAG, "Failed to disable invalid network " + myScanResult.getConfig());
        }
        else
        {
            // Disables the network, clears the attempt flag and drops the selection.
            mWifiManager.disableNetwork(myScanResult.mNetworkId);
            mConnecter.disconnect(true);
            mSelectedWifi = null;
        }
    }

    /**
     * 自动连接P6网络
     * 
     * @return 是否已连接或已发起连接
     */
    private boolean connectP6Network()
    {
        mLog.d(TAG, "----> connectP6Network()");
        // Returns false with nothing matched; the caller then reports a disconnect.
        if (mScanP6List == null || mScanP6List.size() < 1)
        {
            return false;
        }
        else
        {
            MyScanResult myScanResult = null;
            // find connected network
            int curIndex = 0;
            // Finds the first matching entry whose state is CONNECTED.
            for (curIndex = 0; curIndex < mScanP6List.size(); curIndex++)
            {
                if (mScanP6List.get(curIndex).mCurWifiState == DetailedState.CONNECTED)
                {
                    mLog.d(TAG, "有已经连接上的P6网络，已经有去自动连接");
                    myScanResult = mScanP6List.get(curIndex);
                    break;
                }
            }
            // A single matching network that is already connected needs no attempt; CONNECTED is
            // posted after 100 ms.
            if (myScanResult != null
                    && myScanResult.mCurWifiState == DetailedState.CONNECTED
                    && mScanP6List.size() == 1)
            {
                // Already connected
                sendConnectedWifiCmd(myScanResult, false);
                return true;
            }
            else if (mScanP6List.size() == 1)
            {
                mLog.d(TAG, "如果是P6wifi，而且未连接，发送自动连接消息");
                // for next auto connect
                connectWifi(mScanWifiList.get(0), null);
                // The result is the attempt flag, so a connect refused by connectWifi returns
                // false.
                return mConnecter.isConnected();
            }
            else
            {
                // Two or more matches are never connected automatically.
                return false;
            }
        }
    }

    /**
     * 发送连接Wifi的具体命令
     * 
     * @param myScanResult
     *            扫描结果
     * @param delayed
     *            延时
     */
    private void sendConnectedWifiCmd(MyScanResult myScanResult, boolean delayed)
    {
        // 保存选中的WIFI热点
        mSelectedWifi = myScanResult;
        // Nothing is posted without a handler, though the selection is still saved.
        if (mSwitchWifiHandler != null)
        {
            Message message = new Message();
            message.what = CMD_SWITCH_WIFI_CONNECTED;
            message.obj = myScanResult;
            // Every call in this class passes false, so CONNECTED arrives about 100 ms later.
            if (delayed)
            {
                mSwitchWifiHandler.sendMessageDelayed(message, CONNECT_WIFI_CMD_DELAY_LONG);
            }
            else
            {
                mSwitchWifiHandler.sendMessageDelayed(message, CONNECT_WIFI_CMD_DELAY_SHORT);
            }
        }
    }

    /**
     * 发送连接支持的命令
     * 
     * @param newState
     *            扫描状态
     */
    private void sendSupplicantWifiCmd(NetworkInfo.DetailedState newState)
    {
        // Coalesces supplicant commands: while one is queued, newer ones are dropped and the
        // queued message keeps its older state.
        if (mSwitchWifiHandler != null && !mSwitchWifiHandler.hasMessages(CMD_SWITCH_WIFI_SUPPLICANT))
        {
            Message msg = mSwitchWifiHandler.obtainMessage();
            msg.what = CMD_SWITCH_WIFI_SUPPLICANT;
            msg.obj = newState;
            mSwitchWifiHandler.sendMessage(msg);
        }
        else
        {
            mLog.e(TAG, "mSwitchWifiHandler == null !!!!!!!!!!!!!");
        }
    }

    private void constructAccessPoints()
    {
        // The matching and non‑matching entries are built separately, each sorted by signal.
        List<MyScanResult> p6List = new ArrayList<MyScanResult>();
        List<MyScanResult> availableWifiList = new ArrayList<MyScanResult>();
        List<ScanResult> scanApList = mWifiManager.getScanResults();
        if (null != scanApList)
        {
            List<WifiConfiguration> configuredApList = mWifiManager.getConfiguredNetworks();
            WifiInfo connectInfo = mWifiManager.getConnectionInfo();
            // The connected SSID is stripped once, outside the loop, for the comparisons below.
            String connSSID = connectInfo != null ? connectInfo.getSSID() : null;
            connSSID = UtilMethod.removeSpecficChar(connSSID);
            mLog.d(TAG, "scanApList.size = " + scanApList.size());
            // Walks backwards, but order doesn't matter because both lists are sorted afterwards.
            for (int i = scanApList.size() - 1; i >= 0; i--)
            {
                ScanResult scanResult = scanApList.get(i);
                MyScanResult iHwSharingGroup = new MyScanResult(scanResult);
                mLog.d(TAG, "scanResult.SSID == NULL " + scanResult.SSID);
                // Entries with an empty SSID are skipped.
                if (TextUtils.isEmpty(scanResult.SSID))
                {
                    mLog.d(TAG, "scanResult.SSID == NULL ");
                }
                else
                {
                    mLog.d(TAG, "Going to check level");

                    // A level of Integer.MAX_VALUE is skipped and never reaches either list.
                    if ((scanResult.level == Integer.MAX_VALUE))
                    {
                        mLog.d(TAG, "scanResult.level " + scanResult.level);
                    }
                    else
                    {
                        // Attaches any matching saved configuration before the entry is
                        // classified.
                        iHwSharingGroup.loadConfig(configuredApList);
                        String scanSSID = UtilMethod.removeSpecficChar(scanResult.SSID);
                        NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // 若当前为连接WiFi状态，那么获取当前连接WIFI的信号，并将状态和rssi的信号值都传递到其中
                        if (null != networkInfo && networkInfo.isConnected() && (connSSID != null)
                                && scanSSID.equals(connSSID))
                        {
                            // Marks the entry currently connected over Wi‑Fi and passes it the
                            // live info and last detailed state.
                            iHwSharingGroup.mCurWifiState = NetworkInfo.DetailedState.CONNECTED;
                            iHwSharingGroup.update(connectInfo, mLastState);
                        }
                        // Entries whose SSID is valid for mGroupType go to the matching list.
                        if (APSSID.isSsidValid(mGroupType, scanResult.SSID))
                        {
                            p6List.add(iHwSharingGroup);
                        }
                        else
                        {
                            availableWifiList.add(iHwSharingGroup);
                        }
                    }
                }
            }
            Collections.sort(p6List, mComparatorScanResultByRssi);
            Collections.sort(availableWifiList, mComparatorScanResultByRssi);
            // Both lists are replaced together; the published list is a fresh ArrayList holding
            // the sorted matching entries.
            mScanP6List = p6List;
            mScanWifiList = new ArrayList<MyScanResult>();
            mScanWifiList.addAll(p6List);
            mLog.d(TAG, "mScanWifiList size=" + mScanWifiList.size());
        }
        else
        {
            mLog.e(TAG, "扫描到的WiFi列表为空，当前可能是WiFi  开关未打开    "
                    + "或者   " + "所处环境中没有任何的网络信号");
            // With no scan results the published list becomes empty while mScanP6List keeps its
            // previous contents.
            mScanWifiList = new ArrayList<MyScanResult>();
        }
    }

    /**
     * 更新Wifi 连接状态及配置信息
     * 
     * @param scanApList
     *            扫描列表
     */
    private void constructAccessPoints(List<MyScanResult> scanApList)
    {
        // Refreshes existing entries without a new scan; a null list is skipped.
        if (null != scanApList)
        {
            List<WifiConfiguration> configuredApList = mWifiManager.getConfiguredNetworks();
            WifiInfo connectInfo = mWifiManager.getConnectionInfo();
            String connSSID = connectInfo != null ? connectInfo.getSSID() : null;
            connSSID = UtilMethod.removeSpecficChar(connSSID);
            for (int i = 0; i < scanApList.size(); i++)
            {
                MyScanResult myScanResult = scanApList.get(i);
                // Each entry starts from IDLE with its config cleared and reloaded, so a removed
                // saved network drops off the entry.
                myScanResult.mCurWifiState = DetailedState.IDLE;
                myScanResult.updateConfig(null);
                myScanResult.loadConfig(configuredApList);

                String scanSSID = UtilMethod.removeSpecficChar(myScanResult.mScanResult.SSID);
                NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // 若当前为连接WiFi状态，那么获取当前连接WIFI的信号，并将状态和rssi的信号值都传递到其中
                if (null != networkInfo && networkInfo.isConnected() && (connSSID != null)
                        && scanSSID.equals(connSSID))
                {
                    // Only the entry whose stripped SSID equals the live Wi‑Fi connection is
                    // marked CONNECTED.
                    myScanResult.mCurWifiState = DetailedState.CONNECTED;
                    myScanResult.update(connectInfo, mLastState);
                }
            }
        }
    }

    /**
     * 内部类 :热点和WiFi状态改变
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Remembers that Wi‑Fi was seen enabled, so only an ENABLED→DISABLED change triggers the
         * timeout; a DISABLED with no prior ENABLED does not.
         */
        private boolean mWifiEnabled;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // WIFI启动或者关闭
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                mLog.d(TAG, "---------〉    " + "WifiManager.WIFI_STATE_CHANGED_ACTION");
                // Every handled broadcast except RSSI first gives checkAndUpdateLevel a chance to
                // reset the restore level.
                checkAndUpdateLevel();
                int state = mWifiManager.getWifiState();
                for (IOnNetworkListener listener : mListNetworkListener)
                {
                    // Listeners get the raw platform state, for example WIFI_STATE_ENABLED (3).
                    listener.onWifiStateChange(state);
                }
                if (WifiManager.WIFI_STATE_DISABLED == state)
                {
                    mLog.d(TAG, "完成-扫描符合条件的热点列表(wifi被关闭) at " + SystemClock.elapsedRealtime()
                            + " ms");
                    if (mWifiEnabled)
                    {
                        if (mSwitchWifiHandler != null)
                        {
                            mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                            // Wi‑Fi going off ends an in‑flight attempt at once by sending the
                            // timeout command now.
                            mSwitchWifiHandler.sendEmptyMessage(CMD_SWITCH_WIFI_CONNECTING_TIMEOUT);
                        }
                        else
                        {
                            mLog.e(TAG, "Error Exception ---> mSwitchWifiHandler is null!!!");
                        }
                    }
                    mWifiEnabled = false;
                    // Returning here skips the other action checks.
                    return;
                }
                else if (WifiManager.WIFI_STATE_ENABLED == state)
                {
                    mWifiEnabled = true;
                    // A scan is requested only when no attempt is flagged and no scan request is
                    // already queued.
                    if (!mConnecter.isConnected())
                    {
                        if (mSwitchWifiHandler != null
                                && !mSwitchWifiHandler.hasMessages(CMD_SWITCH_WIFI_SCANNING))
                        {
                            mSwitchWifiHandler.sendEmptyMessage(CMD_SWITCH_WIFI_SCANNING);
                        }
                    }
                }
            }

            // 热点状态的处理
            if (WIFI_AP_STATE_CHANGED_ACTION.equals(action))
            {
                // A missing extra gives Integer.MIN_VALUE.
                int apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, Integer.MIN_VALUE);

                mLog.i(TAG, "---------〉     WIFI_AP_STATE_CHANGED_ACTION： apState = " + apState);
                if (apState == WIFI_AP_STATE_ENABLED)
                {
                    mBAPOpened = true;
                    mBAPClosed = false;
                }
                else if (apState == WIFI_AP_STATE_DISABLED)
                {
                    mBAPOpened = false;
                    mBAPClosed = true;
                }
                else
                {
                    mBAPOpened = false;
                    mBAPClosed = false;
                }

                // Runs after the AP flags are updated, so backup() sees the new flags.
                checkAndUpdateLevel();

                if (apState == WIFI_AP_STATE_ENABLED)
                {
                    for (IOnNetworkListener listener : mListNetworkListener)
                    {
                        listener.onApStateChange(WIFI_AP_ENABLED);
                    }
                }
                else if (apState == WIFI_AP_STATE_DISABLED)
                {
                    for (IOnNetworkListener listener : mListNetworkListener)
                    {
                        listener.onApStateChange(WIFI_AP_DISABLED);
                    }
                }

                // Only during the first scan does the AP going down (disabled, disabling or
                // failed) switch Wi‑Fi back on.
                if (mFirstScanning.get()
                        && (apState == WIFI_AP_STATE_DISABLED
                                || apState == WIFI_AP_STATE_DISABLING || apState == WIFI_AP_STATE_FAILED))
                {
                    openWifi(true);
                }

            }

            // 信号 强度改变的处理
            if (WifiManager.RSSI_CHANGED_ACTION.equals(action))
            {
                mLog.d(TAG, "---------〉      " + "WifiManager.RSSI_CHANGED_ACTION");
                // Only RSSI changes for the selected network reach listeners, matched on stripped
                // SSIDs.
                WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                // Fires only for the selected network, comparing the SSIDs without their quotes.
                if (mSelectedWifi != null && mWifiInfo != null
                        && UtilMethod.removeSpecficChar(mWifiInfo.getSSID())
                                .equals(UtilMethod.removeSpecficChar(mSelectedWifi.mScanResult.SSID)))
                {
                    int wifiRssi = mWifiInfo.getRssi();
                    for (IOnNetworkListener listener : mListNetworkListener)
                    {
                        listener.onWifiRssiChange(wifiRssi);
                    }
                }
            }

            // supplicant 状态变化的处理
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
            {
                mLog.i(TAG, "---------〉      " + "SUPPLICANT_STATE_CHANGED_ACTION");
                checkAndUpdateLevel();
                // Taken from the broadcast extra; getDetailedStateOf turns it into the state used
                // for scanner control.
                SupplicantState state = (SupplicantState)intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Once the network broadcast reports a live link, supplicant changes no longer
                // move the scanner or the snapshot.
                if (!mConnected.get())
                {
                    updateConnectionState(WifiInfo.getDetailedStateOf(state));

                }

                WifiInfo connInfo = mLastConnInfo;
                // Without a snapshot SSID the method returns before posting a supplicant command.
                if ((connInfo == null)
                        || TextUtils.isEmpty(connInfo.getSSID()))
                {
                    mLog.e(TAG, "dState=" + mLastState + ",SSID empty");
                    return;
                }

                String wifiSSID = UtilMethod.removeSpecficChar(connInfo.getSSID());

                mLog.d(TAG, "onReceive SUPPLICANT_STATE_CHANGED_ACTION dState=" + mLastState
                        + ",SSID=" + wifiSSID);

                // An SSID equal to "0x" only logs and returns.
                if ("0x".equals(wifiSSID))
                {
                    mLog.e(TAG, "mWifiManager.getWifiState() =" + mWifiManager.getWifiState()
                            + "，wifiSSID = " + wifiSSID);
                    return;
                }
                String selectSSID = null;
                if (mSelectedWifi != null)
                {
                    selectSSID = UtilMethod.removeSpecficChar(mSelectedWifi.mScanResult.SSID);
                }

                // A supplicant change to DISCONNECTED while the last connection's SSID equals the
                // selection is reported to listeners as WIFI_DISCONNECT. A later connected
                // NETWORK_STATE_CHANGED for the same SSID posts CMD_SWITCH_WIFI_CONNECTED.
                if ((selectSSID != null) && !TextUtils.isEmpty(selectSSID)
                        && selectSSID.equals(wifiSSID) && SupplicantState.DISCONNECTED == state)
                {
                    for (IOnNetworkListener listener : mListNetworkListener)
                    {
                        listener.onWifiStateChange(WIFI_DISCONNECT);
                    }
                }

                // Posts the stored detailed state, not the raw supplicant state.
                sendSupplicantWifiCmd(mLastState);
            }

            // 网络状态切换
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                mLog.d(TAG, "---------〉      " + "NETWORK_STATE_CHANGED_ACTION");
                checkAndUpdateLevel();
                NetworkInfo networkInfo = (NetworkInfo)intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (null == networkInfo)
                {
                    mLog.e(TAG, "NETWORK_STATE_CHANGED_ACTION ,but get current NetworkInfo is null");
                }
                else
                {
                    // mConnected follows this broadcast, which also controls whether supplicant
                    // changes update state.
                    mConnected.set(networkInfo.isConnected());
                    updateConnectionState(networkInfo.getDetailedState());

                    // The refresh is posted before the connected check, so list states update even
                    // on disconnects.
                    sendSupplicantWifiCmd(mLastState);
                    WifiInfo connInfo = mLastConnInfo;
                    if (null != networkInfo && (connInfo != null) && networkInfo.isConnected())
                    {
                        MyScanResult selectedWifi = mSelectedWifi;
                        if (selectedWifi == null)
                        {
                            mLog.e(TAG, "NETWORK_STATE_CHANGED_ACTION: mSelectedWifi == null");
                        }
                        else
                        {
                            String wifiSSID = UtilMethod.removeSpecficChar(connInfo.getSSID());
                            String selSSID = UtilMethod.removeSpecficChar(selectedWifi.mScanResult.SSID);
                            mLog.d(TAG, "wifiSSID = " + wifiSSID + ", selSSID=" + selSSID);
                            // Matched case‑insensitively; only a connection to the selected SSID
                            // posts CONNECTED, and other networks are ignored.
                            if ((!TextUtils.isEmpty(wifiSSID)) && (!TextUtils.isEmpty(selSSID))
                                    && wifiSSID.equalsIgnoreCase(selSSID))
                            {
                                if (mSwitchWifiHandler != null)
                                {
                                    sendConnectedWifiCmd(selectedWifi, false);
                                }
                            }
                        }
                    }
                    else
                    {
                        mLog.e(TAG, "null == networkInfo || null == connInfo || !networkInfo.isConnected()");
                    }
                }
            }
        }

    }

    private class WifiScanAvalibleBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                mLog.d(TAG, "---------〉    " + "SCAN_RESULTS_AVAILABLE_ACTION");
                // Scanning
                if (mSwitchWifiHandler != null)
                {
                    // Removing before sending collapses a burst of scan broadcasts into one queued
                    // SCANNED command.
                    mSwitchWifiHandler.removeMessages(CMD_SWITCH_WIFI_SCANNED);
                    mSwitchWifiHandler.sendEmptyMessage(CMD_SWITCH_WIFI_SCANNED);
                }
            }
        }
    }

    /**
     * 恢复级别重置为默认后的回调，由子类实现
     */
    protected void backup()
    {
    }

    private void getHideFiledsValue()
    {
        // Resolves the AP action, extra and AP state values by name through WifiManagerHideMethod
        // before the receivers use them.
        WifiManagerHideMethod.getDeclaredMethods();
        WIFI_AP_STATE_CHANGED_ACTION = WifiManagerHideMethod.getStringValue(mWifiManager,
                "WIFI_AP_STATE_CHANGED_ACTION");
        EXTRA_WIFI_AP_STATE = WifiManagerHideMethod.getStringValue(mWifiManager, "EXTRA_WIFI_AP_STATE");
        WIFI_AP_STATE_DISABLED = WifiManagerHideMethod.getIntValue(mWifiManager, "WIFI_AP_STATE_DISABLED");
        WIFI_AP_STATE_DISABLING = WifiManagerHideMethod.getIntValue(mWifiManager, "WIFI_AP_STATE_DISABLING");
        WIFI_AP_STATE_ENABLING = WifiManagerHideMethod.getIntValue(mWifiManager, "WIFI_AP_STATE_ENABLING");
        WIFI_AP_STATE_ENABLED = WifiManagerHideMethod.getIntValue(mWifiManager, "WIFI_AP_STATE_ENABLED");
        WIFI_AP_STATE_FAILED = WifiManagerHideMethod.getIntValue(mWifiManager, "WIFI_AP_STATE_FAILED");
    }

    private synchronized void registerConnectivityBroadcastReceiver()
    {
        // The receiver object is reused across registrations; a new one is created only after
        // unregister set it to null.
        if (mConnectivityBroadcastReceiver == null)
        {
            mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
        }
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Registered for the five actions above; each call to this method registers again.
        mContext.registerReceiver(mConnectivityBroadcastReceiver, mIntentFilter);
    }

    private synchronized void unregisterConnectivityBroadcastReceiver() {
		// 容错性的处理
		if (mConnectivityBroadcastReceiver != null) {
			// Set to null after unregistering, so a second call does nothing.
			mContext.unregisterReceiver(mConnectivityBroadcastReceiver);
			mConnectivityBroadcastReceiver = null;
		}
	}
    
	private synchronized void registerWifiScanAvalibleBroadcastReceiver() {
	       if (mWifiScanAvalibleBroadcastReceiver == null) {
	            mWifiScanAvalibleBroadcastReceiver = new WifiScanAvalibleBroadcastReceiver();
	        }

	        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	        // Called on every valid scanWifi call, registering the scan receiver each time.
	        mContext.registerReceiver(mWifiScanAvalibleBroadcastReceiver, intentFilter);
	}

	private synchronized void unregisterWifiScanAvalibleBroadcastReceiver() {
        // Set to null so repeated calls from the scanner, the handler and deInit do nothing after
        // the first.
        if (mWifiScanAvalibleBroadcastReceiver != null) {
            mContext.unregisterReceiver(mWifiScanAvalibleBroadcastReceiver);
            mWifiScanAvalibleBroadcastReceiver = null;
        }
    }
	
	private void checkAndUpdateLevel() {
		// Resets only RESTORE_ALL and only while no server operation runs; backup() is the
		// subclass hook called after the reset.
		if (!isServerOperating) {
			if (mRestoreLevel == RestoreLevel.RESTORE_ALL) {
				mLog.d(TAG, "mRestoreLevel = RestoreLevel.RESTORE_DEFAULT");
				mRestoreLevel = RestoreLevel.RESTORE_DEFAULT;
				backup();
			}
		}
	}
    
    private WifiConfiguration isNetworkExsits(String ssid)
    {
        // Compares against the scan SSID wrapped in double quotes, since saved configs store SSIDs
        // quoted; the first match is returned, otherwise null.
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs)
        {
            if (existingConfig != null && existingConfig.SSID != null
                    && existingConfig.SSID.equals("\"" + ssid + "\""))
            {
                return existingConfig;
            }
        }
        return null;
    }
    
    private WifiConfiguration creatWifiConfiguration(ScanResult scanResult, String pwd, int type)
    {
        mLog.d(TAG, "scanResult = " + scanResult + " , type = " + type);
        // Starts from a blank config with every allowed set cleared, pins it to the scan result's
        // BSSID and quotes the SSID.
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.BSSID = scanResult.BSSID;
        config.SSID = "\"" + scanResult.SSID + "\"";
        // Open networks allow only KeyMgmt.NONE and carry no key.
        if (type == TYPE_AUTHTYPE_OPEN)
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // WEP
        if (type == TYPE_AUTHTYPE_PWD_WEP)
        {
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            if (pwd != null)
            {
                // A 10‑, 26‑ or 58‑character all‑hex key goes in raw, e.g. "0123456789"; any other
                // text is quoted, so "abc12" becomes "\"abc12\"".
                int length = pwd.length();
                // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                if (((length == PWD_LENGTH_SHORT) || (length == PWD_LENGTH_MIDDLE) || (length == PWD_LENGTH_LONG))
                        && pwd.matches("[0-9A-Fa-f]*"))
                {
                    config.wepKeys[0] = pwd;
                }
                else
                {
                    config.wepKeys[0] = '"' + pwd + '"';
                }
            }
        }

        // WPA
        if (type == TYPE_AUTHTYPE_PWD_WPA)
        {
            // WPA configs are marked hidden‑SSID and use WPA_PSK; a null password leaves the key
            // unset.
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (pwd != null)
            {
                // Exactly 64 hex digits are taken as a raw PSK; any other text is quoted as a
                // passphrase, e.g. password1 becomes "\"password1\"".
                if (pwd.matches("[0-9A-Fa-f]{64}"))
                {
                    config.preSharedKey = pwd;
                }
                else
                {
                    config.preSharedKey = '"' + pwd + '"';
                }
            }
        }
        return config;
    }
    
}
