/*
 * Keeps the process-wide registry of Miracast state callbacks and per-process event listeners, and
 * fans state, device, display and event notifications out to them. Callbacks sit in a list that is
 * its own lock, while listeners, their capability values, privileged pids and the disclaimer flag
 * all share the listeners map as their lock. Device updates are filtered per client by the
 * capability recorded for its pid, and until the user agrees to the disclaimer only privileged
 * pids receive them. Devices and ids are turned into a per-client view through UtilTools before
 * delivery, using the Context given to setContext.
 */
package com.huawei.android.airsharing.miracast;

import android.content.Context;

import com.huawei.android.airsharing.api.AuthRequestEvent;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.EventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EDevUpdateType;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EMiracastStatus;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.hwddmp.discover.ConnectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CallbackManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static CallbackManager instance = new CallbackManager();
    /**
     * Maps pid to the capability value last set for it. The map uses raw types, so reads cast to
     * Integer, and it is only touched under the listeners lock.
     */
    private Map capabilities = new HashMap();
    /**
     * Notified in insertion order while the list's lock is held. The lock is reentrant, so a
     * callback that adds or removes a callback during a notification on the same thread would
     * change the list mid-iteration and get a ConcurrentModificationException.
     */
    private final List<HwMiracastStateCallback> callbacks = new ArrayList<>(5);
    /**
     * Volatile because setContext locks on this, not on listeners, so the notify methods reading
     * it on other threads rely on volatile visibility.
     */
    private volatile Context mContext;
    /**
     * Pids that receive device updates before the disclaimer is agreed, and only when they also
     * have a registered listener.
     */
    private List<Integer> privilegedPids = new ArrayList<>();
    /**
     * One listener per pid, so registering again for the same pid replaces the previous one.
     */
    private final Map<Integer, EventListener> listeners = new HashMap();
    private Logger sLog = Logger.getInstance();
    /**
     * Starts false, so device updates go only to privilegedPids until
     * setUserAgreeDisclaimer(true).
     */
    private boolean userAgreedDisclaimer = false;

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {
        return instance;
    }

    public final synchronized void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * No duplicate check is made: a callback added twice is notified twice, and removeCallback
     * removes only one occurrence.
     */
    public final void addCallback(HwMiracastStateCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.add(cb);
            this.sLog.d("CallBackMgr", "mCallbackList size =" + this.callbacks.size());
        }
    }

    public final void removeCallback(HwMiracastStateCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.remove(cb);
        }
    }

    public final void removeAll() {
        synchronized (this.callbacks) {
            this.callbacks.clear();
        }
    }

    public final void notifyDevUpdate(MiraCastDisplay dev, EDevUpdateType type) {
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onDevUpdate(dev, type);
            }
        }
    }

    public final void notifyStatusChanged(MiraCastDisplay dev, EMiracastStatus status) {
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onStatusChanged(dev, status);
            }
        }
    }

    public final void notifyReady() {
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onReady();
            }
        }
    }

    public final void notifyDeviceListFlush(boolean isMiracastDeviceFlush) {
        this.sLog.d("CallBackMgr", "sendDeviceListFlushToAll isMiracastDeviceFlush : " + isMiracastDeviceFlush);
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onDeviceListFlush(isMiracastDeviceFlush);
            }
        }
    }

    public final void notifyStartDlnaOverP2pStack() {
        this.sLog.d("CallBackMgr", "sendStartDlnaOverP2pStackMsg in");
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onStartDlnaOverP2pStack();
            }
        }
    }

    public final void notifyStopDlnaOverP2pStack(boolean isDiscoverRunning) {
        this.sLog.d("CallBackMgr", "onStopDlnaOverP2pStack in");
        synchronized (this.callbacks) {
            for (HwMiracastStateCallback cb : this.callbacks) {
                cb.onStopDlnaOverP2pStack();
            }
        }
    }

    /**
     * Registers or replaces the pid's listener and resets its capability to 13, overwriting any
     * value set earlier by updateUsingCapability.
     */
    public final void addListenerAndUsingCapability(int clientPid, EventListener listener) {
        this.sLog.i("CallBackMgr", "addListenerAndUsingCapability pid = " + clientPid + ", listener = " + listener);
        synchronized (this.listeners) {
            this.listeners.put(Integer.valueOf(clientPid), listener);
            this.capabilities.put(Integer.valueOf(clientPid), Integer.valueOf(13));
        }
    }

    /**
     * Works for a pid with no listener too. The value is kept but has no effect until a listener
     * exists, and a later addListenerAndUsingCapability resets it to 13.
     */
    public final void updateUsingCapability(int clientPid, int capability) {
        this.sLog.i("CallBackMgr", "updateUsingCapability pid = " + clientPid + ", capability = " + capability);
        synchronized (this.listeners) {
            this.capabilities.put(Integer.valueOf(clientPid), Integer.valueOf(capability));
        }
    }

    public final void removeListenerAndUsingCapability(int clientPid) {
        this.sLog.i("CallBackMgr", "removeListenerAndUsingCapability pid =" + clientPid);
        synchronized (this.listeners) {
            this.listeners.remove(Integer.valueOf(clientPid));
            if (this.privilegedPids.contains(Integer.valueOf(clientPid))) {
                this.sLog.d("CallBackMgr", "remove privilege process pid");
                // remove(int) removes by position, and indexOf supplies the position of the first
                // matching entry, so only one occurrence is dropped.
                this.privilegedPids.remove(this.privilegedPids.indexOf(Integer.valueOf(clientPid)));
            }
            this.capabilities.remove(Integer.valueOf(clientPid));
        }
    }

    /**
     * Sends the raw id and type to every listener, with no capability, disclaimer or privilege
     * filtering.
     */
    public final void notifyEventUpdate(int eventId, String type) {
        this.sLog.i("CallBackMgr", "onEventUpdate eventId=" + eventId + ", type=" + type);
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (entry.getValue() != null) {
                    EventListener listener = (EventListener) entry.getValue();
                    if (listener != null) {
                        listener.onEvent(eventId, type);
                    }
                }
            }
        }
    }

    /**
     * Callers must hold the listeners lock because this reads capabilities. Values 13, 28, 33, 45
     * and 61 are passed to dispatchProjectionDevice for its own filtering. Values 16, 32 and 48
     * need a HiSight device and a shared bit: client 16 with device capability 48 gives 16 & 48 =
     * 16, so the device is sent, while device capability 8 gives 0, so nothing is sent. Any other
     * value, or a pid with no capability entry, gets nothing.
     */
    private void dispatchDeviceUpdate(DeviceInfo2 device, EventListener listener, int clientPid, int eventId) {
        ProjectionDevice pd;
        if (listener != null && this.capabilities.containsKey(Integer.valueOf(clientPid))) {
            int clientCapability = ((Integer) this.capabilities.get(Integer.valueOf(clientPid))).intValue();
            switch (clientCapability) {
                case 13:
                case 28:
                case 33:
                case 45:
                case 61:
                    pd = device.createProjectionDevice();
                    dispatchProjectionDevice(pd, listener, clientPid, eventId);
                    return;
                case 16:
                case 32:
                case 48:
                    if (device.hasHisightDevice() && (clientCapability & device.getCapability()) != 0) {
                        pd = device.createProjectionDevice();
                        listener.onProjectionDeviceUpdate(eventId, UtilTools.toClientProjectionDevice(this.mContext, pd, clientPid));
                        return;
                    }
                    return;
                default:
                    this.sLog.i("CallBackMgr", clientPid + " not an avaiable capability type.");
                    return;
            }
        }
    }

    /**
     * Also needs the listeners lock. The pid is written into the shared device object before
     * conversion, so the object keeps the pid of the last client it reached. Capability 45 is sent
     * whatever the device capability is. The other listed values need overlapping bits: 13 with
     * device capability 4 gives 4, so it is sent, while 13 with device capability 2 gives 0, so it
     * is not.
     */
    private void dispatchProjectionDevice(ProjectionDevice pd, EventListener listener, int clientPid, int eventId) {
        if (listener != null && this.capabilities.containsKey(Integer.valueOf(clientPid))) {
            pd.setSdkClientPid(clientPid);
            int clientCapability = ((Integer) this.capabilities.get(Integer.valueOf(clientPid))).intValue();
            switch (clientCapability) {
                case 13:
                case 16:
                case 28:
                case 32:
                case 33:
                case 48:
                case 61:
                    if ((clientCapability & pd.getCapability()) != 0) {
                        listener.onProjectionDeviceUpdate(eventId, UtilTools.toClientProjectionDevice(this.mContext, pd, clientPid));
                        return;
                    }
                    return;
                case 45:
                    listener.onProjectionDeviceUpdate(eventId, UtilTools.toClientProjectionDevice(this.mContext, pd, clientPid));
                    return;
                default:
                    this.sLog.i("CallBackMgr", clientPid + " not an avaiable capability type.");
                    return;
            }
        }
    }

    /**
     * Unlike notifyDeviceUpdate, this path ignores the disclaimer flag and privilegedPids. Every
     * pid with a non-null listener is considered, subject to the BLE hash rule below and the
     * capability filter in dispatchDeviceUpdate.
     */
    public final void notifyHwDeviceUpdate(int eventId, HuaweiDevice device) {
        if (device == null) {
            this.sLog.w("CallBackMgr", "device is null");
            return;
        }
        this.sLog.i("CallBackMgr", "hwDeviceUpdateEvent eventId = 3001, capability = " + device.getCapability());
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (entry.getValue() != null) {
                    int clientPid = ((Integer) entry.getKey()).intValue();
                    boolean isNeedUpdate = true;
                    if (!(device == null || device.getHisightDevice() == null)) {
                        HiSightDevice hiSightDevice = device.getHisightDevice();
                        // Devices found by BLE hash are only reported to the desktop file manager processes
                        if (hiSightDevice.getDeviceInfo().containsKey(ConnectType.BLE) && Objects.equals(device.getIndication(), hiSightDevice.getDevIdHash())) {
                            Context context = this.mContext;
                            // Without a Context the process name can't be resolved, so the device
                            // found by hash is withheld from this client.
                            if (context == null) {
                                this.sLog.e("CallBackMgr", "context is null");
                                isNeedUpdate = false;
                            } else {
                                String processName = UtilTools.getProcessName(context, clientPid);
                                if (Objects.equals(processName, "com.huawei.filemanager.desktopinstruction") || Objects.equals(processName, "com.huawei.desktop.explorer")) {
                                    this.sLog.i("CallBackMgr", "The device with hashId will be updated to " + processName);
                                } else {
                                    this.sLog.i("CallBackMgr", "The device is found with hashId, and will not be updated to " + processName);
                                    isNeedUpdate = false;
                                }
                            }
                        }
                    }
                    if (isNeedUpdate) {
                        dispatchDeviceUpdate(device, (EventListener) entry.getValue(), clientPid, 3001);
                    }
                }
            }
        }
    }

    public final void notifyDeviceUpdate(int eventId, DeviceInfo2 device) {
        if (device == null) {
            this.sLog.w("CallBackMgr", "device is null");
            return;
        }
        this.sLog.i("CallBackMgr", "deviceUpdateEvent eventId = " + eventId + ", capability = " + device.getCapability());
        synchronized (this.listeners) {
            EventListener listener;
            // Before agreement, only pids in privilegedPids that have a registered listener
            // receive the update. A privileged pid without a listener is skipped.
            if (this.userAgreedDisclaimer) {
                for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                    if (entry.getValue() != null) {
                        dispatchDeviceUpdate(device, (EventListener) entry.getValue(), ((Integer) entry.getKey()).intValue(), eventId);
                    }
                }
            } else {
                for (Integer pid : this.privilegedPids) {
                    listener = (EventListener) this.listeners.get(pid);
                    if (listener != null) {
                        dispatchDeviceUpdate(device, listener, pid.intValue(), eventId);
                    }
                }
            }
        }
    }

    public final void notifyProjectionDevUpdate(int eventId, ProjectionDevice pd) {
        if (pd == null) {
            this.sLog.w("CallBackMgr", "device is null");
            return;
        }
        this.sLog.i("CallBackMgr", "onProjectionDevUpdate eventId = " + eventId + ", capability = " + pd.getCapability());
        synchronized (this.listeners) {
            EventListener listener;
            if (this.userAgreedDisclaimer) {
                for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                    if (entry.getValue() != null) {
                        dispatchProjectionDevice(pd, (EventListener) entry.getValue(), ((Integer) entry.getKey()).intValue(), eventId);
                    }
                }
            } else {
                // This path uses its own check instead of dispatchProjectionDevice and skips the
                // capability switch. Its only rule is that a device with a bit of 48 set and type
                // 7 needs every bit of 45 in the client capability: client 61 gives 61 & 45 = 45,
                // so it is sent, while client 13 gives 13 & 45 = 13, so it is withheld.
                for (Integer pid : this.privilegedPids) {
                    listener = (EventListener) this.listeners.get(pid);
                    if (!(listener == null || listener == null || !this.capabilities.containsKey(pid))) {
                        pd.setSdkClientPid(pid.intValue());
                        // The conversion runs before the check, so it also runs for clients that
                        // are then withheld.
                        ProjectionDevice projectionDevice = UtilTools.toClientProjectionDevice(this.mContext, pd, pid.intValue());
                        if ((pd.getCapability() & 48) != 0 && pd.getDeviceType() == 7 && (((Integer) this.capabilities.get(pid)).intValue() & 45) != 45) {
                            this.sLog.i("CallBackMgr", pid + " not support cast mirror");
                        } else {
                            listener.onProjectionDeviceUpdate(eventId, projectionDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delivers to every listener regardless of disclaimer, privilege or capability. Connection and
     * auth events get per-client device views in dispatchEventToListener.
     */
    public final void broadcastEvent(Event event) {
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (entry.getValue() != null) {
                    dispatchEventToListener((EventListener) entry.getValue(), ((Integer) entry.getKey()).intValue(), event);
                }
            }
        }
    }

    /**
     * Map keys are unique, so at most one listener receives the event, and an unknown pid gets
     * nothing.
     */
    public final void broadcastEventToPid(int pid, Event event) {
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (((Integer) entry.getKey()).intValue() == pid && entry.getValue() != null) {
                    dispatchEventToListener((EventListener) entry.getValue(), ((Integer) entry.getKey()).intValue(), event);
                }
            }
        }
    }

    /**
     * Counts map entries, so a pid registered with a null listener still makes this true.
     */
    public final boolean hasListeners() {
        boolean hasListeners = false;
        synchronized (this.listeners) {
            if (this.listeners.size() != 0) {
                hasListeners = true;
            }
        }
        return hasListeners;
    }

    public final void notifyDisplayUpdate(int eventId, String displayId, String deviceId, int displayType) {
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (entry.getValue() != null) {
                    int clientPid = ((Integer) entry.getKey()).intValue();
                    String convertedDeviceId = deviceId;
                    // Trusted callers see the real device id. For every other listener the id is
                    // converted with convertFromRealIdToClientId, once per listener.
                    if (!UtilTools.isTrustedCaller(this.mContext, clientPid)) {
                        convertedDeviceId = UtilTools.convertFromRealIdToClientId(deviceId);
                    }
                    EventListener listener = (EventListener) entry.getValue();
                    if (listener != null) {
                        listener.onDisplayUpdate(eventId, displayId, convertedDeviceId, displayType);
                    }
                }
            }
        }
    }

    public final void notifyMirrorUpdate(int eventId, String displayId, String deviceId, int displayMode, boolean isScreenRecord) {
        synchronized (this.listeners) {
            for (Map.Entry<Integer, EventListener> entry : this.listeners.entrySet()) {
                if (entry.getValue() != null) {
                    EventListener listener = (EventListener) entry.getValue();
                    if (listener != null) {
                        int clientPid = ((Integer) entry.getKey()).intValue();
                        // Unlike notifyDisplayUpdate, the choice between the real and the
                        // converted id is left to convertIdForCaller.
                        listener.onMirrorUpdate(eventId, displayId, UtilTools.convertIdForCaller(this.mContext, clientPid, deviceId), displayMode, isScreenRecord);
                    }
                }
            }
        }
    }

    public final void setUserAgreeDisclaimer(boolean agreed) {
        this.sLog.i("CallBackMgr", "setIsUserAgreeDisclaimer " + agreed);
        // Written under the listeners lock so the flag can't change while a notify method is
        // choosing between all listeners and privileged pids.
        synchronized (this.listeners) {
            this.userAgreedDisclaimer = agreed;
        }
    }

    public final void recordPrivilegePid(int clientPid) {
        synchronized (this.listeners) {
            this.sLog.i("CallBackMgr", "recordPidForPrivilege " + ("pid: " + clientPid));
            // Appends without a duplicate check and without needing a listener. The entry matters
            // only while the disclaimer is not agreed, and removeListenerAndUsingCapability drops
            // it.
            this.privilegedPids.add(Integer.valueOf(clientPid));
        }
    }

    /**
     * Connection and auth events have their device replaced in place with the per-client view
     * for delivery and restored afterwards. All other events are passed through as they are.
     */
    private void dispatchEventToListener(EventListener listener, int clientPid, Event event) {
        if (listener != null && event != null) {
            if (event instanceof ConnectionStatusEvent) {
                ConnectionStatusEvent connectionStatusEvent = (ConnectionStatusEvent) event;
                ProjectionDevice originalDevice = connectionStatusEvent.getDevice();
                connectionStatusEvent.setDevice(UtilTools.toClientProjectionDevice(this.mContext, originalDevice, clientPid));
                try {
                    listener.onConnectionStatusEvent(connectionStatusEvent);
                } finally {
                    // broadcastEvent hands the same event object to every listener. Without this
                    // restore, the next client's view would be built from the previous client's
                    // converted device, and a listener that throws would leave the event altered.
                    connectionStatusEvent.setDevice(originalDevice);
                }
            } else if (event instanceof AuthRequestEvent) {
                AuthRequestEvent authRequestEvent = (AuthRequestEvent) event;
                ProjectionDevice originalDevice = authRequestEvent.getDevice();
                authRequestEvent.setDevice(UtilTools.toClientProjectionDevice(this.mContext, originalDevice, clientPid));
                try {
                    listener.onAuthRequestEvent(authRequestEvent);
                } finally {
                    authRequestEvent.setDevice(originalDevice);
                }
            } else {
                listener.onEvent(event);
            }
        }
    }
}
