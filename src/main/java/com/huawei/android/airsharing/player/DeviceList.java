/*
 * Keeps a filtered list of projection devices and fronts a player source manager for connecting,
 * scanning and status queries. init stores the binder, registers the projection and Miracast
 * listeners, and starts a background thread that subscribes and then fills in deviceManager. Until
 * that thread finishes, deviceManager is null and the methods that need it return false or null,
 * or do nothing. Device updates from the manager reach DeviceUpdateListener, which calls
 * updateDevice to rebuild deviceList and then posts a message to mHandler. deinit clears the list
 * and unregisters all three listeners.
 */
package com.huawei.android.airsharing.player;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.ieparse.IeInfo;
import com.huawei.android.airsharing.ieparse.IeParseTool;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback;
import com.huawei.android.airsharing.miracast.MiracastEngine;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.android.airsharing.service.AidlPlayerManager;

import java.util.ArrayList;
import java.util.List;

public final class DeviceList {
    static final Logger logger = Logger.getInstance();
    /**
     * Registered on the device manager by InitRunnable and removed again in deinit.
     */
    DeviceUpdateListener deviceUpdateListener = new DeviceUpdateListener(this);
    public DeviceManager2 deviceManager;
    /**
     * Raw list of DeviceInfo2 entries rebuilt in place by updateDevice; getDeviceList returns this
     * same object, so callers see every later rebuild.
     */
    List deviceList = new ArrayList<>();
    /**
     * Handler given to the constructor; the listeners owned by this list post their events here
     * instead of acting on the calling thread.
     */
    Handler mHandler = null;
    /**
     * Last Miracast engine status read; refreshed by isMiracastConnecting, isMiracastConnected and
     * several MultiScreenCallbackImpl callbacks.
     */
    HwMiracastStateCallback.EMiracastStatus miracastStatus =
        HwMiracastStateCallback.EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED;
    /**
     * Set to CONNECTING by connectDevice for HiSight devices and overwritten with the manager's
     * value whenever isHiSightConnected runs.
     */
    private HiSightManager.EhiSightDevStatus hiSightDevStatus = HiSightManager.EhiSightDevStatus.DISCONNECTED;
    AidlPlayerManager serviceBinder = null;
    /**
     * Null until init succeeds; most public methods check it and fall back to false, null or no
     * action.
     */
    PlayerSourceManager playerSourceManager;
    private IeParseTool deviceCache = new IeParseTool();
    /**
     * Both listeners are added to the player source manager in init and removed in deinit.
     */
    private PlayerSourceListener multiScreenCallback = new MultiScreenCallbackImpl(this);
    private P2pEventListener miracastListener = new MiracastConnectListener(this);
    /**
     * Whether the last refresh started a scan round; a screen turned off and on again continues
     * such a round.
     */
    private boolean scanning = false;

    // Copies the manager's devices, then hides DLNA-only devices and unavailable sinks.
    static void updateDevice(DeviceList owner) {
        if (owner.deviceManager != null) {
            // The list is replaced rather than merged, so entries the manager no longer reports
            // disappear.
            List devices = owner.deviceManager.getDeviceList();
            owner.deviceList.clear();
            owner.deviceList.addAll(devices);
            // Removals are collected first because removing from deviceList while iterating over
            // it would throw ConcurrentModificationException.
            List<DeviceInfo2> removeList = new ArrayList<>();
            for (DeviceInfo2 deviceInfo : (List<DeviceInfo2>) owner.deviceList) {
                if (deviceInfo != null && deviceInfo.hasDlnaDevice()) {
                    if (deviceInfo instanceof HuaweiDevice
                        && ((HuaweiDevice) deviceInfo).getDlnaDevice() != null) {
                        if (((HuaweiDevice) deviceInfo).getHisightDevice() == null
                            && ((HuaweiDevice) deviceInfo).getMiracastDevice() == null) {
                            logger.d(
                                "DeviceListBussness",
                                "The device supports only DLNA. Therefore, the device is not show.");
                            removeList.add(deviceInfo);
                        }
                    }
                    // This check runs for every DLNA entry whether or not the first check matched,
                    // so one entry can be added to removeList twice; removeAll drops every
                    // occurrence, so the duplicate does no harm.
                    if (deviceInfo.getDlnaDevice().getSinkCapability() == 1
                        && !owner.isDeviceAvailable(deviceInfo)) {
                        removeList.add(deviceInfo);
                    }
                }
            }
            owner.deviceList.removeAll(removeList);
            logger.d(
                "DeviceListBussness", "updateDevice out, device list size is " + owner.deviceList.size());
        }
    }

