/*
 * Coordinates projection of this device's screen and media to remote displays over Miracast, DLNA
 * (over LAN or Wi-Fi P2P) and the hiSightManager cast+ route, as one lazily created instance that
 * clients address by pid. A connect request is queued on messageHandler and checked in
 * handleConnectDevice against any live session. A live session is torn down first while the
 * request is parked, and connectWaitingTask replays it later. The request is then routed by
 * resolveProtocol. The current target lives in deviceManager and is changed here through
 * setTargetDevice, which fans events out to the registered listeners. init must run before most
 * calls, because deviceManager, the handlers and the receivers are created there, and release
 * undoes it.
 */
package com.huawei.android.airsharing.player;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.ErrorInfoEvent;
import com.huawei.android.airsharing.api.EventListener;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.connection.ConnectionManager;
import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.database.ErrorInfo;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.dft.CastReporter;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.dft.ReporterUtil;
import com.huawei.android.airsharing.dft.SessionInfo2;
import com.huawei.android.airsharing.dft.TimeTracker;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.hisight.HiSightManager.EhiSightDevStatus;
import com.huawei.android.airsharing.ieparse.IeInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.LooperHandler;
import com.huawei.android.airsharing.looper.PollingWaiter;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.looper.VersionUtil;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback;
import com.huawei.android.airsharing.miracast.LinkSpeedManager;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.miracast.MiracastEngine;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgr;
import com.huawei.android.airsharing.netwrokmgr.WifiBandUtil;
import com.huawei.android.airsharing.power.PowerKitUtil;
import com.huawei.android.airsharing.reflect.ReflectActivityManager;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.ReflectIntent;
import com.huawei.android.airsharing.service.ProfileService;
import com.huawei.android.airsharing.welink.HwWelinkManager;
import com.huawei.android.airsharing.widget.ThreadPoolManager;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFaildMessage;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaInitMode;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSourceManager implements HwMiracastStateCallback, DeviceEventListener,
        PlayerStateChangedListener, SyncFailedListener {
    /**
     * Passed to each projection listener's onSessionEvent when Miracast enters the
     * waiting-for-confirmation state. It may be null, and only whether it is set gets logged.
     */
    static String verificationCode;

    static Logger sLog = Logger.getInstance();

    /**
     * Created lazily by the synchronized getInstance. connectByProtocol reads its listener list
     * through this static reference rather than through this.
     */
    static PlayerSourceManager sInstance = null;

    /**
     * Mirrors the last setConfirmEnabled value. When false, a Miracast drop while waiting for
     * confirmation is not treated as a connect failure by handleMiracastConnectFailed.
     */
    static boolean miracastConfirmEnabled = true;

    /**
     * Application context captured by init. It stays null until then, which is why several helpers
     * test it before use.
     */
    Context mContext;

    DeviceManager2 deviceManager;

    /**
     * Package of the most recent connect caller. Each connect path overwrites it, and it is later
     * read into the DFX session reports written when Miracast connects or fails.
     */
    String callerPackage;

    private CastReporter connectionSettings;

    AsyncTask startTask;

    AsyncTask stopTask;

    /**
     * Resource-use helper created in init. serviceCallbackHandler message 0 applies and renews it,
     * message 1 releases it, and release nulls it after a final release.
     */
    PowerKitUtil playerEngine;

    /**
     * Value written into the connection record by handleMiracastConnected whenever the database
     * does not already hold status 1 for the device.
     */
    private int connectMode;

    /**
     * One-shot settings from setConfigInfo. The next doCastingSync copies the auth data and
     * trigger type into the HiSight device and then clears this field, so a second cast does not
     * reuse them.
     */
    private ConfigInfo configInfo;

    NetworkMgr networkManager;

    /**
     * Media held back while DLNA over LAN is brought up for a device that has no DLNA part yet.
     * onDeviceConnectStatus hands it to connectDlna once the device reports DLNA capability. It is
     * written and read under the mediaInfo monitor.
     */
    private HwMediaInfo pendingMediaInfo;

    private ReflectDisplayManager displayManager = null;

    /**
     * Set when a scan starts on the work thread and cleared by stopScanAndReport, so the
     * found-device DFX report is produced at most once per scan.
     */
    private boolean scanInProgress = false;

    /**
     * Receivers of session callbacks such as connected, disconnected, connect failed and the
     * confirmation request. They are added and removed through addProjectionListener and
     * removeProjectionListener.
     */
    List<PlayerSourceListener> projectionListeners = Collections
            .synchronizedList(new ArrayList<>(10));

    /**
     * One EventListener per caller pid. registerListener keeps the first listener for a pid, and
     * playMedia and playOnDevice refuse callers missing here. setTargetDevice broadcasts connect
     * and disconnect events to a snapshot of this map.
     */
    final Map<Integer, EventListener> listenerMap = Collections.synchronizedMap(new HashMap<>(10));

    /**
     * First capability value recorded per pid. Later setUsingCapability calls for the same pid
     * leave it unchanged.
     */
    private final Map<Integer, Integer> capabilityMap = Collections
            .synchronizedMap(new HashMap<>(10));

    private NetworkStateListener networkCallback = new NetworkStateListener(this);

    /**
     * Last DLNA position. Its track URI also acts as a validity flag: getPosition queries the
     * player only while it is null, and clearPositionAndVolume resets it.
     */
    private PositionInfo positionInfo = new PositionInfo();

    /**
     * Cached renderer volume. A currentVolume of -1 means unknown, and getVolume returns -1 in
     * that case.
     */
    private VolumeInfo volumeInfo = new VolumeInfo();

    /**
     * Becomes true once onVolumeChanged has delivered a volume from the sync session, after which
     * getVolume answers from volumeInfo instead of querying the player. It is reset after each
     * startSync in handlePushResult.
     */
    boolean volumeQueried = false;

    /**
     * Device count seen at the last onDeviceUpdate callback.
     */
    private int deviceCount = 0;

    /**
     * Cleared by pushMediaInfo each time a push is handed on to handleDlnaPlay.
     */
    private boolean mediaPending = false;

    /**
     * Serializes DLNA engine start, exit and deinit. startAllEngines, stopAllEngines, the release
     * worker and the scan-time engine start all take it, so a deinit running on the executor
     * cannot overlap a start.
     */
    final Object engineLock = new Object();

    /**
     * Guards init and release against repeated calls, and is polled by disconnectAsyDelayed.
     */
    boolean initialized = false;

    /**
     * Handler supplied by setServiceHandler. init passes it on to hiSightManager.init, so it must
     * be set first. This class sends it messages 3, 4 and 9.
     */
    Handler serviceHandler = null;

    /**
     * True while the screen is not interactive or the keyguard is locked. It enables the exit
     * checks in handleExitEngine and the exit scheduling in setTargetDevice and handlePushResult.
     */
    boolean screenOff = false;

    /**
     * The wireless projection setting seen when wifi went off; 1 re-announces projection when wifi
     * comes back.
     */
    int switchMode = 0;

    /**
     * Three worker threads for the slow DLNA calls: deinit during release, and the play-then-sync
     * step after an audio or video push.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Seconds left in the current DLNA track (duration minus position) from the last position
     * callback. -1 means unknown and is restored on each push. handleExitEngine and
     * onTransportStateChanged use it to tell a track that is ending from one still running.
     */
    int leftTime = -1;

    /**
     * Consecutive 20-second exit checks in which nothing was playing. The sixth one disconnects.
     */
    int exitCounter = 0;

    /**
     * Latest transport state from the DLNA sync session. handlePushResult forces STOPPED after an
     * image push.
     */
    ETransportState transportState = ETransportState.STOPPED;

    /**
     * Thread of the most recent Miracast connect. isConnecting asks it, and stopMiracastTask marks
     * it stopped before any disconnect.
     */
    private DelayConnectThread miracastTask = null;

    /**
     * Receiver for user switch, user present, screen on and off, and bluetooth state. It is
     * registered in init and dropped in release.
     */
    private ScreenReceiver multiUserReceiver = null;

    private DataBaseManager deviceDatabase = null;

    CallbackManager eventNotifier = CallbackManager.getInstance();

    int idleCount = 0;

    /**
     * Local copy of the Miracast state, updated by onStatusChanged. The RTSP connecting callback
     * leaves it unchanged, and WAITING_CONFIRM is stored only when the device has no saved status.
     */
    private EMiracastStatus miracastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;

    EStatus connectionStatus = EStatus.DISCONNECTED;

    /**
     * True while the DLNA connect task runs on the event thread. getConnectionInfo reports state 1
     * while it is set.
     */
    private boolean dlnaConnecting = false;

    boolean disconnecting = false;

    /**
     * Pid owning the current non-type-7 cast+ session, set by doCastingSync and reset to -1 on
     * disconnect or failure. handleConnectDevice and disconnectAsync use it to tell the owner's
     * session from this process's.
     */
    int castPlusPid = -1;

    /**
     * Pid of a connect request parked while an older session is torn down; -1 when none is parked.
     */
    private int waitingPid = -1;

    /**
     * Projection mode of the parked request, reset to MIRROR when the request is cleared.
     */
    private EProjectionMode waitingMode = EProjectionMode.MIRROR;

    /**
     * Device of the parked request. connectWaitingTask replays it after the old session goes down,
     * and clearWaitingTask drops it 5 seconds after parking if nothing replayed it.
     */
    private DeviceInfo2 waitingDevice = null;

    /**
     * Previous protocol name. Together with currentProtocol it lets setCurrentProtocol report a
     * switch. "UNKNOW" is the unset value and suppresses a report.
     */
    private String lastProtocol = "UNKNOW";

    private String currentProtocol = "UNKNOW";

    /**
     * Volatile because startDlnaOverLan sets it on the caller's thread, while startEngine and
     * dlnaTimeoutTask clear it on other threads. While it is true, further restarts are refused.
     */
    volatile boolean dlnaOverLanStarting = false;

    /**
     * Start time of the last handleConnectDevice, used only in the Miracast connect duration log.
     */
    private long connectStartTime = 0L;

    /**
     * Thread created in init. eventHandler and workHandler both run on its looper, so tasks posted
     * to either execute one at a time in posting order.
     */
    private HandlerThread eventThread = null;

    Handler eventHandler = null;

    Handler workHandler = null;

    /**
     * Device remembered when a Miracast connect must first drop another Wi-Fi P2P connection. The
     * connect timeout and disconnectAsync clear it.
     */
    DeviceInfo2 connectingMiracastDevice = null;

    /**
     * 101 when the last connectDevice call came with device type 101, else 0. The value outlives
     * that call: createDeviceFromProjection, the disclaimer check in startScanWithNotice and the
     * pending-device report in disconnectAsync all read it.
     */
    int castDeviceType = 0;

    private LocalBroadcastManager localBroadcastManager = null;

    private NetworkStateReceiver networkStateReceiver = null;

    /**
     * Created fresh by each waitNetworkEnabled call. handleBluetoothStateChanged counts it down
     * when bluetooth comes on.
     */
    CountDownLatch countDownLatch = null;

    private ConfigChangeReceiver configReceiver = null;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * first calls getInstance. Message 0 applies resource use, 1 releases it and 2 broadcasts a
     * cast+ disconnect. setTargetDevice sends 0 and 1.
     */
    Handler serviceCallbackHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    sLog.d("PlayerSourceManager", "mKitHandler APPLY_FOR_RESOURCE in");
                    // Dropping any queued apply and release first means only the newest of the two
                    // requests survives, so a release cannot be followed by a stale renewal.
                    serviceCallbackHandler.removeMessages(0);
                    serviceCallbackHandler.removeMessages(1);
                    if (!(playerEngine == null || !playerEngine.applyResourceUse())) {
                        // Applies again after 1680000 ms (28 minutes) for as long as applyResourceUse
                        // succeeds. A failure or a null engine ends the cycle.
                        serviceCallbackHandler.sendEmptyMessageDelayed(0, 1680000);
                    }
                    break;
                }
                case 1: {
                    sLog.d("PlayerSourceManager", "mKitHandler UNAPPLY_FOR_RESOURCE in");
                    serviceCallbackHandler.removeMessages(0);
                    serviceCallbackHandler.removeMessages(1);
                    // After release has nulled the engine, this message only clears the queue.
                    if (playerEngine != null) {
                        playerEngine.unapplyResourceUse();
                    }
                    break;
                }
                case 2: {
                    sLog.d("PlayerSourceManager", "mKitHandler MSG_BROADCAST_TO_SMARTHOME in ");
                    // Only a HiSightDevice payload is acted on; any other obj leaves the message
                    // ignored.
                    if (message.obj instanceof HiSightDevice) {
                        serviceCallbackHandler.removeMessages(2);
                        sLog.i("PlayerSourceManager", "mKitHandler send MSG_BROADCAST_TO_SMARTHOME.");
                        jumpToSmartHome(mContext, (HiSightDevice) message.obj);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Main message queue for this class. It receives connect requests (16), delayed cast+ retries
     * (17), exit checks (11), engine start and stop (2 and 3), and player events whose what is the
     * event id.
     */
    ManagerHandler messageHandler = new ManagerHandler(this, (byte) 0);

    LooperHandler looperHandler = new LooperHandler();

    /**
     * Holds the timeout and retry tasks. Like serviceCallbackHandler, it uses the looper of the
     * creating thread.
     */
    Handler uiHandler = new Handler();

    /**
     * Posted 1 second after a Miracast connect that still needs the device found. It starts a scan
     * only when none is running.
     */
    private Runnable scanRetryTask = () -> {
        if (this.miracastManager == null) {
            sLog.w("PlayerSourceManager", "mMiracastManager is null");
            return;
        }

        boolean isWifiDisplayScanning = this.miracastManager.isScanning();
        sLog.d("PlayerSourceManager", "no miracast device, now isWifiDisplayScanning is "
                + isWifiDisplayScanning);
        if (!isWifiDisplayScanning) {
            this.miracastManager.startScan();
        }
    };

    /**
     * Armed for 30 seconds by the Miracast connect paths. If a pending device is still recorded,
     * it is cleared first. The failure is then reported with code 7307, broadcast as event 3102
     * and shown as update 3004, and finally each listener gets onSessionError.
     */
    Runnable miracastTimeoutTask = () -> {
        ProjectionDevice deviceFound = deviceManager.getNeedConnectDevice();
        // Cleared before reporting, so getConnectionInfo and disconnectAsync no longer see the
        // abandoned attempt.
        deviceManager.setNeedConnectDevice(null);

        if (deviceFound != null) {
            reportStatusById(deviceFound.getIndication(), EProjectionProtocol.MIRACAST,
                    EStatus.CONNECT_FAILED, 7307);

            eventNotifier.broadcastEvent(
                    new ConnectionStatusEvent(3102, deviceFound, 0, EProjectionMode.MIRROR));
            eventNotifier.notifyProjectionDevUpdate(3004, deviceFound);
            eventNotifier.notifyDisplayUpdate(3004, deviceFound.getDeviceName(),
                    deviceFound.getIndication(), -1);
            for (PlayerSourceListener listener : projectionListeners) {
                listener.onSessionError(deviceFound.getDeviceName());
            }
        }
        // Stops the discovery that the connect path started, so a timed-out attempt does not leave
        // scanning running.
        if (this.miracastManager != null
                && this.miracastManager.isScanning()) {
            sLog.d("PlayerSourceManager", "miracast connect timeout, stop scan");
            this.miracastManager.stopScan();
        }
        // Also forgets a device that was waiting for another P2P connection to drop.
        connectingMiracastDevice = null;
        sLog.i("PlayerSourceManager", "mConnectionTimeoutHandler miracast connect timeout");
    };

    /**
     * Armed for 5 seconds when DLNA over LAN is restarted to reach a device. If
     * onDeviceConnectStatus has not cancelled it by then, the pending device is cleared, the push
     * is reported as failed with code 7307, and a new restart is allowed.
     */
    private Runnable dlnaTimeoutTask = () -> {
        deviceManager.setNeedConnectDevice(null);

        eventNotifier.notifyEventUpdate(2002, "EVENT_TYPE_PLAYER_MEDIA_STOP_PUSH_FAILED");
        dlnaOverLanStarting = false;

        // The failure is reported only when a target exists, and then against its DLNA part.
        if (deviceManager.getTargetDevice() != null) {
            reportDlnaStatus(deviceManager.getTargetDevice().getDlnaDevice(),
                    EStatus.CONNECT_FAILED, 7307);
        }
        sLog.i("PlayerSourceManager", "mConnectionTimeoutHandler, dlna play timeout");
    };

    /**
     * Forgets the parked connect request. It is posted 5 seconds after parking, and again right
     * after a replay or when no teardown was needed.
     */
    private Runnable clearWaitingTask = () -> {
        sLog.d("PlayerSourceManager", "clear mWaitingConnectDevice in.");
        waitingDevice = null;
        waitingPid = -1;
        waitingMode = EProjectionMode.MIRROR;
    };

    Runnable connectWaitingTask = () -> {
        sLog.d("PlayerSourceManager", "CONNECT_WAITING_DEVICE in");

        // Cancels the pending clear first, so the parked request cannot be wiped while it is being
        // replayed.
        removeCallbacksSafe(uiHandler, clearWaitingTask);
        if (waitingDevice == null) {
            sLog.d("PlayerSourceManager", "no waiting device exist.");
            return;
        }

        // Replays through handleConnectDevice with the caller package recomputed from the pid,
        // because the original package string is not stored with the request.
        handleConnectDevice(waitingPid, waitingDevice,
                Utils.getDisplayString(mContext, waitingPid), waitingMode);
        // Cleared after the replay, so a later disconnect callback does not replay the same
        // request a second time.
        postToUiHandler(clearWaitingTask);
    };

    /**
     * Posted 180 ms after a cast+ drop that DftManager did not expect; it reports the disconnect.
     */
    Runnable dfxReportTask = () -> {
        sLog.d("PlayerSourceManager", "POST_DELAYED_DFX_EVENT in");
        this.dfxReporter.reportCastPlusDisconnect();
    };

    /**
     * Listener for cast+ device events, registered with hiSightManager in init. Each callback
     * turns the event into a CASTPLUS ConnectionState for protocolStore and a status report before
     * acting on the target.
     */
    private P2pEventListener miracastListener = new P2pEventListener() {
        @Override
        public final void onConnectFail(DeviceInfo2 device, int reason) {
            sLog.d("PlayerSourceManager", "onConnectFail , reason: " + reason);
            if (device != null) {
                notifyCastPlusState(device.getIndication(), EStatus.DISCONNECTED);
                reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECT_FAILED, reason);
            }
            // Runs even for a null device. handleCastPlusConnectFail then only resets castPlusPid,
            // and only when the target has a HiSight part.
            handleCastPlusConnectFail(device, reason);
        }

        @Override
        public final void onDisconnected(DeviceInfo2 device) {
            sLog.d("PlayerSourceManager", "onDisconnected in");
            if (device != null) {
                notifyCastPlusState(device.getIndication(), EStatus.DISCONNECTED);
                reportHiSightStatus(device.getHisightDevice(), EStatus.DISCONNECTED, 0);
            }
            DeviceInfo2 peerDevice = deviceManager.getTargetDevice();
            // When the target is a HiSight device, a drop of a type-7 HiSight device clears it;
            // other device types keep the target.
            if (peerDevice != null && peerDevice.hasHisightDevice()) {
                sLog.d("PlayerSourceManager", "onDisconnected in, is hisight device");
                if (device != null && (device.getHisightDevice() != null && device.getHisightDevice().getDeviceType() == 7)) {
                    clearTargetDevice(null);
                }
            }
            // startDlnaOverLan returns early unless the DLNA stack was started over P2P, so DLNA
            // is restarted on the LAN only in that case.
            if (dlnaPlayer.isDlnaOverP2pStarted()) {
                startDlnaOverLan();
            }
            // Clearing the owner pid before the replay lets the parked request find no owned cast+
            // session in handleConnectDevice.
            castPlusPid = -1;
            // The parked request is replayed 200 ms later on the work thread.
            postDelayedToWorker(connectWaitingTask);
            if (!dfxReporter.isCastPlusReady()) {
                sLog.d("PlayerSourceManager", "onDisconnected hisight disconnect unexpected");
                postShortDelayedToWorker(dfxReportTask);
            } else {
                sLog.d("PlayerSourceManager", "onDisconnected hisight disconnect as expected(local disconnect is called or teardown msg is recv");
            }
        }

        @Override
        public final void onConnectSuccess(DeviceInfo2 device, int reason) {
            sLog.d("PlayerSourceManager", "CAST+ connected, currentTimeMillis :" + System.currentTimeMillis());
            if (device != null) {
                notifyCastPlusState(device.getIndication(), EStatus.CONNECTED);
                reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECTED, reason);
                DeviceInfo2 peerDevice = deviceManager.getTargetDevice();
                if (peerDevice instanceof HuaweiDevice) {
                    // Keeps the target's indication equal to the one the cast+ session reports, so
                    // later lookups by indication find the same device.
                    if (!Objects.equals(peerDevice.getIndication(), device.getIndication())) {
                        ((HuaweiDevice) peerDevice).setIndication(device.getIndication());
                    }
                    // When cast+ is connected over anything other than P2P, capability bit 8 is
                    // removed from the target and a 3008 device update is sent.
                    if (com.huawei.android.airsharing.hisight.connection.ConnectionManager.getInstance().getConnectInfo() != null
                            && !isLanConnectType(ConnectType.P2P)) {
                        sLog.i("PlayerSourceManager", "remove dlna over p2p capability of hwtv");
                        ((HuaweiDevice) peerDevice).removeCapability(8);
                        eventNotifier.notifyDeviceUpdate(3008, peerDevice);
                    }
                }
                // DFT details are enabled only when the connection type is P2P.
                dfxReporter.setDftInfoEnabled(isLanConnectType(ConnectType.P2P));
            }
            notifyHwTvReadyToPlay();
        }

        @Override
        public final void onConnecting(DeviceInfo2 device, int reason) {
            sLog.d("PlayerSourceManager", "CAST+ onConnecting.");
            if (device != null) {
                notifyCastPlusState(device.getIndication(), EStatus.CONNECTING);
                if (device.getHisightDevice() != null) {
                    UtilTools.notifyWirelessProjection(mContext, true);
                    reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECTING, reason);
                    // Subtypes 156 and 131 both set Wi-Fi mode 3003 here and in onPlaying, and
                    // 3004 in onPause. Other subtypes leave the mode alone.
                    if (device.getHisightDevice().getDeviceSubtype() == 156) {
                        UtilTools.setWifiMode(mContext, 3003);
                    } else if (device.getHisightDevice().getDeviceSubtype() == 131) {
                        UtilTools.setWifiMode(mContext, 3003);
                    }
                }
            }
        }

        @Override
        public final void onPlaying(DeviceInfo2 device) {
            if (device.getHisightDevice() != null) {
                sLog.i("PlayerSourceManager", "CAST+ onPlaying, currentTimeMillis :" + System.currentTimeMillis());
                reportHiSightStatus(device.getHisightDevice(), EStatus.CASTING, 0);
                UtilTools.refreshPhoneView(mContext, "CastPlusDisplay");
                if (device.getHisightDevice().getDeviceSubtype() == 156) {
                    UtilTools.setWifiMode(mContext, 3003);
                } else if (device.getHisightDevice().getDeviceSubtype() == 131) {
                    UtilTools.setWifiMode(mContext, 3003);
                }
                // When the protocol store still lists a DLNA protocol for this device,
                // removePreviousScene is called once mirroring plays again.
                EProjectionProtocol protocol = protocolStore.getProtocol(device.getIndication());
                if (protocol == EProjectionProtocol.DLNA_OVER_LAN || protocol == EProjectionProtocol.DLNA_OVER_P2P) {
                    protocolStore.removePreviousScene(device.getIndication());
                }
            }
        }

        @Override
        public final void onPause(DeviceInfo2 device) {
            if (device.getHisightDevice() != null) {
                sLog.i("PlayerSourceManager", "CAST+ onPause.");
                if (device.getHisightDevice().getDeviceSubtype() == 156) {
                    UtilTools.setWifiMode(mContext, 3004);
                } else if (device.getHisightDevice().getDeviceSubtype() == 131) {
                    UtilTools.setWifiMode(mContext, 3004);
                }
            }
        }
    };

    /**
     * Shared state sink. init hands it to dlnaPlayer and miracastManager, and notifyCastPlusState
     * calls it, so protocolStore.updateState receives connection changes from all three routes.
     * handleConnectDevice, castDisconnectAsync and isDlnaProtocol read the result back through
     * getProtocol.
     */
    P2pEventListener connectionStateCallback = new P2pEventListener() {
        @Override
        public final void onConnectionStateChanged(ConnectionState state) {
            protocolStore.updateState(state);
        }
    };

    /**
     * Media the current DLNA client pushed. It is also the monitor that guards itself and
     * pendingMediaInfo, and most accesses in this class synchronize on it.
     */
    private final PlayerMediaInfo mediaInfo = new PlayerMediaInfo();

    /**
     * Collaborator singletons are fetched when the instance is built; most of them are initialised
     * only later, by init.
     */
    DlnaControllerManager dlnaPlayer = DlnaControllerManager.getInstance();

    MiracastEngine miracastManager = MiracastEngine.getInstance();

    HwWelinkManager welinkManager = HwWelinkManager.getInstance();

    HiSightManager hiSightManager = HiSightManager.getInstance();

    private LinkSpeedManager wifiDisplayManager = LinkSpeedManager.getInstance();

    PlayerStateManager playerStateManager = PlayerStateManager.getInstance();

    DeviceConnectManager statusManager = DeviceConnectManager.getInstance();

    AuthCenter colorSetManager = AuthCenter.getInstance();

    ConnectionManager protocolStore = ConnectionManager.getInstance();

    DftManager dfxReporter = DftManager.getInstance();

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private PlayerSourceManager() {
    }

    // When a Huawei TV is the target, tells every media or audio app listener that it may play.
    void notifyHwTvReadyToPlay() {
        // Only a HuaweiDevice target triggers this. Event 2000 goes only to pids that UtilTools
        // classifies as video or music apps. The map lock is held during iteration because
        // iterating a synchronizedMap requires it.
        if (deviceManager.getTargetDevice() instanceof HuaweiDevice) {
            sLog.i("PlayerSourceManager", "hwTv connect success, ready to play");
            synchronized (listenerMap) {
                for (Map.Entry<Integer, EventListener> entry : listenerMap.entrySet()) {
                    int pid = entry.getKey();
                    if (!UtilTools.isVideoApp(mContext, pid)
                            && !UtilTools.isMusicApp(mContext, pid)) {
                        continue;
                    }
                    sendPlayerEvent(pid, 2000, null);
                }
            }
        }
    }

    /**
     * Returns the id hash of the LAN entry, else of the COAP entry. Failing both, it takes the BLE
     * hash and returns the first id from the cast+ connection manager that
     * isIdMatchingSha256Variants matches. An empty string means a null device or no match.
     */
    String getRealDeviceId(HiSightDevice device) {
        if (device == null) {
            sLog.w("PlayerSourceManager", "hisight device is null");
            return "";
        }

        Map deviceInfoMap = device.getDeviceInfo();
        DeviceInfo info = null;
        if (deviceInfoMap.containsKey(ConnectType.LAN)) {
            info = (DeviceInfo) deviceInfoMap.get(ConnectType.LAN);
        } else if (deviceInfoMap.containsKey(ConnectType.COAP)) {
            info = (DeviceInfo) deviceInfoMap.get(ConnectType.COAP);
        } else {
            sLog.i("PlayerSourceManager", "connect type is not lan or coap");
        }

        if (info != null) {
            return info.getDevIdHash();
        }

        if (deviceInfoMap.containsKey(ConnectType.BLE)) {
            info = (DeviceInfo) deviceInfoMap.get(ConnectType.BLE);
        }
        if (info != null) {
            Iterator iterator = com.huawei.android.airsharing.hisight.connection.ConnectionManager.getInstance()
                    .getDeviceIds().iterator();
            while (iterator.hasNext()) {
                String deviceId = (String) iterator.next();
                if (UtilTools.isIdMatchingSha256Variants(deviceId, info.getDevIdHash())) {
                    return deviceId;
                }
            }
        }
        sLog.w("PlayerSourceManager", "we don't find real deviceId");
        return "";
    }

    /**
     * Needs a non-empty userId and indication. The broadcast is limited to one fixed package and
     * to receivers holding the RECEIVE_BROADCAST permission.
     */
    static void jumpToSmartHome(Context context, HiSightDevice device) {
        if (context == null) {
            sLog.w("PlayerSourceManager", "jumpToSmartHome params error");
            return;
        }

        String productId = device.getUserId();
        String indication = device.getIndication();
        if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(indication)) {
            Intent intent = new Intent();
            intent.setPackage("com.huawei.hilink.framework");
            intent.setAction("com.huawei.airsharing.action.DEVICE_CASTPLUS_DISCONNECTED")
                    .putExtra("productId", productId)
                    .putExtra("uniqueId", indication);
            context.sendBroadcast(intent, "com.huawei.airsharing.permission.RECEIVE_BROADCAST");
        } else {
            sLog.e("PlayerSourceManager", "Jump smartHome productId legality is " + (productId != null)
                    + ",uniqueId legality  is " + (indication != null));
        }
    }

    /**
     * Screen-off policy, re-run through message 11; with the screen on it does nothing. Without a
     * target, the engine stops. A HuaweiDevice target is disconnected unless DLNA is connected.
     * Any other Miracast target is disconnected. A cast+ session is left alone. DLNA playback with
     * unknown time left, or at least 2 seconds left, is rechecked in 180 seconds; otherwise checks
     * repeat every 20 seconds. From a zero counter, the sixth check disconnects, 100 seconds after
     * the first.
     */
    void handleExitEngine(int exitType) {
        switch (exitType) {
            case 100001: {
                sLog.d("PlayerSourceManager", "ENGINE_EXIT_TYPE");
                if (!screenOff) {
                    sLog.d("PlayerSourceManager", "mIsScreenOff is false");
                    break;
                }
                if (!hasConnectedDevice()) {
                    sLog.d("PlayerSourceManager", "stopEngine");
                    stopEngine(null);
                    break;
                }
                DeviceInfo2 deviceInfo = getTargetDevice();
                if (deviceInfo instanceof HuaweiDevice) {
                    if (dlnaPlayer != null && dlnaPlayer.getConnectedDevice() != null) {
                        sLog.i("PlayerSourceManager", "huawei tv dlna playing now, does not disconnect.");
                        break;
                    }
                    sLog.i("PlayerSourceManager", "huawei tv miracast playing now, disconnect.");
                    disconnectAsync(android.os.Process.myPid());
                    break;
                }
                if (isMiracastDevice()) {
                    disconnectAsync(android.os.Process.myPid());
                    break;
                }
                if (hiSightManager.isConnectedOrConnecting(android.os.Process.myPid())) {
                    sLog.d("PlayerSourceManager", "cast+ playing, do anything.");
                    break;
                }
                // Example: PLAYING with leftTime 95 resets the counter and waits 180 s. PLAYING
                // with leftTime 1, or any state other than PLAYING, counts toward the limit of
                // six.
                if (transportState == ETransportState.PLAYING && (leftTime < 0 || leftTime >= 2)) {
                    exitCounter = 0;
                    scheduleExitEngine(exitType, 180000);
                    break;
                }
                sLog.d("PlayerSourceManager", "mETransportState = " + transportState + ", mLeftTime=" + leftTime);
                exitCounter++;
                if (exitCounter >= 6) {
                    exitCounter = 0;
                    disconnectAsync(android.os.Process.myPid());
                    break;
                }
                scheduleExitEngine(exitType, 20000);
                break;
            }
            default:
                break;
        }
    }

    void scheduleExitEngineDelayed(int exitType, int delayInMs) {
        scheduleExitEngine(100001, delayInMs);
    }

    void subscribeProfile(HiSightDevice device, ProfileService service) {
        List list = SubscribeInfo.newBuilder().cD(8).devId(device.getIndication()).kR();
        com.huawei.profile.a.b.c.J(mContext)
                .a(client -> subscribeDeviceProfile(list, service, (com.huawei.profile.a.b.a) client));
    }

    void clearTargetDevice(DeviceInfo2 device) {
        setTargetDevice(null);
    }

    /**
     * Resets castPlusPid whenever the target has a HiSight part. The target itself is cleared only
     * for a type-7 HiSight device failing with reason 1, 4, 5, 6, 10, 18 or 19; any other reason
     * keeps it.
     */
    void handleCastPlusConnectFail(DeviceInfo2 device, int reason) {
        DeviceInfo2 targetDevice = deviceManager.getTargetDevice();
        if (targetDevice != null && targetDevice.hasHisightDevice()) {
            sLog.d("PlayerSourceManager",
                    "onConnectFail in, is hisight device, currentTimeMillis :" + System.currentTimeMillis());
            if (device != null && device.getHisightDevice() != null
                    && device.getHisightDevice().getDeviceType() == 7
                    && (reason == 1 || reason == 5 || reason == 6 || reason == 4 || reason == 10
                    || reason == 18 || reason == 19)) {
                setTargetDevice(null);
            }
            castPlusPid = -1;
        }
    }

    /**
     * Goes through postDelayedToUi, so a repeat call restarts the delay rather than adding a
     * second timeout.
     */
    void postConnectTimeout(Runnable runnable, long delay) {
        postDelayedToUi(runnable, delay);
    }

    /**
     * Cast+ events always map to MIRROR mode and the CASTPLUS protocol in protocolStore.
     */
    void notifyCastPlusState(String indication, EStatus status) {
        ConnectionState state = new ConnectionState(indication, EProjectionMode.MIRROR,
                EProjectionProtocol.CASTPLUS, status);
        if (connectionStateCallback != null) {
            connectionStateCallback.onConnectionStateChanged(state);
        }
    }

    // Waits up to five seconds for wifi and bluetooth to come up, then scans again.
    void waitNetworkEnabled(boolean needBluetooth, boolean showUi, int pid, int scanType) {
        // Each radio that enableWifi or enableBluetooth reports it is turning on adds to the latch
        // count: 2 for Wi-Fi, 1 for bluetooth. Example: both radios off gives 3, only bluetooth
        // off gives 1, and nothing to enable gives 0, so await returns at once.
        int latchCount = 0;
        if (UtilTools.enableWifi(mContext)) {
            latchCount = 2;
        }
        if (needBluetooth && UtilTools.enableBluetooth()) {
            latchCount++;
        }
        sLog.i("PlayerSourceManager", "setWifiAndBTEnabled countDownLatchCont: " + latchCount);
        countDownLatch = new CountDownLatch(latchCount);
        try {
            // Blocks the calling thread for at most 5 seconds. On timeout or interrupt, the scan
            // is started anyway.
            countDownLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            sLog.e("PlayerSourceManager", "interruptedException happened.");
        }
        startScanWithNotice(showUi, pid, scanType);
    }

    void reportDeviceToEngine(HiSightDevice device) {
        com.huawei.b.b engineClient = new com.huawei.b.b(mContext);
        Map deviceMap = new HashMap<>(0);
        deviceMap.put("deviceId", device.getIndication());
        engineClient.a(() -> {
            boolean uploaded = engineClient.a("huawei.intent.hiplay.DEV_REPORT", "hiplay", deviceMap, null, -1L);
            sLog.d("PlayerSourceManager", "upload device info to device engine = " + uploaded);
            engineClient.disconnect();
        });
    }

    /**
     * Follows the same replace-then-post rule as the other helpers, with a 180 ms delay. Before
     * init creates workHandler, nothing is posted.
     */
    void postShortDelayedToWorker(Runnable runnable) {
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.postDelayed(runnable, 180L);
        }
    }

    /**
     * 12 is the bluetooth on state, as the log shows. It releases one count of the latch that
     * waitNetworkEnabled may be waiting on; other states are ignored.
     */
    void handleBluetoothStateChanged(int state) {
        switch (state) {
            case 12:
                sLog.i("PlayerSourceManager", "Bluetooth state changed: STATE_ON");
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a local profile keyed by the device indication, holding udid, a devType string and
     * the name. devType keeps only the last three characters of the hex form of the subtype's
     * bytes.
     */
    void putDeviceProfileLocal(HiSightDevice device) {
        DeviceProfile profile = new DeviceProfile();
        profile.setId(device.getIndication());
        Map entities = new HashMap<>();
        entities.put("udid", device.getIndication());
        String subTypeHex = Utils.toHexString(Utils.intToByteArray(device.getDeviceSubtype()));
        String devType = subTypeHex.substring(subTypeHex.length() - 3);
        sLog.i("PlayerSourceManager", "device subType to Hex is: " + devType);
        entities.put("devType", devType);
        entities.put("deviceName", device.getDeviceName());
        profile.addEntities(entities);
        profile.setBoundSource("DP_BOUND_SRC_PHONE_PLAT_BUSINESS");
        com.huawei.profile.a.b.c.J(mContext)
                .a(client -> putDeviceProfile(profile, (com.huawei.profile.a.b.a) client));
    }

    boolean isHiSightTarget() {
        DeviceInfo2 deviceInfo = getTargetDevice();
        return deviceInfo != null && deviceInfo.hasHisightDevice();
    }

    /**
     * Removes any pending exit check (message 11) before restarting the engine, so turning the
     * screen on ends the screen-off countdown.
     */
    void handleScreenOn() {
        screenOff = false;
        messageHandler.removeMessages(11);
        startEngine(null);
    }

    /**
     * Each post helper removes the same runnable before posting, so repeated calls leave one
     * pending copy and a delayed post restarts its delay. While the handler is still null, before
     * init, the runnable is dropped without notice.
     */
    private void postToEventHandler(Runnable runnable) {
        if (eventHandler != null) {
            eventHandler.removeCallbacks(runnable);
            eventHandler.post(runnable);
        }
    }

    private void postToWorkHandler(Runnable runnable) {
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
    }

    /**
     * Posts with a 200 ms delay on the work thread; used to replay parked connects after a
     * disconnect.
     */
    final void postDelayedToWorker(Runnable runnable) {
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.postDelayed(runnable, 200L);
        }
    }

    private void postToUiHandler(Runnable runnable) {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(runnable);
            uiHandler.post(runnable);
        }
    }

    private void postDelayedToUi(Runnable runnable, long delay) {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(runnable);
            uiHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * A null handler is logged instead of causing an exception.
     */
    static void removeCallbacksSafe(Handler handler, Runnable runnable) {
        if (handler == null) {
            sLog.e("PlayerSourceManager", "the current callback is null");
            return;
        }

        handler.removeCallbacks(runnable);
    }

    public final String getCallerPackage() {
        return callerPackage;
    }

    /**
     * True only for a HuaweiDevice target.
     */
    public final boolean isHwTvConnected() {
        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
        if (deviceInfo == null) {
            return false;
        } else if (deviceInfo instanceof HuaweiDevice) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the event thread and always disconnects DLNA. With stopPlayer set and a target
     * present, it may also broadcast 3102 and clear the target. setTargetDevice calls it with
     * false, which keeps it from calling setTargetDevice again.
     */
    private void handleDlnaDisconnect(boolean stopPlayer) {
        sLog.i("PlayerSourceManager",
                "handle msg dlna disconnect, handleTargetDevice: " + stopPlayer);

        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();

        dlnaPlayer.disconnect(true);
        if (stopPlayer && deviceInfo != null) {
            boolean noHwTvConnect = false;
            if (EProjectionMode.MIRROR == EProjectionMode.MIRROR) {
                // The target goes only when neither a mirror nor cast+ is still up.
                boolean castPlusConnecting = miracastStatus == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED
                        && !hiSightManager.isConnectedOrConnecting(android.os.Process.myPid());
                noHwTvConnect = castPlusConnecting;
            } else {
                noHwTvConnect = dlnaPlayer.getConnectedDevice() == null;
            }

            if (noHwTvConnect) {
                eventNotifier.broadcastEvent(
                        new ConnectionStatusEvent(3102,
                                deviceInfo.createProjectionDevice(), 0,
                                EProjectionMode.MEDIA_RESOURCE));
                setTargetDevice(null);
            }
        }

        dfxReporter.reportDailyStats();
    }

    /**
     * Reports a switch only between two known, differing protocols. Example: MIRACAST then
     * DLNA_OVER_LAN reports one switch; UNKNOW then MIRACAST reports none; MIRACAST twice reports
     * none.
     */
    private void setCurrentProtocol(String state) {
        currentProtocol = state;
        if (!currentProtocol.equals(lastProtocol)
                && !"UNKNOW".equals(lastProtocol)) {
            ReporterUtil.reportSwitchConnect(mContext, lastProtocol, currentProtocol);
        }

        lastProtocol = currentProtocol;
    }

    final boolean isKeyguardLocked() {
        if (mContext != null) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService("keyguard");
            return keyguardManager.isKeyguardLocked();
        }

        return false;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PlayerSourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerSourceManager();
        }

        sLog.d("PlayerSourceManager", "getInstance");

        return sInstance;
    }

    /**
     * A pid already present keeps its first listener. A new one is ignored until
     * unregisterListener removes the entry.
     */
    public final void registerListener(int pid, EventListener listener) {
        sLog.d("PlayerSourceManager", "registerListener in pid = " + pid);
        if (!listenerMap.containsKey(pid)) {
            listenerMap.put(pid, listener);
        }
    }

    public final void unregisterListener(int pid) {
        sLog.d("PlayerSourceManager", "unregisterListener in pid = " + pid);
        if (listenerMap.containsKey(pid)) {
            listenerMap.remove(pid);
        }
    }

    public final void setServiceHandler(Handler handler) {
        sLog.d("PlayerSourceManager", "setServiceHandle in");
        serviceHandler = handler;
    }

    /**
     * Order matters. serviceHandler must already be set, and the engines are initialised before
     * deviceManager is built on them. The event thread is created last, so posts to eventHandler
     * or workHandler before this point are dropped. initialized is set only at the very end.
     */
    public final void init(Context context) {
        sLog.d("PlayerSourceManager", "init in isInit = " + initialized);
        if (initialized) {
            sLog.d("PlayerSourceManager", "has init and return");
            return;
        }

        // Keeping the application context means the long-lived singleton does not hold on to the
        // caller's context.
        mContext = context.getApplicationContext();

        connectionSettings = CastReporter.getInstance(mContext);

        networkManager = NetworkMgr.getInstance(mContext);
        networkManager.init();
        networkManager.resetWifiLock(PlayerSourceManager.class);
        dlnaPlayer.init(context, connectionStateCallback);
        miracastManager.init(context, this, connectionStateCallback);

        networkManager.registerListener(networkCallback);

        miracastManager.addStateCallback(this);

        hiSightManager.addDeviceListener(miracastListener);

        welinkManager.init(context);

        hiSightManager.init(context, serviceCallbackHandler, serviceHandler);

        colorSetManager.init(context);
        deviceManager = new DeviceManager2(context, dlnaPlayer,
                miracastManager, welinkManager);
        deviceManager.setHiSightManager(hiSightManager);
        deviceManager.addListener(this);

        deviceDatabase = DataBaseManager.getInstance(context);

        wifiDisplayManager.init(context, deviceManager);

        // The screen counts as off when the device is not interactive or the keyguard is locked.
        screenOff = !(mContext != null ? ((PowerManager) mContext.getSystemService("power")).isInteractive() && !isKeyguardLocked() : false);

        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        if (multiUserReceiver == null && mContext != null) {
            multiUserReceiver = new ScreenReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ReflectIntent.getIntentString("ACTION_USER_SWITCHED"));
            intentFilter.addAction("android.intent.action.USER_PRESENT");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            mContext.registerReceiver(multiUserReceiver, intentFilter);
        }

        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateReceiver(this, (byte) 0);
            IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction("NETWORKMGR_NET_STATE_ACTIONFLAG");
            localBroadcastManager.registerReceiver(networkStateReceiver, networkChangeFilter);
        }

        if (mContext != null && configReceiver == null) {
            configReceiver = new ConfigChangeReceiver(this, (byte) 0);
            IntentFilter configFilter = new IntentFilter();
            configFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
            mContext.registerReceiver(configReceiver, configFilter);
        }

        playerEngine = new PowerKitUtil(context);
        miracastStatus = miracastManager.getMiracastStatus();
        // Records capability 45 for this process. Because this is the first call for the pid,
        // later calls for it cannot change the value.
        setUsingCapability(android.os.Process.myPid(), 45);
        eventThread = new HandlerThread("EventHandleThread");
        eventThread.start();
        // Both handlers share the event thread's looper, so event tasks and work tasks are
        // serialized with each other.
        eventHandler = new Handler(eventThread.getLooper());
        workHandler = new Handler(eventThread.getLooper());
        dfxReporter.init(context);

        eventNotifier.setUserAgreeDisclaimer(UtilTools.isDisclaimerAgreed(mContext));

        displayManager = new ReflectDisplayManager(mContext.getSystemService("display"));

        initialized = true;
    }

    /**
     * Undoes init in roughly reverse order. DLNA deinit is handed to the executor under
     * engineLock, so release does not wait for it. initialized is cleared before the receivers are
     * unregistered.
     */
    public final void release() {
        sLog.d("PlayerSourceManager", "destroy in");
        if (!initialized) {
            sLog.d("PlayerSourceManager", "not init, destroy failed");
            return;
        }

        if (deviceManager != null) {
            DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
            if (deviceInfo != null && deviceInfo.hasDlnaDevice()) {
                // Stops any DLNA sync to the target before the device manager is cleared.
                DlnaControllerManager.stopSync(deviceInfo.getDlnaDevice());
            }
            UtilTools.notifyWirelessProjection(mContext, false);
            deviceManager.clear();
        }

        messageHandler.removeMessages(11);

        miracastManager.removeStateCallback(this);

        hiSightManager.removeDeviceListener(miracastListener);

        networkManager.unregisterListener(networkCallback);
        miracastManager.deInit();
        HwWelinkManager.stopDiscovery();

        hiSightManager.deInit();

        wifiDisplayManager.deInit();
        colorSetManager.deinit();

        if (playerEngine != null) {
            playerEngine.unapplyResourceUse();
        }
        playerEngine = null;
        // The deinit runs on the executor while holding engineLock, so an engine start on another
        // thread waits for it to finish.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                long startTime = System.currentTimeMillis();
                synchronized (engineLock) {
                    dlnaPlayer.deinit();
                }

                long endTime = System.currentTimeMillis();
                long diff = endTime - startTime;
                sLog.d("PlayerSourceManager", "destroy duration = " + diff);
            }
        });

        networkManager.setWifiLockHeld(false);

        initialized = false;

        if (mContext != null && multiUserReceiver != null) {
            try {
                mContext.unregisterReceiver(multiUserReceiver);
            } catch (IllegalArgumentException e) {
                sLog.d("PlayerSourceManager",
                        "unRegisterMultiUserBroadcastReceiver IllegalArgumentException");
            }

            multiUserReceiver = null;
        }

        if (networkStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }

        if (mContext != null && configReceiver != null) {
            mContext.unregisterReceiver(configReceiver);
            configReceiver = null;
        }

        // playerEngine was released and nulled above, so when message 1 is handled it normally
        // only clears queued apply and release requests.
        serviceCallbackHandler.sendEmptyMessage(1);
        clsAllMediaInfo();

        // quitSafely lets tasks that are already due finish; remaining work-handler callbacks are
        // removed right after.
        if (eventThread != null) {
            boolean stopThreadSucc = eventThread.quitSafely();
            sLog.d("PlayerSourceManager", "event handle thread quit return : " + stopThreadSucc);
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        ThreadPoolManager.getInstance().cancelAll();
    }

    public final MiracastEngine getMiracastManager() {
        return miracastManager;
    }

    public final DeviceManager2 getDeviceManager() {
        return deviceManager;
    }

    public final HiSightManager getHiSightManager() {
        return hiSightManager;
    }

    /**
     * When the network is active and of type 2 or 4, message 2 is queued. In every other case,
     * except a null networkManager, the in-progress flag of startDlnaOverLan is cleared here,
     * which allows a later restart.
     */
    public final void startEngine(String protocol) {
        sLog.d("PlayerSourceManager", "startEngine serverType=" + protocol);
        if (networkManager == null) {
            sLog.w("PlayerSourceManager", "networkManager is null");
            return;
        }

        if (networkManager.isNetWorkActive()) {
            if (networkManager.getActiveNetType() == 2 ||
                    networkManager.getActiveNetType() == 4) {
                messageHandler.sendEmptyMessage(2);
                return;
            }
        }
        dlnaOverLanStarting = false;
    }

    /**
     * Starts the DLNA controller only for user 0, and only after the disclaimer was accepted.
     */
    final synchronized void startAllEngines() {
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("PlayerSourceManager", "0");
            return;
        }

        if (!UtilTools.isDisclaimerAgreed(mContext)) {
            sLog.d("PlayerSourceManager", "Need to agree disclaimer dialog first, do not start dlna engine");
            return;
        }

        sLog.d("PlayerSourceManager", "startAllEngines in");
        synchronized (engineLock) {
            dlnaPlayer.startDlna(EDlnaInitMode.DMC.toString());
        }
    }

    public final void stopEngine(String protocol) {
        sLog.d("PlayerSourceManager", "stopEngine serverType=" + protocol);
        messageHandler.sendEmptyMessage(3);
    }

    final synchronized void stopAllEngines() {
        sLog.d("PlayerSourceManager", "stopAllEngines in");

        synchronized (engineLock) {
            // The rendering check is posted to the event thread, so it may run after exitDlna
            // below has already returned.
            postToEventHandler(() -> {
                sLog.i("PlayerSourceManager", "handle msg dlna disconnect without send stop");

                if (dlnaPlayer.hasRenderingMedia()) {
                    eventNotifier.notifyEventUpdate(2002, "EVENT_TYPE_PLAYER_MEDIA_STOP_QUIT");
                }
            });
            dlnaPlayer.exitDlna();
        }

        sLog.d("PlayerSourceManager", "stopAllEngines out");
    }

    /**
     * Replaces any queued connect (message 16). The device travels in obj, the pid in arg1 and the
     * mode in the bundle under PROJECTION_MODE.
     */
    private void scheduleConnectDevice(int callingPid, DeviceInfo2 device, String callerPackage, EProjectionMode mode) {
        sLog.i("PlayerSourceManager", "scheduleConnectDevice in");

        this.callerPackage = callerPackage;

        Message msg = messageHandler.obtainMessage();
        msg.what = 16;
        msg.obj = device;
        msg.arg1 = callingPid;

        Bundle contentBundle = new Bundle();
        contentBundle.putParcelable("PROJECTION_MODE", mode);
        msg.setData(contentBundle);

        messageHandler.removeMessages(16);
        messageHandler.sendMessage(msg);
    }

    /**
     * Handles a HuaweiDevice that lacks the part the chosen protocol needs. For cast+, the device
     * is marked pending with capability 2048 and retried through message 17. For Miracast, it is
     * marked pending with capability 1, and the 30-second timeout and a scan retry are armed.
     * onDeviceConnectStatus cancels these once the part appears. Any other case connects at once.
     * The cast below expects a HuaweiDevice argument.
     */
    void connectByProtocol(DeviceInfo2 device, String callerPackage, EProjectionMode mode, EProjectionProtocol protocol) {
        sLog.d("PlayerSourceManager", "now is connecting hwTv:" + device);

        HuaweiDevice hwTv = (HuaweiDevice) device;
        if (!hwTv.hasHisightDevice() && protocol == EProjectionProtocol.CASTPLUS) {
            sLog.d("PlayerSourceManager", "wait ability of Cast+ first.");
            if (hiSightManager != null) {
                sLog.d("PlayerSourceManager", "motify activity display when trying.");
                hiSightManager.showNotifyConnecting(device);
            }

            ProjectionDevice castDev = new ProjectionDevice(hwTv.getName(),
                    hwTv.getIndication(), hwTv.getPriority(),
                    2048, 2);
            deviceManager.setNeedConnectDevice(castDev);

            this.callerPackage = callerPackage;
            final Message msg = messageHandler.obtainMessage();
            msg.what = 17;
            msg.obj = device;

            Bundle contentBundle = new Bundle();
            contentBundle.putParcelable("PROJECTION_MODE", mode);
            msg.setData(contentBundle);

            // Waits 1 second before the retry, or 10 seconds when the Miracast or DLNA part has
            // subtype 2562.
            int waitingTime = 1000;
            if (hwTv.getMiracastDevice() != null
                    && hwTv.getMiracastDevice().getDeviceSubType() == 2562) {
                waitingTime = 10000;
            } else if (hwTv.getDlnaDevice() != null
                    && hwTv.getDlnaDevice().getDeviceSubType() == 2562) {
                waitingTime = 10000;
            }

            messageHandler.removeMessages(17);
            messageHandler.sendMessageDelayed(msg, waitingTime);
        } else if (!hwTv.hasMiracastDevice() && protocol == EProjectionProtocol.MIRACAST) {
            for (PlayerSourceListener listener : sInstance.projectionListeners) {
                listener.onDeviceDisconnected(hwTv);
            }

            UtilTools.setWifiMode(mContext, 1004);

            ProjectionDevice miraDev = new ProjectionDevice(hwTv.getName(),
                    hwTv.getIndication(), hwTv.getPriority(),
                    1, 2);
            deviceManager.setNeedConnectDevice(miraDev);

            // The timeout and the scan retry are both cancelled by onDeviceConnectStatus when the
            // Miracast part shows up.
            postDelayedToUi(miracastTimeoutTask, 30000L);

            postDelayedToUi(scanRetryTask, 1000L);
        } else {
            sLog.i("PlayerSourceManager", "could not handle this case.");
            boolean connSucc = connectHwTvDevice(hwTv, callerPackage, mode, protocol);

            sLog.d("PlayerSourceManager", connSucc ? "connect huawei device success" : "connect huawei device fail");
        }
    }

    public final boolean connectWeLink(DeviceInfo2 device) {
        if (device.hasWelinkDevice()) {
            launchWeLink(mContext, "ui://welink.wirelessdisplay/home");
            return true;
        }
        return false;
    }

    /**
     * Returns false unless the device has a HiSight part. A type-7 device stops scanning and
     * becomes the target at once. Any other type is connected and its caller pid recorded in
     * castPlusPid, without setting a target here.
     */
    private boolean doCastingSync(int callingPid, DeviceInfo2 device, EProjectionMode mode) {
        if (!device.hasHisightDevice()) {
            return false;
        }

        sLog.d("PlayerSourceManager", "doCastingSync HiSight device ");
        HiSightDevice hiSightDevice = device.getHisightDevice();
        // Stamps the start time and consumes the one-shot config before the connect, so its auth
        // data apply to this attempt only.
        hiSightDevice.setStartTime(System.currentTimeMillis());
        if (configInfo != null) {
            hiSightDevice.setAuthData(configInfo.getAuthData());
            hiSightDevice.setTriggerType(configInfo.getTriggerType());
            configInfo = null;
        }
        if (hiSightDevice.getDeviceType() == 7) {
            stopScanAndReport();
            hiSightManager.connect(hiSightDevice, mode);
            setTargetDevice(device);
        } else {
            hiSightManager.connect(hiSightDevice, mode);
            castPlusPid = callingPid;
        }
        return true;
    }

    /**
     * Starts from the device's own choice for the mode. MEDIA_RESOURCE becomes DLNA_OVER_LAN when
     * cast+ is connected over LAN. Any other mode becomes MIRACAST for three listed caller
     * packages. Example: a media request while cast+ runs over P2P keeps the device's choice.
     */
    private EProjectionProtocol resolveProtocol(final int callingPid, final DeviceInfo2 device, final EProjectionMode mode) {
        EProjectionProtocol protocol = device
                .getProjectionProtocol(mode);

        if (mode == EProjectionMode.MEDIA_RESOURCE) {
            if (hiSightManager.isConnected(android.os.Process.myPid())) {
                if (com.huawei.android.airsharing.hisight.connection.ConnectionManager.getInstance().getConnectInfo() == null) {
                    sLog.w("PlayerSourceManager", "cast+ is connected, but no connect info");
                } else if (isLanConnectType(ConnectType.LAN)) {
                    sLog.i("PlayerSourceManager", "cast+ is connected on lan");
                    protocol = EProjectionProtocol.DLNA_OVER_LAN;
                }
            }
        } else {
            String callerPkgName = Utils.getDisplayString(mContext, callingPid);
            if (callerPkgName.equals("com.huawei.music")
                    || callerPkgName.equals("com.android.mediacenter")
                    || callerPkgName.equals("com.huawei.health")) {
                protocol = EProjectionProtocol.MIRACAST;
            }
        }

        return protocol;
    }

    /**
     * Checks for a live session before connecting. If one exists, the request is parked and
     * disconnectSync starts a teardown; a true result returns here, and connectWaitingTask later
     * replays the request. Example: protocolStore lists MIRACAST for target A, and a request for B
     * resolves to DLNA_OVER_LAN. disconnectMiracast runs and B is parked. When Miracast reports
     * disconnected, the replay finds no live session and connects B, unless 5 seconds passed
     * first.
     */
    final boolean handleConnectDevice(int callingPid, DeviceInfo2 deviceInfo,
                                      String callerPackage, EProjectionMode projectionMode) {
        connectStartTime = System.currentTimeMillis();

        if (deviceInfo == null) {
            sLog.w("PlayerSourceManager", "handleConnectDevice failed, target device is null");
            return false;
        }

        if (projectionMode == null) {
            sLog.w("PlayerSourceManager", "handleConnectDevice failed, projectionMode is null");
            return false;
        }

        this.callerPackage = callerPackage;

        sLog.i("PlayerSourceManager", "connectDevice in, callingPid is " + callingPid + "; mode is = " + projectionMode + "; mCallerPackage = " + this.callerPackage);
        sLog.d("PlayerSourceManager", "handleProtocolConfliction in.");

        boolean existConflict = false;

        if (deviceManager != null && hiSightManager != null
                && dlnaPlayer != null) {
            final DeviceInfo2 currentDevice = deviceManager
                    .getTargetDevice();
            EProjectionProtocol currentProtocol = null;
            boolean hasSeizingSituation = true;

            // The live protocol is chosen in this order: cast+ owned by castPlusPid, then DLNA
            // while Miracast is down, then whatever protocolStore holds for the target.
            if (hiSightManager.isConnectedOrConnecting(castPlusPid)) {
                currentProtocol = EProjectionProtocol.CASTPLUS;
            } else if (dlnaPlayer.getConnectedDevice() != null
                    && miracastStatus == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED) {
                currentProtocol = EProjectionProtocol.DLNA_OVER_LAN;
            } else if (currentDevice != null) {
                currentProtocol = protocolStore
                        .getProtocol(currentDevice.getIndication());
            } else {
                sLog.d("PlayerSourceManager", "Have no seizing situation.");
                hasSeizingSituation = false;
            }

            if (hasSeizingSituation) {
                sLog.d("PlayerSourceManager", "set mWaitingConnectDevice in, device: "
                        + deviceInfo);
                // A replay already scheduled on the work thread is cancelled, and the new request
                // replaces the parked one.
                removeCallbacksSafe(workHandler, connectWaitingTask);
                waitingDevice = deviceInfo;
                waitingPid = callingPid;
                waitingMode = projectionMode;

                sLog.d("PlayerSourceManager", "preTargetProtocol is " + currentProtocol
                        + " device");
                // The parked request lapses after 5 seconds if the old session has not finished
                // going down.
                postDelayedToUi(clearWaitingTask, 5000L);

                EProjectionProtocol targetProtocol = resolveProtocol(callingPid, deviceInfo, projectionMode);

                DeviceInfo2 targetDevice = deviceManager
                        .getTargetDevice();
                boolean isTargetDevice = targetDevice != null
                        && deviceInfo != null ? Objects.equals(targetDevice
                        .getIndication(), deviceInfo.getIndication()) : false;

                sLog.i("PlayerSourceManager", "existConflict preProtocol: " + currentProtocol + ", targetProtocol: " + targetProtocol);

                switch (targetProtocol) {
                    case CASTPLUS:
                        // A caller from the MSDP package does not preempt another MSDP session.
                        // When none is active, it tears down without sending, except over DLNA
                        // over LAN, which it leaves running.
                        if ("com.huawei.dmsdp".equalsIgnoreCase(
                                Utils.getDisplayString(mContext,
                                        callingPid))) {
                            if (castPlusPid != -1) {
                                sLog.d("PlayerSourceManager", "MSDP Conflict with another MSDP device, ignore it.");
                                existConflict = false;
                            } else {
                                if (currentProtocol != EProjectionProtocol.DLNA_OVER_LAN) {
                                    existConflict = disconnectSync(false, currentProtocol);
                                } else {
                                    existConflict = false;
                                }
                            }
                        } else {
                            existConflict = disconnectSync(true, currentProtocol);
                        }

                        break;

                    case MIRACAST:
                        // Miracast to the device already mirrored by Miracast needs no teardown;
                        // every other combination does.
                        if (currentProtocol == EProjectionProtocol.MIRACAST
                                && isTargetDevice) {
                            sLog.d("PlayerSourceManager", "MIRACAST Conflict with same device, ignore it.");
                            existConflict = false;
                        } else {
                            existConflict = disconnectSync(true, currentProtocol);
                        }

                        break;
                    case DLNA_OVER_LAN:
                    case DLNA_OVER_P2P:
                        existConflict = disconnectSync(true, currentProtocol);
                        break;

                    default:
                        sLog.i("PlayerSourceManager", "no protocol available, connect device failed");
                        existConflict = false;
                        break;
                }

                // No teardown was started, so nothing would replay the parked request. It is
                // dropped now and the connect proceeds directly below.
                if (!existConflict) {
                    postToUiHandler(clearWaitingTask);
                }
            }
        }

        if (existConflict) {
            sLog.w("PlayerSourceManager", "Conflict handler is working, wait system idled");
            return true;
        }

        EProjectionProtocol projectionProtocol = resolveProtocol(callingPid, deviceInfo, projectionMode);

        // Protocol start and code 4 are recorded before dispatch, even when dispatch then fails.
        dfxReporter.recordProtocolStart(projectionProtocol);
        dfxReporter.reportErrorCode(4);

        // HuaweiDevice targets go through connectByProtocol, which can wait for missing parts;
        // other devices connect directly. Any other protocol returns false.
        switch (projectionProtocol) {
            case CASTPLUS:
                if (deviceInfo instanceof HuaweiDevice) {
                    connectByProtocol(deviceInfo, this.callerPackage, projectionMode, projectionProtocol);
                    break;
                }
                doCastingSync(callingPid, deviceInfo, projectionMode);
                break;

            case MIRACAST:
                if (deviceInfo instanceof HuaweiDevice) {
                    connectByProtocol(deviceInfo, this.callerPackage, projectionMode, projectionProtocol);
                    break;
                }
                connectMiracast(deviceInfo, callerPackage, deviceInfo.getProjectionScene());
                break;

            case DLNA_OVER_LAN:
            case DLNA_OVER_P2P:
                connectDlna(callingPid, deviceInfo, projectionProtocol, null);
                break;

            default:
                sLog.i("PlayerSourceManager", "no protocol available, connect device failed");
                return false;
        }

        return true;
    }

    /**
     * Three outcomes. A device already reachable over the requested DLNA route connects on the
     * event thread. A LAN request for a device without a DLNA part restarts DLNA over LAN and
     * waits. A P2P request without P2P support only logs. A true result means only that the
     * request was accepted as DLNA; the work runs later.
     */
    private boolean connectDlna(final int callingPid, final DeviceInfo2 deviceInfo, final EProjectionProtocol projectionProtocol, final HwMediaInfo mediaInfo) {
        boolean successful = true;

        sLog.i("PlayerSourceManager", "connectDlna, projectionProtocol is " + projectionProtocol + ", pid is " + callingPid);
        if ((projectionProtocol == EProjectionProtocol.DLNA_OVER_LAN && deviceInfo
                .hasDlnaDevice())
                || (projectionProtocol == EProjectionProtocol.DLNA_OVER_P2P && deviceInfo
                        .isDlnaOverP2p())) {
            postToEventHandler(() -> {
                if (deviceInfo == null) {
                    sLog.w("PlayerSourceManager", "handleConnectDlna failed, because device is null.");
                    return;
                }

                dlnaConnecting = true;

                dlnaPlayer.connect(deviceInfo
                        .getDlnaDevice());

                int pid = android.os.Process.myPid();
                boolean castPlusConnecting = hiSightManager
                        .isConnectedOrConnecting(pid);

                sLog.i("PlayerSourceManager", "handleConnectDlna res = true, mCurrentDisplayState = "
                        + miracastStatus + ", castPlusConnecting = "
                        + castPlusConnecting);

                // The DLNA device becomes the target only while no mirror session is up; otherwise
                // the mirror target is kept.
                if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED
                        && !castPlusConnecting) {
                    setTargetDevice(deviceInfo);
                    sendDlnaConnectMessage(true);
                }

                // Scanning on both the Miracast and cast+ sides is stopped once DLNA is
                // connecting.
                miracastManager.stopScan();

                hiSightManager.stopDiscovery();

                ProjectionDevice target = deviceInfo.createProjectionDevice();
                eventNotifier.notifyProjectionDevUpdate(3011, target);
                eventNotifier.broadcastEventToPid(callingPid,
                        new ConnectionStatusEvent(3100, target, 0, EProjectionMode.MEDIA_RESOURCE));

                String callerPkg = Utils.getDisplayString(mContext,
                        callingPid);

                SessionInfo2 sessionInfo = new SessionInfo2();
                sessionInfo.setDeviceId(callerPkg);
                sessionInfo.setHost(Utils.getTargetPackage(callerPkg));
                sessionInfo
                        .setRemoteAddress(deviceInfo.isDlnaOverP2p() ? "DLNA_OVER_P2P"
                                : "DLNA_OVER_LAN");
                sessionInfo.setStatus(0);
                sessionInfo.setConnected(true);
                ReporterUtil.reportConnectionStatus(mContext, sessionInfo);

                dlnaConnecting = false;

                // A caller from another process gets its media pushed, if it supplied some. A call
                // from this process, or from the one excluded package, instead reports the
                // connection as established; for this process it also shows the default image and
                // the DLNA guide.
                if (callingPid != pid && !"com.huawei.filemanager.desktopinstruction".equals(callerPkg)) {
                    if (mediaInfo != null && deviceManager.getTargetDevice() != null) {
                        pushMediaInfo(callingPid, mediaInfo);
                    } else {
                        sLog.i("PlayerSourceManager", "push nothing.");
                    }
                } else {
                    if (callingPid == pid) {
                        if (deviceInfo != null) {
                            leftTime = -1;
                            dlnaPlayer.pushDefaultImage(deviceInfo.getDlnaDevice());
                        }
                        DlnaControllerManager.startDlnaGuide(mContext);
                    }
                    dlnaPlayer.notifyConnectionState(EStatus.CONNECTED);
                    reportDlnaStatus(deviceInfo.getDlnaDevice(), EStatus.CONNECTED,
                            0);

                    eventNotifier.notifyProjectionDevUpdate(3003, target);
                    eventNotifier.notifyMirrorUpdate(3003,
                            deviceInfo.getName(),
                            deviceInfo.getIndication(), 0, false);
                }
            });
        } else if (projectionProtocol == EProjectionProtocol.DLNA_OVER_LAN
                && !deviceInfo.hasDlnaDevice()) {
            // The device has no DLNA part yet. It is marked pending with capability 4, its media
            // kept in pendingMediaInfo, DLNA restarted on the LAN and the 5-second dlnaTimeoutTask
            // armed. onDeviceConnectStatus continues from here when the device shows up.
            postToEventHandler(() -> {
                sLog.i("PlayerSourceManager", "start dlna over lan in.");

                ProjectionDevice dlnaDev = new ProjectionDevice(deviceInfo.getName(),
                        deviceInfo.getIndication(), deviceInfo.getPriority(),
                        4, 2);
                deviceManager.setNeedConnectDevice(dlnaDev);
                synchronized (PlayerSourceManager.this.mediaInfo) {
                    pendingMediaInfo = mediaInfo;
                }
                startDlnaOverLan();

                postDelayedToUi(dlnaTimeoutTask, 5000L);
            });
        } else if (projectionProtocol == EProjectionProtocol.DLNA_OVER_P2P && !deviceInfo.isDlnaOverP2p()) {
            sLog.i("PlayerSourceManager",
                    "capability of dlna over p2p is remove, not start dlna over p2p");
        } else {
            sLog.i("PlayerSourceManager", "current protocol is not belong to dlna.");
            successful = false;
        }

        return successful;
    }

    /**
     * Called when DLNA playback ends. It removes the DLNA scene for the device, then acts on what
     * protocolStore reports next. An active cast+ or Miracast session takes over again without a
     * DLNA stop being sent; otherwise one more scene is removed.
     */
    private void resumeDlnaState(DeviceInfo2 device) {
        if (device == null) {
            return;
        }

        EProjectionProtocol protocol = protocolStore.getProtocol(device.getIndication());
        if (protocol == EProjectionProtocol.DLNA_OVER_LAN
                || protocol == EProjectionProtocol.DLNA_OVER_P2P) {
            protocolStore.removePreviousScene(device.getIndication());
        }

        protocol = protocolStore.getProtocol(device.getIndication());
        sLog.i("PlayerSourceManager", "after pop dlna state, current protocol is " + protocol);
        if (protocol == EProjectionProtocol.CASTPLUS
                && hiSightManager.isConnected(android.os.Process.myPid())) {
            sLog.i("PlayerSourceManager", "switch dlna to cast+, waiting resume from hwTv");
            // The switch-back is queued on messageHandler rather than run on the calling thread.
            messageHandler.post(() -> {
                if (dlnaPlayer != null) {
                    dlnaPlayer.disconnectWithoutSendStop();
                }
                setCurrentProtocol("HISIGHT");
                reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECTED, 0);
            });
        } else if (protocol == EProjectionProtocol.MIRACAST
                && miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTED) {
            sLog.i("PlayerSourceManager", "switch dlna to miracast, waiting resume from hwTv");
            messageHandler.post(() -> {
                if (dlnaPlayer != null) {
                    dlnaPlayer.disconnectWithoutSendStop();
                }
                setCurrentProtocol("MIRACAST");
                reportMiracastStatus(device.getMiracastDevice(), EStatus.CONNECTED, 0);
            });
        } else {
            sLog.i("PlayerSourceManager", "no mirror resume");
            protocolStore.removePreviousScene(device.getIndication());
        }
    }

    /**
     * Any protocol other than CASTPLUS is treated as Miracast here.
     */
    private boolean connectHwTvDevice(HuaweiDevice hwTv, String callerPackage, EProjectionMode mode, EProjectionProtocol protocol) {
        boolean connectResult = false;

        if (hwTv == null) {
            sLog.w("PlayerSourceManager", "connect huawei device, device is null");
        } else if (protocol == EProjectionProtocol.CASTPLUS) {
            connectResult = doCastingSync(android.os.Process.myPid(), hwTv, mode);
        } else {
            connectResult = connectMiracast(hwTv, callerPackage, hwTv.getProjectionScene());
        }

        return connectResult;
    }

    /**
     * Each attempt gets a fresh session id from the clock. If the Wi-Fi P2P engine is active and
     * disconnectP2pConnection accepts, the device is only remembered with a 30-second timeout, and
     * true is returned without connecting. If it declines, the connect goes ahead. The connect
     * itself runs on a DelayConnectThread seeded with the device's saved database status.
     */
    private boolean connectMiracast(DeviceInfo2 device, String callerPackage, int castScene) {
        boolean miracastStarted = false;

        if (device == null) {
            sLog.w("PlayerSourceManager", "connect miracast, device is null");
            return miracastStarted;
        } else if (device.getMiracastDevice() == null) {
            sLog.w("PlayerSourceManager", "waiting!!!--connect miracast, miracast in device is null");
            return miracastStarted;
        }

        device.setSessionId(System.currentTimeMillis());

        if (networkManager.isWifiP2pEngineActive()) {
            connectingMiracastDevice = device;
            this.callerPackage = callerPackage;
            if (miracastManager.disconnectP2pConnection()) {
                // Removing before posting restarts the 30-second window for this attempt.
                removeCallbacksSafe(uiHandler, miracastTimeoutTask);
                postDelayedToUi(miracastTimeoutTask, 30000L);
                sLog.w("PlayerSourceManager", "remove other P2P connection first.");
                miracastStarted = true;
                return miracastStarted;
            }

            sLog.w("PlayerSourceManager", "Ignore situation of P2P Network.");
        }

        sLog.d("PlayerSourceManager", "connect miracast display device:" + device);
        // The target is set before the connect thread starts, so status callbacks that arrive
        // during the connect find this device as the target.
        setTargetDevice(device);

        eventNotifier.notifyEventUpdate(3012, "");
        for (PlayerSourceListener listener : projectionListeners) {
            listener.onDeviceDisconnected(device);
        }

        int status = 0;
        if (deviceDatabase != null) {
            status = deviceDatabase.getDeviceStatus(device.getIndication());
        }

        // The saved status is read once here. 0 is used when no database exists.
        miracastTask = new DelayConnectThread(miracastManager, device,
                deviceManager, callerPackage, status, connectionSettings);
        miracastTask.setProjectionScene(castScene);
        miracastTask.setContext(mContext);
        miracastTask.start();
        miracastStarted = true;

        return miracastStarted;
    }

    public final boolean hasConnectedDevice() {
        return deviceManager != null && deviceManager.getTargetDevice() != null;
    }

    /**
     * True while a device is the target or a mirror or cast+ session is up.
     */
    public final boolean isCasting() {
        return hasConnectedDevice() || isMiracastActive();
    }

    /**
     * Matches by equals, or otherwise by identical non-null indication and name through
     * isDeviceEqual.
     */
    public final boolean isDeviceConnected(DeviceInfo2 deviceInfo) {
        boolean isConnected = false;
        if (deviceManager != null) {
            DeviceInfo2 currentConnectedDeviceInfo = deviceManager
                    .getTargetDevice();
            if (currentConnectedDeviceInfo == null || deviceInfo == null) {
                return false;
            }

            if (!currentConnectedDeviceInfo.equals(deviceInfo) && !isDeviceEqual(
                    currentConnectedDeviceInfo, deviceInfo)) {
                return false;
            }

            isConnected = true;

            sLog.d("PlayerSourceManager", "isConnected is true");
        }

        return isConnected;
    }

    /**
     * Checks run in order. Miracast connected is true for any pid. Any Miracast connect in
     * progress is false, even if another session is up. Then a cast+ session of this process
     * counts. Then a DLNA connection counts, unless pid belongs to the MSDP package. pid is used
     * only for that package check.
     */
    public final boolean isPidConnected(int pid) {
        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTED) {
            return true;
        }
        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                || miracastStatus == EMiracastStatus.EMIRACAST_STATUS_RTSP_CONNECTING
                || miracastStatus == EMiracastStatus.EMIRACAST_WAITING_CONFIRM) {
            return false;
        }
        if (hiSightManager.isConnected(android.os.Process.myPid())) {
            return true;
        }
        if (dlnaPlayer.getConnectedDevice() != null
                && !"com.huawei.dmsdp".equals(Utils.getDisplayString(mContext, pid))) {
            return true;
        }

        sLog.d("PlayerSourceManager", "isConnected return false");
        return false;
    }

    /**
     * Miracast connect states are checked first; otherwise the answer is whether hiSightManager is
     * connecting for this process.
     */
    public final boolean isDisplayConnecting() {
        sLog.d("PlayerSourceManager", "isDisplayConnecting in"
                + ", mCurrentDisplayState = " + miracastStatus);
        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                || miracastStatus == EMiracastStatus.EMIRACAST_STATUS_RTSP_CONNECTING
                || miracastStatus == EMiracastStatus.EMIRACAST_WAITING_CONFIRM) {
            return true;
        } else {
            boolean connecting = hiSightManager
                    .isConnecting(android.os.Process.myPid());
            return connecting;
        }
    }

    public final boolean isMiracastActive() {
        boolean connected = miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTED ||
                hiSightManager.isConnected(android.os.Process.myPid());
        return connected;
    }

    public final boolean pauseWifiDisplay() {
        if (miracastManager == null) {
            return false;
        }

        sLog.d("PlayerSourceManager", "pauseWifiDisplay in"
                + ", mCurrentDisplayState = " + miracastStatus);

        boolean pauseResult = miracastManager.pauseMiracast();

        return pauseResult;
    }

    public final boolean resumeWifiDisplay() {
        if (miracastManager == null) {
            return false;
        }

        sLog.d("PlayerSourceManager", "resumeWifiDisplay in"
                + ", mCurrentDisplayState = " + miracastStatus);

        boolean resumeResult = miracastManager.resumeMiracast();

        return resumeResult;
    }

    /**
     * Needs both a customized device in deviceManager and the WAITING_CONFIRM state.
     */
    public final boolean isWaitingConfirm() {
        if (deviceManager == null) {
            return false;
        }

        IeInfo projDev = deviceManager
                .getCustomizedDevice();
        boolean waiting = projDev != null
                && miracastStatus == EMiracastStatus.EMIRACAST_WAITING_CONFIRM;
        return waiting;
    }

    public final boolean isConnecting() {
        if (miracastTask != null) {
            return miracastTask.isConnecting();
        } else {
            return false;
        }
    }

    /**
     * Tears down the session of currentProtocol for handleConnectDevice. With isNeedSend false,
     * the target is cleared at once. With true, the service gets message 4 and the service time is
     * reported. It returns false only for a protocol without a teardown route, which makes the
     * caller connect immediately.
     */
    private boolean disconnectSync(boolean isNeedSend, EProjectionProtocol currentProtocol) {
        DeviceInfo2 targetDevice = deviceManager == null ? null : deviceManager
                .getTargetDevice();

        sLog.d("PlayerSourceManager", "disconnectSync in");

        disconnectWeLink();

        switch (currentProtocol) {
            case CASTPLUS:
                // Disconnects the owning caller's session when one is recorded, else the one of
                // this process.
                if (castPlusPid != -1) {
                    hiSightManager.disconnect(castPlusPid);
                } else {
                    hiSightManager
                            .disconnect(android.os.Process
                                    .myPid());
                }
                break;
            case MIRACAST:
            case DLNA_OVER_P2P:
                disconnectMiracast(true);
                break;
            case DLNA_OVER_LAN:
                // The Miracast and cast+ routes rely on their disconnect callbacks, which post
                // connectWaitingTask. This route schedules the replay itself, 200 ms after queuing
                // the disconnect on the same thread.
                postToEventHandler(() -> handleDlnaDisconnect(false));

                if (eventHandler != null) {
                    eventHandler.removeCallbacks(connectWaitingTask);
                    eventHandler.postDelayed(connectWaitingTask, 200L);
                }
                break;
            default:
                sLog.i("PlayerSourceManager", "no protocol available, disconnectSync failed");
                return false;
        }

        sLog.d("PlayerSourceManager", "disconnectSync started");

        // Without sending, the target is cleared here and the service message and timing report
        // below are skipped.
        if (!isNeedSend) {
            setTargetDevice(null);
            return true;
        }

        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(4);
        }

        Context context = mContext;
        miracastManager.getPendingCount();

        ReporterUtil.reportServiceTime(context, targetDevice, TimeTracker.elapsedSinceFirstMark());
        miracastManager.resetPendingCount(0);
        return true;
    }

    public final boolean disconnectSelf() {
        return disconnectAsync(android.os.Process.myPid());
    }

    /**
     * Order of steps: drop a pending cast+ retry. If welinkManager has an external display up,
     * reopen it and return false. Disconnect this pid's cast+ session and stop if the caller owns
     * castPlusPid. For the MSDP package, stop unless the target scene is 2 or 4. Then clear any
     * pending device, stop Miracast, cancel the timeouts and queue the DLNA disconnect, which may
     * clear the target.
     */
    public final boolean disconnectAsync(int callingPid) {
        boolean disconnected = false;

        sLog.d("PlayerSourceManager", "disconnectAsy in");

        messageHandler.removeMessages(17);

        if (welinkManager != null && HwWelinkManager.isConnectedExtDisplay()) {
            disconnectWeLink();
            return disconnected;
        }

        disconnecting = true;

        if (disconnectCastPlus(callingPid)) {
            HiSightDevice connectedDevice = hiSightManager.getConnectedDeviceSafely(callingPid);
            if (connectedDevice != null
                    && connectedDevice.getDeviceType() == 7) {
                sLog.i("PlayerSourceManager", "disconnect set target is null!");
                setTargetDevice(null);
            }
        }

        // disconnectCastPlus above leaves castPlusPid untouched, so the owner check still sees the
        // caller here.
        if (callingPid == castPlusPid) {
            sLog.i("PlayerSourceManager", "msdp disconnect finish, return directly");
            disconnected = true;
            return disconnected;
        }

        if (deviceManager == null || miracastManager == null) {
            disconnecting = false;
            return disconnected;
        }

        sLog.d("PlayerSourceManager", "disconnectAsy in, getMiraDeviceStatus = "
                + miracastManager.getMiracastStatus());
        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();

        // A call from the MSDP package reports success without touching a target whose scene is
        // neither 2 nor 4.
        if ("com.huawei.dmsdp".equals(Utils.getDisplayString(mContext, callingPid))) {
            if (deviceInfo == null
                    || (deviceInfo.getProjectionScene() != 2 && deviceInfo
                    .getProjectionScene() != 4)) {
                disconnected = true;
                return disconnected;
            }
        }

        ProjectionDevice projDev = deviceManager.getNeedConnectDevice();
        if (projDev != null) {
            // In the castDeviceType 101 flow that waits for a Miracast device, the abandoned
            // attempt is reported as disconnected by id.
            if (castDeviceType == 101 && projDev.getCapability() == 1) {
                sLog.i("PlayerSourceManager", "clearNeedConnectDevice in hiplay1.0");
                reportStatusById(projDev.getIndication(),
                        EProjectionProtocol.MIRACAST, EStatus.DISCONNECTED, 0);
            }
            deviceManager.setNeedConnectDevice(null);
            eventNotifier.notifyEventUpdate(3005, "");
            eventNotifier
                    .broadcastEvent(new ConnectionStatusEvent(3102,
                            projDev, 0, EProjectionMode.MEDIA_RESOURCE));
        }

        // Also drops any indication set through setExtendInfo or connectDevice.
        deviceManager.setIndication(null);

        if (miracastManager.getMiracastStatus() != EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED) {
            disconnectMiracast(true);
        }

        connectingMiracastDevice = null;
        removeCallbacksSafe(uiHandler, miracastTimeoutTask);
        removeCallbacksSafe(uiHandler, scanRetryTask);

        postToEventHandler(() -> handleDlnaDisconnect(true));
        disconnected = true;

        return disconnected;
    }

    /**
     * Checks up to 5 times, 100 ms apart, whether init has finished, and disconnects once it has.
     * If init does not complete within about half a second, nothing is done.
     */
    public final void disconnectAsyDelayed() {
        sLog.d("PlayerSourceManager", "disconnectAsyDelayed in");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                int index = 1;
                int count = 5;
                int i = index;
                while (i <= count) {
                    sLog.d("PlayerSourceManager", "disconnectAsyDelayed " + i + ", mIsInit=" + initialized);
                    if (initialized) {
                        disconnectSelf();
                        break;
                    } else {
                        SystemClock.sleep(100);
                        ++i;
                        continue;
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only while welinkManager reports an external display. It writes 1 to the global
     * wireless_projection_state setting and then opens the home URI through launchWeLink.
     */
    private void disconnectWeLink() {
        sLog.d("PlayerSourceManager", "disconnectWeLink in");
        if (welinkManager != null && HwWelinkManager.isConnectedExtDisplay()) {
            Settings.Global.putInt(mContext.getContentResolver(),
                    "wireless_projection_state", 1);
            launchWeLink(mContext, "ui://welink.wirelessdisplay/home");
        }
    }

    /**
     * Returns true only when pid had a connected or connecting cast+ session. The disconnecting
     * status is reported before the disconnect is requested.
     */
    public final boolean disconnectCastPlus(int callingPid) {
        boolean disconnected = false;

        if (hiSightManager != null && hiSightManager.isConnectedOrConnecting(callingPid)) {
            sLog.i("PlayerSourceManager", "start to disconnect cast plus device.");

            reportHiSightStatus(
                    hiSightManager.getConnectedDeviceSafely(callingPid),
                    EStatus.DISCONNECTING, 0);

            hiSightManager.disconnect(callingPid);

            disconnected = true;
        } else {
            sLog.i("PlayerSourceManager", "need not to disconnect cast plus device.");
        }

        return disconnected;
    }

    /**
     * Stops the delayed connect thread first, so it cannot start a new connection during teardown.
     * Returns false when the engine refused the disconnect.
     */
    private boolean disconnectMiracast(boolean needStop) {
        boolean disconnected = true;
        stopMiracastTask(true);

        if (miracastManager.disconnectMiraDevice()) {
            reportMiracastStatus(miracastManager.getActiveMiracastDevice(),
                    EStatus.DISCONNECTING, 0);
        } else {
            disconnected = false;
        }

        return disconnected;
    }

    private void stopMiracastTask(boolean stop) {
        if (miracastTask != null) {
            miracastTask.setStopped(stop);
        }
    }

    /**
     * Does nothing without a target. Otherwise it drops Miracast, notifies 2002 if DLNA was
     * rendering, and clears the target, without a DLNA stop being sent.
     */
    public final void disconnectAsyWithoutStop() {
        sLog.d("PlayerSourceManager", "disconnectAsyWithoutSendStop in");

        DeviceInfo2 deviceInfo = deviceManager == null ? null : deviceManager
                .getTargetDevice();

        if (deviceInfo == null) {
            sLog.w("PlayerSourceManager", "disconnectAsy failed device == null");
            return;
        }

        disconnectMiracast(true);

        postToEventHandler(() -> {
            sLog.i("PlayerSourceManager", "handle msg dlna disconnect without send stop");

            if (dlnaPlayer.hasRenderingMedia()) {
                eventNotifier.notifyEventUpdate(2002, "EVENT_TYPE_PLAYER_MEDIA_STOP_QUIT");
            }
        });

        setTargetDevice(null);
    }

    /**
     * The place where this class changes the target. Setting a device holds the Wi-Fi lock and
     * sends connected events, service message 9 and a resource apply (message 0). Clearing it
     * reverses these: it resets the Wi-Fi mode for a HuaweiDevice, clears media, sends
     * disconnected events and message 4, queues a DLNA disconnect and, with the screen off, an
     * immediate exit check. Event 3005 goes out only when a device was set before.
     */
    final void setTargetDevice(DeviceInfo2 deviceInfo) {
        if (deviceManager == null) {
            sLog.w("PlayerSourceManager", "setTargetDevice err, DeviceManager has not init");
            return;
        }

        synchronized (mediaInfo) {
            mediaInfo.getCurrClientPid();
        }

        DeviceInfo2 currentDevice = deviceManager.getTargetDevice();
        if (currentDevice != null && deviceInfo == null) {
            sLog.d("PlayerSourceManager",
                    "disconnect device and callback EVENT_ID_DEVICE_DISCONN_SUCC");
            eventNotifier.notifyEventUpdate(3005, "");
        }

        deviceManager.setTargetDevice(deviceInfo);
        deviceManager.notifyDevicesList();

        // Listeners are copied under the map lock, so sendPlayerEvent is called without holding
        // it.
        Map<Integer, EventListener> map = new HashMap<>(16);
        synchronized (listenerMap) {
            map.putAll(listenerMap);
        }

        if (deviceInfo != null) {
            networkManager.setWifiLockHeld(true);
            for (Map.Entry<Integer, EventListener> entry : map.entrySet()) {
                sendPlayerEvent(entry.getKey(), 2006,
                        "EVENT_TYPE_PLAYER_SERVER_UPDATE_CONNECTED");
            }

            if (serviceHandler == null) {
                sLog.e("PlayerSourceManager", "mServiceHandler is null");
            } else {
                Message msg = serviceHandler.obtainMessage();
                msg.what = 9;
                serviceHandler.sendMessage(msg);
            }

            // Marks the start of the service time that is reported when the target is cleared
            // again.
            TimeTracker.markFirstStart();
            serviceCallbackHandler.sendEmptyMessage(0);
        } else {
            UtilTools.notifyWirelessProjection(mContext, false);

            if (miracastManager != null) {
                miracastManager.getPendingCount();
                miracastManager.resetPendingCount(0);
            }

            // Only a HuaweiDevice target resets the Wi-Fi mode, first to 3002 and then to 3004.
            if (currentDevice instanceof HuaweiDevice) {
                UtilTools.setWifiMode(mContext, 3002);
                UtilTools.setWifiMode(mContext, 3004);
            }

            clsAllMediaInfo();

            ReporterUtil.reportServiceTime(mContext, currentDevice, TimeTracker.elapsedSinceFirstMark());
            networkManager.setWifiLockHeld(false);
            for (Map.Entry<Integer, EventListener> entry : map.entrySet()) {
                sendPlayerEvent(entry.getKey(), 2006,
                        "EVENT_TYPE_PLAYER_SERVER_UPDATE_DISCONNECTED");
            }

            if (serviceHandler != null) {
                serviceHandler.sendEmptyMessage(4);
            }

            // With false, the posted handleDlnaDisconnect does not clear the target again, so it
            // does not re-enter this method and post itself once more.
            postToEventHandler(() -> handleDlnaDisconnect(false));
            if (screenOff) {
                scheduleExitEngine(100001, 0);
            }
            serviceCallbackHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Requires a registered caller, a non-empty URL, a type and a name, no PC cast mode, and a
     * target. Without a DLNA connection, the caller pid is recorded and connectDlna runs with the
     * target's MEDIA_RESOURCE protocol, carrying the media. With one, the push is queued on the
     * event thread and true is returned before it runs.
     */
    public final boolean playMedia(int callingPid, HwMediaInfo mediaInfo) {
        if (mediaInfo == null || callingPid < 0
                || !listenerMap.containsKey(callingPid) || deviceManager == null) {
            sLog.w("PlayerSourceManager", "PlayMedia failed mediaInfo == null");
            return false;
        }

        if (mediaInfo.getUrl() == null
                || mediaInfo.getMediaInfoType() == null
                || mediaInfo.getName() == null) {
            sLog.w("PlayerSourceManager", "PlayMedia failed mediaInfo's, type or name is null");
            return false;
        }

        if (mediaInfo.getUrl().equals("")) {
            sLog.w("PlayerSourceManager", "PlayMedia failed mediaInfo url is null");
            return false;
        }

        if (miracastManager == null) {
            sLog.w("PlayerSourceManager", "PlayMedia failed, mMiracastManager is null");
            return false;
        }

        if (UtilTools.isPcCastMode()) {
            sLog.w("PlayerSourceManager", "current mode is PcMode, return directly");
            return false;
        }

        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();

        if (deviceInfo == null) {
            sLog.w("PlayerSourceManager", "play media failed , target device is null");
            return false;
        }

        sLog.i("PlayerSourceManager", "playMedia in, connected device is "
                + dlnaPlayer.getConnectedDevice());

        // The pid is recorded before connecting, so onDeviceConnectStatus can later read it back
        // as the client for the pending push.
        if (dlnaPlayer.getConnectedDevice() == null) {
            synchronized (this.mediaInfo) {
                this.mediaInfo.setCurrClientPid(callingPid);
            }
            return connectDlna(callingPid, deviceInfo,
                    deviceInfo.getProjectionProtocol(EProjectionMode.MEDIA_RESOURCE), mediaInfo);
        }

        postToEventHandler(() -> {
            pushMediaInfo(callingPid, mediaInfo);
            ReporterUtil.reportConnectEvent(mContext, deviceInfo, true);
        });
        return true;
    }

    /**
     * Shared entry from the connect and play paths; it always continues into handleDlnaPlay.
     */
    private void pushMediaInfo(int callingPid, HwMediaInfo mediaInfo) {
        sLog.i("PlayerSourceManager", "handle dlna play media event in.");
        synchronized (this.mediaInfo) {
            this.mediaInfo.getCurrClientPid();
        }
        mediaPending = false;
        handleDlnaPlay(callingPid, mediaInfo);
    }

    /**
     * Stops the previous sync before pushing, seeds positionInfo with the requested start position
     * and records the media as current. The push result then goes to handlePushResult.
     */
    private void handleDlnaPlay(int pid, HwMediaInfo mediaInfo) {
        sLog.i("PlayerSourceManager", "handle dlna play event in.");

        IRemoteDmrDevice connectedDevice = dlnaPlayer.getConnectedDevice();
        if (connectedDevice == null) {
            sLog.w("PlayerSourceManager", "play failed, because connectedDevice is null");
            return;
        }

        // Stopping the old sync first keeps its callbacks from mixing with the new media's
        // position and state.
        DlnaControllerManager.stopSync(connectedDevice);
        positionInfo.setRelTime(mediaInfo.getPosition());

        synchronized (this.mediaInfo) {
            this.mediaInfo.setAllMediaInfo(pid, mediaInfo, false);
            this.mediaInfo.setMimeType(mediaInfo.getMimeType());
            this.mediaInfo.setTitle(mediaInfo.getTitle());
        }

        boolean pushDlnaRst = pushMedia(pid, mediaInfo);
        handlePushResult(pid, pushDlnaRst, mediaInfo.getMediaInfoType());
    }

    /**
     * On success, the connection is reported, and a non-negative pid gets event 2001. An image
     * sets the transport state to STOPPED and, with the screen off, schedules an exit check in 180
     * seconds. The protocol switch is recorded only when a mirror session is also up. On failure,
     * the caller gets 2002 and code 7304 is reported.
     */
    private void handlePushResult(int pid, boolean result, EHwMediaInfoType mediaType) {
        IRemoteDmrDevice connectedDevice = dlnaPlayer.getConnectedDevice();
        if (connectedDevice == null) {
            sLog.w("PlayerSourceManager", "handlePushResult failed, because connectedDevice is null");
            return;
        }

        sLog.i("PlayerSourceManager", "dlna push result :" + result + ", currentTimeMillis :"
                        + System.currentTimeMillis());
        if (result) {
            dlnaPlayer.notifyConnectionState(EStatus.CONNECTED);
            reportDlnaStatus(connectedDevice, EStatus.CONNECTED, 0);
            if (pid >= 0 && connectedDevice != null) {
                // Images have no playback to follow, so the state is forced to STOPPED, which
                // handleExitEngine treats as not playing.
                if (mediaType == EHwMediaInfoType.IMAGE) {
                    transportState = ETransportState.STOPPED;

                    if (screenOff) {
                        sLog.d("PlayerSourceManager", "play image and exit engine delayed.");
                        scheduleExitEngine(100001, 180000);
                    }
                }

                if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTED
                        || hiSightManager.isConnected(android.os.Process.myPid())) {
                    setCurrentProtocol(connectedDevice
                            .isDlnaOverP2p() ? "DLNA_OVER_P2P"
                            : "DLNA_OVER_LAN");
                }

                sendPlayerEvent(pid, 2001, "EVENT_TYPE_PLAYER_MEDIA_PLAY_PUSH_SUCC");

                // Audio and video start the sync session on the executor, so the event thread is
                // not blocked while waiting for playback.
                if (EHwMediaInfoType.AUDIO.equals(mediaType)
                        || EHwMediaInfoType.VIDEO.equals(mediaType)) {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            long startTime = System.currentTimeMillis();
                            // The wait's outcome is ignored, so startSync runs even if the device
                            // never became ready.
                            new PollingWaiter() {
                                /**
                                 * Ready once the DLNA player reports its device playing.
                                 */
                                @Override
                                public final boolean isReady() {
                                    return dlnaPlayer.isPlaying();
                                }
                            }.waitUntil(3, 1000);
                            DlnaControllerManager.startSync(pid, connectedDevice, PlayerSourceManager.this,
                                    PlayerSourceManager.this);
                            // Sync state is cleared only after startSync returns; an exception
                            // skips this.
                            volumeQueried = false;
                            long endTime = System.currentTimeMillis();
                            long diff = endTime - startTime;
                            sLog.d("PlayerSourceManager", "play and sync duration = " + diff);
                        }
                    });
                }
            }
        } else {
            sendPlayerEvent(pid, 2002, "EVENT_TYPE_PLAYER_MEDIA_STOP_PUSH_FAILED");
            reportDlnaStatus(connectedDevice, EStatus.CONNECT_FAILED, 7304);
        }
    }

    /**
     * castDeviceType is reset on every call. A type-101 device with capability 1 takes the
     * scan-and-wait path: it becomes the pending device, a scan starts and the 30-second timeout
     * is armed, and true returns before any device object exists. Otherwise a DeviceInfo2 is built
     * or looked up, and the connect is queued as message 16.
     */
    public final boolean connectDevice(int pid, ConnectInfo connectInfo) {
        if (connectInfo == null || connectInfo.getProjectionDevice() == null) {
            sLog.e("PlayerSourceManager", "connInfo or projectionDevice is null");
            return false;
        }

        String pkgVersion = "";
        try {
            pkgVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 16384).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sLog.w("PlayerSourceManager", "getPackageInfo failed, no such application");
        }

        String callerPackage = Utils.getDisplayString(mContext, pid);
        sLog.i("PlayerSourceManager", "AirSharing " + pkgVersion + " connectDevice, callerPackage :" + callerPackage + ", currentTimeMillis :" + System.currentTimeMillis());

        ProjectionDevice projDevice = connectInfo.getProjectionDevice();
        castDeviceType = projDevice
                .getDeviceType() == 101 ? 101 : 0;
        // The caller of a type-101 connect is recorded as privileged with the event notifier, even
        // when the request does not take the scan path.
        if (castDeviceType == 101) {
            eventNotifier.recordPrivilegePid(pid);
            if (projDevice.getCapability() == 1) {
                reportStatusById(projDevice.getIndication(),
                        EProjectionProtocol.MIRACAST, EStatus.CONNECTING, 0);

                deviceManager.setIndication(projDevice.getIndication());
                miracastManager.setHwTvUdid(projDevice.getIndication());
                deviceManager.setNeedConnectDevice(projDevice);
                refreshDeviceList();
                miracastManager.startScan();
                removeCallbacksSafe(uiHandler, miracastTimeoutTask);
                postDelayedToUi(miracastTimeoutTask, 30000L);

                return true;
            }
        }

        DeviceInfo2 connectingDevice = createDeviceFromProjection(pid, projDevice);
        if (connectingDevice == null) {
            sLog.e("PlayerSourceManager", "connectingDevice is null");
            return false;
        }

        connectingDevice.setAppId(connectInfo.getAppId());
        connectingDevice.setProjectionScene(projDevice.getProjectionScene());

        scheduleConnectDevice(pid, connectingDevice, callerPackage, connectInfo.getProjectionMode());

        return true;
    }

    /**
     * Bit 32, or either bit of 2049 (bits 1 and 2048), selects MIRROR; anything else gives
     * MEDIA_RESOURCE. Example: capability 4 gives MEDIA_RESOURCE, while 2048 or 1 gives MIRROR.
     */
    public static EProjectionMode chooseProjectionMode(ProjectionDevice projDev) {
        EProjectionMode projMode = EProjectionMode.MEDIA_RESOURCE;

        if ((projDev.getCapability() & 32) != 0) {
            projMode = EProjectionMode.MIRROR;
        } else if ((projDev.getCapability() & 2049) != 0) {
            projMode = EProjectionMode.MIRROR;
        } else {
            sLog.i("PlayerSourceManager", "connectDevice choose app stream mode");
        }

        return projMode;
    }

    /**
     * Variant of disconnectAsync driven by the protocol store. After the same welinkManager and
     * MSDP checks and clearing any pending device, it tears down the protocol protocolStore lists
     * for the target. DLNA over P2P drops both Miracast and DLNA. Returns false without a target
     * or for an unknown protocol.
     */
    public final boolean castDisconnectAsync(int pid, ProjectionDevice projDev) {
        boolean disconnected = false;
        sLog.d("PlayerSourceManager", "castDisconnectAsy in");
        if (welinkManager != null && HwWelinkManager.isConnectedExtDisplay()) {
            disconnectWeLink();
            return disconnected;
        }

        if (deviceManager == null || miracastManager == null
                || projDev == null) {
            return disconnected;
        }

        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();

        sLog.d("PlayerSourceManager", "castDisconnectAsy in, getMiraDeviceStatus = " + miracastManager.getMiracastStatus());

        if ("com.huawei.dmsdp".equals(Utils.getDisplayString(mContext, pid))) {
            if (deviceInfo == null
                    || (deviceInfo.getProjectionScene() != 2 && deviceInfo
                    .getProjectionScene() != 4)) {
                disconnected = true;
                return disconnected;
            }
        }

        ProjectionDevice projDevice = deviceManager.getNeedConnectDevice();
        if (projDevice != null) {
            deviceManager.setNeedConnectDevice(null);
            sLog.d("PlayerSourceManager",
                    "Clear NeedConnectDevice device and callback EVENT_ID_DEVICE_DISCONN_SUCC");
            eventNotifier.notifyEventUpdate(3005, "");
            eventNotifier
                    .broadcastEvent(new ConnectionStatusEvent(3102,
                            projDevice, 0, EProjectionMode.MEDIA_RESOURCE));
        }
        removeCallbacksSafe(uiHandler, miracastTimeoutTask);
        removeCallbacksSafe(uiHandler, scanRetryTask);

        if (deviceInfo != null) {
            disconnected = true;
            EProjectionProtocol protocol = protocolStore
                    .getProtocol(deviceInfo.getIndication());

            sLog.d("PlayerSourceManager", "castDisconnectAsy protocol is: " + protocol);

            switch (protocol) {
                case CASTPLUS:
                    disconnectCastPlus(pid);
                    break;
                case MIRACAST:
                    disconnectMiracast(true);
                    break;
                case DLNA_OVER_LAN:
                    postToEventHandler(() -> handleDlnaDisconnect(true));
                    break;
                case DLNA_OVER_P2P:
                    disconnectMiracast(true);
                    postToEventHandler(() -> handleDlnaDisconnect(true));
                    break;
                default:
                    sLog.d("PlayerSourceManager", "castDisconnectAsy protocol type is invalid.");
                    disconnected = false;
                    break;
            }
        }

        return disconnected;
    }

    /**
     * A media-resource cast+ session for pid handles the play. Otherwise DLNA is used, provided
     * pid registered a media player listener; if not, pid gets error event 3600 with code 101 and
     * false is returned. The DLNA push is queued, so true only means it was accepted.
     */
    public final boolean castPlay(int pid, PlayInfo playInfo) {
        boolean playResult = false;

        if (playInfo == null) {
            sLog.e("PlayerSourceManager", "cast play fail because playInfo is null");
            return playResult;
        }

        if (isMediaResourceMode(pid)) {
            playResult = hiSightManager.castPlay(pid, playInfo);

            return playResult;
        } else if (dlnaPlayer == null) {
            sLog.e("PlayerSourceManager", "castPlay failed because mHiSightManager is null or not connected");
            return playResult;
        }

        if (!dlnaPlayer.hasListener(pid)) {
            sLog.e("PlayerSourceManager", "dlna play fail because caller has not register listener");
            ErrorInfoEvent event = new ErrorInfoEvent(3600, 101,
                    "IAidlMediaPlayerListener unregistered.");
            CallbackManager.getInstance().broadcastEventToPid(pid, event);
            return playResult;
        }

        postToEventHandler(() -> {
            reportDlnaStatus(dlnaPlayer.getConnectedDevice(), EStatus.CONNECTING, 0);
            boolean pushResult = dlnaPlayer.castPlay(pid, playInfo);
            handlePushResult(pid, pushResult, playInfo.getPlayMediaType());
        });
        playResult = true;
        return playResult;
    }

    /**
     * Routed to hiSightManager while pid has a media-resource cast+ session, else to the DLNA
     * controller, whose hasListener check gates castPlay.
     */
    public final boolean registerMediaPlayerListener(int pid, AppPlayerListener listener) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.registerMediaPlayerListener(pid, listener);
        } else if (dlnaPlayer != null) {
            return dlnaPlayer.registerMediaPlayerListener(pid, listener);
        } else {
            sLog.e("PlayerSourceManager", "registerMediaPlayerListener failed because both of mHiSightManager"
                              + "and mDlnaPlayerControllerManager are null or not connected.");
            return false;
        }
    }

    public final boolean unregisterMediaPlayerListener(int pid) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.unregisterMediaPlayerListener(pid);
        } else if (dlnaPlayer != null) {
            return dlnaPlayer.unregisterMediaPlayerListener(pid);
        } else {
            sLog.e("PlayerSourceManager", "unregisterMediaPlayerListener failed because both of mHiSightManager"
                            + "and mDlnaPlayerControllerManager are null or not connected.");
            return false;
        }
    }

    /**
     * Only media-resource cast+ sessions support this, and DLNA callers always get false.
     * previous, next, setRepeatMode, playMediaItem, setVolumeMute and updateApplication follow the
     * same rule.
     */
    public final boolean updatePlayInfo(int callingPid, PlayInfo playInfo) {
        if (playInfo == null) {
            sLog.e("PlayerSourceManager", "updatePlayInfo failed because playInfo is null");
            return false;
        }
        sLog.i("PlayerSourceManager", "updatePlayInfo in" + ", callingPid: "
                        + callingPid + ", playInfo: " + playInfo.toString());
        if (isMediaResourceMode(callingPid)) {
            return hiSightManager.updatePlayInfo(callingPid, playInfo);
        } else {
            sLog.e("PlayerSourceManager", "updatePlayInfo failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    public final boolean previous(int pid) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.previous(pid);
        } else {
            sLog.e("PlayerSourceManager", "previous failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    public final boolean next(int pid) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.next(pid);
        } else {
            sLog.e("PlayerSourceManager", "next failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    public final boolean setRepeatMode(int pid, ERepeatMode mode) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.setRepeatMode(pid, mode);
        } else {
            sLog.e("PlayerSourceManager", "setRepeatMode failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    public final boolean playMediaItem(int pid, int itemId) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.playMediaItem(pid, itemId);
        } else {
            sLog.e("PlayerSourceManager", "playMediaItem failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    /**
     * Media-resource cast+ sessions seek through hiSightManager. Otherwise the DLNA controller's
     * result is returned, and the error line below is logged in that branch too.
     */
    public final boolean seekTo(int pid, int targetPosition) {
        boolean seekResult = false;

        sLog.i("PlayerSourceManager", "seekTo in");

        if (isMediaResourceMode(pid)) {
            if (hiSightManager.castSeekTo(pid, targetPosition)) {
                sLog.i("PlayerSourceManager", "seekTo success");
                seekResult = true;
            } else {
                sLog.e("PlayerSourceManager", "seekTo failed");
            }
        } else {
            if (dlnaPlayer != null) {
                seekResult = dlnaPlayer.seek(pid, targetPosition);
            }
            sLog.e("PlayerSourceManager", "seekTo failed because both of mHiSightManager"
                            + "and mDlnaPlayerControllerManager are null or not connected.");
        }

        return seekResult;
    }

    public final boolean setVolumeMute(int pid, boolean mute) {
        sLog.i("PlayerSourceManager", "setVolumeMute in" + ", callingPid: " + pid
                        + ", isMute: " + mute);
        if (isMediaResourceMode(pid)) {
            return hiSightManager.castSetVolumeMute(pid, mute);
        } else {
            sLog.e("PlayerSourceManager", "mHiSightManager is null or hisight not connected");
            return false;
        }
    }

    /**
     * Like playMedia, but for an explicit device. If DLNA is connected to a device with a
     * different non-empty indication, that connection is dropped on the event thread and a new one
     * is made. An empty indication keeps the current connection and pushes to it. Example:
     * connected to A, play on B: disconnect A, record pid, then connectDlna to B with the media.
     */
    public final boolean playOnDevice(int pid, HwMediaInfo mediaInfo, ProjectionDevice projDev) {
        if (projDev == null) {
            sLog.w("PlayerSourceManager", "Play failed device is null");
            return false;
        }

        if (mediaInfo == null || pid < 0 || !listenerMap.containsKey(pid)) {
            sLog.w("PlayerSourceManager", "Play failed, pid is " + pid + ", mListenerMap.containsKey(pid)= " + listenerMap.containsKey(pid));
            return false;
        }

        if (mediaInfo.getUrl() == null
                || mediaInfo.getMediaInfoType() == null
                || mediaInfo.getName() == null) {
            sLog.w("PlayerSourceManager", "Play failed, mediaInfo's type or name is null");
            return false;
        }

        if (mediaInfo.getUrl().equals("")) {
            sLog.w("PlayerSourceManager", "Play failed mediaInfo url is invalid");
            return false;
        }

        if (UtilTools.isPcCastMode()) {
            sLog.w("PlayerSourceManager", "current mode is PcMode, return directly");
            return false;
        }

        DeviceInfo2 playDevice = createDeviceFromProjection(pid, projDev);
        if (playDevice == null) {
            sLog.w("PlayerSourceManager", "playDevice is null");
            return false;
        }

        boolean needToConnectDlna = false;
        sLog.i("PlayerSourceManager", "play in, connected device is "
                       + dlnaPlayer.getConnectedDevice()
                       + ", currentTimeMillis :" + System.currentTimeMillis());

        if (playDevice == null) {
            sLog.w("PlayerSourceManager", "playDevice is null in needToConnectDlna");
        } else if (dlnaPlayer.getConnectedDevice() == null) {
            needToConnectDlna = true;
        } else {
            // The indication of the live DLNA connection decides whether the request switches
            // devices or reuses the connection.
            String lastIndication = dlnaPlayer.getConnectedDevice().getIndication();
            if (!TextUtils.isEmpty(lastIndication)) {
                if (!lastIndication.equals(playDevice.getIndication())) {
                    sLog.i("PlayerSourceManager", "send DLNA_ONLY_EXECUTE_DISCONNECT message in change device scene");
                    postToEventHandler(() -> dlnaPlayer.disconnect(false));
                    needToConnectDlna = true;
                }
            }
        }

        if (needToConnectDlna) {
            synchronized (this.mediaInfo) {
                this.mediaInfo.setCurrClientPid(pid);
            }
            EProjectionProtocol projectionProtocol = playDevice
                    .getProjectionProtocol(EProjectionMode.MEDIA_RESOURCE);
            return connectDlna(pid, playDevice, projectionProtocol, mediaInfo);
        } else {
            eventNotifier.notifyEventUpdate(3013, "");
            postToEventHandler(() -> {
                handleDlnaPlay(pid, mediaInfo);
                ReporterUtil.reportConnectEvent(mContext, playDevice, true);
            });
            return true;
        }
    }

    /**
     * Refuses without a DLNA connection, or for a media type the renderer does not support. A
     * different previous pid gets 2002 because its media is being replaced. The push uses a
     * private PlayerMediaInfo copy, so later changes to the shared mediaInfo cannot affect it.
     * leftTime is reset to unknown.
     */
    private boolean pushMedia(int pid, HwMediaInfo mediaInfo) {
        boolean pushResult = false;

        sLog.d("PlayerSourceManager", "pushMedia in pid = " + pid
                        + " : position = " + mediaInfo.getPosition());

        if (dlnaPlayer.getConnectedDevice() == null) {
            sLog.w("PlayerSourceManager", "pushMedia failed, connect first");
            return pushResult;
        }

        EHwMediaInfoType mediaInfoType = mediaInfo.getMediaInfoType();
        if (!dlnaPlayer.isSupportMediaType(mediaInfoType)) {
            sLog.w("PlayerSourceManager", "pushMedia failed, sink not support "
                            + mediaInfoType);
            return pushResult;
        }

        reportDlnaStatus(dlnaPlayer.getConnectedDevice(), EStatus.CONNECTING, 0);

        // Only a positive previous pid is told; 0 or -1 means nobody was rendering.
        if (dlnaPlayer.getCurrentPid() > 0 && dlnaPlayer.getCurrentPid() != pid) {
            sendPlayerEvent(dlnaPlayer.getCurrentPid(), 2002,
                    "EVENT_TYPE_PLAYER_MEDIA_STOP_SWITCH_PUSH");
        }

        synchronized (this.mediaInfo) {
            this.mediaInfo.setAllMediaInfo(pid, mediaInfo, false);
            this.mediaInfo.setMimeType(mediaInfo.getMimeType());
            this.mediaInfo.setTitle(mediaInfo.getTitle());
        }

        PlayerMediaInfo mediaInfoCopy = new PlayerMediaInfo();
        mediaInfoCopy.setAllMediaInfo(pid, mediaInfo, false);
        mediaInfoCopy.setMimeType(mediaInfo.getMimeType());
        mediaInfoCopy.setTitle(mediaInfo.getTitle());
        DeviceInfo2 targetDevice = deviceManager.getTargetDevice();

        // Image and video-image types, and audio and video types, are pushed the same way; only
        // the protocol name for a HuaweiDevice target is recorded after each. Other types leave
        // pushResult false.
        switch (mediaInfoCopy.getCurrMediaType()) {
            case IMAGE:
            case IMAGE_VIDEO:
                pushResult = dlnaPlayer
                        .push(
                                dlnaPlayer.getConnectedDevice(),
                                mediaInfoCopy,
                                mediaInfoCopy.getCurrPosition(),
                                mediaInfoCopy.getCurrClientPid());
                if ((targetDevice instanceof HuaweiDevice)) {
                    setCurrentProtocol(targetDevice
                            .isDlnaOverP2p() ? "DLNA_OVER_P2P"
                            : "DLNA_OVER_LAN");
                }

                break;

            case AUDIO:
            case VIDEO:
                pushResult = dlnaPlayer
                        .push(
                                dlnaPlayer.getConnectedDevice(),
                                mediaInfoCopy,
                                mediaInfoCopy.getCurrPosition(),
                                mediaInfoCopy.getCurrClientPid());
                if ((targetDevice instanceof HuaweiDevice)) {
                    setCurrentProtocol(targetDevice
                            .isDlnaOverP2p() ? "DLNA_OVER_P2P"
                            : "DLNA_OVER_LAN");
                }

                break;

            default:
                sLog.i("PlayerSourceManager", "no support such mediatype");
                break;
        }

        leftTime = -1;
        ReporterUtil.reportMediaType(mContext, targetDevice,
                mediaInfoType, mediaInfo.getUrl(), pushResult);
        sLog.i("PlayerSourceManager", "pushMedia out res = " + pushResult);
        return pushResult;
    }

    /**
     * The event id becomes the message's what, and the event type and target pid travel in the
     * bundle.
     */
    final void sendPlayerEvent(int currClientPid, int eventId, String eventType) {
        Message eventMsg = messageHandler.obtainMessage();
        Bundle eventContent = new Bundle();
        eventMsg.what = eventId;
        eventContent.putString("EVENT_TYPE", eventType);
        eventContent.putInt("EVENT_CURR_PID", currClientPid);
        eventMsg.setData(eventContent);
        messageHandler.sendMessage(eventMsg);
    }

    /**
     * Ignores negative event ids or pids, and pids without a registered listener.
     */
    final synchronized void notifyEvent(int currClientPid, int eventId,
                                        String eventType) {
        if (eventId < 0 || currClientPid < 0) {
            sLog.w("PlayerSourceManager", "notifyEvent failed, eventId or currClientPid unknow");
            return;
        }

        if (listenerMap.containsKey(currClientPid)) {
            EventListener listener = listenerMap.get(currClientPid);
            if (listener != null) {
                listener.onEvent(eventId, eventType);
            }
        }
    }

    /**
     * Media state is cleared only if pid is still the current client, but the position and volume
     * caches are cleared in every case.
     */
    private void clearMediaInfoForPid(int currClientPid) {
        sLog.d("PlayerSourceManager", "clsAllInfo");

        synchronized (mediaInfo) {
            if (mediaInfo.getCurrClientPid() == currClientPid) {
                mediaInfo.clsAllMediaInfo();
            }
        }

        clearPositionAndVolume();
    }

    private void clsAllMediaInfo() {
        synchronized (mediaInfo) {
            mediaInfo.clsAllMediaInfo();
        }

        clearPositionAndVolume();
    }

    private void clearPositionAndVolume() {
        positionInfo.setTrackURI(null);
        volumeInfo.setCurrentVolume(-1);
    }

    /**
     * Converts the time string to milliseconds with ApiUtil and seeks the DLNA player to it.
     */
    public final boolean seekByTime(int pid, String targetPosition) {
        sLog.i("PlayerSourceManager", "seek in targetPosition = " + targetPosition);

        int position = ApiUtil.parseTimeToMillis(targetPosition);
        return dlnaPlayer.seek(pid, position);
    }

    /**
     * DLNA is used when protocolStore lists a DLNA protocol for the connected DLNA device;
     * otherwise a cast+ session of pid is used. False when neither applies. resume follows the
     * same routing.
     */
    public final boolean pause(int pid) {
        boolean pauseResult = false;

        sLog.i("PlayerSourceManager", "pause in");

        if (isDlnaProtocol()) {
            pauseResult = dlnaPlayer.pause(pid);
        } else if (hiSightManager != null
                && hiSightManager.isConnected(pid)) {
            if (hiSightManager.pause(pid)) {
                sLog.i("PlayerSourceManager", "pause HiSightDevice success");
                pauseResult = true;
            } else {
                sLog.e("PlayerSourceManager", "pause HiSightDevice failed");
            }
        }

        return pauseResult;
    }

    public final boolean resume(int pid) {
        boolean playResult = false;

        sLog.i("PlayerSourceManager", "resume in");

        if (isDlnaProtocol()) {
            playResult = dlnaPlayer.resume(pid);
        } else if (hiSightManager != null
                && hiSightManager.isConnected(pid)) {
            if (hiSightManager.play(pid)) {
                sLog.i("PlayerSourceManager", "resume HiSightDevice success");
                playResult = true;
            } else {
                sLog.e("PlayerSourceManager", "resume HiSightDevice failed");
            }
        }

        return playResult;
    }

    /**
     * Returns null without a DLNA connection or a known track. The cached positionInfo is replaced
     * by a player query only while its track URI is null, so onPositionChanged normally keeps it
     * current.
     */
    public final HwMediaPosition getPosition() {
        HwMediaPosition hwMediaPosition = null;
        if (dlnaPlayer.getConnectedDevice() == null) {
            sLog.w("PlayerSourceManager", "getPosition falied. playerserivce is not connected any server");
            return hwMediaPosition;
        }
        if (positionInfo.getTrackURI() == null) {
            PositionInfo playerPositionInfo = dlnaPlayer.getPosition();
            if (playerPositionInfo != null) {
                positionInfo = playerPositionInfo;
            }
        }
        if (positionInfo.getTrackURI() != null) {
            hwMediaPosition = new HwMediaPosition();
            hwMediaPosition.setRelTime(positionInfo.getRelTime());
            hwMediaPosition.setTrackDur(positionInfo.getTrackDur());
            hwMediaPosition.setTrackURI(positionInfo.getTrackURI());
            hwMediaPosition.setTrackMetaData(positionInfo
                    .getTrackMetaData());
        }
        return hwMediaPosition;
    }

    /**
     * Cast+ media sessions return the stop result directly. For DLNA, the stop is queued and true
     * is returned. The queued stop does nothing unless pid is currently rendering and a target and
     * connection still exist; it then stops, clears pid's media and resumes any mirror session.
     */
    public final boolean stop(int pid) {
        boolean stopResult = true;

        if (isMediaResourceMode(pid)) {
            if (hiSightManager.castStop(pid)) {
                sLog.i("PlayerSourceManager", "stop HiSightDevice success");
            } else {
                sLog.e("PlayerSourceManager", "stop HiSightDevice failed");
                stopResult = false;
            }
        } else {
            postToEventHandler(() -> {
                sLog.i("PlayerSourceManager", "handle msg dlna stop");
                sLog.d("PlayerSourceManager",
                        "stop in pid = " + pid + ", current rendering pid = "
                                + dlnaPlayer.getCurrentPid() + ", current rendering:"
                                + dlnaPlayer.getConnectedDevice());

                // A stop from a client that is no longer rendering is ignored, so it cannot end
                // another client's playback.
                if (dlnaPlayer.getCurrentPid() != pid) {
                    sLog.e("PlayerSourceManager", "stop fail because current rendering pid does not equal with pid");
                    return;
                }
                if (deviceManager == null) {
                    sLog.d("PlayerSourceManager", "stop failed, mDeviceManager is null");
                    return;
                }

                DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
                if (deviceInfo == null) {
                    sLog.d("PlayerSourceManager", "stop failed, deviceInfo is null");
                    return;
                }
                if (dlnaPlayer.getConnectedDevice() == null) {
                    sLog.d("PlayerSourceManager", "stop failed, renderingDev is null");
                    return;
                }
                dlnaPlayer.stopRendering();

                clearMediaInfoForPid(pid);
                resumeDlnaState(deviceInfo);
            });
        }

        return stopResult;
    }

    public final DeviceInfo2 getTargetDevice() {
        return deviceManager != null ? deviceManager.getTargetDevice()
                : null;
    }

    /**
     * A HuaweiDevice target, or any target with a DLNA part, counts as rendering.
     */
    public final boolean isRendering() {
        if (deviceManager != null) {
            DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
            if (deviceInfo == null) {
                return false;
            }
            if (deviceInfo instanceof HuaweiDevice) {
                sLog.d("PlayerSourceManager", "hwTv is rendering");
                return true;
            }
            if (deviceInfo.hasDlnaDevice()) {
                sLog.d("PlayerSourceManager", "isRendering = true");
                return true;
            }
        }
        sLog.d("PlayerSourceManager", "isRendering = false");
        return false;
    }

    /**
     * True when any listed device has a DLNA part or is a HuaweiDevice.
     */
    public final boolean hasPlayingDevice() {
        if (deviceManager == null) {
            sLog.w("PlayerSourceManager", "hasPlayer false, engine has not init");
            return false;
        }

        List deviceList = deviceManager.getDeviceList();
        if (deviceList.size() > 0) {
            Iterator iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                DeviceInfo2 deviceInfo = (DeviceInfo2) iterator.next();
                if (deviceInfo != null
                        && (deviceInfo.hasDlnaDevice() || deviceInfo instanceof HuaweiDevice)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean setVolume(int pid, int volume) {
        boolean result = false;

        sLog.i("PlayerSourceManager", "setVolume in " + volume);

        if (isMediaResourceMode(pid)) {
            if (hiSightManager.castSetVolume(pid, volume)) {
                sLog.i("PlayerSourceManager", "setVolume HiSightDevice success");
                result = true;
            } else {
                sLog.e("PlayerSourceManager", "setVolume HiSightDevice failed");
            }
        } else if (dlnaPlayer != null) {
            result = dlnaPlayer.setVolume(pid, volume);
        }
        return result;
    }

    /**
     * Queries the player until a sync volume has arrived. Returns -1 while the volume is unknown.
     */
    public final int getVolume(int pid) {
        int ret = -1;
        sLog.d("PlayerSourceManager", "getVolume in");
        if (!volumeQueried && dlnaPlayer != null) {
            VolumeInfo volumeResult = dlnaPlayer.getVolume(pid);
            if (volumeResult != null) {
                volumeInfo = volumeResult;
            }
        }
        sLog.d("PlayerSourceManager", "getVolume : " + volumeInfo.getCurrentVolume());
        if (volumeInfo.getCurrentVolume() != -1) {
            ret = volumeInfo.getCurrentVolume();
        }
        return ret;
    }

    /**
     * Runs on the work thread. It starts the DLNA engine on its own thread if needed, then does
     * one of three things: shows the disclaimer activity and stops, shows a dialog asking to turn
     * on radios, or refreshes devices. The dialog's positive button passes networkAvailable,
     * showUi, pid and scanType to PlayerSourceCallback.
     */
    public final void startScanWithNotice(boolean showUi, int pid, int scanType) {
        postToWorkHandler(() -> {
            boolean dialogShown = false;
            sLog.i("PlayerSourceManager", "handle msg start scan");
            scanInProgress = true;
            if (deviceManager == null) {
                sLog.e("PlayerSourceManager", "device manager is null");
                return;
            }

            new Thread(new Runnable() {
                @Override
                public final void run() {
                    synchronized (engineLock) {
                        // The engine start runs on a separate thread under engineLock, so the
                        // dialog and refresh logic below is not held up by it.
                        if (!dlnaPlayer.isDlnaStarted()) {
                            startEngine(null);
                        }
                    }
                }
            }).start();

            sLog.i("PlayerSourceManager", "privacy declaration in.");
            boolean declared = UtilTools.isDisclaimerAgreed(mContext);
            String callerPkg = Utils.getDisplayString(mContext, pid);
            eventNotifier.setUserAgreeDisclaimer(declared);
            // Without agreement, only callers for which shouldIndicateDisclaimer holds are sent to
            // the disclaimer activity, and the scan stops there.
            if (!declared && UtilTools.shouldIndicateDisclaimer(callerPkg, castDeviceType)) {
                eventNotifier.notifyEventUpdate(3500, "NOTICE_DIALOG_SHOW");
                messageHandler.post(() -> {
                    Intent startIntent = new Intent(mContext, DisclaimerUniformActivity.class);
                    startIntent.setFlags(335544320);
                    startIntent.putExtra("com.huawei.airsharing.extra.SCAN_DEVICE_TYPE", scanType);
                    startIntent.putExtra("com.huawei.airsharing.extra.EXTRA_CALLING_PID", pid);
                    startIntent.putExtra("com.huawei.airsharing.extra.EXTRA_CONNECT_INFO", (Parcelable) null);

                    try {
                        mContext.startActivity(startIntent);
                    } catch (ActivityNotFoundException e) {
                        sLog.e("PlayerSourceManager", "DisclaimerUniformActivityNotFoundException");
                    }
                });
                return;
            }

            sLog.i("PlayerSourceManager", "network state, wifi: "
                    + UtilTools.isWifiEnabled(mContext)
                    + ", bluetooth: "
                    + UtilTools.isBluetoothEnabled());

            String packageName = UtilTools.getProcessName(mContext, pid);
            // True when the caller is asked for both Wi-Fi and bluetooth: scan type is not 16, and
            // the caller is neither one of the listed packages nor a video app. Example: scanType
            // 16 with Wi-Fi on shows no dialog; a regular caller with bluetooth off gets the
            // combined dialog.
            boolean networkAvailable = scanType != 16
                    && !"com.huawei.filemanager.desktopinstruction".equals(packageName)
                    && !"com.huawei.desktop.explorer".equals(packageName)
                    && !UtilTools.isVideoApp(mContext, pid)
                    && !"com.huawei.health".equals(packageName)
                    && !"com.huawei.dmsdp".equals(packageName);

            String title = null;
            String description = null;
            // Combined dialog when both radios are wanted and either is off; otherwise a
            // Wi-Fi-only dialog when Wi-Fi is off.
            if (networkAvailable && !UtilTools.isWifiAndBluetoothEnabled(mContext)) {
                title = String.format(
                        Locale.ROOT,
                        mContext.getResources().getString(
                                R.string.enable_wifi_bluetooth_dialog_title),
                        mContext.getResources().getString(
                                R.string.notice_content_permisson2),
                        mContext.getResources().getString(
                                R.string.notice_content_permission));

                description = String.format(
                        Locale.ROOT,
                        mContext.getResources().getString(
                                R.string.enable_wifi_bluetooth_dialog_content),
                        mContext.getResources().getString(
                                R.string.notice_content_permisson2),
                        mContext.getResources().getString(
                                R.string.notice_content_permission));
                dialogShown = true;
            } else if (!UtilTools.isWifiEnabled(mContext)) {
                title = mContext.getString(R.string.open_wifi_1);
                description = mContext.getString(R.string.no_network_alert_3_new);
                dialogShown = true;
            }

            if (dialogShown) {
                int style = mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, style);
                builder.setTitle(title);
                builder.setMessage(description);
                builder.setPositiveButton(mContext.getString(R.string.open_wifi_confirm),
                        new PlayerSourceCallback(this, networkAvailable, showUi, pid, scanType));
                builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        sLog.d("PlayerSourceManager", "cancel enable wifi");
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setType(2003);
                alertDialog.show();
            } else {
                // Without a dialog, an MSDP caller is recorded as privileged before the refresh.
                if ("com.huawei.dmsdp".equalsIgnoreCase(callerPkg)) {
                    eventNotifier.recordPrivilegePid(pid);
                }

                eventNotifier.notifyEventUpdate(3501, "NOTICE_DIALOG_NOT_SHOW");

                deviceManager.refreshDevice(showUi, scanType);
            }
        });
    }

    /**
     * Reports found devices only when the scan ran at least 3 seconds and stored pre-scan results
     * exist, then writes back the updated results. Stopping discovery is posted to the work thread
     * either way, and true is always returned.
     */
    public final boolean stopScanAndReport() {
        if (scanInProgress) {
            scanInProgress = false;

            // Example: a scan stopped 2 seconds after the mark only logs; one stopped after 4
            // seconds goes on to the database report.
            if (TimeTracker.elapsedSinceSecondMark() < 3000L) {
                sLog.i("PlayerSourceManager", "scan time less than three seconds.");
            } else if (deviceDatabase != null) {
                Map preScanResult = deviceDatabase.getPreScanResult();
                if (preScanResult.isEmpty()) {
                    sLog.e("PlayerSourceManager", "query database error, not do dft report.");
                } else {
                    Map postScanResult = dfxReporter.reportDeviceFound(preScanResult,
                            deviceManager.getDeviceList());

                    if (!deviceDatabase.updatePreScanResult(postScanResult)) {
                        sLog.e("PlayerSourceManager", "update pre_scan_result data fail.");
                    }
                }
            }
        }

        postToWorkHandler(() -> {
            sLog.i("PlayerSourceManager", "handle msg stop scan");
            if (hiSightManager != null) {
                hiSightManager.stopDiscovery();
            }
            if (miracastManager != null) {
                miracastManager.stopScan();
            }
        });

        return true;
    }

    public final void enableDiscovery() {
        if (deviceManager != null) {
            deviceManager.enableDiscovery();
        }
    }

    public final void disableDiscovery() {
        if (deviceManager != null) {
            deviceManager.disableDiscovery();
        }
    }

    public final void clearDiscovery() {
        if (deviceManager != null) {
            deviceManager.clearDiscovery();
        }
    }

    public final void addProjectionListener(PlayerSourceListener listener) {
        projectionListeners.add(listener);
    }

    public final void removeProjectionListener(PlayerSourceListener listener) {
        projectionListeners.remove(listener);
    }

    public final void addMiracastListener(P2pEventListener listener) {
        hiSightManager.addDeviceListener(listener);
    }

    public final void removeMiracastListener(P2pEventListener listener) {
        hiSightManager.removeDeviceListener(listener);
    }

    /**
     * devType 11 is logged as the target going down; it stops any delayed Miracast connect and
     * clears the target.
     */
    @Override
    public final void onDeviceUpdate(int devType) {
        sLog.d("PlayerSourceManager", "onDeviceUpdate in devType = " + devType);

        if (deviceManager == null) {
            sLog.w("PlayerSourceManager", "hasPlayer false, engine has not init");
            return;
        }

        List deviceList = deviceManager.getDeviceList();
        if (devType == 11) {
            sLog.d("PlayerSourceManager", "onDeviceUpdate MSG_TARGET_DEVICE_DOWN in");
            stopMiracastTask(true);
            setTargetDevice(null);
        }

        deviceCount = deviceList.size();
        sLog.d("PlayerSourceManager", "onDeviceUpdate mDeviceSize = " + deviceCount);
    }

    /**
     * Late capability reports resume pending connects. Type 2048 on a HiSight device cancels the
     * cast+ retry (message 17) and connects. Type 1 on a Miracast device cancels the timeout and
     * scan retry and connects. Bits 4 or 8 on a DLNA device cancel the DLNA timeout and run
     * connectDlna with the pending media.
     */
    @Override
    public final void onDeviceConnectStatus(HuaweiDevice device, int type) {
        sLog.d("PlayerSourceManager", "onDeviceConnect, deviceType = " + type);

        if (device == null) {
            sLog.d("PlayerSourceManager", "device is null");
            return;
        }

        if (device.hasHisightDevice() && type == 2048) {
            messageHandler.removeMessages(17);
            connectByProtocol(device, null, EProjectionMode.MIRROR, EProjectionProtocol.CASTPLUS);
        } else if (device.hasMiracastDevice() && type == 1) {
            removeCallbacksSafe(uiHandler, miracastTimeoutTask);
            removeCallbacksSafe(uiHandler, scanRetryTask);
            connectByProtocol(device, null, EProjectionMode.MIRROR, EProjectionProtocol.MIRACAST);
        } else {
            sLog.d("PlayerSourceManager", "device is not hisight or miracast");
            if (device.hasDlnaDevice() && (type & 0xc) != 0) {
                int callingPid;
                synchronized (mediaInfo) {
                    callingPid = mediaInfo.getCurrClientPid();
                }

                removeCallbacksSafe(uiHandler, dlnaTimeoutTask);

                EProjectionProtocol protocol;

                // Example: type 12 has bit 8 and goes over P2P; type 4 goes over LAN.
                if ((type & 8) != 0) {
                    protocol = EProjectionProtocol.DLNA_OVER_P2P;
                } else {
                    protocol = EProjectionProtocol.DLNA_OVER_LAN;
                }

                PlayerMediaInfo mediaInfoTemplate = mediaInfo;
                synchronized (mediaInfoTemplate) {
                    connectDlna(callingPid, device, protocol, pendingMediaInfo);
                }
            }
        }
    }

    @Override
    public final void onDevUpdate(MiraCastDisplay disp, EDevUpdateType devType) {
    }

    /**
     * Entry for Miracast engine state changes. miracastStatus is updated after each handler runs,
     * so handlers still see the previous state.
     */
    @Override
    public final void onStatusChanged(MiraCastDisplay disp, EMiracastStatus status) {
        sLog.d("PlayerSourceManager", "onConnectStatus, " + "preState=" + miracastStatus
                + ", curState=" + status);
        switch (status) {
            case EMIRACAST_STATUS_CONNECTING:
                handleMiracastConnecting(disp);
                miracastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTING;
                break;

            case EMIRACAST_STATUS_CONNECTED:
                handleMiracastConnected(disp);
                miracastStatus = EMiracastStatus.EMIRACAST_STATUS_CONNECTED;
                break;

            // A disconnect while connecting or confirming is first reported as a failure. Then a
            // Miracast target is cleared, DLNA is restarted on the LAN if it was on P2P, the
            // protocol history is reset, and the parked connect is replayed after 200 ms.
            case EMIRACAST_STATUS_DISCONNECTED: {
                sLog.d("PlayerSourceManager", "handleDisconnected in, currentTimeMillis :" + System.currentTimeMillis());
                if (deviceManager == null) {
                    miracastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
                } else {
                    DeviceInfo2 targetDevice = deviceManager
                            .getTargetDevice();
                    handleMiracastConnectFailed(disp, targetDevice);

                    sLog.d("PlayerSourceManager", "targetDevice = " + (targetDevice == null ? "null" : targetDevice));
                    // Only a target with a Miracast part is cleared here, so a DLNA or cast+
                    // target survives a Miracast drop.
                    if (targetDevice != null && targetDevice.hasMiracastDevice()) {
                        stopMiracastTask(true);
                        setTargetDevice(null);
                    }

                    if (deviceManager
                            .getCustomizedDevice() != null) {
                        deviceManager.setCustomizedDevice(null);
                    }

                    if (dlnaPlayer.isDlnaOverP2pStarted()) {
                        startDlnaOverLan();
                    }

                    reportMiracastStatus(disp, EStatus.DISCONNECTED, 0);
                    // Both names are reset, so the next protocol set is not reported as a switch.
                    currentProtocol = "UNKNOW";
                    lastProtocol = currentProtocol;

                    postDelayedToWorker(connectWaitingTask);
                }
                miracastStatus = EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
                dfxReporter.reportDailyStats();
                break;
            }

            case EMIRACAST_STATUS_RTSP_CONNECTING:
                handleRtspConnecting(disp);
                break;

            // The confirmation request goes to listeners only when the device has no saved
            // database status (0); otherwise the state is not recorded.
            case EMIRACAST_WAITING_CONFIRM: {
                int deviceStatus = 0;
                if (deviceDatabase != null && disp != null) {
                    deviceStatus = deviceDatabase.getDeviceStatus(disp.getIndication());
                }
                sLog.d("PlayerSourceManager", "EMIRACAST_WAITING_CONFIRM, status=" + deviceStatus);

                if (deviceManager != null && deviceStatus == 0) {
                    for (PlayerSourceListener listener : projectionListeners) {
                        sLog.d("PlayerSourceManager", "EMIRACAST_WAITING_CONFIRM, has verificationCode: "
                                + (verificationCode != null));
                        listener.onSessionEvent(deviceManager.getTargetDevice(), verificationCode);
                    }
                    miracastStatus = EMiracastStatus.EMIRACAST_WAITING_CONFIRM;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Records the connection with a timestamp. A saved status of 1 is kept; any other is replaced
     * by connectMode. Example: saved 0 with connectMode 2 stores 2, and saved 1 stores 1. Then
     * link details, success events and the DFX session are reported, and for a HuaweiDevice target
     * the current media client is told it may play.
     */
    private void handleMiracastConnected(MiraCastDisplay disp) {
        sLog.d("PlayerSourceManager", "handleConnected in");

        if (deviceManager == null) {
            sLog.e("PlayerSourceManager", "device manager is null!");
            return;
        }

        if (!Utils.IS_PC_MODE) {
            sendDlnaConnectMessage(false);
        }

        String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));

        if (disp != null && deviceDatabase != null) {
            int status = deviceDatabase.getDeviceStatus(disp.getIndication());
            sLog.d("PlayerSourceManager", "miracast device connection success, lastConnTime is " + nowTime);

            if (status != 1) {
                status = connectMode;
            }

            ErrorInfo errInfo = new ErrorInfo(disp.getDeviceName(),
                    disp.getIndication(), nowTime, status);

            deviceDatabase.addOrUpdateConnectionRcd(errInfo);
        }

        // Passes the remote address and the frequency band of the P2P channel to the link speed
        // manager.
        if (wifiDisplayManager != null && miracastManager != null) {
            wifiDisplayManager.setP2pLinkInformation(miracastManager.getRemoteIp(),
                    WifiBandUtil.getFrequencyBand(miracastManager.getTargetChannel()));
        }

        if (deviceManager.getCustomizedDevice() != null) {
            deviceManager.setCustomizedDevice(null);
        }

        reportMiracastStatus(disp, EStatus.CONNECTED, 0);

        DeviceInfo2 currentConnectedDevice = deviceManager.getTargetDevice();
        if (currentConnectedDevice == null) {
            return;
        }

        eventNotifier.notifyProjectionDevUpdate(3003, currentConnectedDevice.createProjectionDevice());
        eventNotifier.notifyDisplayUpdate(3003,
                currentConnectedDevice.getName(), currentConnectedDevice.getIndication(), 0);
        sLog.d("PlayerSourceManager",
                "connect to "
                        + ApiUtil.anonymize(currentConnectedDevice
                        .getName())
                        + ", duration is "
                        + (System.currentTimeMillis() - connectStartTime)
                        + "ms.");

        for (PlayerSourceListener listener : projectionListeners) {
            listener.onSessionReset();
        }

        if (miracastManager == null) {
            sLog.e("PlayerSourceManager", "miracast manager is null!");
        } else {
            String callerPkg = Utils.getTargetPackage(callerPackage);

            SessionInfo2 sessionInfo = new SessionInfo2();
            if (currentConnectedDevice != null) {
                sessionInfo.setEndTime(currentConnectedDevice.getSessionId());
            }
            sessionInfo.setConnected(true);
            sessionInfo.setHost(callerPkg);
            sessionInfo.setDeviceId(callerPackage);
            sessionInfo.setRemoteAddress("MIRACAST");
            sessionInfo.setStatus(miracastManager.getUibcCapability());
            sessionInfo.setSecure(
                    currentConnectedDevice instanceof HuaweiDevice);
            ReporterUtil.reportConnectionStatus(mContext, sessionInfo);

            setCurrentProtocol("MIRACAST");
        }

        int callingPid;
        synchronized (mediaInfo) {
            callingPid = mediaInfo.getCurrClientPid();
        }

        if (currentConnectedDevice instanceof HuaweiDevice) {
            sLog.d("PlayerSourceManager", "hwTv miracast connect success, ready to play");
            sendPlayerEvent(callingPid, 2000, null);
        }
    }

    /**
     * Listeners get onDeviceDisconnected for the target, or for a device built from disp when
     * there is none. Scanning then stops and UtilTools.notifyWirelessProjection is called with
     * true.
     */
    private void handleMiracastConnecting(MiraCastDisplay disp) {
        sLog.d("PlayerSourceManager", "handleConnecting in");

        if (deviceManager != null) {
            for (PlayerSourceListener listener : projectionListeners) {
                listener.onDeviceDisconnected(
                        deviceManager.getTargetDevice() != null ? deviceManager
                                .getTargetDevice() : new DeviceInfo2(
                                disp));
            }
        }

        if (miracastManager != null) {
            miracastManager.stopScan();
        }

        UtilTools.notifyWirelessProjection(mContext, true);

        reportMiracastStatus(disp, EStatus.CONNECTING, 0);
    }

    /**
     * Listeners get onDeviceConnected and update 3007 goes out, for the target or for a device
     * built from disp. Nothing happens without a display.
     */
    private void handleRtspConnecting(MiraCastDisplay disp) {
        if (deviceManager != null) {
            if (disp == null) {
                sLog.w("PlayerSourceManager", "handleRtspConnecting failed, because info is null.");
                return;
            }

            DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
            for (PlayerSourceListener listener : projectionListeners) {
                sLog.d("PlayerSourceManager", "EMIRACAST_STATUS_RTSP_CONNECTING");
                listener.onDeviceConnected(deviceInfo != null ? deviceInfo : new DeviceInfo2(disp));
            }
            ProjectionDevice target = deviceInfo != null ? deviceInfo
                    .createProjectionDevice() : new ProjectionDevice(
                    disp.getDeviceName(), disp.getIndication(), 0, 1,
                    disp.getDeviceType());
            eventNotifier.notifyProjectionDevUpdate(3007, target);
        }
    }

    /**
     * Shows the channel-conflict dialog. Agreeing acts only while the target still has a Miracast
     * part: it asks the engine to start the device activity later for the caller package, and
     * disconnects this process.
     */
    @Override
    public final void onReady() {
        final String callerPackage = miracastManager.getCastOperation();

        sLog.d("PlayerSourceManager", "pop dialog, callerPackage:" + callerPackage);
        int style = mContext.getResources().getIdentifier(
                "androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, style);
        builder.setTitle(R.string.app_name_2_new);
        builder.setMessage(R.string.dialog_mira_reconnect_channel_conflict);
        builder.setPositiveButton(R.string.button_mira_reconnect_agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        DeviceInfo2 device = deviceManager.getTargetDevice();
                        if (device != null && device.hasMiracastDevice()) {
                            sLog.d("PlayerSourceManager", "choose continue");
                            miracastManager.startDeviceActivityLater(true, callerPackage);
                            disconnectSelf();
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                sLog.d("PlayerSourceManager", "choose cancel");
            }
        });
        AlertDialog wifiChannelConflictDialog = builder.create();
        sLog.d("PlayerSourceManager", "wifiChannelConflictDialog="
                + wifiChannelConflictDialog);
        wifiChannelConflictDialog.getWindow().setType(2003);
        wifiChannelConflictDialog.show();
    }

    @Override
    public final void onDeviceListFlush(boolean isFind) {
        sLog.d("PlayerSourceManager", "onDeviceListFlush");

        for (PlayerSourceListener listener : projectionListeners) {
            listener.onStoppedChanged(isFind);
        }
    }

    @Override
    public final void onStartDlnaOverP2pStack() {
        sLog.i("PlayerSourceManager", "capability of dlna over p2p is remove, not start dlna over p2p");
    }

    @Override
    public final void onStopDlnaOverP2pStack() {
        sLog.i("PlayerSourceManager", "miracast connect failed.");
        startDlnaOverLan();
    }

    @Override
    public void onFailed(ESyncFailedType failedType, SyncFaildMessage failedMessage) {
        sLog.d("PlayerSourceManager", "onFailed in");
    }

    @Override
    public void onMediaChanged(MediaInfo info) {
        sLog.d("PlayerSourceManager", "onMediaChanged in");

        dlnaPlayer.onMediaChanged();
    }

    /**
     * Both times are parsed to seconds. A zero duration with zero position is ignored. A position
     * beyond a known duration updates only the track fields and keeps the old position. Otherwise
     * the update is stored and, unless the DLNA controller consumes it, checked for being grabbed.
     * Example: duration 180 s and position 179 s give leftTime 1.
     */
    @Override
    public void onPositionChanged(PositionInfo posInfo) {
        if (posInfo == null) {
            sLog.w("PlayerSourceManager", "position is null, return directly.");
            return;
        }

        int realTime = ApiUtil.parseTimeToSeconds(posInfo.getRelTime());
        int trackDuration = ApiUtil
                .parseTimeToSeconds(posInfo.getTrackDur());

        if (trackDuration == 0 && realTime == 0) {
            sLog.w("PlayerSourceManager", "trackDuration is 0, it is invalid, realTime is 0.");
            return;
        }

        if (trackDuration != 0 && realTime > trackDuration) {
            positionInfo
                    .setTrackDur(posInfo.getTrackDur());
            positionInfo
                    .setTrackMetaData(posInfo.getTrackMetaData());
            positionInfo.setTrackURI(posInfo.getTrackURI());

            return;
        }

        positionInfo = posInfo;

        // When the controller handles the update itself, the grab check and leftTime update below
        // are skipped.
        if (dlnaPlayer.notifyPositionChanged(posInfo)) {
            return;
        }

        int trackDur = ApiUtil.parseTimeToSeconds(positionInfo
                .getTrackDur());
        int relTime = ApiUtil.parseTimeToSeconds(positionInfo
                .getRelTime());

        String mediaURI = posInfo.getTrackURI();
        String activeInfo = NetworkMgr.getInstance(
                mContext).getActiveInfo();

        PlayerMediaInfo mediaInfoType = new PlayerMediaInfo();
        synchronized (mediaInfo) {
            mediaInfoType.setUrl(mediaInfo.getUrl());
        }

        boolean isMediaStop = false;
        // A remote URL differing from ours, or a local file whose URI lacks our active network
        // info, counts as grabbed; it sends 2002 and disconnects. Without a URI or network info,
        // nothing counts as grabbed.
        if (mediaURI != null && activeInfo != null) {
            if (!mediaInfoType.isLocalFile()
                    || mediaURI.contains(activeInfo)) {
                if (!mediaInfoType.isLocalFile()) {
                    if (!mediaURI.equals(mediaInfoType.getUrl())) {
                        isMediaStop = true;
                    }
                }
            } else {
                isMediaStop = true;
            }
        }

        if (isMediaStop) {
            sLog.d("PlayerSourceManager", "media stop grabed");

            if (dlnaPlayer.getCurrentPid() > 0) {
                sendPlayerEvent(
                        dlnaPlayer.getCurrentPid(),
                        2002,
                        "EVENT_TYPE_PLAYER_MEDIA_STOP_GRABED");
            }
            disconnectAsync(android.os.Process.myPid());
        } else {
            if (dlnaPlayer.getCurrentPid() > 0) {
                sendPlayerEvent(
                        dlnaPlayer.getCurrentPid(),
                        2004,
                        null);
            }
            leftTime = trackDur - relTime;
            sLog.d("PlayerSourceManager", "onPositionChanged, trackDuration - realTime = "
                            + leftTime);
        }
    }

    /**
     * PLAYING applies a pending seek and sends 2001. PAUSED sends 2003. STOPPED sends 2002, as
     * grabbed or finished. Outside buffering and pause, a stop, or a leftTime between 0 and 2
     * seconds, hands the display back through resumeDlnaState and clears the media. A grab also
     * disconnects.
     */
    @Override
    public void onTransportStateChanged(TransportStateInfo stateInfo) {
        if (stateInfo == null) {
            return;
        }

        int eventId = 0;
        String eventType = null;

        transportState = stateInfo.getTransportState();
        sLog.i("PlayerSourceManager", "onTransportStateChanged = " + transportState);
        switch (transportState) {
            case PLAYING:
                if (dlnaPlayer.hasPushUrl()) {
                    sLog.i("PlayerSourceManager", "seek when play state to PLAYING");
                    seekByTime(dlnaPlayer.getCurrentPid(),
                            dlnaPlayer.getPushUrl());
                    dlnaPlayer.clearPushUrl();
                }

                eventId = 2001;
                eventType = "EVENT_TYPE_PLAYER_MEDIA_PLAY_PLAYSTART";
                break;

            case STOPPED:
                sLog.i("PlayerSourceManager", "onTransportStateChanged state stop mLeftTime = " + leftTime);

                // Example: leftTime 30 with position 45 s is grabbed and disconnects; leftTime 30
                // with position 0 and a track is finished; leftTime 1 is finished.
                if (leftTime > 2) {
                    int realTime = ApiUtil.parseTimeToSeconds(positionInfo
                            .getRelTime());
                    if (realTime == 0 && positionInfo.getTrackURI() != null) {
                        sLog.d("PlayerSourceManager", "onTransportStateChanged state stop finish");
                        eventId = 2002;
                        eventType = "EVENT_TYPE_PLAYER_MEDIA_STOP_PLAYFINISH";
                    } else {
                        sLog.d("PlayerSourceManager", "onTransportStateChanged state mLeftTime, realTime =" + realTime);
                        eventId = 2002;
                        eventType = "EVENT_TYPE_PLAYER_MEDIA_STOP_GRABED";
                    }
                } else {
                    eventId = 2002;
                    eventType = "EVENT_TYPE_PLAYER_MEDIA_STOP_PLAYFINISH";
                    sLog.d("PlayerSourceManager", "onTransportStateChanged, trackDuration - realTime = "
                                    + leftTime);
                }
                break;

            case PAUSED_PLAYBACK:
                eventId = 2003;
                break;

            default:
                sLog.w("PlayerSourceManager", "onTransportStateChanged unknow state="
                                + stateInfo.getTransportState());
                break;
        }

        // The controller hears of every state, including ones that raise no event here.
        dlnaPlayer.notifyStateChanged(transportState);

        if (eventId > 0 && dlnaPlayer.getCurrentPid() > 0) {
            sendPlayerEvent(dlnaPlayer.getCurrentPid(), eventId, eventType);
        }

        // Example: PLAYING with leftTime 1 resumes the mirror like a stop; PLAYING with leftTime
        // 40 does not.
        if (stateInfo.getTransportState() != ETransportState.BUFFERING
                && stateInfo.getTransportState() != ETransportState.PAUSED_PLAYBACK) {
            boolean isResume = stateInfo.getTransportState() != null && (stateInfo
                    .getTransportState() == ETransportState.STOPPED || (leftTime > 0 && leftTime < 2));

            if (isResume) {
                if (deviceManager != null) {
                    DeviceInfo2 deviceInfo = deviceManager
                            .getTargetDevice();
                    if (deviceInfo != null) {
                        resumeDlnaState(deviceInfo);
                        DlnaControllerManager.stopSync(deviceInfo.getDlnaDevice());
                    }
                }

                clearMediaInfoForPid(stateInfo.getPid());
            }

            if (eventId == 2002
                    && "EVENT_TYPE_PLAYER_MEDIA_STOP_GRABED".equals(eventType)) {
                disconnectAsync(android.os.Process.myPid());
            }
        }
    }

    /**
     * Caches the volume and marks it as received, so getVolume stops querying. The current client
     * gets event 2008.
     */
    @Override
    public void onVolumeChanged(VolumeInfo volumeInfo) {
        if (volumeInfo == null) {
            return;
        }

        sLog.d("PlayerSourceManager", "onVolumeChanged in, volume = "
                + volumeInfo.getCurrentVolume());

        this.volumeInfo = volumeInfo;
        volumeQueried = true;

        if (dlnaPlayer.getCurrentPid() > 0) {
            sendPlayerEvent(dlnaPlayer.getCurrentPid(), 2008, null);

            dlnaPlayer.notifyVolumeChanged(volumeInfo);
        }
    }

    /**
     * At most one exit check is queued: the previous one is removed, so each call restarts the
     * delay.
     */
    final void scheduleExitEngine(int exitType, int delayInMs) {
        messageHandler.removeMessages(11);

        Message msg = messageHandler.obtainMessage();
        msg.what = 11;

        Bundle contentBundle = new Bundle();
        contentBundle.putInt("exit_engine_type", exitType);

        msg.setData(contentBundle);

        messageHandler.sendMessageDelayed(msg, delayInMs);
    }

    final boolean isMiracastDevice() {
        DeviceInfo2 deviceInfo = getTargetDevice();
        return deviceInfo != null && deviceInfo.hasMiracastDevice();
    }

    public final String getCallerPackageName() {
        return callerPackage;
    }

    /**
     * Message 3 carries the target's name and whether it is a DLNA device.
     */
    private void sendDlnaConnectMessage(boolean isDlnaDev) {
        if (serviceHandler == null) {
            sLog.e("PlayerSourceManager", "mServiceHandler is null");
        } else {
            Message msg = serviceHandler.obtainMessage();
            msg.what = 3;
            Bundle nameBundle = new Bundle();
            nameBundle.putString("device_name", getDeviceName());
            nameBundle.putBoolean("isDlnaDevice", isDlnaDev);
            msg.setData(nameBundle);
            serviceHandler.sendMessage(msg);
        }
    }

    /**
     * Connects by indication in MIRROR mode on behalf of this process. Returns false when the
     * device is unknown.
     */
    public final boolean connectDeviceById(String deviceId, String callerPackage) {
        DeviceInfo2 deviceInfo = deviceManager.getDeviceByIndication(deviceId);
        if (deviceInfo != null) {
            scheduleConnectDevice(android.os.Process.myPid(), deviceInfo, callerPackage, EProjectionMode.MIRROR);
            return true;
        } else {
            return false;
        }
    }

    public final String getDeviceName() {
        return deviceManager != null ? deviceManager.getTargetDeviceName() : "";
    }

    public final String getDeviceId() {
        return deviceManager != null ? deviceManager.getTargetDeviceIndication() : "";
    }

    public final ProjectionDevice getProjectionDevice() {
        ProjectionDevice projectionDevice = null;

        if (deviceManager != null) {
            DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
            if (deviceInfo != null) {
                projectionDevice = deviceInfo.createProjectionDevice();
            }
        }

        return projectionDevice;
    }

    /**
     * A pending device is reported first, as mimeType 0, state 1, secure 2. With no Miracast, DLNA
     * or cast+ session, or no target, null is returned. Otherwise state is 2 unless connecting
     * (1), RTSP connecting (3) or waiting for confirmation (4). secure is 2 for a HuaweiDevice.
     * mimeType is 1 for video, 2 for audio and 3 for image.
     */
    public final ConnectionInfo getConnectionInfo() {
        sLog.i("PlayerSourceManager", "getConnectionInfo in, CurrentDisplayState = "
                        + miracastStatus
                        + " CurrClientPid = "
                        + mediaInfo.getCurrClientPid());

        ConnectionInfo connectionInfo = null;

        if (deviceManager == null) {
            return connectionInfo;
        }

        ProjectionDevice needConnectDevice = deviceManager.getNeedConnectDevice();
        if (needConnectDevice != null) {
            connectionInfo = new ConnectionInfo(
                    needConnectDevice.getDeviceName(),
                    needConnectDevice.getIndication(),
                    0, 1, 2);

            sLog.i("PlayerSourceManager", "getConnectionInfo out, connectionInfo = "
                            + connectionInfo);
            return connectionInfo;
        }

        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED
                && dlnaPlayer.getConnectedDevice() == null
                && !hiSightManager
                .isConnectedOrConnecting(android.os.Process.myPid())) {
            return connectionInfo;
        }

        DeviceInfo2 deviceInfo = deviceManager.getTargetDevice();
        if (deviceInfo == null) {
            return connectionInfo;
        }

        int connState = 2;
        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                || dlnaConnecting
                || hiSightManager
                .isConnecting(android.os.Process.myPid())) {
            connState = 1;
        } else if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_RTSP_CONNECTING) {
            connState = 3;
        } else if (miracastStatus == EMiracastStatus.EMIRACAST_WAITING_CONFIRM) {
            connState = 4;
        }

        int secureCapability = 0;
        if ((deviceInfo instanceof HuaweiDevice)) {
            secureCapability = 2;
        }

        int mimeType = 0;
        if (mediaInfo.getMediaInfoType() == EMediaInfoType.VIDEO) {
            mimeType = 1;
        } else if (mediaInfo.getMediaInfoType() == EMediaInfoType.AUDIO) {
            mimeType = 2;
        } else if (mediaInfo.getMediaInfoType() == EMediaInfoType.IMAGE) {
            mimeType = 3;
        }

        connectionInfo = new ConnectionInfo(deviceInfo.getName(),
                deviceInfo.getIndication(), mimeType, connState,
                secureCapability);

        sLog.i("PlayerSourceManager", "getConnectionInfo out, connectionInfo = "
                        + connectionInfo);

        return connectionInfo;
    }

    /**
     * Existing devices are looked up by indication for capability bits 1, 4 or 8 (mask 13), or for
     * mixed devices outside the 101 flow. Bits 16 or 32 (mask 48) on a non-type-7 device build a
     * new HiSight-backed device from the caller's data. Outside the 101 flow it is returned
     * unregistered; inside it, a HuaweiDevice is added and fetched back. Example: capability 16,
     * type 3, not mixed, castDeviceType 0 gives a fresh unregistered DeviceInfo2.
     */
    private DeviceInfo2 createDeviceFromProjection(final int callingPid, final ProjectionDevice projectionDevice) {
        DeviceInfo2 deviceInfo = null;

        if (projectionDevice == null) {
            sLog.d("PlayerSourceManager", "device is null");
            return deviceInfo;
        }

        String indication = projectionDevice.getIndication();
        if (TextUtils.isEmpty(indication)) {
            sLog.d("PlayerSourceManager", "indication is null");
            return deviceInfo;
        }

        int capability = projectionDevice.getCapability();
        sLog.d("PlayerSourceManager", "device is capabilityMixed: " + projectionDevice.isCapabilityMixedDevice() + ", capability: " + capability);

        if ((projectionDevice.isCapabilityMixedDevice()
                && castDeviceType == 0) || (capability & 13) != 0) {
            deviceInfo = deviceManager.getDeviceByIndication(indication);
        } else {
            if ((capability & 48) != 0
                    && projectionDevice.getDeviceType() != 7) {
                int deviceType = castDeviceType;

                sLog.i("PlayerSourceManager", "createDeviceInfoFromOutside " + projectionDevice);

                HiSightDevice hiSightDevice = new HiSightDevice(
                        projectionDevice.getDeviceName(),
                        projectionDevice.getIndication(),
                        projectionDevice.getDeviceType(),
                        projectionDevice.getLocalIpAddress(), callingPid);
                hiSightDevice
                        .setRemoteIpAddress(projectionDevice.getRemoteIpAddress());
                hiSightDevice.setDeviceSubtype(
                        projectionDevice.getDeviceSubtype());
                hiSightDevice.setCapability(
                        projectionDevice.getCapability());
                hiSightDevice.setSessionKey(
                        projectionDevice.getSessionKey());
                hiSightDevice.setRetryCount(deviceType);
                hiSightDevice.setNetworkId(
                        projectionDevice.getNetworkId());
                hiSightDevice.setTransferMode(
                        projectionDevice.getTransferMode());

                // Clears the caller's copy of the session key once it has been handed over.
                if (projectionDevice.getSessionKey() != null) {
                    projectionDevice.setSessionKey(new byte[projectionDevice
                            .getSessionKey().length]);
                }

                hiSightDevice.setProjectionScene(projectionDevice.getProjectionScene());

                // The type-101 flow wraps the device as a HuaweiDevice, so the HuaweiDevice
                // branches elsewhere in this class apply to it.
                if (deviceType == 101) {
                    deviceInfo = new HuaweiDevice(hiSightDevice);
                } else {
                    deviceInfo = new DeviceInfo2(hiSightDevice);
                }

                // Outside the 101 flow the new device is handed back without going into
                // deviceManager.
                if (castDeviceType != 101) {
                    return deviceInfo;
                }
                deviceManager.addDevice(deviceInfo);
            }
            deviceInfo = deviceManager.getDeviceByIndication(indication);
        }

        return deviceInfo;
    }

    public final boolean hasListeners() {
        return eventNotifier != null ? eventNotifier.hasListeners() : false;
    }

    /**
     * Acts only when the previous state was connecting, or waiting for confirmation with
     * confirmation enabled. The full failure report, events 3004 and clearing of the target need a
     * target, a display and an unavailable engine; listeners get onDeviceConnectFailed in either
     * case.
     */
    private void handleMiracastConnectFailed(MiraCastDisplay disp, DeviceInfo2 targetDevice) {
        if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                || (miracastStatus == EMiracastStatus.EMIRACAST_WAITING_CONFIRM && miracastConfirmEnabled)) {
            if (targetDevice != null && disp != null && miracastManager != null
                    && !miracastManager.isAvailable()) {
                String indicationStr;
                // The reason is the engine's description while connecting, or "confirm timeout"
                // when the confirmation never came.
                if (miracastStatus == EMiracastStatus.EMIRACAST_STATUS_CONNECTING) {
                    indicationStr = MiracastEngine
                            .getErrorDescription(disp
                                    .getConnectionStatus());
                } else {
                    indicationStr = "confirm timeout";
                }

                sLog.d("PlayerSourceManager", "miracast device connection failed, reason :"
                                + indicationStr
                                + ", currentTimeMillis :"
                                + System.currentTimeMillis());
                reportMiracastStatus(
                        disp,
                        EStatus.CONNECT_FAILED,
                        MiracastEngine
                                .convertErrorReason(disp
                                        .getConnectionStatus()));

                ProjectionDevice projectionDevice = new ProjectionDevice(
                        disp.getDeviceName(), disp.getIndication(), -1, 1,
                        disp.getDeviceType());
                eventNotifier.notifyProjectionDevUpdate(3004, projectionDevice);
                eventNotifier.notifyDisplayUpdate(3004,
                        disp.getDeviceName(), disp.getIndication(), -1);

                SessionInfo2 sessionInfo = new SessionInfo2();
                sessionInfo.setEndTime(targetDevice.getSessionId());
                sessionInfo.setConnected(false);
                sessionInfo.setHost(Utils.getTargetPackage(callerPackage));
                sessionInfo.setDeviceId(callerPackage);
                sessionInfo.setRemoteAddress("MIRACAST");
                sessionInfo.setStatus(miracastManager.getUibcCapability());
                sessionInfo.setDeviceModel(indicationStr);
                sessionInfo.setSecure(
                        targetDevice instanceof HuaweiDevice);
                ReporterUtil.reportConnectionStatus(mContext, sessionInfo);

                deviceManager.setCustomizedDevice(null);
                setTargetDevice(null);
            }

            for (PlayerSourceListener listener : projectionListeners) {
                listener.onDeviceConnectFailed(targetDevice != null ? targetDevice
                        : new DeviceInfo2(disp));
            }
        }
    }

    /**
     * The target URI is URL-encoded into the uri query parameter, so its colon and slashes become
     * %3A and %2F.
     */
    private static void launchWeLink(Context context, String welinkUri) {
        try {
            sLog.d("PlayerSourceManager", "launchWeLink");
            String encodeUri = URLEncoder.encode(welinkUri, "utf-8");
            Intent launchIntent = new Intent("android.intent.action.VIEW");
            launchIntent.setData(Uri
                    .parse("welink://works.huawei.com?uri="
                            + encodeUri));
            launchIntent.setFlags(335544320);
            launchIntent.putExtra("src", 203);
            launchIntent.putExtra("target", 103);
            context.startActivity(launchIntent);
        } catch (UnsupportedEncodingException e) {
            sLog.e("PlayerSourceManager", e.getLocalizedMessage());
        }
    }

    /**
     * The flag changes only when the Miracast manager exists, which keeps it in step with the
     * confirmation result sent to the engine.
     */
    public final void setConfirmEnabled(boolean enabled) {
        if (miracastManager != null) {
            MiracastEngine.confirmVerificationResult(enabled);
            PlayerSourceManager.miracastConfirmEnabled = enabled;
        }
    }

    public static String getVerificationCode() {
        return verificationCode;
    }

    public final void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * Restarts DLNA on the LAN only when it runs over P2P, is not already on the LAN, and no
     * restart is in progress. The flag stays set until startEngine clears it, when the network is
     * inactive or of another type than 2 or 4, or until dlnaTimeoutTask clears it.
     */
    final void startDlnaOverLan() {
        sLog.d("PlayerSourceManager", "startDlnaOverLan");

        if (dlnaOverLanStarting
                || !dlnaPlayer.isDlnaOverP2pStarted()
                || dlnaPlayer.isDlnaOverLanStarted()) {
            return;
        }
        dlnaOverLanStarting = true;
        dlnaPlayer.clearWifiP2pEngineFirst();
        stopEngine(null);
        startEngine(null);
    }

    public final void refreshDeviceList() {
        if (deviceManager != null) {
            deviceManager.notifyDevicesList();
        }
    }

    public final int getHiSightChannel(int pid) {
        return hiSightManager != null ? hiSightManager.getSessionStatus(pid)
                : -1;
    }

    public final int getMsdpPort() {
        int msdpPort = miracastManager
                .getMsdpServerPort();

        if (msdpPort == -1) {
            sLog.d("PlayerSourceManager", "require msdp server port failed");
        }

        return msdpPort;
    }

    public final void applyColorSet(ColorSet colorSet) {
        if (colorSetManager != null) {
            colorSetManager.applyColorSet(colorSet);
        }
    }

    public final boolean sendHiSightData(int pid, int extendedType, byte[] dataContent, int offset, long version) {
        return hiSightManager != null ? hiSightManager
                .appendHiSightExInfo(pid, extendedType,
                        dataContent, offset, version) : false;
    }

    public final void setHiSightCallback(int pid, MessageListener listener) {
        if (hiSightManager != null) {
            hiSightManager.setRemoteCtrlEventProcessor(pid, listener);
        }
    }

    public final int sendHiSightCommand(int pid, int extendedType, int keyCode, byte[] dataContent) {
        return hiSightManager == null ? -1 : hiSightManager.sendRemoteCtrlData(
                pid, extendedType, keyCode, dataContent);
    }

    public final void openDeviceList(int pid, ConfigInfo configInfo) {
        Intent intent = new Intent(mContext,
                DeviceListActivity.class);
        intent.addFlags(268435456);
        intent.putExtra("com.huawei.airsharing.extra.SCAN_DEVICE_TYPE",
                configInfo.getScanType());
        intent.putExtra("com.huawei.airsharing.extra.EXTRA_CALLING_PID",
                pid);
        mContext.startActivity(intent);
    }

    public final boolean canProject(int pid, ProjectionDevice projDev, EProjectionMode mode) {
        boolean canProjection = false;

        // A null projDev means the current device. MIRROR asks whether a mirror or cast+ session
        // is connected; other modes only need a DLNA connection. A different device always gives
        // false.
        if (projDev == null
                || Objects.equals(projDev.getIndication(),
                UtilTools.convertIdForCaller(mContext, pid, getDeviceId()))) {
            if (mode == EProjectionMode.MIRROR) {
                canProjection = isMiracastActive();
            } else if (dlnaPlayer.getConnectedDevice() != null) {
                canProjection = true;
            }
        }

        return canProjection;
    }

    public final EhiSightDevStatus getHiSightDevStatus() {
        if (hiSightManager != null) {
            return hiSightManager.getDevStatus(android.os.Process.myPid());
        } else {
            sLog.d("PlayerSourceManager", "mHiSightManager is null");
            return null;
        }
    }

    public final boolean setAuthentication(int pid, AuthenticationInfo authInfo) {
        return hiSightManager.sendAuthInfo(pid, authInfo);
    }

    /**
     * Auth type 1 carries the entered code; authWithoutCode sends type 0 with no code.
     */
    final void authWithCode(String code) {
        AuthenticationInfo authInfo = new AuthenticationInfo(1, code);

        hiSightManager.sendAuthInfo(android.os.Process.myPid(),
                authInfo);
    }

    final void authWithoutCode() {
        AuthenticationInfo authInfo = new AuthenticationInfo(0, null);
        hiSightManager.sendAuthInfo(android.os.Process.myPid(), authInfo);
    }

    final void confirmHiSightAuth() {
        hiSightManager.resetSession(android.os.Process.myPid());
    }

    /**
     * Always returns true; only the first value per pid is stored.
     */
    public final boolean setUsingCapability(int callingPid, int usingCapability) {
        if (!capabilityMap.containsKey(callingPid)) {
            sLog.i("PlayerSourceManager", "setUsingCapability pid = " + callingPid
                            + ", usingCapability = " + usingCapability);
            capabilityMap.put(callingPid, usingCapability);
        }

        return true;
    }

    /**
     * UDID goes to both the Miracast engine and deviceManager, and deviceManager's result is
     * returned. SDK_VERSION must parse as an int, else false is returned.
     */
    public final boolean setExtendInfo(int pid, String key, String value) {
        boolean setResult = false;

        sLog.i("PlayerSourceManager", "extend info key is " + key);

        if ("UDID".equals(key)) {
            miracastManager.setHwTvUdid(value);
            setResult = deviceManager.setIndication(value);
        } else if ("SDK_VERSION".equals(key)) {
            try {
                VersionUtil.getInstance().setSdkVersion(pid,
                        Integer.parseInt(value));

                setResult = true;
            } catch (NumberFormatException e) {
                sLog.i("PlayerSourceManager", "setExtendInfo catch NumberFormatException, value: " + value);
            }
        } else {
            sLog.w("PlayerSourceManager", "invalid key");
        }

        return setResult;
    }

    public final boolean setSessionString(int pid, String value) {
        boolean setResult = hiSightManager.setSessionString(pid, value);

        return setResult;
    }

    public final void resetPendingDevice() {
        if (deviceManager != null) {
            deviceManager.setNeedConnectDevice(null);
        }
        removeCallbacksSafe(uiHandler, miracastTimeoutTask);
    }

    /**
     * Stored for the next doCastingSync. Returns the device id converted for the config's package,
     * or null for null input.
     */
    public final String setConfigInfo(ConfigInfo configInfo) {
        sLog.d("PlayerSourceManager", "setConfigInfo in.");

        if (configInfo == null) {
            return null;
        }

        this.configInfo = configInfo;
        String udid = UtilTools.convertIdForPackage(
                this.configInfo.getDeviceId(),
                this.configInfo.getPackageName());
        return udid;
    }

    /**
     * Returns true for dialog types 1 to 3, except a type-1 code that is not valid JSON; unknown
     * types return false. Type 1: button 1 sends the code, button 2 disconnects. Type 2: button 3
     * resets the session, button 2 or 4 disconnects. Type 3: button 1 authenticates without a
     * code, button 2 disconnects.
     */
    public final boolean handleDialogResult(DialogInfo dialogInfo) {
        boolean shouldDisconnect = false;

        int buttonClickEvent = dialogInfo.getButtonClickEvent();
        int dialogType = dialogInfo.getDialogType();

        sLog.i("PlayerSourceManager", "chooseDialogResult, dialogType: " + dialogType
                        + ", buttonType: " + buttonClickEvent);

        switch (dialogType) {
            case 1:
                if (buttonClickEvent == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(dialogInfo.getJsonStringInfo());
                        authWithCode(jsonObject.optString("code"));
                    } catch (JSONException e) {
                        sLog.e("PlayerSourceManager", "ERROR : chooseDialogResult throws a JSONException");
                        break;
                    }
                } else if (buttonClickEvent == 2) {
                    disconnectAsync(android.os.Process.myPid());
                } else {
                    sLog.e("PlayerSourceManager", "Dialog Auth button type is out of expect. Type is " + buttonClickEvent);
                }
                shouldDisconnect = true;
                break;
            case 2:
                if (buttonClickEvent == 3) {
                    confirmHiSightAuth();
                } else if (buttonClickEvent == 2
                        || buttonClickEvent == 4) {
                    disconnectAsync(android.os.Process.myPid());
                } else {
                    sLog.e("PlayerSourceManager", "Dialog uncertified button type is out of expect. Type is " + buttonClickEvent);
                }
                shouldDisconnect = true;
                break;

            case 3:
                if (buttonClickEvent == 1) {
                    authWithoutCode();
                } else if (buttonClickEvent == 2) {
                    disconnectAsync(android.os.Process.myPid());
                } else {
                    sLog.e("PlayerSourceManager", "Dialog agree connection button type is out of expect. Type is " + buttonClickEvent);
                }
                shouldDisconnect = true;
                break;
            default:
                break;
        }

        return shouldDisconnect;
    }

    /**
     * True only while pid has a connected cast+ session in MEDIA_RESOURCE mode. Most playback
     * calls use this to choose between hiSightManager and DLNA.
     */
    public final boolean isMediaResourceMode(int pid) {
        boolean result = hiSightManager != null
                && hiSightManager.isConnected(pid)
                && hiSightManager.getProjectionMode(pid) == EProjectionMode.MEDIA_RESOURCE;

        return result;
    }

    /**
     * True only when the connected DLNA device's protocol in protocolStore is one of the two DLNA
     * routes.
     */
    private boolean isDlnaProtocol() {
        boolean isDlna = false;

        if (dlnaPlayer.getConnectedDevice() != null) {
            String targetIndication = dlnaPlayer.getConnectedDevice().getIndication();
            EProjectionProtocol protocol = protocolStore
                    .getProtocol(targetIndication);
            isDlna = protocol == EProjectionProtocol.DLNA_OVER_LAN
                    || protocol == EProjectionProtocol.DLNA_OVER_P2P;
        }

        return isDlna;
    }

    /**
     * errorCode keeps 1 when the virtual display is found or the softbus service exists. Otherwise
     * it is 103 when no display named CastPlusDisplay exists, 104 when softbus is missing, and 101
     * for other requests. displayId stays -1 unless the display was found.
     */
    public final CapabilityResponse requestCapability(ERequestedCapability capabilityRequested) {
        int displayId = -1;
        int errorCode = 1;

        switch (capabilityRequested) {
            case RENDERING_ON_VIRTUAL_DISPLAY:
                Display[] displays = displayManager.getDisplays();
                for (Display display : displays) {
                    if (display.getName().equals("CastPlusDisplay")) {
                        displayId = display.getDisplayId();
                        break;
                    }
                }

                if (displayId < 0) {
                    errorCode = 103;
                }
                break;

            case TRANSFER_MODE_SOFTBUS:
                if (!UtilTools.isSoftbusServiceExists()) {
                    errorCode = 104;
                }

                break;

            default:
                errorCode = 101;
                break;
        }

        sLog.i("PlayerSourceManager", "requestCapability " + capabilityRequested
                + ", displayId is " + displayId);

        return new CapabilityResponse(errorCode, displayId);
    }

    public final GrabState getGrabState() {
        return dlnaPlayer.getGrabState();
    }

    /**
     * grabSpecification is only logged, and the result is always true.
     */
    public final boolean configGrabState(int pid, int action, long grabSpecification) {
        sLog.i("PlayerSourceManager", "configGrabState duration is " + grabSpecification);
        dlnaPlayer.configGrabState(pid, action);

        return true;
    }

    public final void setPlayerGrab(int pid, boolean needGrab) {
        dlnaPlayer.clearGrabStateForce(pid, needGrab);
    }

    /**
     * Returns null in every case; the return value exists for the lambda it is called from.
     */
    static Object putDeviceProfile(DeviceProfile profile, com.huawei.profile.a.b.a profileClient) {
        if (profileClient == null) {
            sLog.e("PlayerSourceManager", "profileClient param is null");
            return null;
        }

        boolean setResult = profileClient.a(profile);
        sLog.i("PlayerSourceManager", "putDeviceLocal result: " + setResult);

        return null;
    }

    static Object subscribeDeviceProfile(List list, ProfileService service, com.huawei.profile.a.b.a profileClient) {
        Bundle subscribeResult = profileClient.a(list,
                service, new Bundle());
        sLog.d("PlayerSourceManager", "subscribe device profile changes result "
                + subscribeResult.toString());
        return null;
    }

    /**
     * Only type-7 devices are reported, and the report runs on the thread pool.
     */
    public final void reportHiSightStatus(HiSightDevice device, EStatus status, int error) {
        if (device == null) {
            sLog.e("PlayerSourceManager", "hisight device is null, return!");
            return;
        }

        if (device.getDeviceType() == 7) {
            ThreadPoolManager.execute(new ConnectStatusReportRunnable(this, device, status, error, (byte) 0));
        } else {
            sLog.w("PlayerSourceManager", "not cast plus device, do not report status");
        }
    }

    public final void reportMiracastStatus(MiraCastDisplay device, EStatus status, int error) {
        if (device == null) {
            sLog.e("PlayerSourceManager", "MiraCast device is null, return!");
            return;
        }

        ThreadPoolManager.execute(new ConnectStatusReportRunnable(this, device, status, error, (byte) 0));
    }

    public final void reportDlnaStatus(IRemoteDmrDevice mediaDevice, EStatus status, int error) {
        if (mediaDevice == null) {
            sLog.e("PlayerSourceManager", "DLNA device is null, return!");
            return;
        }

        ThreadPoolManager.execute(new ConnectStatusReportRunnable(this, mediaDevice, status, error, (byte) 0));
    }

    /**
     * Reports by indication alone, for attempts that have no device object yet.
     */
    private void reportStatusById(String indication,
                                  EProjectionProtocol protocol, EStatus status, int error) {
        if (indication == null) {
            sLog.e("PlayerSourceManager", "deviceId is null, return!");
            return;
        }

        ThreadPoolManager.execute(new ConnectStatusReportRunnable(this, indication, protocol, status, error, (byte) 0));
    }

    /**
     * Needs both indications and both names non-null and equal; any null gives false.
     */
    private static boolean isDeviceEqual(DeviceInfo2 currentConnectedDevice, DeviceInfo2 inputDevice) {
        boolean isEqualDevice;
        if (currentConnectedDevice == null || inputDevice == null) {
            return false;
        }

        if (inputDevice.getIndication() != null
                && currentConnectedDevice.getIndication() != null) {
            if (inputDevice.getName() != null
                    && currentConnectedDevice.getName() != null) {
                isEqualDevice = inputDevice.getIndication().equals(
                        currentConnectedDevice.getIndication())
                        && inputDevice.getName().equals(
                        currentConnectedDevice.getName());
            } else {
                sLog.i("PlayerSourceManager", "device name is null");
                isEqualDevice = false;
            }
        } else {
            sLog.i("PlayerSourceManager", "device indication is null");
            isEqualDevice = false;
        }

        return isEqualDevice;
    }

    public final boolean updateApplication(int pid, String appId) {
        if (isMediaResourceMode(pid)) {
            return hiSightManager.updateApplication(pid, appId);
        } else {
            sLog.e("PlayerSourceManager", "updateApplication failed because mHiSightManager is null or not connected");
            return false;
        }
    }

    /**
     * False when cast+ has no connect info; otherwise it compares that connection's type with
     * connType.
     */
    private static boolean isLanConnectType(ConnectType connType) {
        boolean isSameType = false;
        com.huawei.android.airsharing.hisight.connection.ConnectionManager sessionManager =
                com.huawei.android.airsharing.hisight.connection.ConnectionManager.getInstance();
        if (sessionManager.getConnectInfo() == null) {
            sLog.w("PlayerSourceManager", "cast+ is connected, but no connect info");
        } else if (sessionManager.getConnectInfo().getType() == connType) {
            isSameType = true;
        }

        return isSameType;
    }
}
