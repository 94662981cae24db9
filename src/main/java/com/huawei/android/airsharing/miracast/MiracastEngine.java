/*
 * Drives screen mirroring over Wi-Fi Display as one shared engine, calling the platform display
 * manager and its extended class mostly through reflection. init wires the system services, turns
 * the Wi-Fi Display global setting on and registers broadcast receivers; deInit undoes that. Scans
 * start and stop through reflected calls guarded by scanLock and a count of outstanding scans,
 * with a two-minute timeout on mHandler. Status broadcasts reach handleDisplayStatusChanged, which
 * tracks the active display, maps its state to EMiracastStatus and ConnectionState callbacks, and
 * posts list rebuilds to eventHandler. buildToMiraInfo turns the available displays into
 * MiraCastDisplay objects, enriches them from parsed extra info (IE) maps, and diffs them against
 * devices to report devices up and down.
 */
package com.huawei.android.airsharing.miracast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.dft.CastReporter;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.ieparse.IeParseTool;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EDevUpdateType;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EMiracastStatus;
import com.huawei.android.airsharing.netwrokmgr.ChannelUtils;
import com.huawei.android.airsharing.player.DeviceListActivity;
import com.huawei.android.airsharing.player.PlayerSourceManager;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.ReflectTools;
import com.huawei.android.airsharing.reflect.WifiDisplay;
import com.huawei.android.airsharing.reflect.WifiDisplayStatus;
import com.huawei.android.airsharing.widget.ThreadPoolManager;
import com.huawei.android.hardware.display.HwWifiDisplayParameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * All fields are instance state of the single object from getInstance, so every caller shares one
 * scan, one connection and one device list; only connStateLock, scanLock, castStateLock and ieLock
 * guard parts of it.
 */
public final class MiracastEngine {
    private static final String TAG = "MiraCastEngine";

    /**
     * Message codes for eventHandler. MSG_SCAN_TIMEOUT below has the same value 2 as
     * MSG_REQUEST_PEERS, but it is sent and removed only through mHandler, and Handler removal is
     * per handler, so the two do not clash.
     */
    private static final int MSG_MIRACAST_DEVICE_UPDATE = 1;

    private static final int MSG_REQUEST_PEERS = 2;

    private static final int MSG_DEVICE_LIST_FLUSH_TIMEOUT = 3;

    private static final int MSG_SCAN_TIMEOUT = 2;

    /**
     * Scan timeout of 120000 ms, two minutes; when it fires, mHandler sends event 3006 to the
     * callbacks and calls stopScan.
     */
    private static final long DEF_WFD_SCAN_TIME = 120000L;

    /**
     * Channel value passed to the static extended startWifiDisplayScan(int) call made by
     * startScanWithChannelId.
     */
    private static final int CAST_PLUS_WFD_CHANNEL_ID = 20000;

    /**
     * stopScan reports a scan that found nothing to DFT only when it ran longer than this, 90000
     * ms; a 95000 ms empty scan is reported, an 80000 ms one is not.
     */
    private static final int MIRACASTSCAN_MIN_TIME_MS = 90000;

    /**
     * Valid projection scenes lie strictly between DEFAULT (0) and UNKNOWN (32); connectSpecDevice
     * and connectWifiDisplay replace anything outside that range, such as 0 or 40, with DESKTOP
     * (1).
     */
    private static final int PROJECTION_SCENE_DEFAULT_VALUE = 0;

    private static final int PROJECTION_SCENE_DESKTOP = 1;

    /**
     * When the current scene is 16, updateConnectionState starts and stops the DLNA over P2P stack
     * instead of sending ConnectionState callbacks.
     */
    private static final int PROJECTION_SCENE_DLNA_OVER_P2P = 16;

    private static final int PROJECTION_SCENE_UNKNOWN_VALUE = 32;

    /**
     * Name handed to ReflectTools.getGlobalSetting to find the global setting that switches Wi-Fi
     * Display on and off.
     */
    private static final String WIFI_DISPLAY_ON = "WIFI_DISPLAY_ON";

    /**
     * Each action below is registered in init together with a permission string, so the platform
     * delivers it only from senders that hold that permission.
     */
    private static final String ACTION_WIFI_DISPLAY_CASTING = "com.huawei.hardware.display.action.WIFI_DISPLAY_CASTING";

    private static final String ACCESS_WIFI_DISPLAY_CASTING = "com.huawei.wfd.permission.ACCESS_WIFI_DISPLAY_CASTING";

    private static final String ACTION_P2P_PEERS_CHANGED_EX = "com.huawei.net.wifi.p2p.peers.hw.extend.info";

    private static final String ACCESS_HW_P2P_WFD = "com.huawei.wfd.permission.ACCESS_HW_P2P_WFD";

    private static final String ACTION_DISPLAY_DATA = "com.huawei.hardware.display.action.DISPLAY_DATA";

    private static final String ACTION_WIFI_DISPLAY_UIBC_USE_INFO = "com.huawei.hardware.display.action.WIFI_DISPLAY_UIBC_USE_INFO";

    private static final String ACCESS_WIFI_DISPLAY_UIBC = "com.huawei.wfd.permission.ACCESS_WIFI_DISPLAY_UIBC";

    /**
     * Action of the local broadcast carrying network state, registered on LocalBroadcastManager by
     * registerRecv.
     */
    private static final String NETWORKMGR_NET_STATE_ACTIONFLAG = "NETWORKMGR_NET_STATE_ACTIONFLAG";

    /**
     * Keys of a parsed IE map: the value under "address" keys the map in ieInfoMap and ieCache,
     * and the three hex-string keys hold the device id, capability bits and source type read by
     * updateDeviceFromIe.
     */
    private static final String WFD_DEVICE_ADDRESS = "address";

    private static final String WFD_DEVICE_ID = "0x02";

    private static final String WFD_DEVICE_CAPABILITY = "0x42";

    private static final String WFD_DEVICE_SOURCE_TYPE = "0x01";

    /**
     * Capability bits tested by updateDeviceFromIe; each set bit adds one capability. A capability
     * string "41" parses in base 16 as 65, which has bits 0x01 and 0x40, so capabilities 8 and
     * 2048 are added.
     */
    private static final int WFD_DISPLAY_DLNA_OVER_P2P = 0x01;

    private static final int WFD_DISPLAY_CAMERA = 0x02;

    private static final int WFD_DISPLAY_MICROPHONE = 0x04;

    private static final int WFD_DISPLAY_DISTRIBUTED_MICROPHONE = 0x08;

    private static final int WFD_DISPLAY_MICROPHONE_CAMERA = 0x10;

    private static final int WFD_DISPLAY_CAST_PLUS = 0x40;

    /**
     * A source type equal to this value is stored as device sub type 156; any other source type is
     * stored unchanged.
     */
    private static final int WIFI_DISPLAY_DEVICE_TYPE_CAST_PLS_AUDIO = 2;

    /**
     * Secure setting switched to PROJ_MODE_NONE when a media package starts a connection and put
     * back to PROJ_MODE_DESK on disconnect; an unset value reads as DESK.
     */
    private static final String SETTINGS_SELECTED_PROJ_MODE = "selected-proj-mode";

    private static final int PROJ_MODE_NONE = 0;

    private static final int PROJ_MODE_DESK = 1;

    /**
     * Secure setting read by isInUsbWindowCastMode, where only the exact string "true" counts as
     * on.
     */
    private static final String USB_WINDOW_CAST_STATE_SETTING_NAME = "usb_window_cast_state";

    static Logger sLog = Logger.getInstance();

    /**
     * Created lazily by the synchronized getInstance and never cleared, so deInit followed by init
     * reuses the same object.
     */
    private static MiracastEngine instance = null;

    /**
     * Failure reasons to text for getErrorDescription; -1, the default of connectionFailedReason,
     * stands for a failure without a reason.
     */
    private static Map errorMessages = new HashMap(9);

    /**
     * Platform display-state constants read once, at class load, through reflection; every state
     * comparison in this class uses these three values.
     */
    private static final int stateDisconnected = WifiDisplayStatus.getInt("DISPLAY_STATE_NOT_CONNECTED");

    private static final int stateConnecting = WifiDisplayStatus.getInt("DISPLAY_STATE_CONNECTING");

    private static final int stateConnected = WifiDisplayStatus.getInt("DISPLAY_STATE_CONNECTED");

    static {
        errorMessages.put(0, "internal error");
        errorMessages.put(1, "p2p unsupported");
        errorMessages.put(2, "framework is busy");
        errorMessages.put(3, "get local interface address failed");
        errorMessages.put(4, "lost rtsp connection");
        errorMessages.put(5, "p2p group does not cotain the device");
        errorMessages.put(6, "display connection timeout");
        errorMessages.put(7, "display rtsp connection timeout");
        errorMessages.put(-1, "connection failed without reason");
    }

    /**
     * Guards stateCallback, which init sets, deInit clears, and initCurrentConnectionState and
     * updateConnectionState read before sending ConnectionState.
     */
    private final Object connStateLock = new Object();

    /**
     * Guards scanning, scanStartTime, displayScanCount and scanDisplayManager, so starting and
     * stopping scans from different threads keeps the count consistent.
     */
    private final Object scanLock = new Object();

    final Object castStateLock = new Object();

    /**
     * Serializes loading ieCache from the database and the pool-thread writes to it made in
     * connectSpecDevice.
     */
    private final Object ieLock = new Object();

    /**
     * Wall-clock time the current scan began; stopScan subtracts it from the current time to get
     * the scan length it reports.
     */
    private long scanStartTime;

    /**
     * Watches the projection mode setting after the engine switched it; created once and reused on
     * later switches.
     */
    private ContentObserver selectedProjModeObserver;

    /**
     * When this matches a device's IE id ignoring case, updateDeviceFromIe stores this exact
     * string as the device udid; cleared on every disconnect.
     */
    private String hwTvUdid;

    String callerName;

    int pendingCount = 0;

    /**
     * Failure reason from the last status broadcast, -1 when none; the next connection
     * notification copies it onto the device and sets it back to -1, so each reason is reported
     * once.
     */
    int connectionFailedReason = -1;

    /**
     * Gates init and deInit so each runs once per cycle; deInit clears it and allows a new init.
     */
    private boolean initialized = false;

    /**
     * Device list last reported to the callbacks; updateDeviceList diffs each new scan result
     * against it.
     */
    List devices = new ArrayList(5);

    private ReflectDisplayManager displayManager = null;

    PlayerSourceManager projectionSession = null;

    /**
     * Separate wrapper over the same display service, used only for scan start and stop calls made
     * under scanLock.
     */
    private ReflectDisplayManager scanDisplayManager = null;

    Context mContext = null;

    CallbackManager callbackDispatcher;

    /**
     * Display last seen connecting or connected; null after a disconnect, which tells
     * handleDisplayStatus whether a connection got that far.
     */
    private WifiDisplay activeDisplay;

    /**
     * Device passed to the last connect request; a disconnect with no active display reports its
     * failure through this device.
     */
    private MiraCastDisplay miracastDevice;

    /**
     * Caller string of the current connection; when it names a media package, handleDisplayStatus
     * switches the projection mode setting while connecting.
     */
    private String operation;