    /**
     * Only the handler is kept here; no manager is attached until init.
     */
    public DeviceList(Handler bussnessThread) {
        mHandler = bussnessThread;
    }

    public final void init(Context context, AidlPlayerManager binder) {
        logger.d("DeviceListBussness", "init in");
        // Without both arguments nothing is stored or registered, and the list stays empty and
        // inert.
        if (binder == null || context == null) {
            logger.w("DeviceListBussness", "in init binder is null of context is null");
            return;
        }
        serviceBinder = binder;
        playerSourceManager = serviceBinder.getPlayerSource();
        // Subscription and the device-manager lookup run off the caller's thread, so the listener
        // registrations below can happen before deviceManager has been set.
        new Thread(new InitRunnable(this)).start();
        if (playerSourceManager != null) {
            playerSourceManager.addProjectionListener(multiScreenCallback);
            playerSourceManager.addMiracastListener(miracastListener);
        }
    }

    public final void deinit() {
        logger.d("DeviceListBussness", "deinit in");
        deviceList.clear();
        if (playerSourceManager != null) {
            playerSourceManager.removeProjectionListener(multiScreenCallback);
            playerSourceManager.removeMiracastListener(miracastListener);
        }
        // deviceManager is still null if the init thread never set it; in that case there is no
        // listener to remove.
        if (deviceManager != null) {
            deviceManager.removeListener(deviceUpdateListener);
        }
    }

    public final void connectDevice(
            DeviceInfo2 device, String callerPackageName, int pid, int scanType) {
        logger.i(
            "DeviceListBussness",
            "connect device in, callerPackage = "
                    + callerPackageName
                    + "; callingPid = "
                    + pid
                    + "; deviceScanType = "
                    + scanType);
        if (playerSourceManager == null) {
            return;
        }
        if (device == null) {
            logger.w("DeviceListBussness", "connect failed, because device is null.");
            return;
        }
        // WeLink devices take their own connect call and skip the scan-type mode selection below.
        if (device.hasWelinkDevice()) {
            playerSourceManager.connectWeLink(device);
            return;
        }
        if (device.hasHisightDevice()) {
            hiSightDevStatus = HiSightManager.EhiSightDevStatus.CONNECTING;
        }
        ProjectionDevice projectionDevice = device.createProjectionDevice();
        // scanType chooses the mode: 0 lets the manager pick from the device, bit 32 forces
        // mirroring under this process's pid, and bit 16 requests media projection under the
        // caller's pid. Bit 32 is tested first, so 48 mirrors; a value such as 8 with neither bit
        // set only logs.
        if (scanType == 0) {
            playerSourceManager.connectDevice(
                    pid, new ConnectInfo(projectionDevice, PlayerSourceManager.chooseProjectionMode(projectionDevice)));
        } else if ((scanType & 32) != 0) {
            playerSourceManager.connectDevice(
                    Process.myPid(), new ConnectInfo(projectionDevice, EProjectionMode.MIRROR));
        } else if ((scanType & 16) != 0) {
            playerSourceManager.connectDevice(
                    pid, new ConnectInfo(projectionDevice, EProjectionMode.MEDIA_RESOURCE));
        } else {
            logger.d("DeviceListBussness", "device scan type out of expect");
        }
    }

    public final boolean connectWithKey(String deviceId, String verificationCode) {
        // Refuses before the init thread has set deviceManager, and also while a target device
        // already exists.
        if (playerSourceManager == null
                || deviceManager == null
                || deviceManager.getTargetDevice() != null) {
            return false;
        }
        return playerSourceManager.connectDeviceById(deviceId, verificationCode);
    }

    public final void disconnect() {
        logger.d("DeviceListBussness", "disconnect device in");
        if (playerSourceManager != null) {
            playerSourceManager.disconnectSelf();
        }
    }

    public final void disconnectDelayed() {
        logger.d("DeviceListBussness", "disconnectTargetDeviceDelayed in");
        if (playerSourceManager != null) {
            playerSourceManager.disconnectAsyDelayed();
        }
    }

