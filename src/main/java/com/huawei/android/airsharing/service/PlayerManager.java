/*
 * Maps per-client calls, keyed by pid, onto the PlayerSourceManager singleton and the
 * CallbackManager singleton, and records which clients are registered and subscribed. A client
 * calls registerListener, which stores its EventListener and links a CallbackDeathRecipient to its
 * binder. subscribeServers then hands that listener to both singletons, and the first subscription
 * initialises the player core. unsubscribeServers and handleCallbackDied undo this work and stop
 * the engine, or ask the service to stop, once no clients remain. listenerMap, subscribedServers,
 * callbackRecipients and the subscribedTypes bitmask are shared state, guarded by the synchronized
 * methods.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.EventListener;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.ClientCallback;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.airsharing.player.PlayerSourceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlayerManager {
    /**
     * This logger is shared with CallbackDeathRecipient.
     */
    static Logger sLog = Logger.getInstance();
    Context mContext;
    private PlayerSourceManager playerCore;
    /**
     * This is a process-wide singleton. Listeners are added in subscribeServers and removed in
     * unregisterListener and handleCallbackDied.
     */
    private CallbackManager miracastManager = CallbackManager.getInstance();
    /**
     * Holds the bitwise OR of every numeric serverType subscribed since the mask was last zero.
     * While it is zero, subscribeServers runs its first-subscription setup. It is reset only when
     * unsubscribeServers empties subscribedServers.
     */
    private int subscribedTypes = 0;
    /**
     * Holds one death recipient per pid. Registering the same pid again replaces the entry, and
     * handleCallbackDied removes it.
     */
    private final SparseArray callbackRecipients = new SparseArray();
    /**
     * Maps an Integer pid to its EventListener. The first listener registered for a pid stays
     * until the pid is unregistered or its callback dies.
     */
    private Map listenerMap;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs this manager. Message 9 carries a pid in arg1. notifyServerUpdate therefore runs
     * later on that thread and takes the manager lock on its own.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 9:
                    notifyServerUpdate(message.arg1);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Set by setEventHandler. handleCallbackDied sends message 1 through it with no null check, so
     * setEventHandler must run before any client callback can die.
     */
    private Handler serviceHandler;
    /**
     * Holds one entry per pid. A second subscribe by the same pid overwrites the stored type
     * string.
     */
    private Map subscribedServers;

    public PlayerManager(Context context) {
        this.subscribedServers = Collections.synchronizedMap(new HashMap(16));
        this.listenerMap = Collections.synchronizedMap(new HashMap(16));
        this.mContext = context;
        // playerCore is fetched once here. The later null checks guard only against getInstance
        // having returned null.
        this.playerCore = PlayerSourceManager.getInstance();
    }

    /**
     * pid arrives autoboxed as an Integer, so it matches the Integer keys of listenerMap. A
     * pid with no listener gets nothing.
     */
    private synchronized void notifyServerUpdate(Object pid) {
        EventListener eventListener;
        if (this.listenerMap.containsKey(pid) && (eventListener = (EventListener) this.listenerMap.get(pid)) != null) {
            eventListener.onEvent(2006, "EVENT_TYPE_PLAYER_SERVER_UPDATE_UP");
        }
    }

    public final void setEventHandler(Handler handler) {
        // The same handler also goes to playerCore, so the manager and the core both report to the
        // service through it.
        this.serviceHandler = handler;
        this.playerCore.setServiceHandler(handler);
    }

    public final void deinit() {
        // Only the core is released. The listener, subscription and recipient maps keep their
        // contents.
        this.playerCore.release();
    }

    public final synchronized void registerListener(ClientCallback clientCallback, int pid, EventListener eventListener) {
        sLog.d("PlayerManager", "registerListener in");
        // If a listener is already stored for this pid, the new eventListener is ignored, yet the
        // death recipient below is still replaced. For example, if pid 100 registers listener A
        // and then listener B, listenerMap keeps A while callbackRecipients holds the recipient
        // from the second call.
        if (!this.listenerMap.containsKey(pid)) {
            this.listenerMap.put(Integer.valueOf(pid), eventListener);
        }
        sLog.d("PlayerManager", "registerCallbackInternal in");
        if (this.callbackRecipients.get(pid) != null) {
            this.callbackRecipients.remove(pid);
        }
        // The uid is captured now, while serving the caller's binder call, so that binderDied can
        // later clear permissions for the same uid and pid.
        CallbackDeathRecipient callbackDeathRecipient = new CallbackDeathRecipient(this, Binder.getCallingUid(), pid, clientCallback);
        this.callbackRecipients.put(pid, callbackDeathRecipient);
        // With a null callback, the recipient is stored but never linked, so no death notification
        // will run for this pid.
        if (clientCallback != null) {
            try {
                // If the binder is already dead, linkToDeath throws RemoteException. The catch
                // then runs the same pid cleanup that binderDied would trigger, but without the
                // AuthorityChecker permission clearing.
                clientCallback.asBinder().linkToDeath(callbackDeathRecipient, 0);
            } catch (RemoteException e) {
                sLog.d("PlayerManager", "registerCallbackInternal RemoteException");
                handleCallbackDied(callbackDeathRecipient);
            }
        }
    }

    public final synchronized void unregisterListener(int pid, EventListener eventListener) {
        sLog.d("PlayerManager", "unregisterListener in pid = " + pid + ", eventListener = " + eventListener);
        // playerCore is told to drop the pid only when this manager knew it. The map removal and
        // the CallbackManager removal below run either way, and eventListener is used only for
        // logging.
        if (this.listenerMap.containsKey(pid)) {
            this.playerCore.unregisterListener(pid);
        } else {
            sLog.w("PlayerManager", "unregisterListener pid not found pid = " + pid);
        }
        this.listenerMap.remove(Integer.valueOf(pid));
        sLog.d("PlayerManager", "removeScanCallBack mEventListener= " + eventListener);
        // The pid's subscription entry and death recipient are left in place.
        this.miracastManager.removeListenerAndUsingCapability(pid);
    }

    public final int getVolume(int pid) {
        return this.playerCore.getVolume(pid);
    }

    public final synchronized void subscribeServers(int pid, String serverType) {
        Display defaultDisplay;
        int state = 0;
        sLog.d("PlayerManager", "subscribeServers in pid = " + pid + "serverType = " + serverType);
        // A null type is logged and ignored, and no state changes.
        if (serverType == null) {
            sLog.w("PlayerManager", "subscribeServer failed, server Type is null or has' subscribe once");
        } else {
            // This runs only while nothing is subscribed and only when the calling thread lacks a
            // Looper, so Looper.prepare, which throws on a thread that already has one, is never
            // repeated.
            if (this.subscribedTypes == 0 && Looper.myLooper() == null) {
                Looper.prepare();
            }
            // The type string "2561234" skips the registration check and the forwarding below. A
            // client subscribing with it needs no prior registerListener and is not added to
            // either singleton.
            if (!serverType.equals("2561234")) {
                if (!this.listenerMap.containsKey(pid)) {
                    sLog.w("PlayerManager", "subscribeServer failed, has not registe listener");
                    return;
                }
                this.playerCore.registerListener(pid, (EventListener) this.listenerMap.get(Integer.valueOf(pid)));
                sLog.d("PlayerManager", "subscribeServers in pid = " + pid + "serverType = " + serverType + ", mListenerMap.get(pid)=" + this.listenerMap.get(Integer.valueOf(pid)));
                this.miracastManager.addListenerAndUsingCapability(pid, (EventListener) this.listenerMap.get(Integer.valueOf(pid)));
            }
            // The entry is stored even for the special type above, so such a pid counts toward the
            // map sizes that unsubscribeServers and handleCallbackDied test.
            this.subscribedServers.put(pid, serverType);
            // This is the first-subscription setup. The core is initialised, and the engine starts
            // only if the default display state is 2 (Display.STATE_ON). state stays 0 when the
            // WindowManager or display is unavailable, which leaves the engine unstarted.
            if (this.subscribedTypes == 0) {
                this.playerCore.init(this.mContext);
                WindowManager windowManager = (WindowManager) this.mContext.getSystemService("window");
                if (windowManager != null && (defaultDisplay = windowManager.getDefaultDisplay()) != null) {
                    state = defaultDisplay.getState();
                }
                if (state == 2) {
                    this.playerCore.startEngine(null);
                }
            }
            try {
                // The type is merged into the bitmask. For example, "4" then "1" gives 4 | 1 = 5.
                // A non-numeric type is still stored in subscribedServers but adds no bits, so if
                // the mask is still zero, the next subscription reruns the first-subscription
                // setup.
                this.subscribedTypes |= Integer.parseInt(serverType);
            } catch (NumberFormatException e) {
                sLog.e("PlayerManager", "subscribeServers serverType is not number =" + serverType);
            }
            // When the current target already has a miracast device, message 9 is posted for this
            // pid so the client gets the server-update event from mHandler.
            if (!(this.playerCore == null || this.playerCore.getDeviceManager() == null)) {
                DeviceInfo2 currentDevice = this.playerCore.getDeviceManager().getTargetDevice();
                if (currentDevice != null && currentDevice.hasMiracastDevice()) {
                    this.mHandler.obtainMessage(9, pid, 0).sendToTarget();
                }
            }
            sLog.d("PlayerManager", "subscribeServers out, current subscribe type is " + this.subscribedTypes);
        }
    }

    public final PlayerSourceManager getPlayerCore() {
        return this.playerCore;
    }

    public final synchronized void unsubscribeServers(int pid, String serverType) {
        sLog.d("PlayerManager", "unsubscribeServers in");
        try {
            // The call is rejected when the pid never subscribed or when the type shares no bit
            // with the mask. With a mask of 5, "2" gives 2 & 5 = 0 and is refused, while "4"
            // passes. The mask covers all clients, so a pid can pass this check with a bit only
            // another client set.
            if (!this.subscribedServers.containsKey(pid) || (Integer.parseInt(serverType) & this.subscribedTypes) == 0) {
                sLog.w("PlayerManager", "unsubscribeServers failed, can't find curr client's subscribe server pid=" + pid + "serverType=" + serverType);
                return;
            }
        } catch (NumberFormatException e) {
            sLog.e("PlayerManager", "unsubscribeServers serverType is not number =" + serverType);
            // A non-numeric type is logged, and nothing is removed.
            return;
        }
        // The pid's whole entry is removed regardless of which bits were named, and the mask keeps
        // its bits here.
        this.subscribedServers.remove(Integer.valueOf(pid));
        UtilTools.removeProcessCache(pid);
        sLog.d("PlayerManager", "mSubscribServerMap.size = " + this.subscribedServers.size());
        // The mask is reset and the engine stopped only after the last pid leaves, so the next
        // subscribeServers repeats the first-subscription setup.
        if (this.subscribedServers.size() == 0) {
            this.subscribedTypes = 0;
            this.playerCore.stopEngine(null);
        }
        sLog.d("PlayerManager", "unsubscribeServers out, subscribe map size is " + this.subscribedServers.size());
    }

    public final HwServer getRenderingServer() {
        HwServer hwServer = null;
        // The branches are tested in a fixed order, and the first match decides. A target with
        // several kinds of sub-device therefore reports only the earliest. If there is no target
        // or no branch matches, the method returns null.
        DeviceInfo2 targetDevice = this.playerCore.getTargetDevice();
        if (targetDevice == null) {
            sLog.d("PlayerManager", "getRenderingServer info is null");
        } else if (targetDevice instanceof HuaweiDevice) {
            sLog.d("PlayerManager", "getRenderingServer return HuaweiInfo:" + targetDevice);
            // The instanceof branch comes before the sub-device checks, so such a target is always
            // reported through its own name and miracast address.
            hwServer = new HwServer(targetDevice.getName(), "", 3, targetDevice.getMiracastAddress());
        } else if (targetDevice.getMiracastDevice() != null) {
            sLog.d("PlayerManager", "getRenderingServer return MiraCastDevice " + targetDevice);
            hwServer = new HwServer(targetDevice.getMiracastDevice().getDeviceName(), "", 1, targetDevice.getMiracastDevice().getDeviceAddress());
        } else if (targetDevice.getDlnaDevice() != null) {
            sLog.d("PlayerManager", "getRenderingServer return Dmr " + targetDevice);
            hwServer = new HwServer(targetDevice.getDlnaDevice().getName(), "", 3, targetDevice.getDlnaDevice().getIP());
        } else if (targetDevice.getHisightDevice() != null) {
            sLog.d("PlayerManager", "getRenderingServer return HiSight Sink " + targetDevice);
            hwServer = new HwServer(targetDevice.getHisightDevice().getDeviceName(), "", 5, targetDevice.getHisightDevice().getRemoteIpAddress());
        } else if (targetDevice.hasWelinkDevice()) {
            sLog.i("PlayerManager", "getRenderingServer return welink device " + targetDevice);
            hwServer = new HwServer(targetDevice.getWelinkDevice().getName(), "", 6, "");
        }
        return hwServer;
    }

    public final boolean playMedia(int pid, HwMediaInfo hwMediaInfo) {
        sLog.d("PlayerManager", "PlayMedia in ");
        return this.playerCore.playMedia(pid, hwMediaInfo);
    }

    public final boolean castConnectDevice(int pid, ConnectInfo connectInfo) {
        if (this.playerCore != null) {
            return this.playerCore.connectDevice(pid, connectInfo);
        }
        return false;
    }

    public final boolean castDisconnectDevice(int pid, ProjectionDevice projectionDevice) {
        if (this.playerCore != null) {
            return this.playerCore.castDisconnectAsync(pid, projectionDevice);
        }
        return false;
    }

    /**
     * From here on, the player methods forward to playerCore with their arguments unchanged and,
     * unlike the connection methods, do not check playerCore for null.
     */
    public final boolean castPlay(int pid, PlayInfo playInfo) {
        return this.playerCore.castPlay(pid, playInfo);
    }

    public final boolean registerCastPlayerListener(int pid, AppPlayerListener appPlayerListener) {
        return this.playerCore.registerMediaPlayerListener(pid, appPlayerListener);
    }

    public final boolean unregisterMediaPlayerListener(int pid) {
        return this.playerCore.unregisterMediaPlayerListener(pid);
    }

    public final boolean updatePlayInfo(int pid, PlayInfo playInfo) {
        return this.playerCore.updatePlayInfo(pid, playInfo);
    }

    public final boolean previous(int pid) {
        return this.playerCore.previous(pid);
    }

    public final boolean next(int pid) {
        return this.playerCore.next(pid);
    }

    public final boolean setRepeatMode(int pid, ERepeatMode eRepeatMode) {
        return this.playerCore.setRepeatMode(pid, eRepeatMode);
    }

    public final boolean playMediaItem(int pid, int itemId) {
        return this.playerCore.playMediaItem(pid, itemId);
    }

    public final boolean seekTo(int pid, int targetPosition) {
        return this.playerCore.seekTo(pid, targetPosition);
    }

    public final boolean setVolumeMute(int pid, boolean mute) {
        return this.playerCore.setVolumeMute(pid, mute);
    }

    public final boolean play(int pid, HwMediaInfo hwMediaInfo, ProjectionDevice projectionDevice) {
        return this.playerCore.playOnDevice(pid, hwMediaInfo, projectionDevice);
    }

    public final boolean hasPlayer() {
        return this.playerCore.hasPlayingDevice();
    }

    /**
     * Unlike the neighbouring calls, the position query is not keyed by pid.
     */
    public final HwMediaPosition getPosition() {
        return this.playerCore.getPosition();
    }

    /**
     * seek passes a time string to seekByTime, whereas seekTo passes an int position.
     */
    public final boolean seek(int pid, String targetPosition) {
        return this.playerCore.seekByTime(pid, targetPosition);
    }

    public final boolean pause(int pid) {
        return this.playerCore.pause(pid);
    }

    public final boolean resume(int pid) {
        return this.playerCore.resume(pid);
    }

    public final boolean stop(int pid) {
        return this.playerCore.stop(pid);
    }

    public final boolean isRendering() {
        return this.playerCore.isRendering();
    }

    public final boolean setVolume(int pid, int volume) {
        return this.playerCore.setVolume(pid, volume);
    }

    public final boolean startScan(boolean showUi, int pid, int scanType) {
        if (this.playerCore == null) {
            return false;
        }
        sLog.d("PlayerManager", "refreshDevice in, isActiveScan=" + showUi);
        // When a device is already connected, discovery is enabled before any scan starts.
        if (this.playerCore.hasConnectedDevice()) {
            sLog.d("PlayerManager", "isCasting, notifyDevicesList");
            this.playerCore.refreshDeviceList();
            this.playerCore.enableDiscovery();
            // With showUi set, the scan is started with its first argument forced to true.
            // Otherwise no scan starts, and the discovery results are cleared under the manager
            // lock.
            if (showUi) {
                this.playerCore.startScanWithNotice(true, pid, scanType);
            } else {
                synchronized (this) {
                    this.playerCore.clearDiscovery();
                }
            }
            return true;
        }
        // With no connected device, discovery is disabled and the caller's showUi value is used
        // for the scan as given.
        this.playerCore.refreshDeviceList();
        this.playerCore.disableDiscovery();
        this.playerCore.startScanWithNotice(showUi, pid, scanType);
        // Both paths return true once playerCore exists, whatever the scan calls do.
        return true;
    }

    public final boolean stopScan(int pid) {
        if (this.playerCore == null) {
            return false;
        }
        // The pid argument is not forwarded.
        return this.playerCore.stopScanAndReport();
    }

    public final boolean connectDevice(int pid, ProjectionDevice projectionDevice) {
        if (this.playerCore != null) {
            // The projection mode is derived from the device by chooseProjectionMode, whereas
            // castConnectDevice takes a caller-built ConnectInfo.
            return this.playerCore.connectDevice(pid, new ConnectInfo(projectionDevice, PlayerSourceManager.chooseProjectionMode(projectionDevice)));
        }
        return false;
    }

    public final boolean disconnectDevice(int pid) {
        if (this.playerCore != null) {
            return this.playerCore.disconnectAsync(pid);
        }
        return false;
    }

    public final String getTargetDevName() {
        if (this.playerCore != null) {
            return this.playerCore.getDeviceName();
        }
        // Without a core, the name and indication getters return an empty string, while the device
        // and connection getters return null.
        return "";
    }

    public final String getTargetDevIndication() {
        if (this.playerCore != null) {
            return this.playerCore.getDeviceId();
        }
        return "";
    }

    public final ProjectionDevice getTargetProjectionDevice() {
        if (this.playerCore != null) {
            return this.playerCore.getProjectionDevice();
        }
        return null;
    }

    public final ConnectionInfo getConnectionInfo() {
        if (this.playerCore != null) {
            return this.playerCore.getConnectionInfo();
        }
        return null;
    }

    public final boolean isConnected(int pid) {
        if (this.playerCore != null) {
            return this.playerCore.isPidConnected(pid);
        }
        return false;
    }

    public final boolean isDisplayConnecting() {
        if (this.playerCore != null) {
            return this.playerCore.isDisplayConnecting();
        }
        return false;
    }

    public final boolean isDisplayConnected() {
        if (this.playerCore != null) {
            return this.playerCore.isMiracastActive();
        }
        return false;
    }

    public final boolean isCastToHwTv() {
        // A null target also gives false, because instanceof on null is false.
        if (this.playerCore == null || !(this.playerCore.getTargetDevice() instanceof HuaweiDevice)) {
            return false;
        }
        sLog.d("PlayerManager", "isCastToHwTv true");
        return true;
    }

    public final boolean pauseWifiDisplay() {
        if (this.playerCore != null) {
            return this.playerCore.pauseWifiDisplay();
        }
        return false;
    }

    public final boolean resumeWifiDisplay() {
        if (this.playerCore != null) {
            return this.playerCore.resumeWifiDisplay();
        }
        return false;
    }

    /**
     * Called from binderDied and from the RemoteException path of registerListener. Being
     * synchronized, it cannot interleave with registration or subscription changes.
     */
    synchronized void handleCallbackDied(CallbackDeathRecipient callbackDeathRecipient) {
        this.listenerMap.remove(Integer.valueOf(callbackDeathRecipient.mPid));
        this.subscribedServers.remove(Integer.valueOf(callbackDeathRecipient.mPid));
        this.callbackRecipients.remove(callbackDeathRecipient.mPid);
        this.miracastManager.removeListenerAndUsingCapability(callbackDeathRecipient.mPid);
        if (this.playerCore != null) {
            this.playerCore.unregisterMediaPlayerListener(callbackDeathRecipient.mPid);
            this.playerCore.setPlayerGrab(callbackDeathRecipient.mPid, true);
        }
        if (!(this.playerCore == null || this.playerCore.getDeviceManager() == null)) {
            DeviceInfo2 currentDevice = this.playerCore.getDeviceManager().getTargetDevice();
            // The cast connection for this pid is dropped unless the current target has a hisight
            // device. A null target also triggers the disconnect.
            if (currentDevice == null || !currentDevice.hasHisightDevice()) {
                this.playerCore.disconnectCastPlus(callbackDeathRecipient.mPid);
            }
        }
        // A stop is requested when either map is empty. For example, if client A is only
        // registered and client B is subscribed, B's death empties subscribedServers and requests
        // a stop even though A remains registered.
        if (this.listenerMap.size() == 0 || this.subscribedServers.size() == 0) {
            sLog.d("PlayerManager", "onCallbackDied map size is 0");
            if (!(this.playerCore == null || this.playerCore.getDeviceManager() == null)) {
                sLog.d("PlayerManager", "onCallbackDied MSG_STOP_SERVICE)");
                // The stop message is sent only when the core and its device manager exist, and it
                // relies on setEventHandler having run.
                this.serviceHandler.sendEmptyMessage(1);
            }
        }
        // The pid's process cache is cleared last, just as in unsubscribeServers.
        UtilTools.removeProcessCache(callbackDeathRecipient.mPid);
    }

    public final int getHiSightServerPort(int pid) {
        return this.playerCore.getHiSightChannel(pid);
    }

    public final int getMsdpServerPort() {
        return this.playerCore.getMsdpPort();
    }

    public final void colorAdaption(ColorSet colorSet) {
        this.playerCore.applyColorSet(colorSet);
    }

    /**
     * The extended data arrives as a byte array with an offset and version, all passed on
     * unchanged.
     */
    public final boolean appendHiSightExInfo(int pid, int extendedType, byte[] dataContent, int offset, long version) {
        return this.playerCore.sendHiSightData(pid, extendedType, dataContent, offset, version);
    }

    public final void setRemoteCtrlEventProcessor(int pid, MessageListener messageListener) {
        this.playerCore.setHiSightCallback(pid, messageListener);
    }

    public final int sendRemoteCtrlData(int pid, int extendedType, int keyCode, byte[] dataContent) {
        return this.playerCore.sendHiSightCommand(pid, extendedType, keyCode, dataContent);
    }

    public final void showProjectionActivity(int pid, ConfigInfo configInfo) {
        this.playerCore.openDeviceList(pid, configInfo);
    }

    public final boolean isCastConnected(int pid, ProjectionDevice projectionDevice, EProjectionMode eProjectionMode) {
        return this.playerCore.canProject(pid, projectionDevice, eProjectionMode);
    }

    public final boolean isMirrorConnectingOrConnected() {
        // Returns true while mirroring is active or still connecting.
        if (this.playerCore.isMiracastActive() || this.playerCore.isDisplayConnecting()) {
            return true;
        }
        return false;
    }

    public final boolean hasListener(int pid) {
        sLog.d("PlayerManager", "pid: " + pid + ", isListenerMapContainsKey: " + this.listenerMap.containsKey(Integer.valueOf(pid)));
        // The lookup is repeated after the log line. Each lookup is atomic on the synchronized
        // map, but the pair is not.
        return this.listenerMap.containsKey(Integer.valueOf(pid));
    }

    public final boolean setAuthenticationInfo(int pid, AuthenticationInfo authenticationInfo) {
        return this.playerCore.setAuthentication(pid, authenticationInfo);
    }

    public final synchronized boolean setUsingCapability(int pid, int usingCapability) {
        // CallbackManager is updated before playerCore, both under the manager lock, so the two
        // see the same sequence of capability changes.
        this.miracastManager.updateUsingCapability(pid, usingCapability);
        return this.playerCore.setUsingCapability(pid, usingCapability);
    }

    public final boolean setExtendInfo(int pid, String key, String value) {
        return this.playerCore.setExtendInfo(pid, key, value);
    }

    public final synchronized boolean inputJsonDataForCast(int pid, String value) {
        return this.playerCore.setSessionString(pid, value);
    }

    public final CapabilityResponse requestCapability(ERequestedCapability eRequestedCapability) {
        return this.playerCore.requestCapability(eRequestedCapability);
    }

    /**
     * This is a global query with no pid, unlike configGrabState below, which is tied to the
     * caller's pid.
     */
    public final GrabState getCurrentGrabState() {
        return this.playerCore.getGrabState();
    }

    public final boolean configGrabState(int pid, int action, long grabSpecification) {
        return this.playerCore.configGrabState(pid, action, grabSpecification);
    }

    public final synchronized String getConfigInfo(ConfigInfo configInfo) {
        // Despite its name, it forwards to setConfigInfo and returns the string that call gives
        // back.
        return this.playerCore.setConfigInfo(configInfo);
    }

    public final boolean chooseDialogResult(DialogInfo dialogInfo) {
        // The dialog result is handed to handleDialogResult, and that call's boolean is returned.
        return this.playerCore.handleDialogResult(dialogInfo);
    }

    public final boolean updateApplication(int pid, String appId) {
        // The pid and appId are passed through, and the result comes straight from the core.
        return this.playerCore.updateApplication(pid, appId);
    }
}