    private int mProjectionScene;

    CastReporter sender;

    /**
     * Last status passed through updateConnectionState; a status equal to it is dropped, so
     * listeners see each change once.
     */
    private HwMiracastStateCallback.EMiracastStatus miracastStatus;

    /**
     * True while this engine has set the projection mode setting to NONE and still has to restore
     * DESK on disconnect.
     */
    boolean modeSwitched;

    /**
     * Last display state handled; handleDisplayStatusChanged calls handleDisplayStatus only when a
     * broadcast carries a different state.
     */
    int activeDevState;

    boolean hasReceiveTearDown;

    final int sdkVersion;

    /**
     * Number of platform scans started and not yet stopped; both start paths stop all outstanding
     * scans before starting one, which keeps it at most one after a start.
     */
    private int displayScanCount;

    WifiDisplayStatus wifiDisplayStatus;

    private DisplayStateReceiver displayReceiver;

    WifiP2pManager p2pManager;

    WifiManager wifiManager;

    WifiP2pManager.Channel p2pChannel;

    int msdpPort;

    String remoteIp;

    /**
     * 0 until onWifiDisplayCasting sets it to 1, and reset to 0 on disconnect; while it is 0 a
     * connected display reports an intermediate status.
     */
    int curCastState;

    private NetworkStateReceiver p2pReceiver;

    private LocalBroadcastManager localBroadcastManager;

    int sourceChannel;

    int targetChannel;

    private UibcUseReceiver uibcReceiver;

    /**
     * pendingStart, pendingDeviceId and callerName are filled by startDeviceActivityLater and
     * consumed by startDeviceActivity after a disconnect.
     */
    boolean pendingStart;

    String pendingDeviceId;

    /**
     * Set after connectCustomizedDevice issues its connect; while set, a connected display reports
     * EMIRACAST_WAITING_CONFIRM until casting begins.
     */
    private boolean customConnecting;

    /**
     * True from a scan start to the first stopScan, so the scan time is reported to DFT once per
     * scan.
     */
    private boolean scanning;

    /**
     * Volatile because it is set by the scan start paths and read and cleared when the next status
     * broadcast is handled; that broadcast arms the list flush timeout.
     */
    volatile boolean scanRequested;

    int themeResId;

    boolean extraInfoReceived;

    boolean castStopped;

    /**
     * UIBC capability from the last status broadcast, 0 when the extra is absent.
     */
    int uibcCap;

    /**
     * IE maps loaded from the database, keyed by device address; null until a lookup misses
     * ieInfoMap.
     */
    private Map ieCache;

    /**
     * IE maps parsed from peers broadcasts by recHwExtendInfo, keyed by the "address" value; a
     * newer map for the same address replaces the old one.
     */
    Map ieInfoMap;

    private P2pEventListener stateCallback = null;

    /**
     * Cleared by resetState at the start of each connect and set again by disconnectMiraDevice.
     */
    boolean available;

    boolean needsReconnect;

    /**
     * Set when removeGroup fails; the next disconnectP2pConnection call then returns false without
     * trying and clears it, so after a failure the attempts alternate.
     */
    boolean p2pDisconnectFailed;

    /**
     * Working frequencies in MHz of the Wi-Fi and P2P links, -1 when a link is down. The network
     * state receiver keeps them.
     */
    int wifiFreq = -1;

    int p2pFreq = -1;

    /**
     * Set by an app-requested disconnect, so a following P2P drop is not reported as a teardown.
     */
    boolean hasDisconnDevice;

    /**
     * Set once a P2P drop has been reported for this connection.
     */
    boolean hasReportP2pDisconn;

    /**
     * Running count of UIBC uses reported by the platform.
     */
    int uibcUse;

    private boolean netStateReady;

    private boolean uibcNotified;