    public final boolean refreshDevice(IeInfo ieInfo, int scanType) {
        boolean result = false;
        logger.d("DeviceListBussness", "refreshDevice in, deviceManager: " + deviceManager);
        if (deviceManager != null && playerSourceManager != null) {
            // Order: hand ieInfo to the manager as the customized device, clear every device
            // except DLNA ones, then start a scan under this process's pid.
            removeDevice(ieInfo);
            deviceManager.clearAllDeviceExceptDlna();
            playerSourceManager.startScanWithNotice(false, Process.myPid(), scanType);
            result = true;
        }
        // A refresh that could not run clears the flag, so isScanning reflects only the latest
        // attempt.
        scanning = result;
        return result;
    }

    public final boolean isScanning() {
        return scanning;
    }

    public final DeviceInfo2 getConnectedDevice() {
        DeviceInfo2 device = null;
        if (deviceManager != null) {
            device = deviceManager.getTargetDevice();
        }
        return device;
    }

    /**
     * Available means connected: the device is the current target. With no player source manager
     * every device is unavailable, and updateDevice then hides entries with sink capability 1.
     */
    public final boolean isDeviceAvailable(DeviceInfo2 device) {
        if (playerSourceManager != null) {
            return playerSourceManager.isDeviceConnected(device);
        }
        return false;
    }

