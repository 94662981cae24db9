/*
 * Drives a DLNA media controller that pushes media to one remote renderer and relays that
 * renderer's playback events back to the app that cast it. One shared instance holds the connected
 * renderer, the pid and listener of the app now projecting, cached position and volume, and a
 * start position that may still be pending. init must run first, because startDlna,
 * pushDefaultImage and clearWifiP2pEngineFirst look up managers through the stored context.
 * connect records the renderer, castPlay picks the caller's registered listener and calls push,
 * and after that the pid-checked controls act only for the pid that pushed. Renderer updates come
 * in through the notify methods, which forward to the current listener; clearRenderingInfo drops
 * per-session state, and a grab state records which process holds projection and tells the
 * previous holder when it changes.
 */
package com.huawei.android.airsharing.player;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.GrabStateChangedEvent;
import com.huawei.android.airsharing.api.NotificationInfo;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.connection.ConnectionState;
import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.PollingWaiter;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgr;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaSystemEventListener;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaInitMode;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.ESystemEventType;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.BaseRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.EPushResult;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkPolicy;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.ENetworkType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlnaControllerManager {
    /**
     * Minimum change in playback position, in milliseconds, before notifyPositionChanged forwards
     * a new position; e.g. 10000 then 11500 differs by 1500, so no callback is made.
     */
    private static final int DLNA_TIME_OFFSET = 2000;

    private static final String DLNA_TAG = "DlnaControllerManager";

    private static Logger logger = Logger.getInstance();

    /**
     * Guards only connectionCallback, which init, deinit and notifyConnectionState touch; every
     * other field is read and written without it.
     */
    private final Object LOCK = new Object();

    private IDlnaManager dlnaManager = DlnaManager.getInstance();

    /**
     * Starts as owned by this process with state 1; configGrabState is the only method that
     * changes it, and clearGrabStateForce goes through it.
     */
    private GrabState grabState = new GrabState(Process.myPid(), 1);

    private DlnaSystemEventListener systemEventListener = new DlnaSystemEventListener() {

        @Override
        public void onEvent(ESystemEventType type, Object eventData) {
            // Any system event, whatever its type, drops the session's media, pid, listener and
            // cached values; the connected renderer itself is kept.
            clearRenderingInfo();
        }
    };

    private P2pEventListener connectionCallback = null;

    /**
     * Set by connect or by a successful push and cleared only by disconnect and
     * disconnectWithoutSendStop; clearRenderingInfo leaves it in place.
     */
    private IRemoteDmrDevice connectedDevice = null;

    /**
     * Pid of the app whose media was last pushed successfully; 0 means no app session, and then
     * every pid check in isCallingPidValid fails.
     */
    private int currentPid = 0;

    /**
     * App的回调
     */
    private AppPlayerListener appListener = null;

    /**
     * Listener per caller id, with boxed Integer keys, filled by registerMediaPlayerListener;
     * castPlay looks it up with the caller pid to choose appListener.
     */
    private Map listenerMap = Collections.synchronizedMap(new HashMap(16));

    /**
     * Volatile so that the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile DlnaControllerManager instance = null;

    /**
     * Last reported position; notifyPositionChanged measures change against it and
     * notifyStateChanged reports it when playback starts.
     */
    private PositionInfo positionInfo = new PositionInfo();

    private VolumeInfo volumeInfo = new VolumeInfo();

    private MediaInfo currentMediaInfo;

    /**
     * Kept only when the renderer accepted media without seeking to the requested start; read back
     * through hasPushUrl and getPushUrl.
     */
    private String pushUrl;

    private Context mContext;

    private DlnaControllerManager() {
    }

    /**
     * 获取单例
     *
     * @return DlnaControllerManager
     */
    public static DlnaControllerManager getInstance() {
        if (instance == null) {
            // 双重锁定
            synchronized (DlnaControllerManager.class) {
                // Checked again under the class lock so that two callers racing past the first
                // check cannot both create an instance.
                if (instance == null) {
                    instance = new DlnaControllerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context application context
     * @param connectionCallback connection state callback
     */
    public void init(Context context, P2pEventListener connectionCallback) {
        // Stored first because startDlna, clearWifiP2pEngineFirst and pushDefaultImage resolve
        // their managers through this context.
        mContext = context;
        synchronized (LOCK) {
            this.connectionCallback = connectionCallback;
        }
        dlnaManager.initContext(mContext);
        // From here until deinit, every system event from the stack resets the session through
        // systemEventListener.
        dlnaManager.addDlnaSystemEventListener(systemEventListener);
    }

    /**
     * 去初始化
     */
    public void deinit() {
        synchronized (LOCK) {
            // The callback is dropped before the stack exits, so notifyConnectionState reports
            // nothing during or after shutdown.
            this.connectionCallback = null;
        }
        exitDlna();
        dlnaManager.removeDlnaSystemEventListener(systemEventListener);
    }

    /**
     * clear the wifi p2p engine first
     */
    public void clearWifiP2pEngineFirst() {
        NetworkMgr networkMgr = NetworkMgr.getInstance(mContext);
        if (networkMgr != null) {
            networkMgr.clearWifiP2pEngineFirst();
        }
    }

    public boolean isDlnaOverP2pStarted() {
        return dlnaManager.isDlnaOverP2pStarted();
    }

    public boolean isDlnaOverLanStarted() {
        return dlnaManager.isDlnaOverLanStarted();
    }

    public boolean isDlnaStarted() {
        // Counts as started when either the LAN or the peer-to-peer transport is up;
        // waitForDlnaStarted and every control method rely on this.
        return dlnaManager.isDlnaOverLanStarted() || isDlnaOverP2pStarted();
    }

    public boolean isDlnaStarting() {
        return dlnaManager.isStarting();
    }

    /**
     * start dlna dmc
     *
     * @return whether successfully started
     */
    public boolean startDlna(String dlnaDeviceName) {
        logger.i(DLNA_TAG, "startDlna(String mode) with mode["
                + dlnaDeviceName + "].");
        // Three outcomes: already started returns true, still starting returns false so the caller
        // can try later, and otherwise a fresh start is tried on the active Wi-Fi network.
        boolean result = false;
        if (dlnaManager.isStarted()) {
            logger.i(DLNA_TAG, "startDlna has started");
            result = true;
        } else if (dlnaManager.isStarting()) {
            logger.i(DLNA_TAG, "startDlna is starting");
            result = false;
        } else {
            NetworkMgr networkMgr = NetworkMgr.getInstance(mContext);
            DlnaNetworkInfo dlnaNetworkInfo = new DlnaNetworkInfo();
            // Only an active network whose type is 2 or 4 is used; any other state leaves result
            // false and starts nothing.
            if (networkMgr.isNetWorkActive()
                    && (networkMgr.getActiveNetType() == 2
                    || networkMgr.getActiveNetType() == 4)) {

                String ipAddr = networkMgr.getActiveInfo();
                String macAddr = networkMgr.getMacAddress();

                // Both addresses are required; if either is null no start is attempted and false
                // is returned.
                if (ipAddr != null && macAddr != null) {

                    dlnaNetworkInfo.setIpAddress(ipAddr);
                    dlnaNetworkInfo.setMacAddress(macAddr);
                    dlnaNetworkInfo.setNetworkName("wifi");
                    // Addresses under this prefix are declared to the stack as Wi-Fi Direct, all
                    // others as ordinary Wi-Fi.
                    if (ipAddr.startsWith("192.168.49.")) {
                        dlnaNetworkInfo.setNetworkType(ENetworkType.WIFI_DIRECT);
                    } else {
                        dlnaNetworkInfo.setNetworkType(ENetworkType.WIFI);
                    }
                    dlnaManager.setCurrentActiveNetwork(dlnaNetworkInfo);
                    result = dlnaManager.startDlna(EDlnaInitMode.DMC);
                    // Only after a successful start is the network policy installed and the
                    // manager's active type refreshed; a failed start changes neither.
                    if (result) {
                        dlnaManager.setDlnaNetworkPolicy(new DenyContinueNetworkPolicy());

                        networkMgr.updateActiveNetType();
                    } else {
                        logger.w(DLNA_TAG, "startDlna failed");
                    }
                } else {
                    logger.w(DLNA_TAG, "start dlna failed ip or mac address is null");
                }
            } else {
                dlnaNetworkInfo.setNetworkType(ENetworkType.NO_NETWORK);
                logger.w(DLNA_TAG, "startDlna isNetWorkActive == false");
            }
        }
        return result;
    }

    /**
     * exit dlna
     *
     * @return whether successfully exited
     */
    public boolean exitDlna() {
        boolean res = true;
        // When the stack is not running there is nothing to exit, so the result is true.
        if (dlnaManager.isStarted()) {
            res = dlnaManager.exitDlna();
        }

        return res;
    }

    /**
     * 显示提示框，提醒用户开启多屏服务
     *
     * @param context context
     */
    public static void startDlnaGuide(Context context) {
        Intent intent = new Intent(context, DlnaGuideActivity.class);
        // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP brings an
        // existing guide to the top rather than stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 开始搜索
     */
    public void searchDevice() {
        Log.d(DLNA_TAG, "dlna searchDevice isStarted()=" + dlnaManager.isStarted());
        // A search is requested only once the stack has started; before that the call does
        // nothing.
        if (dlnaManager.isStarted()) {
            DlnaManager.getInstance().getDmcManager().searchDevice();
        }
    }

    /**
     * 停止渲染并清理渲染信息
     *
     * @return boolean
     */
    public boolean stopRendering() {
        logger.i(DLNA_TAG, "stopRendering in");
        boolean ret = false;
        // Order is stop, then end progress sync, then clear the session; connectedDevice stays set
        // so a later push can reuse it, and true is returned even if the stop command itself
        // failed.
        if (connectedDevice == null) {
            logger.i(DLNA_TAG, "stop rendering fail because mConnectedDevice is null");
        } else {
            ret = true;
            stop(connectedDevice);
            stopSync(connectedDevice);
            clearRenderingInfo();
        }
        return ret;
    }

    /**
     * @param dmrDevice remote renderer
     * @param media media to push
     * @param startUrl start position, may be null
     * @param pid calling pid
     * @return whether successfully pushed
     */
    public boolean push(IRemoteDmrDevice dmrDevice, MediaInfo media, String startUrl, int pid) {
        boolean result = false;
        boolean isPreventUpdateThumb = false;
        // Computed before the null check; instanceof is false for null, so no exception arises,
        // and the flag goes to both push variants.
        if (dmrDevice instanceof BaseRemoteDevice) {
            isPreventUpdateThumb = ((BaseRemoteDevice) dmrDevice).getDeviceSubType()
                    == 156;
        }
        if (dmrDevice == null || media == null) {
            logger.e(DLNA_TAG, "push failed because dmr is nul or media is null");
            clearRenderingInfo();
        } else if (!waitForDlnaStarted(20)) {
            logger.e(DLNA_TAG, "push failed because dlna is not started");
            clearRenderingInfo();
        } else {
            EPushResult pushResult;
            // A non-empty startUrl selects the overload that carries a start position; null or an
            // empty string pushes from the beginning.
            if (startUrl != null && startUrl.length() > 0) {
                pushResult = dmrDevice.getTransportController().push(pid, media,
                        startUrl, isPreventUpdateThumb);
            } else {
                pushResult = dmrDevice.getTransportController().push(pid, media,
                        isPreventUpdateThumb);
            }
            result = pushResult.isPushSuccess();
            // SUCCESS_WITHOUT_SEEK keeps startUrl so the start position can be applied later
            // through getPushUrl; every other result discards it.
            if (pushResult == EPushResult.SUCCESS_WITHOUT_SEEK) {
                pushUrl = startUrl;
            } else {
                pushUrl = null;
            }
            // On success the session is taken over: pid, renderer and a copy of type, name and URL
            // only, then the grab state is moved toward pid through clearGrabStateForce.
            if (result) {
                currentPid = pid;
                connectedDevice = dmrDevice;
                currentMediaInfo = new MediaInfo();
                currentMediaInfo.setMediaInfoType(media.getMediaInfoType());
                currentMediaInfo.setName(media.getName());
                currentMediaInfo.setUrl(media.getUrl());
                clearGrabStateForce(pid, false);
            } else {
                // A failed push also wipes the previous session's pid and listener, not just this
                // attempt.
                clearRenderingInfo();
            }
            logger.i(DLNA_TAG, "push returned with result[" + pushResult + "].");
        }

        return result;
    }

    public void pushDefaultImage(IRemoteDmrDevice dmr) {

        // The capability check reads connectedDevice while the push goes to dmr; with no connected
        // renderer nothing is pushed and nothing is logged.
        if (isSupportMediaType(EHwMediaInfoType.IMAGE)) {
            boolean result = false;
            if (dmr != null) {
                String imageUrl = ApiUtil.getDefaultImageUrl(mContext);
                if (imageUrl != null && !"".equals(imageUrl)) {
                    MediaInfo mediaInfo = new MediaInfo();
                    mediaInfo.setUrl(imageUrl);
                    mediaInfo.setMediaInfoType(EMediaInfoType.IMAGE);
                    mediaInfo.setName("dlna_default_image");
                    // Pid 0 leaves no app session, so pause, seek and the other pid-checked
                    // controls fail until an app casts through castPlay.
                    result = push(dmr, mediaInfo, null, 0);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
            logger.i(DLNA_TAG, "pushDefaultImage result = " + result);
        }
    }

    /**
     * start sync up with dlna renderer
     *
     * @param dmrDevice remote renderer
     */
    public static void startSync(int projectingPid, IRemoteDmrDevice dmrDevice, PlayerStateChangedListener stateListener,
                                 SyncFailedListener failedListener) {
        Log.d(DLNA_TAG, "startSync DLNA's progress/state");
        // A null renderer is ignored; projectingPid and both listeners are passed straight to the
        // renderer's transport controller.
        if (dmrDevice != null) {
            dmrDevice.getTransportController().startSync(projectingPid, stateListener, failedListener);
        }
    }

    /**
     * stop dlna sync
     *
     * @param dmrDevice remote renderer
     */
    public static void stopSync(IRemoteDmrDevice dmrDevice) {
        Log.d(DLNA_TAG, "stopSync DLNA's progress/state");
        if (dmrDevice != null) {
            dmrDevice.getTransportController().stopSync();
        }
    }

    /**
     * 停止渲染
     *
     * @param dmrDevice remote render
     * @return boolean
     */
    private boolean stop(IRemoteDmrDevice dmrDevice) {
        boolean res = false;
        logger.i(DLNA_TAG, "stop in");
        // Unlike the pid-checked controls, this waits up to 20 for a starting stack; a rejected
        // stop sends error 1900 to the current listener, and a RemoteException from it is only
        // logged.
        if (dmrDevice == null) {
            logger.e(DLNA_TAG, "stop failed because dmrDevice is null");
        } else if (!waitForDlnaStarted(20)) {
            logger.e(DLNA_TAG, "stop failed because dlna is not started");
        } else {
            res = dmrDevice.getTransportController().stop();
            NotificationInfo ntfInfo;
            if (!res) {
                ntfInfo = new NotificationInfo();
                ntfInfo.setErrorCode(1900);
                try {
                    if (appListener != null) {
                        appListener.onError(ntfInfo);
                    }
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notify user throw RemoteException when stop fail");
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * 暂停
     *
     * @param pid pid
     * @return boolean
     */
    public boolean pause(int pid) {
        logger.i(DLNA_TAG, "pause in");
        boolean result = false;
        // Checks run in order: the caller must own the session, a renderer must be connected, and
        // the stack must already be started, since timeout 0 never waits; these failures return
        // false without telling the app.
        if (!isCallingPidValid(pid)) {
            logger.e(DLNA_TAG, "pause fail because callingPid is invalid");
        } else if (connectedDevice == null) {
            logger.e(DLNA_TAG, "pause failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "pause failed because dlna is not started");
        } else {
            // Only a command the renderer rejects produces the 1900 error notice below.
            result = connectedDevice.getTransportController().pause();
            NotificationInfo info;
            if (!result) {
                info = new NotificationInfo();
                info.setErrorCode(1900);
                try {
                    if (appListener != null) {
                        appListener.onError(info);
                    }
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notify user throw RemoteException when pause fail");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 恢复播放
     *
     * @param pid pid
     * @return boolean
     */
    public boolean resume(int pid) {
        logger.i(DLNA_TAG, "resume in");
        boolean result = false;
        if (!isCallingPidValid(pid)) {
            logger.e(DLNA_TAG, "resume fail because callingPid is invalid");
        } else if (connectedDevice == null) {
            logger.e(DLNA_TAG, "resume failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "resume failed because dlna is not started");
        } else {
            // Resuming sends play with the caller's pid; there is no separate resume command.
            result = connectedDevice.getTransportController().play(pid);
            NotificationInfo info;
            if (!result) {
                info = new NotificationInfo();
                info.setErrorCode(1900);
                try {
                    if (appListener != null) {
                        appListener.onError(info);
                    }
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notify user throw RemoteException when resume fail");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 定位
     *
     * @param pid pid
     * @param pos 精确到秒的时间点, in milliseconds
     * @return boolean
     */
    public boolean seek(int pid, int pos) {
        logger.i(DLNA_TAG, "seek in");
        boolean result = false;
        if (!isCallingPidValid(pid)) {
            logger.e(DLNA_TAG, "seek fail because callingPid is invalid");
        } else if (connectedDevice == null) {
            logger.e(DLNA_TAG, "seek failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "seek failed because dlna is not started");
        } else {
            // pos is in milliseconds and is turned into the renderer's whole-second seek-time string.
            String seekPos = ApiUtil.formatSeekTime(pos);
            result = connectedDevice.getTransportController().seek(seekPos);
            NotificationInfo info;
            // The same 1900 notice as pause follows a rejected seek; the result stays false either
            // way.
            if (!result) {
                info = new NotificationInfo();
                info.setErrorCode(1900);
                try {
                    if (appListener != null) {
                        appListener.onError(info);
                    }
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notify user throw RemoteException when seek fail");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 获取当前连接设备的播放位置
     *
     * @return PositionInfo
     */
    public PositionInfo getPosition() {
        logger.i(DLNA_TAG, "getPosition in");
        PositionInfo ret = null;
        // No pid check, so any caller may read the position; null when no renderer is connected,
        // the stack is not started, or the controller itself returns null.
        if (connectedDevice == null) {
            logger.e(DLNA_TAG, "getPosition failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "getPosition failed because dlna is not started");
        } else {
            ret = connectedDevice.getTransportController().getPositionInfo();
        }
        return ret;
    }

    /**
     * 调整设备音量
     *
     * @param pid pid
     * @param vol vol
     *
     * @return whether success
     */
    public boolean setVolume(int pid, int vol) {
        logger.i(DLNA_TAG, "setVolume in");
        boolean result = false;
        if (!isCallingPidValid(pid)) {
            logger.e(DLNA_TAG, "setVolume fail because callingPid is invalid");
        } else if (connectedDevice == null) {
            logger.e(DLNA_TAG, "setVolume failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "setVolume failed because dlna is not started");
        } else {
            // vol goes to the renderer unchanged; no range check happens here.
            result = connectedDevice.getTransportController().setVolume(vol);
            NotificationInfo info;
            if (!result) {
                info = new NotificationInfo();
                info.setErrorCode(1900);
                try {
                    if (appListener != null) {
                        appListener.onError(info);
                    }
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notify user throw RemoteException when setVolume fail");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * get volume info
     *
     * @param pid pid
     *
     * @return VolumeInfo
     */
    public VolumeInfo getVolume(int pid) {
        logger.i(DLNA_TAG, "getVolume in");
        // This local shadows the volumeInfo field, so the cached volume reported by
        // notifyStateChanged is not changed by this call.
        VolumeInfo volumeInfo = null;
        if (!isCallingPidValid(pid)) {
            logger.e(DLNA_TAG, "getVolume fail because callingPid is invalid");
        } else if (connectedDevice == null) {
            logger.e(DLNA_TAG, "getVolume failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "getVolume failed because because dlna is not started");
        } else {
            VolumeInfo info = connectedDevice.getTransportController().getVolume();
            // Null from the renderer leaves the result null, as does any failed check above.
            if (info != null) {
                volumeInfo = info;
            }
        }
        return volumeInfo;
    }

    /**
     * 获取DLNA设备，dmr端ProtocolInfo列表
     *
     * @param dmrDevice 设备端
     * @return DLNAProtocolInfo
     */
    public static DLNAProtocolInfo getProtocolInfo(IRemoteDmrDevice dmrDevice) {
        // dmrDevice must not be null; there is no guard here.
        return dmrDevice.getTransportController().getProtocolInfo();
    }

    /**
     * 清理渲染信息
     */
    public void clearRenderingInfo() {
        logger.i(DLNA_TAG, "clearRenderingInfo in");
        // Resets every per-session field but leaves connectedDevice and grabState, so the renderer
        // stays connected while pid checks fail until the next successful push.
        currentMediaInfo = null;
        currentPid = 0;
        appListener = null;
        // Position and volume are cleared in place on the current objects; the notify methods
        // later replace them with new objects.
        positionInfo.clear();
        volumeInfo.clear();
        pushUrl = null;
    }

    public int getCurrentPid() {
        return currentPid;
    }

    /**
     * True while an app's media is on the renderer; the default image leaves the pid at 0.
     */
    public boolean hasRenderingMedia() {
        return currentPid != 0;
    }

    public IRemoteDmrDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * 获取当前播放状态
     *
     * @return boolean
     */
    public boolean isPlaying() {
        logger.i(DLNA_TAG, "getTransportStateInfo in");
        ETransportState playState = null;
        if (connectedDevice == null) {
            logger.e(DLNA_TAG, "getTransportStateInfo failed because mConnectedDevice is null");
        } else if (!waitForDlnaStarted(0)) {
            logger.e(DLNA_TAG, "getTransportStateInfo failed because dlna is not started");
        } else {
            TransportStateInfo playstateInfo = connectedDevice.getTransportController()
                    .getTransportStateInfo();
            if (playstateInfo == null) {
                logger.e(DLNA_TAG, "getTransportStateInfo failed, playState == null");
            } else {
                logger.i(DLNA_TAG, "getTransportState = " + playstateInfo.getTransportState());
                playState = playstateInfo.getTransportState();
            }
        }
        // Every failure path leaves playState null, so only a renderer reporting PLAYING yields
        // true; paused or buffering read as not playing.
        return playState == ETransportState.PLAYING;
    }

    /**
     * play event
     *
     * @param pid      pid
     * @param playInfo play info
     *
     * @return boolean
     */
    public boolean castPlay(int pid, PlayInfo playInfo) {
        logger.d(DLNA_TAG, "handle msg dlna cast play");
        String playPos = null;
        if (playInfo != null) {
            // PLAY_SEEK_POSITION is in milliseconds and becomes the start position string; with
            // null playInfo playPos stays null and the media is null too, so push fails.
            playPos = ApiUtil.formatSeekTime(playInfo.getInt("PLAY_SEEK_POSITION"));
        }
        MediaInfo media = convertPlayInfoToMediaInfo(playInfo);
        // connectedDevice maybe null
        if (connectedDevice != null) {
            // Progress sync for the previous session is ended before anything else changes.
            DlnaControllerManager.stopSync(connectedDevice);
        }

        // A different app that owns the session is told it was preempted with code 201; this must
        // come before appListener is replaced, because the notice goes to the old listener.
        if (currentPid != 0 && currentPid != pid) {
            notifyProjectionPreempted(currentPid, pid);
        }
        // Null when the caller never registered, in which case no callbacks reach it.
        appListener = (AppPlayerListener) listenerMap.get(pid);
        // A local copy is needed because a failed push calls clearRenderingInfo, which nulls
        // appListener before the error notice below.
        AppPlayerListener playListener = appListener;

        // connectedDevice maybe null
        boolean res = push(connectedDevice, media, playPos, pid);
        logger.i(DLNA_TAG, "play out, res = " + res);
        NotificationInfo info;
        if (!res) {
            info = new NotificationInfo();
            info.setErrorCode(1900);
            try {
                if (playListener != null) {
                    playListener.onError(info);
                }
            } catch (RemoteException e) {
                logger.e(DLNA_TAG, "notify user throw RemoteException when play fail");
                res = false;
            }
        }
        return res;
    }

    private static MediaInfo convertPlayInfoToMediaInfo(PlayInfo playInfo) {
        if (playInfo == null) {
            return null;
        }

        // Null comes back for null input, a missing or empty metadata array, or any JSON error;
        // fields that are absent or null are simply left unset.
        MediaInfo mediaInfo = null;
        JSONArray jsonArray = playInfo.getMediaMetadataArray();

        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        try {
            mediaInfo = new MediaInfo();
            // An EXTRA_START_INDEX outside the array throws JSONException. The catch then returns
            // null.
            JSONObject data = jsonArray.getJSONObject(playInfo.getInt("EXTRA_START_INDEX"));
            if (!data.isNull("MEDIA_NAME")) {
                mediaInfo.setName(data.getString("MEDIA_NAME"));
            }

            if (!data.isNull("MEDIA_TITLE")) {
                mediaInfo.setTitle(data.getString("MEDIA_TITLE"));
            }

            EMediaInfoType mediaInfoType = EMediaInfoType.IDLE;
            // The type comes from playInfo, not from the JSON item; any type without a case here
            // stays IDLE.
            switch (playInfo.getPlayMediaType()) {
                case FOLDER:
                    mediaInfoType = EMediaInfoType.FOLDER;
                    break;
                case AUDIO:
                    mediaInfoType = EMediaInfoType.AUDIO;
                    break;
                case IMAGE:
                    mediaInfoType = EMediaInfoType.IMAGE;
                    break;
                case VIDEO:
                    mediaInfoType = EMediaInfoType.VIDEO;
                    break;
                case IMAGE_VIDEO:
                    mediaInfoType = EMediaInfoType.IMAGE_VIDEO;
                    break;
                default:
                    break;
            }

            mediaInfo.setMediaInfoType(mediaInfoType);

            if (!data.isNull("MEDIA_URL")) {
                mediaInfo.setUrl(data.getString("MEDIA_URL"));
            }

            if (!data.isNull("MEDIA_CREATION_DATE")) {
                mediaInfo.setAddDate(data.getString("MEDIA_CREATION_DATE"));
            }

            if (!data.isNull("MEDIA_ICON_URL")) {
                mediaInfo.setIconUri(data.getString("MEDIA_ICON_URL"));
            }

            if (!data.isNull("MEDIA_ARTIST")) {
                mediaInfo.setArtist(data.getString("MEDIA_ARTIST"));
            }

            if (!data.isNull("MEDIA_SIZE")) {
                // getLong throws JSONException when the value cannot be read as a number, which
                // turns the whole result into null.
                mediaInfo.setSize(data.getLong("MEDIA_SIZE"));
            }
        } catch (JSONException e) {
            logger.e(DLNA_TAG, "convertPlayInfoToMediaInfo throw JSONException");
            mediaInfo = null;
        }
        return mediaInfo;
    }

    /**
     * 用来判断调用的接口发来的pid是否有效，播放、暂停、恢复、定位 条件是 1、现在没有播放设备 2、传入的pid不是当前正在播放设备的pid
     *
     * @param pid pid
     * @return boolean
     */
    private boolean isCallingPidValid(int pid) {
        // Valid only when a session exists and pid is its owner; e.g. currentPid 0 rejects every
        // pid, and currentPid 1234 accepts only 1234.
        if (currentPid == 0 || pid != currentPid) {
            return false;
        }

        return true;
    }

    /**
     * notifyProjectionPreempted
     *
     * @param currPid   int
     * @param callerPid int
     * @return boolean
     */
    private boolean notifyProjectionPreempted(int currPid, int callerPid) {
        logger.i(DLNA_TAG, "notifyProjectionPreempted in, currPid: " + currPid
                + ", callingPid: " + callerPid);
        boolean result = false;
        // Returns true only when the listener received the notice; castPlay does not use the
        // result.
        if (appListener == null) {
            logger.e(DLNA_TAG, "notifyProjectionPreempted failed because of mCurrAppListener is null");
        } else {
            NotificationInfo ntfInfo = new NotificationInfo();
            ntfInfo.setErrorCode(201);
            ntfInfo.setErrorDescription("projection server has been preempted.");
            try {
                appListener.onError(ntfInfo);
                result = true;
            } catch (RemoteException e) {
                result = false;
                logger.e(DLNA_TAG, "notifyProjectionPreempted throw RemoteException");
            }
        }
        return result;
    }

    /**
     * 通知应用DMR已被抢占
     */
    public void onMediaChanged() {
        logger.i(DLNA_TAG, "onMediaChanged in");
        // Code 203 goes to the current listener only; session state is not changed, and a
        // RemoteException is just logged.
        if (appListener == null) {
            logger.e(DLNA_TAG, "onMediaChanged failed because of mCurrAppListener is null");
        } else {
            NotificationInfo ntfInfo = new NotificationInfo();
            ntfInfo.setErrorCode(203);
            ntfInfo.setErrorDescription("dmr has been preempted.");
            try {
                appListener.onError(ntfInfo);
            } catch (RemoteException e) {
                logger.e(DLNA_TAG, "onMediaChanged throw RemoteException");
            }
        }
    }

    public boolean notifyPositionChanged(PositionInfo newPositionInfo) {
        boolean result = false;
        if (newPositionInfo == null) {
            logger.e(DLNA_TAG, "notifyPositionChanged failed because of positionInfo is null");
        } else if (appListener == null) {
            logger.e(DLNA_TAG, "notifyPositionChanged failed because of mCurrAppListener is null");
        } else {
            // The previous position comes from the cached field, which is replaced before the
            // comparison, so the next call measures from this one; e.g. 10000 then 13000 differs
            // by 3000 and sends onPositionChanged(13000).
            int previousPosition =
                    ApiUtil.parseTimeToMillis(positionInfo.getRelTime());
            positionInfo = newPositionInfo;
            int nowPosition = ApiUtil.parseTimeToMillis(newPositionInfo.getRelTime());
            if (Math.abs(previousPosition - nowPosition) >= DLNA_TIME_OFFSET) {
                try {
                    appListener.onPositionChanged(nowPosition);
                } catch (RemoteException e) {
                    logger.e(DLNA_TAG, "notifyPositionChanged throw RemoteException");
                }
                logger.i(DLNA_TAG, "notifyPositionChanged position = " + nowPosition
                        + ", previousRealTime = " + previousPosition);
            }
            // True whenever a listener exists, whether or not a callback was sent.
            result = true;
        }
        return result;
    }

    /**
     * notifyVolumeChanged
     */
    public void notifyVolumeChanged(VolumeInfo newVolumeInfo) {
        // The cache is updated before the listener check, so notifyStateChanged reports the latest
        // volume even when no app listens; newVolumeInfo must not be null.
        volumeInfo = newVolumeInfo;
        int volume = volumeInfo.getCurrentVolume();
        logger.i(DLNA_TAG, "notifyVolumeChanged volume = " + volume);
        if (appListener == null) {
            logger.e(DLNA_TAG, "notifyVolumeChanged failed because mCurrAppListener is null");
        } else {
            try {
                appListener.onVolumeChanged(volume);
            } catch (RemoteException e) {
                logger.e(DLNA_TAG, "notifyVolumeChanged throw RemoteException");
            }
        }
    }

    public void notifyStateChanged(ETransportState newState) {
        // newState must not be null, since name() is called before any check.
        logger.i(DLNA_TAG, "notifyStateChanged state = " + newState.name());
        if (appListener == null) {
            logger.e(DLNA_TAG, "notifyStateChanged failed because mCurrAppListener is null");
        } else {
            NotificationInfo ntfInfo = new NotificationInfo();
            // Only four transport states set a player state; any other state sends a notice with
            // no player state set.
            switch (newState) {
                case BUFFERING:
                    // loading
                    ntfInfo.setPlayerState(4);
                    break;
                case STOPPED:
                    ntfInfo.setPlayerState(1);
                    break;
                case PAUSED_PLAYBACK:
                    ntfInfo.setPlayerState(3);
                    break;
                case PLAYING:
                    // PLAYING refreshes the position from the renderer, keeping the cached one
                    // when the query returns null, and reports position, duration, current volume
                    // and a fixed volume range of 0 to 100.
                    PositionInfo pi = getPosition();
                    positionInfo = pi != null ? pi : positionInfo;
                    ntfInfo.setPlayerState(2);
                    ntfInfo.setCurrentSystemVolume(volumeInfo.getCurrentVolume());
                    ntfInfo.setCurrPosition(
                            ApiUtil.parseTimeToMillis(positionInfo.getRelTime()));
                    int timeMills = ApiUtil.parseTimeToMillis(positionInfo.getTrackDur());
                    // A duration that parses to zero or less is reported as -1; e.g. a track
                    // duration of 0 gives -1.
                    if (timeMills <= 0) {
                        ntfInfo.setDuration(-1);
                    } else {
                        ntfInfo.setDuration(timeMills);
                    }
                    ntfInfo.setMaxSystemVolume(100);
                    ntfInfo.setMinSystemVolume(0);
                    break;
                default:
                    break;
            }
            try {
                appListener.onStateChanged(ntfInfo);
            } catch (RemoteException e) {
                logger.e(DLNA_TAG, "notifyStateChanged throw RemoteException");
            }
        }
    }

    public boolean connect(IRemoteDmrDevice dmrDevice) {
        logger.i(DLNA_TAG, "connect device " + dmrDevice);
        // Only records the renderer and always returns true; a previously connected renderer is
        // replaced without being stopped.
        connectedDevice = dmrDevice;
        return true;
    }

    public void disconnect(boolean resetUid) {
        // Order matters: stop and end sync, clear the session, then report disconnection while
        // connectedDevice is still set, because notifyConnectionState and reportDlnaStatus read
        // it; the field is nulled last.
        if (connectedDevice == null) {
            logger.e(DLNA_TAG, "disconnect fail because mConnectedDevice is null");
        } else {
            logger.i(DLNA_TAG, "disconnect in");
            stop(connectedDevice);
            stopSync(connectedDevice);
            clearRenderingInfo();
            notifyConnectionState(EStatus.DISCONNECTED);
            PlayerSourceManager.getInstance().reportDlnaStatus(connectedDevice, EStatus.DISCONNECTED, 0);
            // When resetUid is set, the grab state returns to this process.
            if (resetUid) {
                clearGrabStateForce(Process.myPid(), false);
            }
            connectedDevice = null;
        }
    }

    /**
     * Like disconnect but sends no stop command and no connection-state callback, and always
     * returns the grab state to this process; false only when nothing is connected.
     */
    public boolean disconnectWithoutSendStop() {
        boolean ret = false;
        if (connectedDevice == null) {
            logger.e(DLNA_TAG, "disconnectWithoutSendStop fail because mConnectedDevice is null");
        } else {
            logger.i(DLNA_TAG, "disconnectWithoutSendStop in");
            stopSync(connectedDevice);
            clearRenderingInfo();
            PlayerSourceManager.getInstance().reportDlnaStatus(connectedDevice, EStatus.DISCONNECTED, 0);
            clearGrabStateForce(Process.myPid(), false);
            connectedDevice = null;
            ret = true;
        }
        return ret;
    }

    public boolean hasListener(int uid) {
        return listenerMap.containsKey(uid);
    }

    public boolean registerMediaPlayerListener(int uid, AppPlayerListener listener) {
        logger.i(DLNA_TAG, "registerMediaPlayerListener in, callingPid :" + uid);
        // A second registration under the same id replaces the first; the active appListener does
        // not change until the next castPlay.
        listenerMap.put(uid, listener);
        logger.i(DLNA_TAG, "registerMediaPlayerListener out");
        return true;
    }

    /**
     * 注销媒体播放监听
     *
     * @param uid uid
     * @return boolean
     */
    public boolean unregisterMediaPlayerListener(int uid) {
        logger.i(DLNA_TAG, "unregisterMediaPlayerListener in, callingPid: " + uid);
        if (listenerMap.containsKey(uid)) {
            listenerMap.remove(uid);
        }
        logger.i(DLNA_TAG, "unregisterMediaPlayerListener out");
        return true;
    }

    /**
     * 解析字符串中的媒体类型：音频为1，视频为2，图片为4；都没有时返回7
     *
     * @param protocolInfo protocolInfo
     *
     * @return int
     */
    public static int getMediaTypeFlags(String protocolInfo) {
        if (null != protocolInfo) {
            int res = 0;
            // Matching ignores case after normalizing, and indexOf > 0 counts a word only after
            // the first character; e.g. a string mentioning video gives 2, and one with audio and
            // image gives 5.
            protocolInfo = UtilTools.normalizeString(protocolInfo).toLowerCase(Locale.ENGLISH);
            if (protocolInfo.indexOf("audio") > 0) {
                res = res | 1;
            }
            if (protocolInfo.indexOf("video") > 0) {
                res = res | 2;
            }
            if (protocolInfo.indexOf("image") > 0) {
                res = res | 4;
            }
            // 7 sets all three bits, so a null string or one naming no type is treated as
            // supporting every type.
            return res != 0 ? res : 7;
        } else {
            return 7;
        }
    }

    /**
     * 判断当前连接的设备是否支持该媒体类型
     *
     * @param mediaType mediaType
     *
     * @return boolean
     */
    public boolean isSupportMediaType(EHwMediaInfoType mediaType) {
        boolean res = false;
        if (connectedDevice != null) {
            switch (mediaType) {
                case IMAGE:
                    // Bits follow getMediaTypeFlags: 1 audio, 2 video, 4 image; IMAGE_VIDEO tests
                    // mask 6, so a capability of 2 alone makes it true.
                    res = (connectedDevice.getSinkCapability() & 4) != 0;
                    break;
                case AUDIO:
                    res = (connectedDevice.getSinkCapability() & 1) != 0;
                    break;
                case VIDEO:
                    res = (connectedDevice.getSinkCapability() & 2) != 0;
                    break;
                case IMAGE_VIDEO:
                    res = (connectedDevice.getSinkCapability() & 6) != 0;
                    break;
                default:
                    logger.w(DLNA_TAG, "no support such mediatype");
                    break;
            }
            logger.i(DLNA_TAG, "isSupportThisMediaType return " + res);
        }
        return res;
    }

    /**
     * notifyConnectionState
     */
    public void notifyConnectionState(EStatus status) {
        // Nothing is reported without a renderer; the protocol depends on whether the renderer was
        // reached over peer-to-peer, and the lock is held while the callback runs.
        if (connectedDevice != null) {
            synchronized (LOCK) {
                if (connectionCallback != null) {
                    boolean isDlnaDirect = connectedDevice.isDlnaOverP2p();
                    ConnectionState connState = new ConnectionState(connectedDevice.getIndication(),
                            EProjectionMode.MEDIA_RESOURCE,
                            isDlnaDirect ? EProjectionProtocol.DLNA_OVER_P2P : EProjectionProtocol.DLNA_OVER_LAN,
                            status);
                    connectionCallback.onConnectionStateChanged(connState);
                }
            }
        }
    }

    /**
     * waitForDlnaStarted
     *
     * @param timeout timeout
     *
     * @return boolean
     */
    private boolean waitForDlnaStarted(int timeout) {
        boolean result = false;
        // Already started returns true at once; a timeout of 0 or a stack that is not starting
        // returns false at once; otherwise a PollingWaiter checks isDlnaStarted with step 100
        // until the timeout.
        if (isDlnaStarted()) {
            result = true;
        } else if (timeout > 0 && isDlnaStarting()) {
            result = new PollingWaiter() {
                @Override
                public boolean isReady() {
                    return isDlnaStarted();
                }
            }.waitUntil(timeout, 100);
        }
        return result;
    }

    /**
     * @return whether has push url
     */
    public boolean hasPushUrl() {
        // True only when a start position was kept and parses to a non-negative time.
        return !TextUtils.isEmpty(pushUrl) && ApiUtil.parseTimeToMillis(pushUrl) >= 0;
    }

    /**
     * @return push url
     */
    public String getPushUrl() {
        return pushUrl;
    }

    /**
     * clear push url
     */
    public void clearPushUrl() {
        pushUrl = null;
    }

    public GrabState getGrabState() {
        logger.i(DLNA_TAG, "get current grab state is " + grabState.toString());
        return grabState;
    }

    public void configGrabState(int callingPid, int grabState) {
        // The previous owner is read before being overwritten so it can be told of the change
        // below.
        int previousPid = this.grabState.getPid();
        this.grabState.setPid(callingPid);
        this.grabState.setState(grabState);
        logger.i(DLNA_TAG, "after configGrabState, current grab state is "
                + this.grabState.toString());

        // The event goes to the previous owner only when ownership moved to another pid and that
        // owner was not this process; e.g. owner A, caller B notifies A, while an owner that is
        // this process notifies nobody.
        if (previousPid != callingPid && previousPid != Process.myPid()) {
            CallbackManager.getInstance().broadcastEventToPid(
                    previousPid,
                    new GrabStateChangedEvent(3014,
                            this.grabState));
        }
    }

    /**
     * The DLNA stack stops rather than moving to another network after a change.
     */
    private static final class DenyContinueNetworkPolicy implements DlnaNetworkPolicy {
    }

    public void clearGrabStateForce(int callingPid, boolean fromBackToFront) {
        logger.i(DLNA_TAG, callingPid + " clearGrabStateForce, isClearSelfGrabState: "
                + fromBackToFront);
        // With own pid P and owner O: caller P always resets to P; caller O with fromBackToFront
        // resets to P; a caller other than O without it takes ownership; anything else, such as O
        // without the flag, only logs.
        if (callingPid == Process.myPid()) {
            configGrabState(Process.myPid(), 1);
        } else if (fromBackToFront && callingPid == grabState.getPid()) {
            configGrabState(Process.myPid(), 1);
        } else if (!fromBackToFront && (callingPid != grabState.getPid())) {
            configGrabState(callingPid, 1);
        } else {
            logger.w(DLNA_TAG, "Invalid operation");
        }
    }
}
