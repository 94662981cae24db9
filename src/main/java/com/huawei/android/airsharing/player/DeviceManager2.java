/*
 * Keeps one merged list of cast targets found by four discovery paths: DLNA renderers, Miracast
 * displays, HiSight devices and WeLink. It reports each change to the projection CallbackManager
 * and to the registered DeviceEventListener objects. Discovery callbacks arrive through listener
 * objects that the constructor and setHiSightManager register. The sendHuawei methods wrap
 * qualifying devices as HuaweiDevice and post them to DeviceEventHandler, and the add and remove
 * methods then edit mDevices under its monitor, merging the parts of one physical device into a
 * single HuaweiDevice entry. refreshDevice starts the scans and shouldRefresh decides whether a
 * scan is needed while a target exists. A pending connect request is completed by
 * notifyDeviceConnect when a matching device shows up; where this class nests locks, it takes them
 * in the order mLock, mDevices, mNeedConnectLock, mListeners.
 */
package com.huawei.android.airsharing.player;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.dft.TimeTracker;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.hisight.HiSightManager.EhiSightDevStatus;
import com.huawei.android.airsharing.ieparse.IeInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.ThreadLooperCreator;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EMiracastStatus;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.miracast.MiracastEngine;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.airsharing.welink.HwWelinkManager;
import com.huawei.android.airsharing.welink.HwWelinkManager.EWeLinkDevStatus;
import com.huawei.android.airsharing.welink.WeLinkDeviceName;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.BaseRemoteDevice;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class DeviceManager2 {
    static Logger sLog;

    static {
        SystemPropUtil.getBoolean("hw_mc.multiscreen.castfeature_enable", false);
        sLog = Logger.getInstance();
    }

    /**
     * Holds the last isActiveScan given to refreshDevice. While it is true, handleMiracastDevice
     * accepts any display, not only the target's, and the inner shouldRefresh check in
     * refreshDevice reads it.
     */
    private boolean mActiveScan = false;

    /**
     * Set by setHiSightManager, not by the constructor. refreshDevice, restartSearch, stopSearch
     * and the LAN DLNA branch of removeHuaweiDevice dereference it without a null check, so it
     * must be set before they run; clear is the only method here that tolerates null.
     */
    private HiSightManager mHiSightManager;

    private HwWelinkManager mWelinkManager;

    /**
     * Runs the DLNA search for refreshDevice when the scan type is 0 or has bit 0x10 set.
     */
    DlnaControllerManager mDeviceSearcher;

    private MiracastEngine mMiracastManager;

    /**
     * Guarded by its own monitor in every method here; listeners are called while that monitor is
     * held, and duplicates are allowed because add does not check for them.
     */
    private final List<DeviceEventListener> mListeners = new ArrayList<DeviceEventListener>(10);

    private Context mContext;

    /**
     * Guards mCustomizedDevice writes and the accept decision in handleMiracastDevice, so a
     * display is never routed with one customized device and added against another.
     */
    private final Object mLock = new Object();

    /**
     * The merged device list. Every access in this class holds its monitor. Loops remove entries
     * through an Iterator or a collected list, because removing inside a for-each would throw
     * ConcurrentModificationException.
     */
    final List<DeviceInfo2> mDevices = new ArrayList<DeviceInfo2>(10);

    private DlnaDeviceListener mDlnaListener = new DlnaDeviceListener(this);

    private MiracastStateListener mMiracastListener = new MiracastStateListener(this);

    private WeLinkStatusListener mWeLinkListener = new WeLinkStatusListener(this, (byte) 0);

    private HiSightDeviceListener mHiSightListener = new HiSightDeviceListener(this);

    /**
     * Connection history, used only to rank new Miracast and Huawei entries: known addresses and
     * the last connected id get a different priority from unknown ones.
     */
    private DataBaseManager mConnHistoryDb = null;

    /**
     * Pending connect request, guarded by mNeedConnectLock. While it is non-null,
     * notifyDeviceListeners drops list updates. notifyDeviceConnect clears it after reporting the
     * first device that matches it.
     */
    private ProjectionDevice mNeedConnectDevice;

    /**
     * When non-null, refreshDevice scans with startScanWithChannelId instead of the normal
     * searches, and handleMiracastDevice sends displays to addCustomizedDevice instead of
     * addMiracastDevice.
     */
    private IeInfo mCustomizedDevice;

    /**
     * The device a session is aimed at. While it is set, shouldRefresh skips passive refreshes
     * except for a WeLink target, handleMiracastDevice ignores other displays, and the remove
     * methods send event 11 when this entry disappears.
     */
    DeviceInfo2 mTargetDevice;

    CallbackManager mProjectionReporter;

    /**
     * Id from setIndication. addHuaweiDevice rewrites a stored device id to this spelling when it
     * matches case-insensitively or through the SHA-256 variant check.
     */
    private String mIndication;

    private final Object mNeedConnectLock = new Object();

    /**
     * Every message posted here runs later on the handler's looper thread, which clear quits. The
     * codes posted in this class are 9, 10, 14, 15, 21 and 23.
     */
    DeviceEventHandler mHandler;

    final Object mSyncLock = new Object();

    boolean mReady = false;

    /**
     * These three fields time discovery. refreshDevice records the start time and sets
     * mIsScanning, setTargetDevice clears mIsScanning, and the add methods log how long after the
     * start a new device appeared.
     */
    private long mScanStartTime = 0;

    private boolean mIsScanning = false;

    private long mFoundDuration = 0;

    public DeviceManager2(Context context, DlnaControllerManager deviceSearcher, MiracastEngine miracastManager,
                                 HwWelinkManager weLinkManager) {
        mProjectionReporter = CallbackManager.getInstance();
        mHandler = new DeviceEventHandler(this, (byte) 0);
        this.mContext = context;
        this.mDeviceSearcher = deviceSearcher;
        this.mMiracastManager = miracastManager;
        this.mWelinkManager = weLinkManager;

        // The DLNA, Miracast and WeLink listeners are registered here. The HiSight listener is
        // registered later in setHiSightManager, and clear unregisters all four.
        DlnaManager.getInstance().getDmcManager().addDeviceListener(mDlnaListener);
        miracastManager.addStateCallback(mMiracastListener);
        mWelinkManager.setStatusListener(mWeLinkListener);
        mConnHistoryDb = DataBaseManager.getInstance(context);

        // If a Miracast session is already running when the manager is built, the display is
        // posted as message 9, so the handler can pick it up without waiting for a scan.
        MiraCastDisplay activeDevice = mMiracastManager.getActiveMiracastDevice();
        if (activeDevice != null) {
            sLog.d("DeviceManager", "init target device");
            // 9: miracast device up
            mHandler.obtainMessage(9, activeDevice).sendToTarget();
        }
    }

    /**
     * Trims the list down to DLNA: entries with no DLNA part are removed and reported with 3002,
     * and Huawei entries that have DLNA lose their Miracast and HiSight parts. The excluded device
     * is left untouched, and a null exclude device matches nothing.
     */
    void clearDeviceExcludeDlna(DeviceInfo2 excludeDevice) {
        sLog.d("DeviceManager", "clearDeviceExcludeDLNA in");
        synchronized (mDevices) {
            List<DeviceInfo2> removeDevices = new ArrayList<DeviceInfo2>(10);
            for (DeviceInfo2 device : mDevices) {
                if (!device.equals(excludeDevice)) {
                    if (device.hasDlnaDevice()) {
                        // keep only the DLNA part of a merged huawei device
                        if (device instanceof HuaweiDevice) {
                            // Only Huawei entries are trimmed here: their Miracast and HiSight
                            // parts are detached, capability 2081 is removed, and 3008 reports the
                            // entry that stays.
                            device.setMiracastDevice(null);
                            device.setHisightDevice(null);
                            ((HuaweiDevice) device).removeCapability(2081);
                            mProjectionReporter.notifyProjectionDevUpdate(3008, device.createProjectionDevice());
                        }
                        // Non-Huawei entries that carry DLNA are kept as they are and get no
                        // report.
                        continue;
                    }
                    mProjectionReporter.notifyProjectionDevUpdate(3002, device.createProjectionDevice());
                    removeDevices.add(device);
                }
            }
            // Removal is deferred until the loop ends, because removing inside the for-each would
            // break the iteration.
            mDevices.removeAll(removeDevices);
        }
    }

    /**
     * Accepts only HiSight devices whose subtype is one of the four listed values. It posts them
     * wrapped as HuaweiDevice under the caller's message code and returns true; any other device,
     * or null, posts nothing and returns false.
     */
    boolean sendHuaweiHiSightDevice(HiSightDevice hiSightDevice, int what) {
        if (hiSightDevice != null) {
            int deviceSubtype = hiSightDevice.getDeviceSubtype();
            if (deviceSubtype == 156 || deviceSubtype == 14 || deviceSubtype == 2562 || deviceSubtype == 131) {
                mHandler.obtainMessage(what, new HuaweiDevice(hiSightDevice)).sendToTarget();
                return true;
            }
        }
        return false;
    }

    /**
     * Miracast displays qualify only with a non-empty udid and device type 2. Such a display is
     * wrapped as HuaweiDevice and posted under the caller's code, so the merge happens on the
     * handler thread.
     */
    boolean sendHuaweiMiracastDevice(MiraCastDisplay miracastDevice, int what) {
        if (miracastDevice != null && !TextUtils.isEmpty(miracastDevice.getUdid())
                && miracastDevice.getDeviceType() == 2) {
            sLog.d("DeviceManager", "huawei tv miracast device is online or offline");
            mHandler.obtainMessage(what, new HuaweiDevice(miracastDevice)).sendToTarget();
            return true;
        }
        return false;
    }

    /**
     * Same test as the Miracast variant, but the renderer must also be a BaseRemoteDevice, since
     * that type supplies getUdid and getDeviceType. Anything else returns false unposted.
     */
    boolean sendHuaweiDlnaDevice(IRemoteDmrDevice dlnaDevice, int what) {
        if (dlnaDevice instanceof BaseRemoteDevice) {
            BaseRemoteDevice remoteDevice = (BaseRemoteDevice) dlnaDevice;
            if (!TextUtils.isEmpty(remoteDevice.getUdid()) && remoteDevice.getDeviceType() == 2) {
                sLog.d("DeviceManager", "huawei tv dlna device is online or offline");
                mHandler.obtainMessage(what, new HuaweiDevice(dlnaDevice)).sendToTarget();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops DLNA from every entry except the excluded one. A Huawei entry loses capability 12 and
     * is removed with 3002 only when it has no Miracast or HiSight part left; otherwise it stays
     * and is reported with 3008. Plain DLNA entries are always removed.
     */
    void clearDlnaDeviceInner(DeviceInfo2 excludeDevice) {
        sLog.d("DeviceManager", "clearDLNADeviceInner in");
        synchronized (mDevices) {
            List<DeviceInfo2> removeDevices = new ArrayList<DeviceInfo2>(10);
            for (DeviceInfo2 device : mDevices) {
                if (!device.equals(excludeDevice) && device.hasDlnaDevice()) {
                    if (device instanceof HuaweiDevice) {
                        ((HuaweiDevice) device).removeCapability(12);
                        if (!device.hasMiracastDevice() && !device.hasHisightDevice()) {
                            mProjectionReporter.notifyProjectionDevUpdate(3002, device.createProjectionDevice());
                            removeDevices.add(device);
                            continue;
                        }
                        mProjectionReporter.notifyProjectionDevUpdate(3008, device.createProjectionDevice());
                        continue;
                    }
                    mProjectionReporter.notifyProjectionDevUpdate(3002, device.createProjectionDevice());
                    removeDevices.add(device);
                }
            }
            mDevices.removeAll(removeDevices);
        }
    }

    /**
     * Compares the capability by equality, not by bit test. For example, an entry with capability
     * 65 is still reported, while one with exactly 1 or exactly 64 is skipped.
     */
    private void notifyMirrorDevicesList() {
        synchronized (mDevices) {
            sLog.d("DeviceManager", "notifyMirrorDevicesList, size=" + mDevices.size());
            for (DeviceInfo2 device : mDevices) {
                if (device.getCapability() != 1 && device.getCapability() != 64) {
                    mProjectionReporter.notifyDeviceUpdate(3001, device);
                }
            }
        }
    }

    /**
     * Re-announces each listed device with 3001, skipping only entries whose capability is exactly
     * 64.
     */
    void notifyDevicesList() {
        synchronized (mDevices) {
            sLog.d("DeviceManager", "notifyDevicesList, current list size: " + mDevices.size());
            for (DeviceInfo2 device : mDevices) {
                if (device.getCapability() != 64) {
                    mProjectionReporter.notifyDeviceUpdate(3001, device);
                }
            }
        }
    }

    /**
     * Registers the HiSight listener as soon as the manager is supplied; clear later sets the
     * callback back to null.
     */
    final void setHiSightManager(HiSightManager hiSightManager) {
        mHiSightManager = hiSightManager;
        mHiSightManager.setDeviceUpdateCallBack(mHiSightListener);
    }

    /**
     * Decides under mLock whether a found display belongs in the list, so it sees the same
     * mCustomizedDevice that setCustomizedDevice wrote.
     */
    final boolean handleMiracastDevice(MiraCastDisplay device) {
        if (device == null) {
            return false;
        }
        synchronized (mLock) {
            // A display is accepted during an active scan, when no target exists, or when its
            // address equals the target's Miracast address. For example, with a target at address
            // A and a passive refresh, only display A passes.
            if (mActiveScan || mTargetDevice == null ||
                    mTargetDevice.getMiracastAddress().equals(device.getDeviceAddress())) {
                // Without a customized device the display goes to the normal list and listeners
                // get event 9. With one, addCustomizedDevice applies its own address filter and
                // sends event 16 itself.
                if (mCustomizedDevice == null) {
                    addMiracastDevice(device);
                    notifyDeviceListeners(9);
                } else {
                    addCustomizedDevice(device);
                }
            }
            // Returns true for any non-null display, whether it was added, filtered out or already
            // present.
            return true;
        }

    }

    public final void clear() {
        sLog.d("DeviceManager", "clear in");

        // Listeners are cleared first, so the event 1001 raised by setTargetDevice(null) just
        // below reaches no one.
        synchronized (mListeners) {
            mListeners.clear();
        }

        setTargetDevice(null);

        mMiracastManager.removeStateCallback(mMiracastListener);
        DlnaManager.getInstance().getDmcManager().removeDeviceListener(mDlnaListener);
        mWelinkManager.setStatusListener(null);
        if (mHiSightManager != null) {
            mHiSightManager.setDeviceUpdateCallBack(null);
        }
        // Once the looper quits, messages posted to mHandler are no longer delivered, so this
        // manager's posting methods have no effect after clear.
        ThreadLooperCreator.quitLooper(mHandler.getLooper());
    }

    /**
     * Starts discovery and returns true, or returns false after sending event 1001 when
     * shouldRefresh says no scan is needed. The scan type selects the searches: 0 runs all four,
     * while 16, 32 and 48 run HiSight plus the groups picked by bits 0x10 and 0x20.
     */
    public final boolean refreshDevice(boolean isActiveScan, int deviceScanType) {
        synchronized (mDevices) {
            sLog.d("DeviceManager", "refreshDeviceAsync in, isActiveScan=" + isActiveScan + ", mDevices="
                    + mDevices.size());
        }

        // Stored before the check, so handleMiracastDevice applies the new mode even when this
        // refresh returns false.
        mActiveScan = isActiveScan;

        if (!(shouldRefresh(isActiveScan, mTargetDevice))) {
            notifyDeviceListeners(1001);
            return false;
        }

        if (!isActiveScan) {
            // Only a passive refresh sends notifyDeviceListFlush(false); an active scan leaves the
            // client's list as it is.
            mProjectionReporter.notifyDeviceListFlush(false);
        }

        // addHiSightDevice measures the connect time of non-type-7 devices from this mark.
        TimeTracker.markSecondStart();

        // The customized path leaves mScanStartTime and mIsScanning unchanged, so the
        // found-duration logging keeps whatever state the previous scan left.
        if (mCustomizedDevice != null) {
            mMiracastManager.startScanWithChannelId(20000);
        } else {
            synchronized (mDevices) {
                // Written under the mDevices monitor because the add methods read it while holding
                // that monitor.
                mScanStartTime = System.currentTimeMillis();
            }
            mIsScanning = true;
            // Worked case: type 48 is 0x30, so HiSight, Miracast, WeLink and DLNA all start. Type
            // 32 starts HiSight, Miracast and WeLink, and type 16 starts HiSight and DLNA.
            if (deviceScanType == 0) {
                mHiSightManager.startDiscovery();
                mMiracastManager.startScan();
                mWelinkManager.startDiscovery();
                mDeviceSearcher.searchDevice();
            } else if (deviceScanType == 32
                    || deviceScanType == 16
                    || deviceScanType == 48) {
                //scan Hisight device
                mHiSightManager.startDiscovery();
                if ((deviceScanType & 0x20) != 0) {
                    //scan wifi direct and weLink
                    if (shouldRefresh(mActiveScan, mTargetDevice)) {
                        mMiracastManager.startScan();
                    }
                    mWelinkManager.startDiscovery();
                }
                if ((deviceScanType & 0x10) != 0) {
                    //scan dlna
                    mDeviceSearcher.searchDevice();
                }
            } else {
                // An unknown type starts nothing, yet mIsScanning is already true and the method
                // still returns true.
                sLog.e("DeviceManager", "refreshDevice error deviceScanType = " + deviceScanType);
            }
        }
        return true;
    }

    /**
     * Returns a copy of the list taken under the monitor, so callers can iterate without the lock.
     * The DeviceInfo2 objects inside are the same instances the manager mutates.
     */
    public final List<DeviceInfo2> getDeviceList() {
        List<DeviceInfo2> devices = new ArrayList<DeviceInfo2>(10);
        synchronized (mDevices) {
            devices.addAll(mDevices);
        }
        return devices;
    }

    /**
     * Only posts message 14; the clearing itself runs later on the handler thread.
     */
    public final void clearAllDeviceExceptDlna() {
        sLog.d("DeviceManager", "clearAllDeviceExceptDLNA in");
        mHandler.sendEmptyMessage(14);
    }

    /**
     * Only posts message 15; the DLNA clearing runs later on the handler thread.
     */
    public final void clearDlnaDevice() {
        sLog.d("DeviceManager", "clearDLNADevice in");
        mHandler.sendEmptyMessage(15);
    }

    /**
     * Not guarded by mLock or the mDevices monitor. Listeners get 1001 directly, bypassing the
     * pending-connect check that notifyDeviceListeners applies.
     */
    public final void setTargetDevice(DeviceInfo2 device) {
        mTargetDevice = device;
        sLog.d("DeviceManager", "setTargetDevice " + device);

        // Clearing this stops the found-duration logging in the add methods once a target is
        // chosen.
        mIsScanning = false;

        synchronized (mListeners) {
            for (DeviceEventListener listener : mListeners) {
                listener.onDeviceUpdate(1001);
            }
        }
    }

    public final DeviceInfo2 getTargetDevice() {
        return mTargetDevice;
    }

    public final void setCustomizedDevice(IeInfo device) {
        if (device == null) {
            sLog.d("DeviceManager", "setCustomizedDevice = null");
        } else {
            sLog.d("DeviceManager", "setCustomizedDevice ");
        }

        // Written under mLock so handleMiracastDevice makes its routing decision against one
        // consistent value; getCustomizedDevice reads it without the lock.
        synchronized (mLock) {
            mCustomizedDevice = device;
        }
    }

    public final IeInfo getCustomizedDevice() {
        return mCustomizedDevice;
    }

    /**
     * Set to a request to make notifyDeviceConnect watch for that device, or to null to cancel.
     * notifyDeviceConnect also resets it to null after firing.
     */
    public final void setNeedConnectDevice(ProjectionDevice needConnectDevice) {
        sLog.d("DeviceManager", "setNeedConnectDevice " + needConnectDevice);
        synchronized (mNeedConnectLock) {
            mNeedConnectDevice = needConnectDevice;
        }
    }

    public final ProjectionDevice getNeedConnectDevice() {
        sLog.d("DeviceManager", "getNeedConnectDevice in");
        synchronized (mNeedConnectLock) {
            return mNeedConnectDevice;
        }
    }

    /**
     * Returns an empty string rather than null when no target is set.
     */
    public final String getTargetDeviceName() {
        return mTargetDevice == null ? "" : mTargetDevice.getName();
    }

    public final String getTargetDeviceIndication() {
        return mTargetDevice == null ? "" : mTargetDevice.getIndication();
    }

    /**
     * Adds a plain Miracast entry unless one with the same address, compared case-insensitively,
     * is already listed. It returns true only for a new entry and may make that entry the target.
     */
    private boolean addMiracastDevice(MiraCastDisplay miracastDevice) {
        if (miracastDevice == null) {
            sLog.w("DeviceManager", "addDevice MiraCastDisplay failed device is null");
            return false;
        }
        DeviceInfo2 deviceInfo = new DeviceInfo2(miracastDevice);

        boolean bHas = false;
        synchronized (mDevices) {
            for (DeviceInfo2 dev : mDevices) {
                // Entries whose display has a null address are skipped. A display passed here with
                // a null address would throw on equalsIgnoreCase.
                if (dev.getMiracastDevice() != null && dev.getMiracastDevice().getDeviceAddress() != null
                        && miracastDevice.getDeviceAddress().equalsIgnoreCase(
                                dev.getMiracastDevice().getDeviceAddress())) {
                    bHas = true;
                    break;
                }
            }

            sLog.d("DeviceManager", "addDevice MiraCastDisplay , has = " + bHas + ", " + miracastDevice);

            if (!bHas) {
                // Priority from history: 1 if the address is the last connected id, 4 if it is
                // only in the history, 6 if it is unknown. With no database every new display gets
                // 6.
                if (mConnHistoryDb != null && mConnHistoryDb.checkIfRcdExist(
                        miracastDevice.getDeviceAddress())) {
                    // previously connected device
                    deviceInfo.setPriority(4);
                    String lastIndication = mConnHistoryDb.getLastConnectedIndication();

                    if (lastIndication != null && lastIndication.equals(miracastDevice.getDeviceAddress())) {
                        sLog.d("DeviceManager", "lastConnDevice is " + miracastDevice);
                        deviceInfo.setPriority(1);
                    }
                } else {
                    deviceInfo.setPriority(6);
                }

                mDevices.add(deviceInfo);

                // Logs the time from scan start to discovery, for example 1200 ms when found 1.2 s
                // after refreshDevice.
                if (mIsScanning) {
                    mFoundDuration = System.currentTimeMillis() - mScanStartTime;
                    sLog.d("DeviceManager", ApiUtil.convertIdForPackage(miracastDevice.getDeviceName())
                            + " is found, duration is " + mFoundDuration + "ms.");
                }
                // The 3001 report is sent only for a new entry; duplicates return false silently.
                mProjectionReporter.notifyDeviceUpdate(3001, deviceInfo);
            }
        }

        // Target promotion happens after the monitor is released, because setTargetDevice calls
        // listeners.
        if (!bHas) {
            // A new display that the Miracast engine reports as its active session becomes the
            // target, unless it is already equal to the target.
            if (mMiracastManager != null && mMiracastManager.isSpecMiraDeviceActive(miracastDevice)) {
                if (!deviceInfo.equals(mTargetDevice)) {
                    setTargetDevice(deviceInfo);
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Deduplicates with isSameDlna. A new renderer gets priority 10 and a 3001 report, and the
     * method returns whether it was added.
     */
    boolean addDlnaDevice(IRemoteDmrDevice dlnaDevice) {
        if (dlnaDevice == null) {
            sLog.w("DeviceManager", "addDevice IRemoteDmrDevice failed device is null");
            return false;
        }

        synchronized (mDevices) {
            boolean bHas = false;
            for (DeviceInfo2 dev : mDevices) {
                if (dev.isSameDlna(dlnaDevice)) {
                    bHas = true;
                    break;
                }
            }

            sLog.d("DeviceManager", "addDevice IRemoteDmrDevice has = " + bHas + ", " + dlnaDevice);

            if (!bHas) {
                DeviceInfo2 deviceInfo = new DeviceInfo2(dlnaDevice);
                deviceInfo.setPriority(10);
                mDevices.add(deviceInfo);
                mProjectionReporter.notifyDeviceUpdate(3001, deviceInfo);
                return true;
            }
            return false;
        }
    }

    /**
     * Keeps at most one WeLink entry: any existing entry with a WeLink part counts as a duplicate,
     * whatever its identity.
     */
    boolean addWelinkDevice(EWeLinkDevStatus status) {
        synchronized (mDevices) {
            boolean bHas = false;
            for (DeviceInfo2 dev : mDevices) {
                if (dev.hasWelinkDevice()) {
                    bHas = true;
                    break;
                }
            }
            sLog.d("DeviceManager", "addDevice welinkDevice has = " + bHas);

            // The entry's display name comes from a string resource, not from the discovered
            // device.
            WeLinkDeviceName welinkDevice = new WeLinkDeviceName(mContext.getResources().getString(R.string.welink_device_name));
            DeviceInfo2 deviceInfo = new DeviceInfo2(welinkDevice);
            deviceInfo.setPriority(3);

            // A CONNECTED status with no target sets the new entry to priority 0, makes it the
            // target and queues message 14, which clears everything except DLNA on the handler
            // thread.
            if (status == EWeLinkDevStatus.CONNECTED) {
                if (mTargetDevice == null) {
                    deviceInfo.setPriority(0);
                    setTargetDevice(deviceInfo);
                    clearAllDeviceExceptDlna();
                }
            }

            if (!bHas) {
                mDevices.add(deviceInfo);
                return true;
            }
            return false;
        }
    }

    /**
     * Merges a Huawei device into the list. It looks for an existing Huawei entry that
     * isSameDevice accepts and fills in the missing HiSight, Miracast or DLNA parts, or else
     * appends it as new. It returns false for null input or for a Miracast part equal to the
     * stored one, and true otherwise.
     */
    boolean addHuaweiDevice(HuaweiDevice huaweiDevice) {
        if (huaweiDevice != null) {

            // Read before taking the monitor; a null result makes every entry fall to priority 2
            // below.
            String lastConnIndication = mConnHistoryDb == null ? null : mConnHistoryDb.getLastConnectedIndication();

            synchronized (mDevices) {
                for (DeviceInfo2 device : mDevices) {
                    // A plain entry with the same Miracast address as the incoming Huawei device
                    // is not removed here. Message 10 is posted for its display, so the handler
                    // takes it offline later, and the loop continues.
                    if (!(device instanceof HuaweiDevice)
                            && huaweiDevice.getMiracastDevice() != null && device.getMiracastDevice() != null
                            && Objects.equals(
                                    device.getMiracastDevice().getDeviceAddress(),
                                    huaweiDevice.getMiracastDevice()
                                            .getDeviceAddress())) {
                        sLog.i("DeviceManager", "Take invalid wifiDisplay device offline");
                        // 10: miracast device down
                        mHandler.obtainMessage(10,
                                device.getMiracastDevice()).sendToTarget();
                    } else if (device instanceof HuaweiDevice
                            && isSameDevice(
                                    huaweiDevice,
                                    (HuaweiDevice) device)) {
                        // The incoming HiSight part replaces the stored one. Its capability is
                        // added, plus 2048 for device type 7, and a pending request for 2048 is
                        // checked at once.
                        if (huaweiDevice.getHisightDevice() != null) {
                            HiSightDevice hiSightDevice = huaweiDevice
                                    .getHisightDevice();
                            HuaweiDevice deviceTarget = (HuaweiDevice) device;
                            HiSightDevice oldHiSightDevice = deviceTarget
                                    .getHisightDevice();
                            sLog.i("DeviceManager",
                                    "handleHisightUp, old device "
                                    + oldHiSightDevice
                                    + ", new device " + hiSightDevice);
                            deviceTarget.setHisightDevice(hiSightDevice);
                            deviceTarget.addCapability(hiSightDevice
                                    .getCapability());
                            if (hiSightDevice.getDeviceType() == 7) {
                                deviceTarget
                                        .addCapability(2048);
                            }
                            hiSightDevice
                                    .setConnectTime(TimeTracker.elapsedSinceThirdMark());
                            notifyDeviceConnect(deviceTarget,
                                    2048);
                            sLog.d("DeviceManager",
                                    "hisight device up, huawei tv device is "
                                    + deviceTarget);
                        }
                        if (huaweiDevice.getMiracastDevice() != null) {
                            // An identical Miracast part returns false with no report, although a
                            // HiSight part merged just above stays merged.
                            if (huaweiDevice.getMiracastDevice()
                                    .equals(device
                                            .getMiracastDevice())) {
                                return false;
                            } else {
                                MiraCastDisplay miraCastDisplay = huaweiDevice
                                        .getMiracastDevice();
                                HuaweiDevice deviceTarget = (HuaweiDevice) device;
                                // A new Miracast part is attached only when the stored entry has
                                // none; otherwise the existing display is kept and nothing is
                                // announced.
                                if (miraCastDisplay != null
                                        && deviceTarget.getMiracastDevice() == null) {
                                    deviceTarget
                                            .setMiracastDevice(miraCastDisplay);
                                    deviceTarget
                                            .addCapability(1);
                                    deviceTarget.addCapability(miraCastDisplay.getCapability());
                                    notifyDeviceConnect(deviceTarget,
                                            1);
                                    sLog.d("DeviceManager",
                                            "after add miracast, device is "
                                            + deviceTarget.toString());
                                }
                            }
                        }
                        // A DLNA part always replaces the stored one and adds capability 4, with
                        // no pending-connect check.
                        if (huaweiDevice.getDlnaDevice() != null) {
                            IRemoteDmrDevice dlnaDevice = huaweiDevice
                                    .getDlnaDevice();
                            HuaweiDevice deviceTarget = (HuaweiDevice) device;
                            if (dlnaDevice != null) {
                                deviceTarget.setDlnaDevice(dlnaDevice);
                                deviceTarget
                                        .addCapability(4);
                                sLog.d("DeviceManager", "after add dlna, device is "
                                        + deviceTarget.toString());
                            }
                        }

                        // First adopts the incoming device's id when it matches the stored id
                        // through the SHA-256 variant check, then the manager's own id when it
                        // matches case-insensitively.
                        reviseDeviceHashId(huaweiDevice.getIndication(), (HuaweiDevice) device);
                        reviseDeviceId(mIndication, (HuaweiDevice) device);
                        // Ranks the merged entry 1 when its id equals the last connected id,
                        // ignoring case, and 2 otherwise.
                        device.setPriority(device.getIndication()
                                .equalsIgnoreCase(lastConnIndication) ? 1
                                        : 2);
                        mProjectionReporter.notifyHwDeviceUpdate(3001, (HuaweiDevice) device);
                        sLog.d("DeviceManager", "addDevice huawei device " + device);
                        return true;
                    }
                }
                // No match was found, so the device is appended. Its id is revised against
                // mIndication only, because no stored entry exists to take one from.
                mDevices.add(huaweiDevice);
                reviseDeviceHashId(mIndication, huaweiDevice);
                reviseDeviceId(mIndication, huaweiDevice);
                if (mIsScanning) {
                    mFoundDuration = System.currentTimeMillis() - mScanStartTime;
                    sLog.d("DeviceManager", ApiUtil
                            .convertIdForPackage(huaweiDevice.getName())
                            + " is found, duration is " + mFoundDuration + "ms.");
                }
                // Capabilities follow the first part present, in the order Miracast, DLNA,
                // HiSight. For example, a new device carrying both Miracast and DLNA gets 1 plus
                // the display's capability but not 4.
                if (huaweiDevice.getMiracastDevice() != null) {
                    huaweiDevice
                            .addCapability(1);
                    huaweiDevice.addCapability(huaweiDevice.getMiracastDevice()
                            .getCapability());

                    sLog.d("DeviceManager",
                            "add capability: " + huaweiDevice.getMiracastDevice().getCapability());

                    if (mMiracastManager != null
                            && mMiracastManager.isSpecMiraDeviceActive(huaweiDevice.getMiracastDevice())) {
                        if (!huaweiDevice.equals(mTargetDevice)) {
                            setTargetDevice(huaweiDevice);
                        }
                    }
                } else if (huaweiDevice.getDlnaDevice() != null) {
                    // A DLNA-only new device gets capability 4, whether its DLNA runs over LAN or
                    // P2P.
                    huaweiDevice
                            .addCapability(4);
                } else if (huaweiDevice.getHisightDevice() != null) {
                    huaweiDevice.addCapability(huaweiDevice.getHisightDevice().getCapability());
                    if (huaweiDevice.getHisightDevice().getDeviceType() == 7) {
                        huaweiDevice
                                .addCapability(2048);
                    }
                } else {
                    sLog.d("DeviceManager", "device type is out of expect");
                }

                // Always checks the pending request with capability 1, so it fires only when the
                // new device has a Miracast part. A HiSight-only device found here never completes
                // a request.
                notifyDeviceConnect(huaweiDevice, 1);
                sLog.d("DeviceManager", "find new huawei device " + huaweiDevice);
                huaweiDevice.setPriority(huaweiDevice.getIndication()
                        .equalsIgnoreCase(lastConnIndication) ? 1
                                : 2);
                mProjectionReporter.notifyHwDeviceUpdate(3001, huaweiDevice);
                return true;
            }
        }
        return false;
    }

    /**
     * Ids match when they are equal ignoring case, or when either device has a HiSight part and
     * UtilTools.isIdMatchingSha256Variants holds in either direction. The incoming device must
     * have a non-empty id; && binds tighter than ||, which groups the checks this way.
     */
    private static boolean isSameDevice(HuaweiDevice nativeDevice, HuaweiDevice mergerDevice) {
        return nativeDevice != null
                && mergerDevice != null
                && !TextUtils.isEmpty(nativeDevice.getIndication())
                && (nativeDevice.getIndication().equalsIgnoreCase(mergerDevice.getIndication())
                        || (nativeDevice.getHisightDevice() != null
                                || mergerDevice.getHisightDevice() != null)
                                && (UtilTools.isIdMatchingSha256Variants(nativeDevice.getIndication(),
                                        mergerDevice.getIndication())
                                        || UtilTools.isIdMatchingSha256Variants(mergerDevice.getIndication(),
                                                nativeDevice.getIndication())));
    }

    /**
     * Replaces the device's id with the given spelling when the two differ only in case, so later
     * lookups and reports use the manager's form.
     */
    private static void reviseDeviceId(String indication, HuaweiDevice huaweiDevice) {
        if (!TextUtils.isEmpty(indication) && !Objects.isNull(huaweiDevice)
                && indication.equalsIgnoreCase(huaweiDevice.getIndication())) {
            sLog.i("DeviceManager", "reviseDeviceId:" + UtilTools
                    .maskString(indication));
            huaweiDevice.setIndication(indication);
        }
    }

    /**
     * Replaces the device's id with the given one when
     * UtilTools.isIdMatchingSha256Variants(indication, current id) holds. Unlike isSameDevice,
     * only this argument order is tried.
     */
    private static void reviseDeviceHashId(String indication, HuaweiDevice huaweiDevice) {
        if (!TextUtils.isEmpty(indication) && !Objects.isNull(huaweiDevice)
                && UtilTools.isIdMatchingSha256Variants(indication, huaweiDevice.getIndication())) {
            sLog.i("DeviceManager", "reviseDeviceHashId:" + UtilTools
                    .maskString(huaweiDevice.getIndication()));
            huaweiDevice.setIndication(indication);
        }
    }

    /**
     * Called only from handleMiracastDevice while mLock is held and mCustomizedDevice is non-null,
     * which the getDeviceId calls depend on.
     */
    private boolean addCustomizedDevice(MiraCastDisplay device) {
        if (device == null) {
            sLog.w("DeviceManager", "addCustomizedDevice failed device is null");
            return false;
        }

        if (mCustomizedDevice.getDeviceId() == null) {
            sLog.w("DeviceManager", "addCustomizedDevice failed, getDeviceId is null");
            return false;
        }

        // The comparison is exact and case-sensitive, unlike the case-insensitive address matching
        // in addMiracastDevice.
        if (!mCustomizedDevice.getDeviceId().equals(device.getDeviceAddress())) {
            return false;
        }

        synchronized (mDevices) {
            boolean bHas = false;
            for (DeviceInfo2 dev : mDevices) {
                if (dev.getMiracastDevice() != null
                        && dev.getMiracastDevice().getDeviceAddress() != null
                        && dev.getMiracastDevice().getDeviceAddress().equals(mCustomizedDevice.getDeviceId())) {
                    // An already listed display is re-ranked to 2, but the method returns false
                    // and sends no report or event.
                    dev.setPriority(2);
                    bHas = true;
                    break;
                }
            }

            sLog.d("DeviceManager", "addDevice addCustomizedDevice in, has = " + bHas);

            if (!bHas && device.getDeviceAddress() != null) {
                device.getDeviceName();

                DeviceInfo2 deviceInfo = new DeviceInfo2(device);
                deviceInfo.setPriority(2);
                mDevices.add(deviceInfo);

                mProjectionReporter.notifyDeviceUpdate(3001, deviceInfo);
                // Event 16 goes through notifyDeviceListeners, so it is dropped while a connect
                // request is pending.
                notifyDeviceListeners(16);

                return true;
            }
            return false;
        }
    }

    /**
     * Adds a plain HiSight entry with priority 5 and a 3001 report. It returns true for duplicates
     * as well, so the result says nothing about whether the list changed.
     */
    boolean addHiSightDevice(HiSightDevice hiSightDevice) {
        synchronized (mDevices) {
            Iterator<DeviceInfo2> iterator = mDevices.listIterator();
            while (iterator.hasNext()) {
                HiSightDevice existingDevice = iterator.next().getHisightDevice();
                if (existingDevice != null && existingDevice.equals(hiSightDevice)) {
                    return true;
                }
            }
            DeviceInfo2 deviceInfo = new DeviceInfo2(hiSightDevice);
            sLog.d("DeviceManager", "find new HiSight device" + hiSightDevice);
            deviceInfo.setPriority(5);
            // Connect time for type 7 is measured from the third TimeTracker mark, and from the
            // second mark, set by refreshDevice, for other types.
            if (hiSightDevice.getDeviceType() == 7) {
                hiSightDevice.setConnectTime(TimeTracker.elapsedSinceThirdMark());
            } else {
                hiSightDevice.setConnectTime(TimeTracker.elapsedSinceSecondMark());
            }
            mDevices.add(deviceInfo);
            mProjectionReporter.notifyDeviceUpdate(3001, deviceInfo);
            return true;
        }
    }

    /**
     * Handles every entry whose DLNA part matches, not only the first. The method returns true if
     * any entry matched.
     */
    final boolean removeDlnaDevice(IRemoteDmrDevice dlnaDevice) {
        boolean targetRemoved = false;
        sLog.d("DeviceManager", "removeDevice IRemoteDmrDevice in ");
        boolean removed;
        synchronized (mDevices) {
            Iterator<DeviceInfo2> iterator = mDevices.listIterator();
            removed = false;
            while (iterator.hasNext()) {
                DeviceInfo2 deviceInfo = iterator.next();
                if (deviceInfo.isSameDlna(dlnaDevice)) {
                    sLog.d("DeviceManager", "removeDevice dmrDevice" + deviceInfo);
                    // The snapshot is taken before the DLNA part is detached, so the 3002 report
                    // describes the device as it was. It is sent even when the entry survives
                    // because other parts remain.
                    ProjectionDevice projectionDevice = deviceInfo.createProjectionDevice();
                    mProjectionReporter.notifyProjectionDevUpdate(3002, projectionDevice);
                    deviceInfo.setDlnaDevice((IRemoteDmrDevice) null);
                    // The entry is removed only when no part is left, and target loss counts only
                    // in that case.
                    if (deviceInfo.isUnset()) {
                        if (deviceInfo.equals(mTargetDevice)) {
                            targetRemoved = true;
                        }
                        iterator.remove();
                    }
                    removed = true;
                }
            }
        }
        // Event 11 is sent after the monitor is released, because it calls into listeners.
        if (targetRemoved) {
            notifyTargetDeviceLost();
        }
        return removed;
    }

    /**
     * Removes the whole entry whose Miracast address matches exactly, including any other parts on
     * it, and reports 3002 for it.
     */
    boolean removeMiracastDevice(MiraCastDisplay miracastDevice) {
        boolean removed = false;
        if (miracastDevice == null) {
            sLog.w("DeviceManager", "removeDevice MiraCastDisplay failed device is null");
        } else {
            boolean targetRemoved;
            synchronized (mDevices) {
                Iterator<DeviceInfo2> iterator = mDevices.listIterator();
                targetRemoved = false;
                while (iterator.hasNext()) {
                    DeviceInfo2 deviceInfo = iterator.next();
                    if (deviceInfo.getMiracastDevice() != null
                            && miracastDevice.getDeviceAddress().equals(deviceInfo.getMiracastDevice().getDeviceAddress())) {
                        sLog.d("DeviceManager", "removeDevice miracastDevice " + deviceInfo);
                        ProjectionDevice projectionDevice = deviceInfo.createProjectionDevice();
                        mProjectionReporter.notifyProjectionDevUpdate(3002, projectionDevice);
                        // A removed target counts as lost only when the Miracast engine reports
                        // DISCONNECTED; during a live session no event 11 is sent.
                        if (deviceInfo.equals(mTargetDevice)
                                && mMiracastManager.getMiracastStatus() == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED) {
                            targetRemoved = true;
                        }
                        iterator.remove();
                        removed = true;
                    }
                }
            }
            if (targetRemoved) {
                notifyTargetDeviceLost();
            }
        }
        return removed;
    }

    /**
     * Removes every WeLink entry without a 3002 report or a target check, and always returns true.
     */
    final boolean removeWelinkDevice() {
        synchronized (mDevices) {
            Iterator<DeviceInfo2> iterator = mDevices.listIterator();
            while (iterator.hasNext()) {
                if (iterator.next().hasWelinkDevice()) {
                    sLog.d("DeviceManager", "removeWelinkDevice in");
                    iterator.remove();
                }
            }
            return true;
        }
    }

    /**
     * Detaches from the first matching Huawei entry each part that the incoming device carries. An
     * entry left with no parts is removed; otherwise a ProjectionDevice describing only the lost
     * part is reported. It returns false only when the input is null or no entry matches.
     */
    boolean removeHuaweiDevice(HuaweiDevice huaweiDevice) {
        HuaweiDevice deviceTarget = null;
        if (huaweiDevice == null) {
            return false;
        }
        boolean targetRemoved;
        synchronized (mDevices) {
            for (DeviceInfo2 device : mDevices) {
                if (device instanceof HuaweiDevice && isSameDevice(huaweiDevice, (HuaweiDevice) device)) {
                    deviceTarget = (HuaweiDevice) device;
                    break;
                }
            }
            if (deviceTarget == null) {
                return false;
            }
            // Snapshot of the full entry, taken before any part is detached, for the 3002 report
            // if the entry ends up removed.
            ProjectionDevice projectionDevice = deviceTarget.createProjectionDevice();
            if (huaweiDevice.getMiracastDevice() != null) {
                deviceTarget.setMiracastDevice(null);
                // DLNA running over P2P goes away together with the Miracast link, so it is
                // detached here along with capability 8.
                if (deviceTarget.isDlnaOverP2p()) {
                    deviceTarget.setDlnaDevice((IRemoteDmrDevice) null);
                    deviceTarget.removeCapability(8);
                }
                sLog.d("DeviceManager", "removeDevice in, isEmptyDevice: " + deviceTarget.isUnset()
                        + ", " + deviceTarget);
            }
            if (huaweiDevice.getDlnaDevice() != null && !deviceTarget.isDlnaOverP2p()) {
                deviceTarget.setDlnaDevice((IRemoteDmrDevice) null);
                deviceTarget.removeCapability(4);
                sLog.d("DeviceManager", "removeDevice dlna over lan IRemoteDmrDevice, " + deviceTarget);
                // When LAN DLNA goes down, the target counts as lost only if it is this entry and
                // neither Miracast nor HiSight is connected; a null HiSight status counts as
                // disconnected.
                targetRemoved = deviceTarget.equals(mTargetDevice)
                        && mMiracastManager.getMiracastStatus() == EMiracastStatus.EMIRACAST_STATUS_DISCONNECTED
                        && (mHiSightManager.getDevStatus(android.os.Process.myPid()) == EhiSightDevStatus.DISCONNECTED
                        || mHiSightManager.getDevStatus(android.os.Process.myPid()) == null);
            } else {
                targetRemoved = false;
            }
            // DLNA over P2P is detached, but capability 8 is kept while a Miracast part remains.
            if (huaweiDevice.getDlnaDevice() != null && deviceTarget.isDlnaOverP2p()) {
                deviceTarget.setDlnaDevice((IRemoteDmrDevice) null);
                if (deviceTarget.getMiracastDevice() == null) {
                    deviceTarget.removeCapability(8);
                }
                sLog.d("DeviceManager", "removeDevice dlna over p2p IRemoteDmrDevice, " + deviceTarget);
            }
            if (huaweiDevice.getHisightDevice() != null) {
                HiSightDevice hiSightDevice = huaweiDevice.getHisightDevice();
                if (hiSightDevice != null && deviceTarget != null && deviceTarget.getHisightDevice() != null) {
                    sLog.d("DeviceManager", "handleHisightDown new device " + hiSightDevice);
                    sLog.d("DeviceManager", "handleHisightDown old device " + deviceTarget);
                    // The HiSight part of the current target is kept even when HiSight reports it
                    // gone.
                    if (deviceTarget.equals(mTargetDevice)) {
                        sLog.d("DeviceManager",
                                "handleHisightDown, the device is connecting, don't set the hisight capability to null");
                    } else {
                        deviceTarget.setHisightDevice(null);
                        if (deviceTarget.getMiracastDevice() == null) {
                            deviceTarget.removeCapability(32);
                        }
                        if (deviceTarget.getDlnaDevice() == null) {
                            deviceTarget.removeCapability(16);
                        }
                    }
                }
            }
            // An empty entry is removed. As the target, it also counts as lost unless Miracast is
            // CONNECTED, which can only turn targetRemoved on, never off.
            if (deviceTarget.isUnset()) {
                if (deviceTarget.equals(mTargetDevice)
                        && mMiracastManager.getMiracastStatus() != EMiracastStatus.EMIRACAST_STATUS_CONNECTED) {
                    targetRemoved = true;
                }
                sLog.d("DeviceManager", "empty device, remove device");
                mDevices.remove(deviceTarget);
                mProjectionReporter.notifyProjectionDevUpdate(3002, projectionDevice);
            } else if (huaweiDevice.getDlnaDevice() != null) {
                // The capability in the partial-loss report follows the incoming DLNA part: 4 for
                // LAN, 8 for P2P.
                int capability = !huaweiDevice.getDlnaDevice().isDlnaOverP2p() ? 4 : 8;
                ProjectionDevice lostDevice = new ProjectionDevice(deviceTarget.getName(),
                        deviceTarget.getIndication(), -1, capability, 2);
                mProjectionReporter.notifyProjectionDevUpdate(3002, lostDevice);
            } else if (huaweiDevice.getHisightDevice() != null) {
                sLog.d("DeviceManager", "remove hisight device");
                ProjectionDevice lostDevice = new ProjectionDevice(deviceTarget.getName(),
                        deviceTarget.getIndication(), -1, huaweiDevice.getHisightDevice().getCapability(), 2);
                mProjectionReporter.notifyProjectionDevUpdate(3002, lostDevice);
            } else {
                sLog.d("DeviceManager", "device state is out of expect");
            }
        }
        // Event 11 is sent outside the monitor, after the list is consistent again.
        if (targetRemoved) {
            notifyTargetDeviceLost();
        }
        return true;
    }

    /**
     * Removes every entry whose HiSight part equals the given one, merged Huawei entries included,
     * with a 3002 report each. It sends no target-lost event and always returns true.
     */
    final boolean removeHiSightDevice(HiSightDevice hiSightDevice) {
        synchronized (mDevices) {
            Iterator<DeviceInfo2> iterator = mDevices.listIterator();
            while (iterator.hasNext()) {
                DeviceInfo2 deviceInfo = iterator.next();
                HiSightDevice existingDevice = deviceInfo.getHisightDevice();
                if (existingDevice != null && existingDevice.equals(hiSightDevice)) {
                    ProjectionDevice projectionDevice = deviceInfo.createProjectionDevice();
                    mProjectionReporter.notifyProjectionDevUpdate(3002, projectionDevice);
                    iterator.remove();
                }
            }
            return true;
        }
    }

    /**
     * Rejects null or empty input and returns false. Otherwise the id is stored as given; the log
     * only records whether it was already lower case.
     */
    public final boolean setIndication(String indication) {
        if (TextUtils.isEmpty(indication)) {
            return false;
        }
        sLog.d("DeviceManager", "id is lowerCase :" + indication.toLowerCase(Locale.ENGLISH).equals(indication));
        mIndication = indication;
        return true;
    }

    /**
     * While a connect request is pending, the whole event is dropped rather than queued. The
     * request is read under mNeedConnectLock, which is released before the listener monitor is
     * taken.
     */
    final void notifyDeviceListeners(int event) {
        if (getNeedConnectDevice() != null) {
            sLog.w("DeviceManager", "mNeedConnectDevice is not null, not need update devicelist");
        } else {
            synchronized (mListeners) {
                for (DeviceEventListener listener : mListeners) {
                    listener.onDeviceUpdate(event);
                }
            }
        }
    }

    /**
     * Event 11 ignores any pending connect request.
     */
    private void notifyTargetDeviceLost() {
        synchronized (mListeners) {
            for (DeviceEventListener listener : mListeners) {
                listener.onDeviceUpdate(11);
            }
        }
    }

    /**
     * Fires at most once per request. The device's id must equal the request's ignoring case, the
     * requested capability must share a bit with the reported one, and the matching part must be
     * present.
     */
    private void notifyDeviceConnect(HuaweiDevice device, int capability) {
        synchronized (mNeedConnectLock) {
            // Example: a request with capability 2049 meets a device reported with 2048. 2049 &
            // 2048 is non-zero, so listeners get onDeviceConnectStatus if the device has a HiSight
            // part. Reported with 1 and no Miracast part, nothing fires and the request stays.
            if (mNeedConnectDevice != null && device != null && device.getIndication() != null) {
                if (device.getIndication().equalsIgnoreCase(mNeedConnectDevice.getIndication())
                        && (mNeedConnectDevice.getCapability() & capability) != 0) {
                    // only connect when the device really carries the requested capability
                    if ((capability != 2048 || device.getHisightDevice() != null)
                            && (capability != 1 || device.getMiracastDevice() != null)
                            && (capability != 8 || device.getDlnaDevice() != null)) {
                        sLog.d("DeviceManager", "deviceConnect, device = " + device);
                        device.setProjectionScene(mNeedConnectDevice.getProjectionScene());
                        synchronized (mListeners) {
                            for (DeviceEventListener listener : mListeners) {
                                listener.onDeviceConnectStatus(device, capability);
                            }
                            // The request is cleared inside the listener monitor. This re-enters
                            // mNeedConnectLock, which the thread already holds, so the next
                            // notifyDeviceListeners call gets through.
                            setNeedConnectDevice((ProjectionDevice) null);
                        }
                    }
                } else {
                    sLog.d("DeviceManager", "now mNeedConnectDevice is " + mNeedConnectDevice
                            + " device type is " + capability);
                }
            }
        }
    }

    public final void addListener(DeviceEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public final void removeListener(DeviceEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns true when a scan should run. With no target or an active scan this is so unless a
     * passive refresh finds a Miracast session already running; that display is then posted as
     * message 9 and false is returned.
     */
    private boolean shouldRefresh(boolean isActiveScan, DeviceInfo2 targetDevice) {

        if ((targetDevice == null || isActiveScan)) {
            MiraCastDisplay activeDisplay = mMiracastManager.getActiveMiracastDevice();
            if (activeDisplay != null && !isActiveScan) {
                sLog.d("DeviceManager", "active display is not null, not need refresh device");
                //if refresh auto, and activeDisplay not null
                //set this device to targetDevice immediately (as the targetDevice may be null)
                mHandler.obtainMessage(9, activeDisplay).sendToTarget();
                return false;
            }
            return true;
        } else {
            // With a target and a passive refresh, a scan runs only for a WeLink target whose
            // external display is not connected. For example, a Miracast target returns false.
            return targetDevice.hasWelinkDevice() && mWelinkManager != null
                    && !HwWelinkManager.isConnectedExtDisplay();
        }
    }

    /**
     * Lets discovery go on while a device is connected: message 21 restarts the searches that a
     * refresh skips with a target.
     */
    public final void enableDiscovery() {
        mHandler.sendEmptyMessage(21);
    }

    /**
     * Stops those searches at once, so that the next refresh starts them afresh. The refresh runs
     * on another thread, so a stop queued to this manager's handler could land after its start and
     * end the new scan.
     */
    public final void disableDiscovery() {
        stopSearch();
    }

    /**
     * Message 23 tells the clients that the scan is over.
     */
    public final void clearDiscovery() {
        mHandler.sendEmptyMessage(23);
    }

    /**
     * Message 21: Cast+ discovery and the Miracast scan run again; DLNA renderers keep being found
     * by the running DLNA stack.
     */
    void restartSearch() {
        mHiSightManager.startDiscovery();
        mMiracastManager.startScan();
    }

    /**
     * Called by disableDiscovery.
     */
    void stopSearch() {
        mHiSightManager.stopDiscovery();
        mMiracastManager.stopScan();
    }

    /**
     * Returns the first entry whose id equals the given one ignoring case, or matches it through
     * the SHA-256 variant check in either direction. Null input or no match returns null.
     */
    public final DeviceInfo2 getDeviceByIndication(String id) {
        if (id != null) {
            synchronized (mDevices) {
                for (DeviceInfo2 device : mDevices) {
                    if (id.equalsIgnoreCase(device.getIndication())) {
                        sLog.d("DeviceManager", "get target device :" + device);
                        return device;
                    } else if (UtilTools.isIdMatchingSha256Variants(device
                                    .getIndication(), id)
                            || UtilTools.isIdMatchingSha256Variants(id, device.getIndication())) {
                        sLog.d("DeviceManager", "get hashId device id " + UtilTools.maskString(id)
                                + ",target device" + device);
                        return device;
                    }
                    // Logged once for each entry that does not match, before the loop moves on.
                    sLog.d("DeviceManager", "getDeviceByIndication failed " + UtilTools.maskString(id));
                }
            }
        }
        return null;
    }

    /**
     * Only HuaweiDevice instances are accepted and merged through addHuaweiDevice. Any other
     * DeviceInfo2, or null, returns false without changing the list.
     */
    public final boolean addDevice(DeviceInfo2 device) {
        if (device instanceof HuaweiDevice) {
            return addHuaweiDevice((HuaweiDevice) device);
        }
        return false;
    }
}