    public final boolean isMiracastConnecting() {
        boolean connecting = false;
        if (playerSourceManager != null) {
            // Returns false whenever the Miracast engine is absent, even if the manager itself
            // reports connecting.
            MiracastEngine miracastManager = playerSourceManager.getMiracastManager();
            if (miracastManager != null) {
                // Caches the engine status in miracastStatus as a side effect of the query.
                miracastStatus = miracastManager.getMiracastStatus();
                // A manager-level connect in progress is enough; otherwise the engine must be
                // CONNECTING and the target device must carry a Miracast device, e.g. a CONNECTING
                // engine with no target returns false.
                if (playerSourceManager.isConnecting()) {
                    connecting = true;
                } else if (miracastStatus
                                == HwMiracastStateCallback.EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                        && deviceManager != null) {
                    DeviceInfo2 targetDevice = deviceManager.getTargetDevice();
                    if (targetDevice == null || !targetDevice.hasMiracastDevice()) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return connecting;
    }

    public final boolean isMiracastConnected() {
        if (playerSourceManager != null) {
            MiracastEngine miracastManager = playerSourceManager.getMiracastManager();
            if (miracastManager != null) {
                miracastStatus = miracastManager.getMiracastStatus();
                // CONNECTED only counts when the target device has a Miracast part; with a missing
                // or non-Miracast target, or a null deviceManager, the result is false.
                if (miracastStatus
                                == HwMiracastStateCallback.EMiracastStatus.EMIRACAST_STATUS_CONNECTED
                        && deviceManager != null) {
                    DeviceInfo2 targetDevice = deviceManager.getTargetDevice();
                    if (targetDevice == null || !targetDevice.hasMiracastDevice()) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isHiSightConnected() {
        if (playerSourceManager != null) {
            hiSightDevStatus = getHiSightStatus();
            // PAUSED and PLAYING count as connected too, but only while the manager holds a target
            // device; a null status fails all three comparisons.
            if (hiSightDevStatus == HiSightManager.EhiSightDevStatus.CONNECTED
                    || hiSightDevStatus == HiSightManager.EhiSightDevStatus.PAUSED
                    || hiSightDevStatus == HiSightManager.EhiSightDevStatus.PLAYING) {
                if (deviceManager != null && deviceManager.getTargetDevice() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isInWindowsCastMode() {
        if (playerSourceManager == null || playerSourceManager.getMiracastManager() == null) {
            return false;
        }
        // The answer comes from a static engine query; the checks above only force false until the
        // manager and its Miracast engine exist.
        return MiracastEngine.isInWindowsCastMode();
    }

    public final boolean isInUsbWindowCastMode(Context context) {
        if (playerSourceManager == null || playerSourceManager.getMiracastManager() == null) {
            return false;
        }
        return MiracastEngine.isInUsbWindowCastMode(context);
    }

    public final boolean isCustomizedDevWaitingConfirm() {
        return playerSourceManager != null && playerSourceManager.isWaitingConfirm();
    }

    /**
     * True before init or when nothing is connected; hasNoConnectedDevice gives the same answer
     * and also logs.
     */
    public final boolean isIdle() {
        return playerSourceManager == null || !playerSourceManager.hasConnectedDevice();
    }

    public final void stopMiracast() {
        // Does nothing when the manager or its Miracast engine is missing; stopHiSight below is
        // guarded the same way.
        if (playerSourceManager != null && playerSourceManager.getMiracastManager() != null) {
            playerSourceManager.getMiracastManager().stopScan();
        }
    }

    public final void stopHiSight() {
        if (playerSourceManager != null && playerSourceManager.getHiSightManager() != null) {
            playerSourceManager.getHiSightManager().stopDiscovery();
        }
    }

    public final List getDeviceList() {
        return deviceList;
    }

    public final boolean hasNoConnectedDevice() {
        boolean notConnected = true;
        if (playerSourceManager != null) {
            logger.d(
                "DeviceListBussness",
                "isCasting: "
                        + playerSourceManager.hasConnectedDevice()
                        + ", hasCallbackReigister: "
                        + playerSourceManager.hasListeners());
            if (playerSourceManager.hasConnectedDevice()) {
                notConnected = false;
            }
        }
        return notConnected;
    }

    public final IeInfo getDeviceByName(String name) {
        if (deviceCache != null) {
            // Parses the given name into IeInfo; deviceList is not consulted.
            return deviceCache.parseIeInfo(name);
        }
        return null;
    }

    public final void setScanEnabled(boolean enable) {
        if (playerSourceManager != null) {
            // Forwards to the manager's confirm setting; no scan is started or stopped here.
            playerSourceManager.setConfirmEnabled(enable);
        }
    }

    public final String getSelfName() {
        if (playerSourceManager != null) {
            // Returns the manager's static verification code, but only once a manager exists; null
            // before init.
            return PlayerSourceManager.getVerificationCode();
        }
        return null;
    }

    public final void removeDevice(IeInfo ieInfo) {
        if (deviceManager != null) {
            // refreshDevice calls this before clearing the non-DLNA devices, so the customized
            // device is set ahead of the new scan.
            deviceManager.setCustomizedDevice(ieInfo);
        }
    }

    public final void setAutoConnectionMode(int pid) {
        logger.d("DeviceListBussness", "setAutoConnectionMode " + pid);
        if (playerSourceManager != null) {
            // The pid is passed through unchanged; ignored before init.
            playerSourceManager.setConnectMode(pid);
        }
    }

    public final HiSightManager.EhiSightDevStatus getHiSightStatus() {
        // Null means there is no manager, not a device status; callers comparing against enum
        // values then see it as not connected.
        HiSightManager.EhiSightDevStatus ret = null;
        if (playerSourceManager != null) {
            ret = playerSourceManager.getHiSightDevStatus();
            return ret;
        }
        logger.d("DeviceListBussness", "mMultiScreenManager is null");
        return null;
    }

    /**
     * This and the two auth methods below answer a pending authentication through the manager,
     * with a code, without one, or by confirming HiSight kit auth; before init each only logs an
     * error.
     */
    public final void inputAuthCode(String authCode) {
        logger.d("DeviceListBussness", "authCodeInputResult in");
        if (playerSourceManager != null) {
            playerSourceManager.authWithCode(authCode);
        } else {
            logger.e("DeviceListBussness", "ERROR : authCodeInputResult in, but MultiScreenManager is null!");
        }
    }

    public final void cancelAuthCodeInput() {
        logger.d("DeviceListBussness", "authCodeInputCancel in");
        if (playerSourceManager != null) {
            playerSourceManager.authWithoutCode();
        } else {
            logger.e("DeviceListBussness", "ERROR : authCodeInputCancel in, but MultiScreenManager is null!");
        }
    }

    public final void continueKitAuth() {
        logger.d("DeviceListBussness", "kitAuthContinue in");
        if (playerSourceManager != null) {
            playerSourceManager.confirmHiSightAuth();
        } else {
            logger.e("DeviceListBussness", "ERROR : kitAuthContinue in, but MultiScreenManager is null!");
        }
    }
}
