/*
 * Lets the device host a Wi-Fi access-point group, scan for other groups and join one, all through
 * NetworkUtilManager. Network state changes are reported to registered IEventListeners as (event
 * id, type string) pairs. init and deinit are reference-counted: the first init sets up the
 * network utility and attaches mNetworkListener, and the deinit that brings the count back to zero
 * detaches it, releases the utility and drops all listeners. Scan results become HwGroup objects,
 * and connectToGroup finds the chosen group again by SSID in the latest results. inviteInstaller
 * stores an APK path and asks InviteUtil to turn Bluetooth on; the Bluetooth-on callback then
 * sends that file.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.android.airsharing.api.HwGroup;
import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.api.IGroupManager;
import com.huawei.android.airsharing.network.IOnNetworkListener;
import com.huawei.android.airsharing.network.MyScanResult;
import com.huawei.android.airsharing.network.NetworkUtilManager;
import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.UtilMethod;
import com.huawei.android.airsharing.version.IOnSwitchBlueToothCallback;
import com.huawei.android.airsharing.version.InviteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupManager implements IGroupManager {

    private static final String TAG = GroupManager.class.getSimpleName();

    private static final IICLOG mLog = IICLOG.getInstance();

    /**
     * Security value of an open network. Any other value marks a group as needing a password.
     */
    private static final int TYPE_AUTHTYPE_OPEN = 0;

    private NetworkUtilManager mNetworkUtil;

    private InviteUtil mInviteUtil;

    /**
     * SSID taken from the group most recently passed to connectToGroup.
     */
    private String mCurWifiSSID;

    /**
     * Number of init calls not yet matched by deinit. It is changed only inside the synchronized
     * init and deinit.
     */
    private int mIUserCount;

    private Context mContext;

    /**
     * Written by inviteInstaller and read later in the Bluetooth-on callback, so the file sent is
     * the one from the most recent call.
     */
    private String mStrApkPath;

    private List<IEventListener> mListIHwListener;

    private IOnSwitchBlueToothCallback mSwitchBluetoothCallback = new IOnSwitchBlueToothCallback() {
        @Override
        public void onSwitchBlueToothOn() {
            // The Bluetooth switch setting is torn down first, then the stored APK path is sent.
            mInviteUtil.deinitSwitchBluetoothSetting();
            mInviteUtil.sendFileByBlueTooth(mStrApkPath);
        }

        @Override
        public void onSwitchBlueToothOff() {
        }
    };

    public GroupManager(Context context) {
        mLog.d(TAG, "---->  GroupManager ");
        mContext = context;
        // A synchronized list, because it is read and changed outside any lock of this class.
        // onGroupManagerEvent also iterates over a copy of it.
        mListIHwListener = Collections.synchronizedList(new ArrayList<IEventListener>());
        mInviteUtil = InviteUtil.getInstance(mContext, mSwitchBluetoothCallback);
        mNetworkUtil = NetworkUtilManager.getInstance(mContext);
    }

    @Override
    public synchronized boolean init() {
        mLog.d(TAG, "--------> init mNetworkUtil = " + mNetworkUtil);
        // Example: init, init gives a count of 2 with the network set up once. deinit drops it to
        // 1 and does nothing; a second deinit drops it to 0 and tears everything down.
        if (mIUserCount == 0) {
            mNetworkUtil.init();
            mNetworkUtil.addNetworkListener(mNetworkListener);
        }
        mIUserCount++;
        return true;
    }

    @Override
    public synchronized void deinit() {
        mLog.d(TAG, "--------> deinit mIUserCount = " + mIUserCount);
        mIUserCount--;
        if (mIUserCount == 0) {
            mNetworkUtil.removeNetworkListener(mNetworkListener);
            mNetworkUtil.deInit();
            // Dropping the listeners here means clients must register again after the next first
            // init.
            mListIHwListener.clear();
        }
    }

    @Override
    public void inviteInstaller(String apkPath) {
        // The path is stored before Bluetooth is switched on, so the callback can read it when
        // Bluetooth comes on.
        mStrApkPath = apkPath;
        if (mInviteUtil != null) {
            mInviteUtil.initSwitchBluetoothSetting();
        }
    }

    @Override
    public boolean buildGroup(String grouptype, String pwd) {
        mLog.d(TAG, "--------> buildGroup grouptype = " + grouptype);
        return mNetworkUtil.buildAp(grouptype, pwd);
    }

    @Override
    public boolean closeGroup(boolean needRecover) {
        mLog.d(TAG, "--------> closeGroup ");
        return mNetworkUtil.closeGroup();
    }

    @Override
    public List<HwGroup> getGroupList() {
        mLog.d(TAG, "--------> getGroupList ");
        List<MyScanResult> discList = mNetworkUtil.getMyScanResults();
        // Null from the network utility is passed to the caller as null, not as an empty list.
        if (discList == null) {
            return null;
        }
        List<HwGroup> outputList = new ArrayList<HwGroup>();
        for (MyScanResult myScanResult : discList) {
            // getIHwGroup returns null only for a null entry, so only null entries are skipped.
            if (getIHwGroup(myScanResult) != null) {
                outputList.add(getIHwGroup(myScanResult));
            }
        }
        mLog.d(TAG, "<-------- outputList" + outputList.size());
        return outputList;
    }

    @Override
    public void scanGroups(String grouptype) {
        mLog.d(TAG, "--------> scanGroups start at :" + SystemClock.elapsedRealtime() + " ms");
        // Finishing the scan is reported separately, through onScanWifiOver as event id 31.
        mNetworkUtil.scanWifi(grouptype);
        mLog.d(TAG, "<-------- scanGroups End at :" + SystemClock.elapsedRealtime() + " ms");
    }

    @Override
    public void connectToGroup(HwGroup group, String pwd) {
        mLog.d(TAG, "--------> connectToGroup : group = " + group);
        mLog.d(TAG, "--------> connectToGroup start at :" + SystemClock.elapsedRealtime() + " ms");

        if (null == group) {
            mLog.e(TAG, "null == group");
            return;
        }
        // The group's name is used as the SSID to look for.
        mCurWifiSSID = group.getName();
        mLog.d(TAG, "mCurWifiSSID == " + mCurWifiSSID);

        // Only the current scan results are searched. If no SSID matches, nothing connects and no
        // event is raised.
        List<MyScanResult> discList = mNetworkUtil.getMyScanResults();
        if (discList == null) {
            return;
        }
        for (MyScanResult myScanResult : discList) {
            // The first result with a matching SSID is used.
            if (mCurWifiSSID.equals(myScanResult.mScanResult.SSID)) {
                mLog.d(TAG, "SSID== " + myScanResult.mScanResult.SSID);
                mNetworkUtil.connectWifi(myScanResult, pwd);
                break;
            }
        }
        mLog.d(TAG, "<-------- connectToGroup end at :" + SystemClock.elapsedRealtime() + " ms");
    }

    @Override
    public void cancelConnect() {
        mNetworkUtil.cancelConnect();
    }

    @Override
    public void disconnect() {
        mLog.d(TAG, "-----------> disconnect");
    }

    @Override
    public String getNetworkName() {
        mLog.d(TAG, "-----------> getNetworkName");
        String name = null;
        // AP state is checked first, so the hosted network's configured SSID takes precedence over
        // the Wi-Fi connection's SSID.
        if (mNetworkUtil.getApState(true)) { // = current device is AP
            name = UtilMethod.removeSpecficChar(mNetworkUtil.getApConfig().SSID);
        } else if (mNetworkUtil.getWifiState()) { // = current device in Wifi mode
            mLog.d(TAG, " (mNetworkUtil.getWifiInfo()).getSSID() = "
                    + (mNetworkUtil.getWifiInfo()).getSSID());
            name = UtilMethod.removeSpecficChar((mNetworkUtil.getWifiInfo()).getSSID());
        }
        mLog.d(TAG, "<----------- getNetworkName");
        // "0x" is treated as no network name
        if ("0x".equals(name)) {
            name = null;
        }
        return name;

    }

    @Override
    public void forgetNetwork(String ssid) {
        mLog.d(TAG, "-----------> forgetNetwork:  ssid = " + ssid);
        mNetworkUtil.forgetNetwork(ssid);
    }

    @Override
    public void setHwSharingListener(IEventListener hwListener) {
        // Duplicates are ignored, so each listener gets each event once.
        if ((mListIHwListener != null) && (!mListIHwListener.contains(hwListener))) {
            mListIHwListener.add(hwListener);
        }
    }

    @Override
    public void clsHwSharingListener(IEventListener hwListener) {
        if ((mListIHwListener != null) && (mListIHwListener.contains(hwListener))) {
            mListIHwListener.remove(hwListener);
        }
    }

    private IOnNetworkListener mNetworkListener = new IOnNetworkListener() {
        // Signal threshold in dBm. Readings strictly below it raise a low-signal event.
        private static final int WIFI_MIN_RSSI = -70;

        @Override
        public void onWifiStateChange(int wifiState) {
            mLog.d(TAG, "wifiState = " + wifiState);
            // Wi-Fi states 30 to 33 are all reported as event id 30 and told apart only by the
            // type string. Other states are ignored.
            switch (wifiState) {
                case 30:
                    onGroupManagerEvent(30,
                            "EVENT_TYPE_SINK_WIFI_PWDERROR");
                    break;
                case 31:
                    onGroupManagerEvent(30,
                            "EVENT_TYPE_WIFI_DISCONNECT");
                    break;
                case 32:
                    onGroupManagerEvent(30,
                            "EVENT_TYPE_WIFI_CONNECTED");

                    break;
                case 33:
                    onGroupManagerEvent(30,
                            "EVENT_TYPE_WIFI_CONNECTING");
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onApStateChange(int apState) {
            mLog.d(TAG, "apState = " + apState);
            // AP enabled is reported as event id 30 and AP disabled as 33. Other AP states are
            // only logged.
            switch (apState) {
                case 34:
                    onGroupManagerEvent(30,
                            "EVENT_TYPE_AP_ENABLED");

                    break;
                case 35:
                    onGroupManagerEvent(33,
                            "EVENT_TYPE_AP_DISABLED");
                    break;
                default:
                    mLog.d(TAG, "暂不处理的类型");
                    // 如果需要可以继续添加
                    break;
            }
        }

        @Override
        public void onWifiRssiChange(int rssi) { // rssi 小于0
            mLog.d(TAG, "onWifiRssiChange");
            // Example: -75 is below -70 and raises event 32. Exactly -70 or -60 raise nothing.
            if (rssi < WIFI_MIN_RSSI) {
                // rssi 小于0
                // -50 最好
                // -100 很差
                onGroupManagerEvent(32,
                        "EVENT_TYPE_WIFI_RSSI_LOW");
            }
        }

        @Override
        public void onScanWifiOver() {
            mLog.e(TAG, "onScanWifiOver");
            // Scan completion is reported as event 31.
            onGroupManagerEvent(31, "EVENT_TYPE_SCAN_WIFI_OVER");

        }
    };

    private void onGroupManagerEvent(int eventId, String eventType) {
        if (null == mListIHwListener) {
            mLog.e(TAG, "-----------> mListIHwListener == null");
            return;
        }
        // Iterating over a snapshot lets listeners be added or removed during delivery without
        // disturbing the loop. Listener return values are ignored.
        for (IEventListener listener : new ArrayList<IEventListener>(mListIHwListener)) {
            listener.onEvent(eventId, eventType);
        }
    }

    /**
     * get IHwGroup function
     * 
     * @param myscanresult
     */
    private HwGroup getIHwGroup(MyScanResult myscanresult) {
        HwGroup group = null;
        if (null == myscanresult) {
            return group;
        }

        String name = myscanresult.mScanResult.SSID;
        // needPwd is true for any security value other than open. noConfig is true when the scan
        // result carries no saved configuration.
        boolean needPwd = (myscanresult.mSecurityValue != TYPE_AUTHTYPE_OPEN);
        boolean noConfig = (myscanresult.mConfig == null);

        group = new HwGroup(name, needPwd, noConfig);

        return group;
    }

}