    private boolean p2pEnabled = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance; that
     * thread must have a looper or construction throws, and both handlers run their messages on
     * it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Scan timeout: the callbacks get event 3006 first, then stopScan reports the scan
                // time and stops the platform scan.
                case MSG_SCAN_TIMEOUT:
                    callbackDispatcher.notifyEventUpdate(3006, "");
                    stopScan();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs device-list rebuilds one at a time on the creating thread, so buildToMiraInfo and
     * updateDeviceList never run concurrently with each other from here.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_PEERS:
                    sLog.d(TAG, "MSG_REQUEST_PEERS");
                    // The peer list arrives on the looper given to p2pChannel in init; the list is
                    // rebuilt only when at least one peer exists, so an empty peer list leaves
                    // devices unchanged.
                    p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            if (peers != null) {
                                sLog.d(TAG, "Received list of peers, size=" + peers.getDeviceList().size());
                                if (peers.getDeviceList().size() > 0) {
                                    buildToMiraInfo();
                                }
                            }
                        }
                    });
                    break;
                case MSG_MIRACAST_DEVICE_UPDATE:
                    sLog.d(TAG, "MSG_MIRACAST_DEVICE_UPDATE");
                    buildToMiraInfo();
                    break;
                // No broadcast cleared this within 1500 ms after a scan request, so the callbacks
                // are told the flush happened and the list is rebuilt anyway.
                case MSG_DEVICE_LIST_FLUSH_TIMEOUT:
                    sLog.d(TAG, "flush timeout notify now");
                    callbackDispatcher.notifyDeviceListFlush(true);
                    buildToMiraInfo();
                    break;
                default:
                    break;
            }
        }
    };

    DftManager dfxReporter;

    /**
     * Starts disconnected with the desktop scene; sdkVersion is read once and selects the
     * reflected API paths for the life of the object.
     */
    private MiracastEngine() {
        // set projection scene to desktop
        mProjectionScene = PROJECTION_SCENE_DESKTOP;
        activeDevState = 0;

        miracastDevice = null;

        callbackDispatcher = CallbackManager.getInstance();
        activeDisplay = null;
        operation = null;
        miracastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
        modeSwitched = false;
        hasReceiveTearDown = false;

        sdkVersion = Build.VERSION.SDK_INT;
        displayScanCount = 0;
        wifiDisplayStatus = null;
        displayReceiver = null;

        p2pManager = null;
        wifiManager = null;
        p2pChannel = null;

        msdpPort = -1;
        remoteIp = null;

        curCastState = 0;
        p2pReceiver = null;
        localBroadcastManager = null;

        sourceChannel = -1;
        targetChannel = -1;

        uibcReceiver = null;
        pendingStart = false;
        pendingDeviceId = "";

        customConnecting = false;
        scanning = false;
        scanRequested = false;

        themeResId = 0;

        extraInfoReceived = false;

        castStopped = false;

        uibcCap = 0;
        ieCache = null;
        ieInfoMap = new HashMap(5);

        available = true;
        needsReconnect = false;
        p2pDisconnectFailed = false;
        dfxReporter = DftManager.getInstance();
    }

    public static synchronized MiracastEngine getInstance() {
        if (null == instance) {
            instance = new MiracastEngine();
        }
        return instance;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Runs once until deInit clears the flag. It keeps the application context so the shared
     * object holds no activity, creates the P2P channel on the main looper, turns Wi-Fi Display on
     * when the setting is off, registers the display receiver under four filters and the UIBC
     * receiver, then reports any display already active. The return value is false on every path.
     */
    public final boolean init(Context ctx, PlayerSourceManager session, P2pEventListener cb) {
        if (!initialized) {
            sLog.d(TAG, "MiracastEngine init in");
            initialized = true;
            mContext = ctx.getApplicationContext();
            projectionSession = session;

            synchronized (connStateLock) {
                stateCallback = cb;
            }
            sender = CastReporter.getInstance(mContext);
            displayManager = new ReflectDisplayManager(mContext.getSystemService(Context.DISPLAY_SERVICE));

            synchronized (scanLock) {
                scanDisplayManager = new ReflectDisplayManager(mContext.getSystemService(Context.DISPLAY_SERVICE));
            }
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            p2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            // This channel on the main looper is reused by requestPeers and disableP2pRandomMac.
            p2pChannel = p2pManager.initialize(mContext, mContext.getMainLooper(), null);
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            // 检查WiFiDisplay设置，如果没有打开，自动打开
            boolean isWfdEnable = isWifiDisplayEnabled();
            if (!isWfdEnable) {
                Log.i(TAG, "before setWifiDisplayEnable().");
                setWifiDisplayEnable(true);
            }

            if (null == displayReceiver) {
                // One receiver object is registered under four filters, so it gets all four
                // actions; only the first filter has no sender permission.
                displayReceiver = new DisplayStateReceiver(this, (byte) 0);
                IntentFilter wifiDisplayFilter = new IntentFilter();
                wifiDisplayFilter.addAction(ReflectDisplayManager.getString("ACTION_WIFI_DISPLAY_STATUS_CHANGED"));
                mContext.registerReceiver(displayReceiver, wifiDisplayFilter);

                IntentFilter wfdCastingFilter = new IntentFilter();
                wfdCastingFilter.addAction(ACTION_WIFI_DISPLAY_CASTING);
                mContext.registerReceiver(displayReceiver, wfdCastingFilter, ACCESS_WIFI_DISPLAY_CASTING, null);

                IntentFilter ieFilter = new IntentFilter();
                ieFilter.addAction(ACTION_P2P_PEERS_CHANGED_EX);
                mContext.registerReceiver(displayReceiver, ieFilter, ACCESS_HW_P2P_WFD, null);

                IntentFilter ddFilter = new IntentFilter();
                ddFilter.addAction(ACTION_DISPLAY_DATA);
                mContext.registerReceiver(displayReceiver, ddFilter, ACCESS_WIFI_DISPLAY_CASTING, null);
            }

            if (null == uibcReceiver) {
                uibcReceiver = new UibcUseReceiver(this, (byte) 0);
                IntentFilter uibcFilter = new IntentFilter();
                uibcFilter.addAction(ACTION_WIFI_DISPLAY_UIBC_USE_INFO);
                mContext.registerReceiver(uibcReceiver, uibcFilter, ACCESS_WIFI_DISPLAY_UIBC, null);
            }
            registerRecv();

            // A wrapper whose raw status is null when the platform gives none; the connection
            // state is reported only when it exists.
            wifiDisplayStatus = displayManager.getWifiDisplayStatus();
            if (wifiDisplayStatus.getRawStatus() != null) {
                activeDevState = wifiDisplayStatus.getActiveDisplayState();
                activeDisplay = wifiDisplayStatus.getActiveDisplay();
                initCurrentConnectionState();
            }

            // getIdentifier returns 0 when the theme resource does not exist, which leaves
            // themeResId at 0.
            themeResId = ctx.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
            sLog.d(TAG, "MiracastEngine init out");
        }
        return false;
    }

    /**
     * Writes 1 or 0 to the global setting; does nothing on TV devices or before init has set the
     * context.
     */
    public final void setWifiDisplayEnable(boolean isEnabled) {
        if (!UtilTools.isTvDevice()) {
            if (null == mContext) {
                return;
            }
            sLog.d(TAG, "before setWifiDisplayEnable(). isEnabled= " + isEnabled);
            android.provider.Settings.Global.putInt(mContext.getContentResolver(), ReflectTools.getGlobalSetting(WIFI_DISPLAY_ON), !isEnabled ? 0 : 1);
        }
    }

    /**
     * A missing setting reads as 0, so it counts as off; it also returns false before init has set
     * the context.
     */
    private boolean isWifiDisplayEnabled() {
        boolean enabled = false;
        if (null != mContext) {
            int wifiDisplayOn = android.provider.Settings.Global.getInt(mContext.getContentResolver(), ReflectTools.getGlobalSetting(WIFI_DISPLAY_ON), 0);
            sLog.d(TAG, "isWifiDisplayEnabled()." + wifiDisplayOn);
            if (wifiDisplayOn != 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Reports an already active display at init. Platform states other than connecting or
     * connected stay DISCONNECTED and are still reported. It sends to stateCallback and
     * PlayerSourceManager directly, not through updateConnectionState, so miracastStatus keeps its
     * prior value.
     */
    private void initCurrentConnectionState() {
        if (wifiDisplayStatus != null && wifiDisplayStatus.getRawStatus() != null && this.activeDisplay != null
                && activeDisplay.getRawDisplay() != null) {
            EStatus currentState = EStatus.DISCONNECTED;
            int displayState = this.wifiDisplayStatus.getActiveDisplayState();

            if (displayState == stateDisconnected) {
                sLog.i(TAG, "current connection state has been in the DISCONNECTED.");
            } else {
                if (displayState == stateConnecting) {
                    currentState = EStatus.CONNECTING;
                } else if (displayState == stateConnected) {
                    currentState = EStatus.CONNECTED;
                } else {
                    sLog.i(TAG, "in initCurrentConnectionState currentState is other");
                }
            }

            // Enriched from IE before reporting so the indication and udid carry what the IE maps
            // know.
            MiraCastDisplay dev = buildMiraDevice(this.activeDisplay);
            updateDeviceFromIe(dev);
            synchronized (connStateLock) {
                ConnectionState state = new ConnectionState(dev.getIndication(), EProjectionMode.MIRROR,
                        EProjectionProtocol.MIRACAST, currentState);
                if (this.stateCallback != null) {
                    this.stateCallback.onConnectionStateChanged(state);
                }
            }
            PlayerSourceManager.getInstance().reportMiracastStatus(dev, currentState, 0);
        }

    }

    /**
     * Each call creates a new receiver and registers it on the local broadcast manager; init calls
     * it once per cycle and deInit unregisters it.
     */
    private void registerRecv() {
        sLog.d(TAG, "registerRecv in");
        p2pReceiver = new NetworkStateReceiver(this, (byte) 0);
        IntentFilter statesFilter = new IntentFilter();
        statesFilter.addAction(NETWORKMGR_NET_STATE_ACTIONFLAG);
        localBroadcastManager.registerReceiver(p2pReceiver, statesFilter);
    }

    private void unregisterRecv() {
        sLog.d(TAG, "unregisterRecv in");
        localBroadcastManager.unregisterReceiver(p2pReceiver);
    }

    public final void addStateCallback(HwMiracastStateCallback cb) {
        callbackDispatcher.addCallback(cb);
    }

    public final void removeStateCallback(HwMiracastStateCallback cb) {
        callbackDispatcher.removeCallback(cb);
    }

    /**
     * Clears stateCallback first so events during teardown do not reach the listener, turns the
     * setting off, unregisters all three receivers and removes every HwMiracastStateCallback.
     */
    public final void deInit() {
        sLog.d(TAG, "MiracastEngine deInit in hasInited = " + initialized);
        if (initialized) {
            synchronized (connStateLock) {
                stateCallback = null;
            }
            setWifiDisplayEnable(false);
            if (null != displayReceiver) {
                mContext.unregisterReceiver(displayReceiver);
                displayReceiver = null;
            }

            if (null != uibcReceiver) {
                mContext.unregisterReceiver(uibcReceiver);
                uibcReceiver = null;
            }
            initialized = false;
            callbackDispatcher.removeAll();
            unregisterRecv();
        }
    }

    /**
     * Pause and resume forward to the display manager and return true whatever it does.
     */
    public final boolean pauseMiracast() {
        sLog.d(TAG, "miracast start pause");
        displayManager.pauseWifiDisplay();
        return true;
    }

    public final boolean resumeMiracast() {
        sLog.d(TAG, "miracast start resume");
        displayManager.resumeWifiDisplay();
        return true;
    }

    /**
     * On API 17 calls the reflected scanWifiDisplays; on API 19 and above stops any outstanding
     * scans, then starts one, so a count of 2 becomes 0 and then 1; on API 18 or below 17 it only
     * arms the timeout. The return value is false on every path.
     */
    public final boolean startScan() {
        synchronized (scanLock) {
            scanning = true;
            scanStartTime = System.currentTimeMillis();
        }
        if (sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sLog.d(TAG, "mira start");
            try {
                Method scanMethod = ReflectDisplayManager.getDisplayManagerClass().getMethod("scanWifiDisplays");
                scanMethod.invoke(displayManager.getDisplayManager());
            } catch (IllegalArgumentException e) {
                sLog.e(TAG, "IllegalArgumentException");
            } catch (InvocationTargetException e) {
                sLog.e(TAG, "InvocationTargetException");
            } catch (NoSuchMethodException e) {
                sLog.e(TAG, "NoSuchMethodException");
            } catch (IllegalAccessException e) {
                sLog.e(TAG, "IllegalAccessException");
            }
        } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            try {
                synchronized (scanLock) {
                    sLog.d(TAG, "call start wifidisplay Scan, mDisplayScanCount=" + displayScanCount);
                    while (displayScanCount > 0) {
                        Method stopScanMethod = ReflectDisplayManager.getDisplayManagerClass()
                                .getMethod("stopWifiDisplayScan");
                        stopScanMethod.invoke(scanDisplayManager.getDisplayManager());
                        displayScanCount--;
                    }

                    Method startScanMethod = ReflectDisplayManager.getDisplayManagerClass()
                            .getMethod("startWifiDisplayScan");
                    startScanMethod.invoke(scanDisplayManager.getDisplayManager());
                    displayScanCount++;
                    // Set only after the start call returned, so a reflection failure leaves the
                    // next status broadcast handled as an ordinary update.
                    scanRequested = true;
                }
            } catch (IllegalArgumentException e) {
                sLog.w(TAG, "startScan throw IllegalArgumentException");
            } catch (IllegalAccessException e) {
                sLog.w(TAG, "startScan throw IllegalAccessException");
            } catch (InvocationTargetException e) {
                sLog.w(TAG, "startScan throw InvocationTargetException");
            } catch (NoSuchMethodException e) {
                sLog.w(TAG, "startScan throw NoSuchMethodException");
            }
        } else {
            sLog.w(TAG, "in startScan mCurrentapiVersion is JELLY_BEAN_MR2 or below JELLY_BEAN_MR1");
        }

        // Removing first means repeated starts push the timeout back; it fires 120 s after the
        // last call.
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, DEF_WFD_SCAN_TIME);
        return false;
    }

    /**
     * Same flow as the API 19 path of startScan, but starts the scan through the static
     * startWifiDisplayScan(int) of DisplayManagerEx with CAST_PLUS_WFD_CHANNEL_ID; there is no SDK
     * check, and a missing class is only logged.
     */
    public final boolean startScanWithChannelId(int channelId) {
        try {
            synchronized (scanLock) {
                scanning = true;
                scanStartTime = System.currentTimeMillis();
                sLog.d(TAG, "startScanWithChannelId in, channelId=" + CAST_PLUS_WFD_CHANNEL_ID + ", mDisplayScanCount="
                        + displayScanCount);
                while (displayScanCount > 0) {
                    Method stopScanMethod = ReflectDisplayManager.getDisplayManagerClass()
                            .getMethod("stopWifiDisplayScan");
                    stopScanMethod.invoke(scanDisplayManager.getDisplayManager());
                    displayScanCount--;
                }

                Class displayManagerEx = Class.forName("com.huawei.android.hardware.display.DisplayManagerEx");
                Method startScanMethod = displayManagerEx.getMethod("startWifiDisplayScan", int.class);
                startScanMethod.invoke(null, CAST_PLUS_WFD_CHANNEL_ID);
                displayScanCount++;
                scanRequested = true;
            }
        } catch (IllegalArgumentException e) {
            sLog.e(TAG, "IllegalArgumentException");
        } catch (ClassNotFoundException e) {
            sLog.e(TAG, "ClassNotFoundException.");
        } catch (NoSuchMethodException e) {
            sLog.e(TAG, "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e(TAG, "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e(TAG, "InvocationTargetException");
        }

        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, DEF_WFD_SCAN_TIME);
        return false;
    }

    /**
     * Reads and clears scanning under the lock first, so only the first stop after a start reports
     * its scan time; an empty scan of 95000 ms goes to reportDeviceCount, a scan that found
     * displays goes to reportCastPlusStat. Then it removes the timeout and stops the platform
     * scan.
     */
    public final boolean stopScan() {
        boolean wasScanning = false;
        int scanTime = 0;
        synchronized (scanLock) {
            if (scanning) {
                scanning = false;
                scanTime = (int) (System.currentTimeMillis() - scanStartTime);
                wasScanning = true;
            }
        }
        if (wasScanning) {
            // report miracast scan time for DFT
            WifiDisplay[] displays = getAvailableDisplay();
            if (displays == null || displays.length == 0) {
                sLog.d(TAG, "haven't found device untill stopScan, scanTime = " + scanTime);
                if (scanTime > MIRACASTSCAN_MIN_TIME_MS) {
                    sLog.d(TAG, "exceed MIRACASTSCAN_MIN_TIME_MS:" + MIRACASTSCAN_MIN_TIME_MS + ", scanTime = "
                            + scanTime);
                    dfxReporter.reportDeviceCount(scanTime);
                }
            } else {
                dfxReporter.reportCastPlusStat(scanTime);
                sLog.d(TAG, "stopScan scanTime = " + scanTime + ", the number of found devices is "
                        + displays.length);
            }
        }
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);

        // The finally block lowers the count whether the stop call succeeds or throws; a
        // successful call returns true at once, a thrown one moves to the next pass while the
        // count is above 0.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            synchronized (scanLock) {
                while (displayScanCount > 0) {
                    try {
                        sLog.d(TAG, "call stop wifidisplay Scan");
                        Method stopScanMethod = ReflectDisplayManager.getDisplayManagerClass()
                                .getMethod("stopWifiDisplayScan");
                        stopScanMethod.invoke(scanDisplayManager.getDisplayManager());
                        return true;
                    } catch (IllegalArgumentException e) {
                        sLog.e(TAG, "stopScan throw IllegalArgumentException");
                    } catch (IllegalAccessException e) {
                        sLog.e(TAG, "stopScan throw IllegalAccessException");
                    } catch (InvocationTargetException e) {
                        sLog.e(TAG, "stopScan throw InvocationTargetException");
                    } catch (NoSuchMethodException e) {
                        sLog.e(TAG, "stopScan throw NoSuchMethodException");
                    } finally {
                        displayScanCount--;
                    }

                }
            }
        } else {
            // API 17 has no reflected stop, so peer discovery is stopped through a new P2P
            // channel; false when the service or channel is missing.
            if (sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WifiP2pManager wifip2p = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
                if (wifip2p != null) {
                    WifiP2pManager.Channel wifiChannel = wifip2p.initialize(mContext, mContext.getMainLooper(), null);
                    if (wifiChannel != null) {
                        wifip2p.stopPeerDiscovery(wifiChannel, null);
                        return true;
                    }
                }
                return false;
            }
            sLog.w(TAG, "in stopScan mCurrentapiVersion is JELLY_BEAN_MR2 or below JELLY_BEAN_MR1");
        }
        return false;

    }

    /**
     * Calls the static disableP2pRandomMac of the extended class with the engine's channel before
     * each connect; a failure is only logged and the connect still goes ahead.
     */
    private void disableP2pRandomMac() {
        sLog.d(TAG, "disable p2p random mac.");
        Method disableRandomMacMethod;
        try {
            Class WifiP2pManagerCommonEx = Class
                    .forName("com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx");
            disableRandomMacMethod = WifiP2pManagerCommonEx
                    .getMethod("disableP2pRandomMac", WifiP2pManager.Channel.class);
            disableRandomMacMethod.invoke(null, p2pChannel);
        } catch (IllegalArgumentException e) {
            sLog.e(TAG, "IllegalArgumentException");
        } catch (ClassNotFoundException e) {
            sLog.e(TAG, "ClassNotFoundException.");
        } catch (NoSuchMethodException e) {
            sLog.e(TAG, "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e(TAG, "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e(TAG, "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e(TAG, "SecurityException");
        }
    }

    /**
     * Clears the per-connection flags, stores the device's IE map in the database in the
     * background, clamps the scene, then connects. A non-desktop scene goes through
     * connectWifiDisplay with scene parameters; the desktop scene uses the plain display manager
     * connect. Returns true only when a connect call was issued.
     */
    public final boolean connectSpecDevice(MiraCastDisplay dev, String operation, int projectionScene) {
        sLog.d(TAG, "connectSpecMiraDevice in, isWifiDisplayEnabled=" + this.isWifiDisplayEnabled());

        boolean result = false;

        if (dev == null) {
            sLog.w(TAG, "connectSpecMiraDevice dev is null");
            result = false;
        } else {
            resetState();

            // 连接设备的时候,检查一下IE是不是已经在缓冲池里面,如果不在的话就加入数据库
            Map extraInfoMap = (Map) ieInfoMap.get(dev.getDeviceAddress());
            sLog.d(TAG, "recordIE");
            if (extraInfoMap != null && !extraInfoMap.isEmpty() && extraInfoMap.get(WFD_DEVICE_ADDRESS) != null) {
                if (this.ieCache != null) {
                    // Skips the database write when the cache already holds an equal map for this
                    // address.
                    if (Objects.equals(extraInfoMap, ieCache.get(extraInfoMap.get(WFD_DEVICE_ADDRESS)))) {
                        sLog.d(TAG, "extraInfo exist in IE pools");
                    } else if (extraInfoMap != null) {
                        // The database write runs on a pool thread; the check is repeated under
                        // ieLock because another write may have landed since the first check.
                        ThreadPoolManager.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (ieLock) {
                                    if (ieCache != null && Objects.equals(extraInfoMap, ieCache.get(extraInfoMap.get(WFD_DEVICE_ADDRESS)))) {
                                        sLog.d(TAG, "extraInfo exist in IE pools");
                                    } else {
                                        sLog.i(TAG, "start record hwIE to database");
                                        DataBaseManager dbm = DataBaseManager.getInstance(mContext);
                                        // The cache is updated before the write, so a check made
                                        // while the database call runs already sees the map.
                                        ieCache.put(extraInfoMap.get(WFD_DEVICE_ADDRESS), extraInfoMap);
                                        boolean isSuccess = dbm.recordHwIE((String) extraInfoMap.get(WFD_DEVICE_ADDRESS), extraInfoMap);
                                        sLog.d(TAG, "insert result " + isSuccess);
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                sLog.e(TAG, "recordIE error: the format of ie is wrong");
            }

            sLog.d(TAG, "connectSpecMiraDevice in, projectionScene = " + projectionScene);
            if ((projectionScene <= PROJECTION_SCENE_DEFAULT_VALUE)
                    || (projectionScene >= PROJECTION_SCENE_UNKNOWN_VALUE)) {
                sLog.w(TAG, "projectionScene is out of scope, projectionScene = " + projectionScene);
                projectionScene = PROJECTION_SCENE_DESKTOP;
            }

            // connectWifiDisplay calls resetState again and clamps once more, which leaves a scene
            // already clamped here unchanged.
            if (PROJECTION_SCENE_DESKTOP != projectionScene) {
                mProjectionScene = projectionScene;
                miracastDevice = dev;
                this.operation = operation;
                result = connectWifiDisplay(dev.getDeviceAddress(), operation, projectionScene);
            } else if (displayManager.getWifiDisplayStatus().getRawStatus() == null && wifiDisplayStatus != null
                    && wifiDisplayStatus.getRawStatus() != null) {
                disableP2pRandomMac();
                displayManager.connectWifiDisplay(dev.getDeviceAddress());
                miracastDevice = dev;
                this.operation = operation;
                result = true;
            } else {
                sLog.d(TAG, "connectSpecMiraDevice in, DisplayMgr.getWifiDisplayStatus().getActiveDisplay()="
                        + displayManager.getWifiDisplayStatus().getActiveDisplay() + ", dev.isReadyConnect()="
                        + dev.isReadyConnect());
                // Otherwise connect only when nothing is active and the device reports it is
                // ready.
                if (displayManager.getWifiDisplayStatus().getActiveDisplay().getRawDisplay() == null && dev.isReadyConnect()) {
                    disableP2pRandomMac();
                    displayManager.connectWifiDisplay(dev.getDeviceAddress());
                    miracastDevice = dev;
                    this.operation = operation;
                    result = true;
                } else {
                    sLog.e(TAG, "IllegalArgumentException false out");
                }
            }
        }
        return result;
    }

    /**
     * Connects through the static extended connectWifiDisplay with parameters built from the
     * device name and 8; customConnecting is set only when the call returns, while operation is
     * recorded even when it throws. A null address does nothing.
     */
    public final void connectCustomizedDevice(final String deviceAddr, final String deviceName,
                                              final String operation) {
        if (deviceAddr != null) {
            resetState();
            sLog.d(TAG, "connectCustomizedDevice in");
            try {
                HwWifiDisplayParameters hwParam = new HwWifiDisplayParameters(deviceName, 8);
                Class dispMgrExClass = Class
                        .forName("com.huawei.android.hardware.display.DisplayManagerEx");
                Method cusMethod = dispMgrExClass.getMethod("connectWifiDisplay", new Class[]{
                        String.class, HwWifiDisplayParameters.class});
                disableP2pRandomMac();
                cusMethod.invoke(null, new Object[]{deviceAddr, hwParam});
                customConnecting = true;
            } catch (IllegalArgumentException e) {
                sLog.e(TAG, "IllegalArgumentException");
            } catch (ClassNotFoundException e) {
                sLog.e(TAG, "ClassNotFoundException.");
            } catch (NoSuchMethodException e) {
                sLog.e(TAG, "NoSuchMethodException");
            } catch (IllegalAccessException e) {
                sLog.e(TAG, "IllegalAccessException");
            } catch (InvocationTargetException e) {
                sLog.e(TAG, "InvocationTargetException");
            }
            this.operation = operation;

        }
    }

    /**
     * Builds scene parameters and calls the static extended connectWifiDisplay; true only when the
     * reflected call returns without an exception.
     */
    private boolean connectWifiDisplay(String deviceAddr, String operation, int projectionScene) {
        boolean result = false;
        if (deviceAddr != null) {
            resetState();

            sLog.d(TAG, "connectWifiDisplay in, projectionScene = " + projectionScene);
            if ((projectionScene <= PROJECTION_SCENE_DEFAULT_VALUE)
                    || (projectionScene >= PROJECTION_SCENE_UNKNOWN_VALUE)) {
                sLog.w(TAG, "projectionScene is out of scope, projectionScene = " + projectionScene);
                projectionScene = PROJECTION_SCENE_DESKTOP;
            }

            try {
                HwWifiDisplayParameters hwParam = new HwWifiDisplayParameters(projectionScene);
                Class dispMgrExClass = Class
                        .forName("com.huawei.android.hardware.display.DisplayManagerEx");
                Method cusMethod = dispMgrExClass.getMethod("connectWifiDisplay", new Class[]{
                        String.class, HwWifiDisplayParameters.class});
                disableP2pRandomMac();
                cusMethod.invoke(null, new Object[]{deviceAddr, hwParam});
                this.operation = operation;
                result = true;
            } catch (IllegalArgumentException e) {
                sLog.e(TAG, "IllegalArgumentException");
            } catch (ClassNotFoundException e) {
                sLog.e(TAG, "ClassNotFoundException.");
            } catch (NoSuchMethodException e) {
                sLog.e(TAG, "NoSuchMethodException");
            } catch (IllegalAccessException e) {
                sLog.e(TAG, "IllegalAccessException");
            } catch (InvocationTargetException e) {
                sLog.e(TAG, "InvocationTargetException");
            }
        }
        return result;
    }

    /**
     * Passes the user's confirmation to the static checkVerificationResult of DisplayManagerEx; it
     * uses no instance state.
     */
    public static void confirmVerificationResult(final boolean isConfirmed) {
        sLog.d(TAG, "confirmVerificationResult in, isConfirmed=" + isConfirmed);
        try {
            Class dispMgrExClass = Class.forName("com.huawei.android.hardware.display.DisplayManagerEx");
            Method cusMethod = dispMgrExClass.getMethod("checkVerificationResult", new Class[]{boolean.class});
            cusMethod.invoke(null, new Object[]{isConfirmed});
        } catch (InvocationTargetException e) {
            sLog.e(TAG, "InvocationTargetException");
        } catch (NoSuchMethodException e) {
            sLog.e(TAG, "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e(TAG, "IllegalAccessException");
        } catch (ClassNotFoundException e) {
            sLog.e(TAG, "ClassNotFoundException.");
        }

    }

    /**
     * Marks the engine available again, and when a display is active, clears the requested device
     * and operation, sets hasDisconnDevice and asks the platform to disconnect. Returns true only
     * when that request was made.
     */
    public final boolean disconnectMiraDevice() {
        boolean result = false;
        WifiDisplayStatus status = displayManager.getWifiDisplayStatus();
        if (status.getRawStatus() == null) {
            sLog.w(TAG, "wifiDisplayStatus is null");
        } else {
            available = true;
            needsReconnect = false;
            WifiDisplay dpy = status.getActiveDisplay();
            if (dpy.getRawDisplay() != null) {
                hasDisconnDevice = true;
                miracastDevice = null;
                operation = null;
                sLog.d(TAG, "disconnectMiraDevice " + dpy.getDeviceName());
                displayManager.disconnectWifiDisplay();
                result = true;
            }
        }
        return result;
    }

    /**
     * Queries the platform each time instead of using miracastStatus; states other than the three
     * known ones, and a call before init, give DISCONNECTED.
     */
    public final EMiracastStatus getMiracastStatus() {
        EMiracastStatus result;
        if (displayManager != null && displayManager.getDisplayManager() != null) {
            WifiDisplayStatus status = displayManager.getWifiDisplayStatus();
            if (status.getActiveDisplayState() == stateDisconnected) {
                result = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
            } else if (status.getActiveDisplayState() == stateConnecting) {
                result = EMiracastStatus.EMIRACAST_STATUS_CONNECTING;
            } else {
                result = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
                if (status.getActiveDisplayState() == stateConnected) {
                    result = EMiracastStatus.EMIRACAST_STATUS_CONNECTED;
                }
            }
        } else {
            result = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
        }

        return result;
    }

    /**
     * Builds the device from the fresh active display, enriches it from IE and also stores that
     * display as activeDisplay; null when nothing is active.
     */
    public final MiraCastDisplay getActiveMiracastDevice() {
        WifiDisplay dev = displayManager.getWifiDisplayStatus().getActiveDisplay();
        MiraCastDisplay result = null;
        if (dev.getRawDisplay() != null) {
            MiraCastDisplay display = MiraCastDisplay.createDisplay(50000, dev);
            dev.getDeviceAddress();
            display.setDeviceName(dev.getDeviceName());
            updateDeviceFromIe(display);
            result = display;
            activeDisplay = dev;
            sLog.d(TAG, "getActiveMiracastDevice finish");
        }

        return result;
    }

    /**
     * Compares addresses with exact, case-sensitive equals; false when no status or no active
     * display exists.
     */
    public final boolean isSpecMiraDeviceActive(MiraCastDisplay device) {
        boolean result = false;
        WifiDisplayStatus wfdSts = displayManager.getWifiDisplayStatus();
        if (wfdSts.getRawStatus() == null) {
            sLog.w(TAG, "status invalid");
        } else {
            WifiDisplay dpy = wfdSts.getActiveDisplay();
            if (dpy.getRawDisplay() == null) {
                sLog.w(TAG, "display invalid");
            } else {
                if (device.getDeviceAddress().equals(dpy.getDeviceAddress())) {
                    sLog.d(TAG, "isSpecMiraDeviceActive true");
                    result = true;
                } else {
                    sLog.d(TAG, "isSpecMiraDeviceActive false");
                }
            }
        }

        return result;
    }

    /**
     * -1 until parseDisplayData reads MSDP_SERVER_PORT, and again after resetP2pConnection.
     */
    public final int getMsdpServerPort() {
        sLog.d(TAG, "require to get msdp server port");
        return msdpPort;
    }

    public final String getRemoteIp() {
        return remoteIp;
    }

    /**
     * Logs only whether the id is already lower case, not the id itself.
     */
    public final void setHwTvUdid(String udid) {
        sLog.d(TAG, "set hw tv UDID:" + udid.toLowerCase(Locale.ENGLISH).equals(udid));
        hwTvUdid = udid;
    }

    /**
     * Looks up the IE map first in ieInfoMap by the lower-cased address, then in the database
     * cache, loading it on first need; with no map it returns. It then sets the udid, device type
     * 2, one capability per set bit and the sub type. Integer.parseInt throws
     * NumberFormatException also for a missing key, so a bad capability skips the capabilities and
     * sub type, while the udid and type already set stay.
     */
    private void updateDeviceFromIe(MiraCastDisplay dev) {
        String deviceAddr;
        Map map;
        if (dev != null) {
            deviceAddr = dev.getDeviceAddress().toLowerCase(Locale.ENGLISH);
            if (ieInfoMap != null && ieInfoMap.containsKey(deviceAddr)) {
                map = (Map) ieInfoMap.get(deviceAddr);
            } else {
                // read hwIE from database when IE cache pool is null
                if (this.ieCache == null) {
                    loadIeCache();
                }

                // get IE from cache pool
                if (this.ieCache != null && this.ieCache.containsKey(deviceAddr)) {
                    sLog.d(TAG, "read IE map from db");
                    map = (Map) this.ieCache.get(deviceAddr);
                } else {
                    // unexpected case
                    map = new HashMap();
                }
            }

            if (map == null || map.isEmpty()) {
                return;
            }
            String udid;
            if (TextUtils.isEmpty((String) map.get(WFD_DEVICE_ID))) {
                sLog.e(TAG, "the extraInfoMap doesn't contain Device id");
            } else {
                udid = (String) map.get(WFD_DEVICE_ID);
                dev.setUdid(udid);
                // A matching hwTvUdid replaces the IE id so the device carries that string's exact
                // casing.
                if (!TextUtils.isEmpty(hwTvUdid) && hwTvUdid.equalsIgnoreCase(udid)) {
                    dev.setUdid(hwTvUdid);
                }
                // set device type
                dev.setDeviceType(2);

                try {
                    int ieCapability = Integer.parseInt((String) map.get(WFD_DEVICE_CAPABILITY), 16);
                    sLog.d(TAG, "addCapabilityToMiracastDisplay ieCapability: " + ieCapability);
                    if ((ieCapability & WFD_DISPLAY_DLNA_OVER_P2P) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability DLNA_OVER_P2P");
                        dev.addCapability(8);
                    }
                    if ((ieCapability & WFD_DISPLAY_CAMERA) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability CAMERA");
                        dev.addCapability(128);
                    }
                    if ((ieCapability & WFD_DISPLAY_MICROPHONE) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability MICROPHONE");
                        dev.addCapability(256);
                    }

                    if ((ieCapability & WFD_DISPLAY_DISTRIBUTED_MICROPHONE) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability DISTRIBUTED_MICROPHONE");
                        dev.addCapability(512);
                    }

                    if ((ieCapability & WFD_DISPLAY_MICROPHONE_CAMERA) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability MICROPHONE_CAMERA");
                        dev.addCapability(1024);
                    }

                    // 设备支持cast+时，添加cast+能力
                    if ((ieCapability & WFD_DISPLAY_CAST_PLUS) != 0) {
                        sLog.d(TAG, "addCapabilityToMiracastDisplay addCapability CAST_PLUS");
                        dev.addCapability(2048);
                    }

                    // Source type is hex too: "2" gives sub type 156, "5" gives sub type 5.
                    int deviceType = Integer.parseInt((String) map.get(WFD_DEVICE_SOURCE_TYPE), 16);
                    if (deviceType == WIFI_DISPLAY_DEVICE_TYPE_CAST_PLS_AUDIO) {
                        dev.setDeviceSubType(156);
                    } else {
                        dev.setDeviceSubType(deviceType);
                    }

                    sLog.i(TAG,
                            "miracast device sub type: " + dev.getDeviceSubType() + ", capability: " + ieCapability);

                } catch (final NumberFormatException e) {
                    sLog.e(
                            TAG,
                            "capability parse exception, value is " + (String) map.get(WFD_DEVICE_CAPABILITY)
                                    + ", device type : " + (String) map.get(WFD_DEVICE_SOURCE_TYPE));
                }
            }
        }
    }

    final void refreshDeviceInfo(List newDevList) {
        Iterator itor = newDevList.iterator();

        // 遍历设备列表的情况下,修改设备的IE信息
        while (itor.hasNext()) {
            MiraCastDisplay dev = (MiraCastDisplay) itor.next();
            updateDeviceFromIe(dev);
        }
    }

    /**
     * Replaces ieCache with the whole database contents under ieLock.
     */
    private void loadIeCache() {
        synchronized (ieLock) {
            sLog.i(TAG, "start read hwIE from database");
            this.ieCache = DataBaseManager.getInstance(mContext).readHwIE();
            sLog.i(TAG, "read hwIE finish, cachePool size" + ieCache.size());
        }
    }

    /**
     * Enriches from IE before the callbacks see the device.
     */
    private void notifyDeviceState(MiraCastDisplay device, EMiracastStatus status) {
        sLog.d(TAG, "sendConnStateToAll method in");
        updateDeviceFromIe(device);
        callbackDispatcher.notifyStatusChanged(device, status);
    }

    /**
     * Connecting or connected: reports the change and records the display and state; while
     * connecting for a media package it switches the projection mode setting to NONE and watches
     * it. Disconnected: reports through the active display if one was known, else through the
     * requested device with its failure reason, resets the connection fields, restores DESK if
     * switched, and opens a pending device list.
     */
    private void handleDisplayStatus(WifiDisplayStatus status) {
        int displayState = status.getActiveDisplayState();
        if (displayState == stateConnecting || displayState == stateConnected) {
            notifyConnStateChange(status.getActiveDisplay(), displayState);
            activeDisplay = status.getActiveDisplay();
            activeDevState = displayState;
            if (displayState == stateConnecting) {
                sLog.d(TAG, "setCastMode enter." + operation);
                if (operation != null && UtilTools.isMediaPackage(operation)) {
                    sLog.d(TAG,
                            "current mode is" + Settings.Secure.getInt(mContext.getContentResolver(),
                                    SETTINGS_SELECTED_PROJ_MODE, PROJ_MODE_DESK));

                    // The default DESK makes an unset value count as needing the switch.
                    if (Settings.Secure.getInt(mContext.getContentResolver(), SETTINGS_SELECTED_PROJ_MODE,
                            PROJ_MODE_DESK) != PROJ_MODE_NONE) {
                        Settings.Secure.putInt(mContext.getContentResolver(), SETTINGS_SELECTED_PROJ_MODE,
                                PROJ_MODE_NONE);
                        modeSwitched = true;

                        if (null == selectedProjModeObserver) {
                            // Once another writer sets the mode to a value other than NONE,
                            // modeSwitched is cleared, so the disconnect path no longer overwrites
                            // that choice.
                            selectedProjModeObserver = new ContentObserver(new Handler()) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    if (modeSwitched) {
                                        int newMode = Settings.Secure.getInt(mContext.getContentResolver(),
                                                SETTINGS_SELECTED_PROJ_MODE, PROJ_MODE_DESK);
                                        if (newMode != PROJ_MODE_NONE) {
                                            sLog.d(TAG, "SELECTED_PROJ_MODE settings changed.");
                                            modeSwitched = false;
                                            unregisterModeObserver();
                                        }
                                    }
                                }
                            };
                        }
                        // Registered on each switch with the same observer object;
                        // unregisterModeObserver removes it.
                        mContext.getContentResolver().registerContentObserver(
                                Settings.Secure.getUriFor(SETTINGS_SELECTED_PROJ_MODE), false, selectedProjModeObserver);
                    }
                }

            }
        } else if (displayState == stateDisconnected) {
            // A connection that reached connecting left activeDisplay set, so it is reported
            // through that display.
            if (activeDisplay != null && activeDisplay.getRawDisplay() != null) {
                notifyConnStateChange(activeDisplay, displayState);
            } else if (miracastDevice != null) {
                // The connect failed before any connecting state: only the requested device is
                // known, so it carries the failure reason and is reported as DISCONNECTED.
                MiraCastDisplay device = miracastDevice;
                EMiracastStatus lastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
                device.setConnectionStatus(connectionFailedReason);
                connectionFailedReason = -1;
                if (displayState == stateDisconnected) {
                    sLog.i(TAG, "current miracast state has been in the DISCONNECTED.");
                } else {
                    if (displayState == stateConnecting) {
                        lastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTING;
                    } else if (displayState == stateConnected) {
                        lastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTED;
                    } else {
                        sLog.i(TAG, "in notifyConnStateChangeByMiraCast state is other");
                    }
                }

                notifyDeviceState(device, lastStatus);
                updateConnectionState(device, lastStatus);
                // Cleared so a later disconnect does not report this device again.
                miracastDevice = null;
            } else {
                sLog.i(TAG, "mCurActiveDev.getInstance() is null and mCurMiracastDev is null");
            }
            activeDisplay = null;
            activeDevState = displayState;
            curCastState = 0;
            customConnecting = false;
            // castStopped is reset under castStateLock like its other readers and writers.
            synchronized (castStateLock) {
                castStopped = false;
            }
            sLog.d(TAG, "resetCastMode enter.");

            if (modeSwitched) {
                sLog.d(TAG, "resetCastMode to destop mode.");
                unregisterModeObserver();
                Settings.Secure.putInt(mContext.getContentResolver(), SETTINGS_SELECTED_PROJ_MODE, PROJ_MODE_DESK);
                modeSwitched = false;
                operation = null;
            }
            extraInfoReceived = false;
            hwTvUdid = null;
            // A user who chose to continue on another device gets the device list once this
            // connection is gone.
            startDeviceActivity();
        } else {
            sLog.i(TAG, "in notifyStateChanged status.getActiveDisplayState() is other");
        }

    }

    /**
     * Three cases. New empty and old non-empty: every old device goes DOWN and the list empties.
     * Old empty and new non-empty: the flush timeout is cancelled, a flush is announced and each
     * ready device goes UP. Otherwise old devices missing from the new list go DOWN and every
     * ready new one goes UP. Example: old {A,B}, new {B,C} with C not ready gives A DOWN, B UP,
     * devices {B}. Both empty changes nothing.
     */
    final void updateDeviceList(List newDevList) {
        boolean scanStatus = isScanning();
        sLog.i(TAG, "is wifi display scanning: " + scanStatus);
        List unavailList = new ArrayList(5);

        // UP notices reach the callbacks only while scanning, DOWN notices always; see
        // notifyDevUpdate.
        if ((newDevList.size() == 0) && (devices.size() != 0)) {
            Iterator itor = devices.iterator();
            while (itor.hasNext()) {
                MiraCastDisplay value = (MiraCastDisplay) itor.next();
                notifyDevUpdate(value, EDevUpdateType.EDEV_UPDATE_TYPE_DOWN, scanStatus);
            }
            devices.clear();
        } else if ((newDevList.size() != 0) && (devices.size() == 0)) {
            eventHandler.removeMessages(MSG_DEVICE_LIST_FLUSH_TIMEOUT);
            callbackDispatcher.notifyDeviceListFlush(true);
            Iterator iterator = newDevList.iterator();

            while (iterator.hasNext()) {
                MiraCastDisplay newValue = (MiraCastDisplay) iterator.next();
                if (!newValue.isReadyConnect()) {
                    sLog.d(TAG,
                            "unavailable device " + ApiUtil.convertIdForPackage(newValue.getDeviceName()));
                    unavailList.add(newValue);
                    continue;
                }
                sLog.d(TAG, "newDevice name = " + ApiUtil.convertIdForPackage(newValue.deviceName));
                notifyDevUpdate(newValue, EDevUpdateType.EDEV_UPDATE_TYPE_UP, scanStatus);
            }
            // Devices that are not ready are added then removed, so only ready ones stay in the
            // list.
            devices.addAll(newDevList);
            // remove unavailable devices from list
            devices.removeAll(unavailList);
        } else {
            Iterator iterator = newDevList.iterator();
            while (iterator.hasNext()) {
                MiraCastDisplay newValue = (MiraCastDisplay) iterator.next();
                if (!newValue.isReadyConnect()) {
                    sLog.d(TAG,
                            "unavailable device " + ApiUtil.convertIdForPackage(newValue.getDeviceName()));
                    unavailList.add(newValue);
                    continue;
                }
                // Removes from devices each old entry that equals a new one; whatever is left
                // afterwards is gone from the new scan.
                Iterator iter = devices.iterator();
                while (iter.hasNext()) {
                    MiraCastDisplay value = (MiraCastDisplay) iter.next();
                    if (newValue.equals(value)) {
                        // Removing and then breaking at once keeps the iterator from advancing
                        // over the changed list, so no ConcurrentModificationException occurs.
                        devices.remove(value);
                        sLog.d(TAG,
                                "same device " + ApiUtil.convertIdForPackage(newValue.getDeviceName()));
                        break;
                    }
                }
            }

            iterator = devices.iterator();
            while (iterator.hasNext()) {
                MiraCastDisplay oldValue = (MiraCastDisplay) iterator.next();
                sLog.d(TAG, "remove device " + ApiUtil.convertIdForPackage(oldValue.getDeviceName()));
                notifyDevUpdate(oldValue, EDevUpdateType.EDEV_UPDATE_TYPE_DOWN, scanStatus);

            }
            // remove unavailable devices from list
            newDevList.removeAll(unavailList);
            iterator = newDevList.iterator();
            while (iterator.hasNext()) {
                MiraCastDisplay newValue = (MiraCastDisplay) iterator.next();
                sLog.d(TAG, "update device " + ApiUtil.convertIdForPackage(newValue.getDeviceName()));
                notifyDevUpdate(newValue, EDevUpdateType.EDEV_UPDATE_TYPE_UP, scanStatus);
            }
            devices.clear();
            devices.addAll(newDevList);
        }

    }

    /**
     * UP is suppressed when the platform is not scanning, so devices seen outside a scan do not
     * appear to callers; DOWN is always sent.
     */
    private void notifyDevUpdate(MiraCastDisplay dev, EDevUpdateType type, boolean scanStatus) {
        if (type == EDevUpdateType.EDEV_UPDATE_TYPE_UP) {
            if (scanStatus) {
                callbackDispatcher.notifyDevUpdate(dev, type);
            }
        } else if (type == EDevUpdateType.EDEV_UPDATE_TYPE_DOWN) {
            callbackDispatcher.notifyDevUpdate(dev, type);
        } else {
            sLog.w(TAG, "error state");
        }
    }

    private static MiraCastDisplay buildMiraDevice(WifiDisplay dev) {
        MiraCastDisplay display = MiraCastDisplay.createDisplay(50000, dev);
        dev.getDeviceAddress();
        display.setDeviceName(dev.getDeviceName());
        return display;
    }

    /**
     * Consumes the pending failure reason, then maps the state. For connected, a custom connection
     * reports WAITING_CONFIRM and others report RTSP_CONNECTING until casting begins or RTSP is
     * up. Example: connected, not custom, curCastState 0, RTSP up gives CONNECTED; the device
     * callbacks are skipped but the connection state still goes out.
     */
    private void notifyConnStateChange(WifiDisplay d, int state) {
        MiraCastDisplay dev = buildMiraDevice(d);
        dev.setConnectionStatus(connectionFailedReason);
        connectionFailedReason = -1;
        EMiracastStatus lastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;

        if (state == stateDisconnected) {
            sLog.i(TAG, "current Emiracast state has been in the DISCONNECTED.");
        } else if (state == stateConnecting) {
            lastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTING;
        } else if (state == stateConnected) {
            if (customConnecting) {
                if (curCastState == 0) {
                    lastStatus = EMiracastStatus.EMIRACAST_WAITING_CONFIRM;
                } else {
                    lastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTED;
                }
            } else {
                if (curCastState == 0 && !d.isRtspConnected()) {
                    lastStatus = EMiracastStatus.EMIRACAST_STATUS_RTSP_CONNECTING;
                } else {
                    lastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTED;
                }
            }
        } else {
            sLog.i(TAG, "in notifyConnStateChange state is other");
        }

        sLog.d(TAG, "notifyConnStateChange, status=" + lastStatus + ",curCastState=" + curCastState);

        if (state == stateConnected) {
            // Device callbacks for connected run when casting started, RTSP is not yet up, or the
            // connection is custom.
            if (curCastState != 0 || !d.isRtspConnected() || customConnecting) {
                notifyDeviceState(dev, lastStatus);
            }
        } else {
            notifyDeviceState(dev, lastStatus);
        }
        updateConnectionState(dev, lastStatus);
    }


    /**
     * Drops a repeated status. With the DLNA over P2P scene it starts the stack on CONNECTED and
     * stops it on DISCONNECTED, passing true when the previous status was not CONNECTED and a
     * requested device is still set, then returns to the desktop scene. Other scenes map the
     * status to EStatus, with all three waiting statuses as CONNECTING, and send it to
     * stateCallback.
     */
    private void updateConnectionState(MiraCastDisplay dev, EMiracastStatus status) {
        if (dev != null && status != miracastStatus) {
            updateDeviceFromIe(dev);
            if (mProjectionScene == PROJECTION_SCENE_DLNA_OVER_P2P) {
                if (status == EMiracastStatus.EMIRACAST_STATUS_CONNECTED) {
                    callbackDispatcher.notifyStartDlnaOverP2pStack();
                } else if (status == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED) {
                    boolean isReconnected = false;
                    if ((miracastStatus != EMiracastStatus.EMIRACAST_STATUS_CONNECTED) && !(null == miracastDevice)) {
                        isReconnected = true;
                    }
                    callbackDispatcher.notifyStopDlnaOverP2pStack(isReconnected);
                    mProjectionScene = PROJECTION_SCENE_DESKTOP;
                } else {
                    sLog.i(TAG, "processConnectForDlnaOverP2p now status is " + status);
                }
                miracastStatus = status;
            } else {
                miracastStatus = status;
                EStatus currentState = EStatus.DISCONNECTED;
                switch (status) {
                    case EMIRACAST_STATUS_DISCONNECTED:
                        currentState = EStatus.DISCONNECTED;
                        break;
                    case EMIRACAST_STATUS_CONNECTED:
                        currentState = EStatus.CONNECTED;
                        break;
                    case EMIRACAST_STATUS_CONNECTING:
                    case EMIRACAST_STATUS_RTSP_CONNECTING:
                    case EMIRACAST_WAITING_CONFIRM:
                        currentState = EStatus.CONNECTING;
                        break;
                    default:
                        sLog.w(TAG, "invalid miracast state " + status);
                        break;
                }
                synchronized (connStateLock) {
                    sLog.i(TAG, "updateCurrentConnectionState, currentState = " + currentState.toString());
                    ConnectionState state = new ConnectionState(dev.getIndication(), EProjectionMode.MIRROR,
                            EProjectionProtocol.MIRACAST, currentState);
                    if (stateCallback != null) {
                        stateCallback.onConnectionStateChanged(state);
                    }
                }
            }
        }
    }

    /**
     * Calls the reflected getDisplays on the cached raw status and keeps the displays reporting
     * available; null when no status exists or reflection fails, an empty array when none is
     * available.
     */
    private WifiDisplay[] getAvailableDisplays(ArrayList dpyList) {
        WifiDisplay[] result = null;
        if (wifiDisplayStatus != null && wifiDisplayStatus.getRawStatus() != null) {
            WifiDisplay[] dpy = WifiDisplay.emptyDisplays;

            try {
                WifiDisplay[] allDispllay;
                Object[] invokeDisplays;
                Method listMethod = WifiDisplayStatus.getDisplayManagerClass().getMethod("getDisplays");
                invokeDisplays = (Object[]) listMethod.invoke(wifiDisplayStatus.getRawStatus());

                allDispllay = WifiDisplay.fromRawArray(invokeDisplays);
                for (WifiDisplay wifiDis : allDispllay) {
                    if (wifiDis.isAvailable()) {
                        dpyList.add(wifiDis);
                    }
                }
                sLog.d(TAG, "dpyList.size() = " + dpyList.size());
                result = new WifiDisplay[dpyList.size()];
                dpyList.toArray(result);
            } catch (IllegalArgumentException e) {
                sLog.w(TAG, "getAvail throw IllegalArgumentException");
            } catch (IllegalAccessException e) {
                sLog.w(TAG, "getAvail throw IllegalAccessException");
            } catch (InvocationTargetException e) {
                sLog.w(TAG, "getAvail throw InvocationTargetException");
            } catch (NoSuchMethodException e) {
                sLog.w(TAG, "getAvail throw NoSuchMethodException");
            }
        }

        return result;
    }

    /**
     * API 17 path: the reflected getAvailableDisplays on the cached status; an empty array, not
     * null, when anything fails.
     */
    private WifiDisplay[] getAvailableDisplaysLegacy() {
        WifiDisplay[] result = WifiDisplay.emptyDisplays;

        if (wifiDisplayStatus != null && wifiDisplayStatus.getRawStatus() != null) {
            try {
                Object[] invokeDisplays;
                Method listMethod = WifiDisplayStatus.getDisplayManagerClass()
                        .getMethod("getAvailableDisplays");
                invokeDisplays = (Object[]) listMethod.invoke(wifiDisplayStatus.getRawStatus());
                result = WifiDisplay.fromRawArray(invokeDisplays);
            } catch (IllegalArgumentException e) {
                sLog.w(TAG, "getAvail throw IllegalArgumentException");
            } catch (InvocationTargetException e) {
                sLog.w(TAG, "getAvail throw InvocationTargetException");
            } catch (NoSuchMethodException e) {
                sLog.w(TAG, "getAvail throw NoSuchMethodException");
            } catch (IllegalAccessException e) {
                sLog.w(TAG, "getAvail throw IllegalAccessException");
            }
        }

        return result;
    }

    /**
     * Null on API 18 or below 17, which makes buildToMiraInfo skip the update.
     */
    final WifiDisplay[] getAvailableDisplay() {
        WifiDisplay[] result = null;
        ArrayList dpyList = new ArrayList(5);

        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            result = getAvailableDisplays(dpyList);
        } else if (sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = getAvailableDisplaysLegacy();
        } else {
            sLog.w(TAG, "in getAvailableDisplay mCurrentapiVersion is JELLY_BEAN_MR2 or below JELLY_BEAN_MR1");
        }

        return result;
    }

    /**
     * Returns the first listed device for which isSameDevice is true, or null; the labeled block
     * leaves result null when the iterator runs out.
     */
    public final MiraCastDisplay findDeviceByAddress(MiraCastDisplay display) {
        MiraCastDisplay result = null;
        if (devices != null && devices.size() != 0) {
            Iterator iter = devices.iterator();in:
            {
                MiraCastDisplay value;
                do {
                    if (!iter.hasNext()) {
                        break in;
                    }
                    value = (MiraCastDisplay) iter.next();
                } while (!value.isSameDevice(display));

                result = value;
            }
        }

        return result;
    }

    /**
     * 4 gives "lost rtsp connection"; 9 has no entry and gives "unrecognized issue: 9".
     */
    public static String getErrorDescription(int originalReason) {
        return errorMessages.containsKey(originalReason) ? (String) errorMessages.get(originalReason) : "unrecognized issue: " + originalReason;
    }

    public final int getUibcCapability() {
        return uibcCap;
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    public final void resetPendingCount(int count) {
        pendingCount = 0;
    }

    /**
     * Arms a device-list launch for after the disconnect; the id comes from the active display's
     * address, else from the requested device's indication. With neither, pendingDeviceId keeps
     * its earlier value, and an empty one stops the launch.
     */
    public final void startDeviceActivityLater(boolean needToConnect, String device) {
        pendingStart = true;
        callerName = device;
        if (activeDisplay != null && activeDisplay.getRawDisplay() != null) {
            pendingDeviceId = activeDisplay.getDeviceAddress();
        } else if (miracastDevice != null) {
            pendingDeviceId = miracastDevice.getIndication();
        } else {
            sLog.i(TAG, "mCurActiveDev is null and mCurMiracastDev is null");
        }
    }

    /**
     * Keeps the observer object so a later switch can register it again.
     */
    final void unregisterModeObserver() {
        if (null != selectedProjModeObserver) {
            mContext.getContentResolver().unregisterContentObserver(this.selectedProjModeObserver);
        }
    }

    public final String getCastOperation() {
        return operation;
    }

    /**
     * Calls the reflected static isInWindowsCastMode; Method.invoke ignores the receiver for a
     * static method. Any failure or a non-Boolean result gives false.
     */
    public static boolean isInWindowsCastMode() {
        try {
            Class hwPCUtilsClass = Class.forName("android.util.HwPCUtils");
            if (hwPCUtilsClass == null) {
                return false;
            }
            Method method = hwPCUtilsClass.getMethod("isInWindowsCastMode");
            Object result = method.invoke(hwPCUtilsClass);
            if (result instanceof Boolean) {
                return ((Boolean) result);
            }
        } catch (ClassNotFoundException e) {
            sLog.e(MiracastEngine.TAG, "fail to isInWindowsCastMode ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            sLog.e(MiracastEngine.TAG, "fail to isInWindowsCastMode NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e(MiracastEngine.TAG, "fail to isInWindowsCastMode IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e(MiracastEngine.TAG, "fail to isInWindowsCastMode InvocationTargetException");
        } catch (IllegalArgumentException e) {
            sLog.e(MiracastEngine.TAG, "fail to isInWindowsCastMode IllegalArgumentException");
        }
        return false;
    }

    public static boolean isInUsbWindowCastMode(Context context) {
        // when context is null, return false.
        if (context == null) {
            sLog.d(TAG, "isInUsbWindowCastMode context is null");
            return false;
        }
        boolean result = false;
        String usbWindowCastState = Settings.Secure.getString(context.getContentResolver(), USB_WINDOW_CAST_STATE_SETTING_NAME);
        if ("true".equals(usbWindowCastState)) {
            result = true;
        }
        return result;
    }

    public final boolean isAvailable() {
        return available;
    }

    /**
     * Reads the scan state of the last status broadcast, not the scanning field, so a scan another
     * client started also counts.
     */
    public final boolean isScanning() {
        boolean result = false;
        if (wifiDisplayStatus != null && wifiDisplayStatus.getRawStatus() != null
                && wifiDisplayStatus.getScanState() == WifiDisplayStatus.getInt("SCAN_STATE_SCANNING")) {
            result = true;
        }

        return result;
    }

    public final int getTargetChannel() {
        return targetChannel;
    }

    /**
     * The P2P link went down: the values learned from the sink over it are void.
     */
    void resetP2pConnection() {
        remoteIp = null;
        msdpPort = -1;
        targetChannel = -1;
    }

    /**
     * Records that the P2P drop of this connection has been reported, so it is reported once.
     */
    void notifyTearDown(boolean isReported) {
        sLog.i(TAG, "p2p teardown reported: " + isReported);
        hasReportP2pDisconn = isReported;
    }

    boolean isWifiFrequencyValid() {
        return wifiFreq > 0;
    }

    void setNetStateReady(boolean isReady) {
        netStateReady = isReady;
    }

    /**
     * The source channel is the Wi-Fi link's and the target channel the P2P link's, both as
     * frequencies in MHz (-1 when down). With logConflict, a conflict between them is logged.
     */
    void updateFrequencyState(boolean logConflict) {
        sourceChannel = (wifiFreq > 0) ? wifiFreq : -1;
        targetChannel = (p2pFreq > 0) ? p2pFreq : -1;
        if (logConflict) {
            sLog.i(TAG, "channel conflict: " + isChannelConflict());
        }
    }

    void setUibcNotified(boolean isNotified) {
        uibcNotified = isNotified;
    }

    public final void setP2pEnabled(boolean isEnabled) {
        sLog.d(TAG, "setP2pEnabled " + isEnabled);
        p2pEnabled = isEnabled;
    }

    /**
     * Asks the platform to remove the P2P group through a new channel; the result comes later in
     * the listener, so true only means the request was sent. After a reported failure the next
     * call returns false and clears the flag.
     */
    public final boolean disconnectP2pConnection() {
        WifiP2pManager p2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            sLog.d(TAG, "disconnectP2PConnection: wifiP2pManager is null");
            return false;
        } else if (p2pDisconnectFailed) {
            sLog.d(TAG, "disconnect P2P Connection failed once, stop trying");
            p2pDisconnectFailed = false;
            return false;
        } else {
            // disconnect p2p connection if exist
            WifiP2pManager.Channel wifiChannel = p2pManager.initialize(mContext, mContext.getMainLooper(), null);
            p2pManager.removeGroup(wifiChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    sLog.d(TAG, "disconnectCurrentP2PConnection onSuccess.");
                }

                @Override
                public void onFailure(int res) {
                    p2pDisconnectFailed = true;
                    sLog.w(TAG, "disconnectCurrentP2PConnection onFailure reason: " + res);
                }
            });
        }
        return true;
    }

    /**
     * Called at the start of every connect so flags from the previous connection do not leak into
     * this one.
     */
    private void resetState() {
        // set to init state
        hasReceiveTearDown = false;
        available = false;
        needsReconnect = false;
        hasDisconnDevice = false;
        hasReportP2pDisconn = false;

        // add to DFX
        if (null != dfxReporter) {
            dfxReporter.resetMiracastConnStat();
        }
    }

    // handles the wifi display status changed broadcast
    void handleDisplayStatusChanged(Intent intent) {
        // A reason is stored only when the broadcast carries one, so a later broadcast without it
        // keeps the pending reason.
        int failedReason = Utils.getIntExtraSafe(intent,
                "android.hardware.display.extra.WIFI_DISPLAY_CONN_FAILED_REASON", -1);
        if (failedReason != -1) {
            connectionFailedReason = failedReason;
            sLog.d(TAG, "onReceive, connectionFailedReason=" + failedReason);
        }
        // Overwritten on every broadcast, 0 when the extra is absent.
        uibcCap = Utils.getIntExtraSafe(intent, "com.huawei.hardware.display.action.WIFI_DISPLAY_UIBC_INFO", 0);
        sLog.d(TAG, "onReceive, uibcCap=" + uibcCap);
        WifiDisplayStatus status = new WifiDisplayStatus(
                intent.getParcelableExtra(ReflectDisplayManager.getString("EXTRA_WIFI_DISPLAY_STATUS")));
        if (status.getRawStatus() == null) {
            sLog.d(TAG, "status is null");
        } else {
            wifiDisplayStatus = status;
            sLog.d(TAG, "ACTION_WIFI_DISPLAY_STATUS_CHANGED " + status.getActiveDisplayState()
                    + ", mCurActiveDevState = " + activeDevState);
            // Only a state change runs handleDisplayStatus; repeated broadcasts with the same
            // state only refresh the device list.
            if (activeDevState != status.getActiveDisplayState()) {
                handleDisplayStatus(status);
            }
            // Without a pending scan request the list is rebuilt at once. After a scan start the
            // flush timeout is armed for 1500 ms, peers are requested when no display is active,
            // otherwise the list is rebuilt, and the request flag is cleared.
            if (!scanRequested) {
                eventHandler.sendEmptyMessage(MSG_MIRACAST_DEVICE_UPDATE);
            } else {
                eventHandler.removeMessages(MSG_DEVICE_LIST_FLUSH_TIMEOUT);
                eventHandler.sendEmptyMessageDelayed(MSG_DEVICE_LIST_FLUSH_TIMEOUT, 1500L);
                if (status.getActiveDisplay().getRawDisplay() == null) {
                    eventHandler.sendEmptyMessage(MSG_REQUEST_PEERS);
                } else {
                    eventHandler.sendEmptyMessage(MSG_MIRACAST_DEVICE_UPDATE);
                }
                scanRequested = false;
            }
        }
    }

    // parses "key=value" pairs separated by ';' from the display data broadcast
    void parseDisplayData(String data) {
        // Example: "MSDP_SERVER_PORT=5000;RECEIVE_TEARDOWN=true" sets the port to 5000 and
        // hasReceiveTearDown to true. An item with no '=' or with '=' as its last character ends
        // parsing, so earlier items stay applied and later ones are dropped.
        if (data == null) {
            sLog.e(TAG, "input data string is empty");
            return;
        }
        for (String item : data.split(";")) {
            int equalIndex = item.indexOf("=");
            if (equalIndex < 0 || equalIndex >= item.length() - 1) {
                sLog.e(TAG, "euqalIndex is out of bound, equalIndex is " + equalIndex);
                return;
            }
            String key = item.substring(0, equalIndex);
            String value = item.substring(equalIndex + 1);
            if (key.equalsIgnoreCase("MSDP_SERVER_PORT")) {
                try {
                    // A non-numeric port becomes -1, and event 3300 goes to the callbacks in both
                    // cases.
                    msdpPort = Integer.parseInt(value);
                    sLog.d(TAG, "successfully obtained the msdp server port");
                } catch (NumberFormatException e) {
                    sLog.e(TAG, "fail to get msdp server port");
                    msdpPort = -1;
                }
                callbackDispatcher.notifyEventUpdate(3300, "MSDP_PORT");
            } else if (key.equalsIgnoreCase("REMOTE_IP")) {
                remoteIp = value;
                sLog.d(TAG, "successfully obtained the remote device ip");
            } else if (key.equalsIgnoreCase("STATE_CHANGED")) {
                sLog.i(TAG, "miracast state is " + value);
                // PLAYING sets wifi mode 3001; STOPPED or PAUSED sets 3002; any other value is
                // only logged.
                if ("PLAYING".equals(value)) {
                    UtilTools.setWifiMode(mContext, 3001);
                } else if (!"STOPPED".equals(value) && !"PAUSED".equals(value)) {
                    sLog.w(TAG, "invalid mode");
                } else {
                    UtilTools.setWifiMode(mContext, 3002);
                }
            } else if (key.equalsIgnoreCase("KEEP_ALIVE_TIME_OUT")) {
                // The value is inserted into the JSON text without escaping.
                String info = String.format(Locale.ENGLISH, "{\"IsHwTv\":\"%s\",\"TimeInterval\":\"%s\"}",
                        Boolean.valueOf(projectionSession.isHwTvConnected()), value);
                sender.report(projectionSession.getCallerPackage(), 4, info);
                try {
                    // The value is divided by 1000 before reporting, so "5000" is reported as 5; a
                    // non-numeric value skips this report after the text report above has gone
                    // out.
                    dfxReporter.reportMiracastDisconnStat(projectionSession.isHwTvConnected(), (int) (Long.parseLong(value) / 1000L));
                } catch (NumberFormatException e) {
                    sLog.e(TAG, "SINK_EXCEPTION_VTP_DFX NumberFormatException, exceptionCode =" + value);
                }
                sLog.d(TAG, "KEEP_ALIVE_TIME_OUT=" + value);
            } else if (key.equalsIgnoreCase("RECEIVE_TEARDOWN")) {
                hasReceiveTearDown = "true".equals(value);
                sLog.d(TAG, "hasReceiveTearDown=" + hasReceiveTearDown);
            } else if (key.equalsIgnoreCase("VTP_BUFF_OVER_CONGESTION")) {
                sender.report(projectionSession.getCallerPackage(), 6, value);
            } else if (key.equalsIgnoreCase("SINK_EXCEPTION_VTP_DFX")) {
                // Value has the form code,detail: "12,abc" reports code 12 with "abc"; a
                // non-numeric code is reported as -1 with its detail.
                int commaIndex = value.indexOf(',');
                if (commaIndex == -1) {
                    sLog.e(TAG, "sinkExceptionVtpDfx don't contain comma, sinkExceptionVtpDfx =" + value);
                } else {
                    int exceptionCode;
                    try {
                        exceptionCode = Integer.parseInt(value.substring(0, commaIndex));
                    } catch (NumberFormatException e) {
                        sLog.e(TAG, "SINK_EXCEPTION_VTP_DFX NumberFormatException, exceptionCode ="
                                + value.substring(0, commaIndex));
                        exceptionCode = -1;
                    }
                    sender.report(projectionSession.getCallerPackage(), exceptionCode, value.substring(commaIndex + 1));
                }
            } else {
                sLog.w(TAG, "invalid key is " + key);
            }
        }
    }

    /**
     * Parses the byte extra into an IE map and stores it under its "address" value; a map without
     * that key, or an empty extra, is dropped.
     */
    void recHwExtendInfo(Intent intent) {
        sLog.d(TAG, "receive hw device info");
        byte[] ieBytes = null;
        try {
            ieBytes = intent.getByteArrayExtra("exinfo");
        } catch (ArrayIndexOutOfBoundsException e) {
            sLog.e(TAG, "in recHwExtendInfo, exist ArrayIndexOutOfBoundsException");
        }
        if (ieBytes != null && ieBytes.length != 0) {
            Map extraInfoMap = IeParseTool.parseHwDeviceInfo(ieBytes);
            if (extraInfoMap != null && !extraInfoMap.isEmpty() && extraInfoMap.get(WFD_DEVICE_ADDRESS) != null) {
                ieInfoMap.put(extraInfoMap.get(WFD_DEVICE_ADDRESS), extraInfoMap);
            } else {
                sLog.e(TAG, "parse hw IE info error");
            }
        } else {
            sLog.d(TAG, "ie info in intent is null");
        }
    }

    /**
     * Marks casting as started and handles the last status again, so a connected display moves
     * from an intermediate status to CONNECTED.
     */
    void onWifiDisplayCasting() {
        WifiDisplayStatus status = wifiDisplayStatus;
        curCastState = 1;
        if (status != null) {
            handleDisplayStatus(status);
        }
    }

    /**
     * Launches the device list once for the recorded device and caller, then clears the request;
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
     */
    void startDeviceActivity() {
        if (pendingStart && !TextUtils.isEmpty(pendingDeviceId)) {
            sLog.d(TAG, "startDeviceActivity in");
            Intent intent = new Intent(mContext, DeviceListActivity.class);
            intent.putExtra("com.huawei.airsharing.extra.EXTRA_RECONNECTION_DEVICE", pendingDeviceId);
            intent.putExtra("com.huawei.android.airsharing.DEVICE_SELECTOR_CALLER", callerName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            pendingStart = false;
            pendingDeviceId = "";
            callerName = "";
        }
    }

    /**
     * Both links must be up on different frequencies. Both in the first band or both in the second
     * band conflict; without concurrency support a target in the first band with a source in the
     * second band also conflicts. Equal frequencies never conflict.
     */
    boolean isChannelConflict() {
        if (targetChannel > 0 && sourceChannel > 0 && targetChannel != sourceChannel) {
            if (ChannelUtils.isFirstBand(targetChannel) && ChannelUtils.isFirstBand(sourceChannel)
                    || ChannelUtils.isSecondBand(targetChannel) && ChannelUtils.isSecondBand(sourceChannel)) {
                return true;
            }
            if (!ChannelUtils.isConcurrencySupported()) {
                if (ChannelUtils.isFirstBand(targetChannel) && ChannelUtils.isSecondBand(sourceChannel)) {
                    return true;
                }
            } else {
                sLog.i(TAG, "in isChannelConflict the result is false");
            }
        }
        return false;
    }

    /**
     * Builds a fresh MiraCastDisplay per available display, with 50000 on API 17 and 50001 on API
     * 19 and above, enriches them from IE and diffs them against devices; a null display array
     * leaves the list unchanged.
     */
    final void buildToMiraInfo() {
        WifiDisplay[] displays = getAvailableDisplay();
        if (displays != null) {
            List newDevList = new ArrayList(5);
            if (sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (WifiDisplay display : displays) {
                    MiraCastDisplay dev = MiraCastDisplay.createDisplay(50000, display);
                    display.getDeviceAddress();
                    dev.setDeviceName(display.getDeviceName());
                    newDevList.add(dev);
                }
            } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                for (WifiDisplay display : displays) {
                    MiraCastDisplay dev = MiraCastDisplay.createDisplay(50001, display);
                    display.getDeviceAddress();
                    dev.setDeviceName(display.getDeviceName());
                    newDevList.add(dev);
                }
            } else {
                sLog.w(TAG, "in buildToMiraInfo mCurrentapiVersion is JELLY_BEAN_MR2 or below JELLY_BEAN_MR1");
            }
            refreshDeviceInfo(newDevList);
            sLog.d(TAG, "tmp length=" + displays.length + ", newDevList size=" + newDevList.size()
                    + ", oldDevList size=" + devices.size());
            updateDeviceList(newDevList);
        }
    }

    /**
     * Folds platform reasons into three codes: 4 gives 7306, 6 gives 7307, 0 gives 7305; an
     * unknown reason such as 9 is logged and gives -1.
     */
    public static int convertErrorReason(int originalReason) {
        int convertedReason = -1;
        switch (originalReason) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 5:
                convertedReason = 7305;
                break;
            case 3:
            case 4:
            case 8:
                convertedReason = 7306;
                break;
            case 6:
            case 7:
                convertedReason = 7307;
                break;
            default:
                sLog.i(TAG, "can not recognize this original reason: " + originalReason);
                break;
        }
        return convertedReason;
    }

}
