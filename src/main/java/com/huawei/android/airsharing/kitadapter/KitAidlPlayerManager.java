/*
 * Exposes the kit-facing player manager binder and forwards each call to an Android-side
 * IAidlHwPlayerManager, converting kit parcelables with KitConverterFactory and wrapping kit
 * listeners in adapter stubs. setAidlPlayerManager supplies that target and clearAidlPlayerManager
 * removes it; while it is absent, the forwarding methods log and return false, -1, null or
 * nothing. Each calling process registers one status listener, which receives event 1000 when the
 * target is set or when it registers while the target is already set. Two pid-keyed maps hold
 * those listeners and their death records; BinderCallbackRecord prunes them when a client process
 * dies.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.airsharing.aidl.AidlKitPlayerManagerStub;
import com.huawei.airsharing.aidl.IAidlHwSharingListener;
import com.huawei.airsharing.aidl.IAidlKitServiceStatusListener;
import com.huawei.airsharing.api.AuthenticationInfo;
import com.huawei.airsharing.api.ConfigInfo;
import com.huawei.airsharing.api.ConnectInfo;
import com.huawei.airsharing.api.ERepeatMode;
import com.huawei.airsharing.api.IAidlMediaPlayerListener;
import com.huawei.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.airsharing.api.PlayInfo;
import com.huawei.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KitAidlPlayerManager extends AidlKitPlayerManagerStub {
    /**
     * Static, so the same lock guards the listener maps of every instance.
     */
    private static final Object lock = new Object();

    private IAidlHwPlayerManager aidlPlayerManager;

    /**
     * Receives message 0, which BinderCallbackRecord posts once the last death record is removed.
     */
    Handler handler;

    /**
     * Maps the calling pid (an Integer) to its BinderCallbackRecord; package-visible so
     * BinderCallbackRecord can remove entries.
     */
    final Map callbackRecords = new ConcurrentHashMap(16);

    com.huawei.android.airsharing.looper.Logger sLog = com.huawei.android.airsharing.looper.Logger.getInstance();

    /**
     * Maps the calling pid to the status listener it registered; only the first listener per pid
     * is kept.
     */
    final Map serviceListeners = new ConcurrentHashMap(16);

    /**
     * Volatile so a registration on another binder thread sees the flag set by
     * setAidlPlayerManager and sends event 1000 right away.
     */
    private volatile boolean managerReady = false;

    public KitAidlPlayerManager(Handler handler) {
        this.handler = handler;
    }

    /**
     * Makes the Android-side manager available, then tells each registered status listener with
     * event 1000.
     */
    public final void setAidlPlayerManager(IAidlHwPlayerManager manager) {
        sLog.d("KitAidlPlayerManager", "set AidlPlayerManager");
        this.aidlPlayerManager = manager;
        // Set before the loop takes the lock, so a client registering at the same moment is
        // notified either by this loop or by its own registration, because its map entry is stored
        // under the lock before it reads this flag.
        this.managerReady = true;
        // The lock keeps setKitServiceStatusListener from adding entries during the loop; the
        // ConcurrentHashMap iterator also tolerates removals made elsewhere without throwing.
        synchronized (lock) {
            this.sLog.d("KitAidlPlayerManager", new StringBuilder("mServiceListenerMap size is ").append(this.serviceListeners.size()).toString());
            // Tell every registered client that the player manager is now available
            Iterator iterator = this.serviceListeners.values().iterator();
            while (iterator.hasNext()) {
                IAidlKitServiceStatusListener kitListener = (IAidlKitServiceStatusListener) iterator.next();
                // A RemoteException from one client is caught so the remaining listeners are still
                // notified.
                try {
                    sLog.d("KitAidlPlayerManager", "set AidlPlayerManager invoke onKitEvent");
                    kitListener.onKitEvent(1000);
                } catch (RemoteException e) {
                    sLog.e("KitAidlPlayerManager", "invoke onKitEvent RemoteException");
                }
            }
        }
    }

    /**
     * After this, each forwarding method fails fast with its failure value; registered status
     * listeners stay and receive event 1000 again on the next setAidlPlayerManager.
     */
    public final void clearAidlPlayerManager() {
        sLog.d("KitAidlPlayerManager", "clean AidlPlayerManager");
        this.aidlPlayerManager = null;
        this.managerReady = false;
    }

    @Override
    public final boolean castPlay(PlayInfo playInfo) throws RemoteException {
        // Reads the field once into a local so the null check and the call use the same reference
        // even if clearAidlPlayerManager runs on another thread meanwhile; the other forwarding
        // methods follow the same pattern.
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "castPlay error");
            return false;
        }
        // The kit PlayInfo becomes an Android PlayInfo by a parcel round trip; if that conversion
        // yields null, the service receives null.
        return manager.castPlay(KitConverterFactory.toAndroidPlayInfo(playInfo));
    }

    @Override
    public final boolean setAuthenticationInfo(AuthenticationInfo authenticationInfo) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setAuthenticationInfo error");
            return false;
        }
        return manager.setAuthenticationInfo(KitConverterFactory.toAndroidAuthenticationInfo(authenticationInfo));
    }

    @Override
    public final boolean connectDevice(int instanceId, ProjectionDevice device) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "connectDevice error");
            return false;
        }
        // The instance id passes through unchanged while the device is converted; a null device
        // reaches the service as null.
        return manager.connectDevice(instanceId, KitConverterFactory.toAndroidProjectionDevice(device));
    }

    @Override
    public final void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        // Void methods only log when nothing is bound, so the caller gets no failure signal.
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setRemoteCtrlEventProcessor error");
        } else {
            manager.setRemoteCtrlEventProcessor(new RemoteCtrlEventAdapter(processor));
        }
    }

    @Override
    public final boolean registerCastPlayerListener(IAidlMediaPlayerListener listener) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "registerCastPlayerListener error");
            return false;
        }
        // The MediaPlayerListenerAdapter converts each NotificationInfo the service reports back
        // into the kit type before calling the client.
        return manager.registerCastPlayerListener(new MediaPlayerListenerAdapter(listener));
    }

    @Override
    public final boolean castConnectDevice(ConnectInfo connectInfo) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "castConnectDevice error");
            return false;
        }
        // toAndroidConnectInfo returns null for a null connectInfo and otherwise converts its
        // device and projection mode separately.
        return manager.castConnectDevice(KitConverterFactory.toAndroidConnectInfo(connectInfo));
    }

    @Override
    public final boolean appendHiSightExInfo(int instanceId, byte[] exInfo, int width, long timestamp) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "appendHiSightExInfo error");
            return false;
        }
        // Primitive arguments and the byte array go through unchanged; only parcelable types need
        // conversion.
        return manager.appendHiSightExInfo(instanceId, exInfo, width, timestamp);
    }

    @Override
    public final void setKitServiceStatusListener(IAidlKitServiceStatusListener listener) throws RemoteException {
        // ConcurrentHashMap rejects null values, so this check also keeps the put below from
        // throwing.
        if (listener == null) {
            this.sLog.e("KitAidlPlayerManager", "IAidlKitServiceStatusListener is null !!");
            return;
        }
        // The caller's process id keys both maps, so each client process holds at most one
        // listener and one death record.
        int pid = getCallingPid();
        this.sLog.d("KitAidlPlayerManager", new StringBuilder("setKitServiceStatusListener, pid is ").append(pid).toString());
        synchronized (lock) {
            BinderCallbackRecord callbackRecord;
            // A repeat call from the same pid keeps the first listener; the new one is not stored
            // but still receives event 1000 below.
            if (!this.serviceListeners.containsKey(Integer.valueOf(pid))) {
                this.sLog.d("KitAidlPlayerManager", new StringBuilder("put mServiceListenerMap, pid is ").append(pid).toString());
                this.serviceListeners.put(Integer.valueOf(pid), listener);
            }
            if (!this.callbackRecords.containsKey(Integer.valueOf(pid))) {
                this.sLog.d("KitAidlPlayerManager", new StringBuilder("put BinderCallbackRecord, pid is ").append(pid).toString());
                callbackRecord = new BinderCallbackRecord(this, pid, listener);
                // Linking to the listener's binder makes the record's binderDied run if the client
                // process dies; linkToDeath throws RemoteException when that binder is already
                // dead, and that happens before the record is stored.
                listener.asBinder().linkToDeath(callbackRecord, 0);
                this.callbackRecords.put(Integer.valueOf(pid), callbackRecord);
            }
        }
        // Checked after the lock is released, so the callback to the client runs without holding
        // the lock.
        if (this.managerReady) {
            this.sLog.d("KitAidlPlayerManager", "setStatusListener invoke onKitEvent");
            // A RemoteException from this callback propagates to the caller after both map entries
            // have been stored.
            listener.onKitEvent(1000);
        }
    }

    @Override
    public final void setHwSharingListener(int deviceId, IAidlHwSharingListener playerListener) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setHwSharingListener error");
            return;
        }
        // The service receives the adapter, not the client's listener, and the adapter converts
        // events back to kit types.
        manager.registerListener(deviceId, new HwSharingListenerAdapter(playerListener));
    }

    @Override
    public final void clearHwSharingListener(int deviceId, IAidlHwSharingListener playerListener) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setHwSharingListener error");
            return;
        }
        // A new adapter is passed here, not the one that was registered; the two share only the
        // wrapped listener's getId.
        manager.unregisterListener(deviceId, new HwSharingListenerAdapter(playerListener));
    }

    @Override
    public final boolean setVolume(int instanceId, int value) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setVolume error");
            return false;
        }
        return manager.setVolume(instanceId, value);
    }

    @Override
    public final boolean startScanDevice(int instanceId, boolean start) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "startScanDevice error");
            return false;
        }
        // The kit name startScanDevice maps to the service's startScan, while startScan below maps
        // to startScanSelf.
        return manager.startScan(instanceId, start);
    }

    @Override
    public final boolean updatePlayInfo(PlayInfo playInfo) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "updatePlayInfo error");
            return false;
        }
        return manager.updatePlayInfo(KitConverterFactory.toAndroidPlayInfo(playInfo));
    }

    @Override
    public final boolean stopScanDevice(int instanceId, boolean start) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "stopScanDevice error");
            return false;
        }
        return manager.stopScanDevice(instanceId, start);
    }

    @Override
    public final void subscribeServers(int deviceId, String ip) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "subscribServers error");
        } else {
            manager.subscribeServers(deviceId, ip);
        }
    }

    @Override
    public final void unsubscribeServers(int deviceId, String ip) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "unsubscribServers error");
        } else {
            manager.unsubscribeServers(deviceId, ip);
        }
    }

    @Override
    public final int sendRemoteCtrlData(int instanceId, int flag, byte[] data) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "sendRemoteCtrlData error");
            // Int-returning methods report -1 when no service is bound.
            return -1;
        }
        return manager.sendRemoteCtrlData(instanceId, flag, data);
    }

    @Override
    public final boolean showProjectionActivity(ConfigInfo configInfo) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "showProjectionActivity error");
            return false;
        }
        return manager.showProjectionActivity(KitConverterFactory.toAndroidConfigInfo(configInfo));
    }

    @Override
    public final void clearKitServiceStatusListener() throws RemoteException {
        int pid = getCallingPid();
        this.sLog.d("KitAidlPlayerManager", new StringBuilder("clsKitServiceStatusListener, pid is ").append(pid).toString());
        // The listener entry is removed before the lock is taken and the record after it is
        // released; the removals themselves need no lock because both maps are ConcurrentHashMaps.
        this.serviceListeners.remove(Integer.valueOf(pid));
        synchronized (lock) {
            // Unlinking keeps the record's binderDied from running later for a pid that has
            // already cleared itself; unlike binderDied, this path never posts message 0 when the
            // last record goes.
            if (this.callbackRecords.containsKey(Integer.valueOf(pid))) {
                this.sLog.d("KitAidlPlayerManager", new StringBuilder("clear mCallbackRecord, pid is ").append(pid).toString());
                ((BinderCallbackRecord) this.callbackRecords.get(Integer.valueOf(pid))).listener.asBinder().unlinkToDeath((IBinder.DeathRecipient) this.callbackRecords.get(Integer.valueOf(pid)), 0);
            }
        }
        // Does nothing if this pid never registered.
        this.callbackRecords.remove(Integer.valueOf(pid));
    }

    @Override
    public final int getSdkVersion() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "getSdkVersion error");
            return -1;
        }
        return manager.getSdkVersion();
    }

    @Override
    public final int getHiSightServerPort() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "getHiSightServerPort error");
            return -1;
        }
        return manager.getHiSightServerPort();
    }

    @Override
    public final int getMsdpServerPort() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "getMsdpServerPort error");
            return -1;
        }
        return manager.getMsdpServerPort();
    }

    @Override
    public final boolean unregisterCastPlayerListener() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "unregisterCastPlayerListener error");
            return false;
        }
        // Maps to the service's unregisterMediaPlayerListener, which takes no listener argument.
        return manager.unregisterMediaPlayerListener();
    }

    @Override
    public final boolean resume(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "pause error");
            return false;
        }
        sLog.d("KitAidlPlayerManager", "kit aidl player manager resume");
        return manager.resume(instanceId);
    }

    @Override
    public final int getVolume(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "getVolume error");
            return -1;
        }
        return manager.getVolume(instanceId);
    }

    @Override
    public final boolean disconnectDevice(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "disconnectDevice error");
            return false;
        }
        return manager.disconnectDevice(instanceId);
    }

    @Override
    public final boolean isConnected(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "isConnected error");
            return false;
        }
        // A false here cannot be told apart from the service reporting that the instance is not
        // connected.
        return manager.isConnected(instanceId);
    }

    @Override
    public final ProjectionDevice getTargetProjectionDevice(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "getTargetProjectionDevice error");
            return null;
        }
        // The converter returns null for a null device, so a missing device and an unbound service
        // both give null.
        return KitConverterFactory.toKitProjectionDevice(manager.getTargetProjectionDevice(instanceId));
    }

    @Override
    public final boolean next() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "next error");
            return false;
        }
        return manager.next();
    }

    @Override
    public final boolean startScan(int deviceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "startScan error");
            return false;
        }
        return manager.startScanSelf(deviceId);
    }

    @Override
    public final boolean seekTo(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "seekTo error");
            return false;
        }
        return manager.seekTo(instanceId);
    }

    @Override
    public final boolean pause(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "pause error");
            return false;
        }
        sLog.d("KitAidlPlayerManager", "kit aidl player manager pause");
        return manager.pause(instanceId);
    }

    @Override
    public final boolean playMediaItem(int position) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "playMediaItem error");
            return false;
        }
        return manager.playMediaItem(position);
    }

    @Override
    public final boolean previous() throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "previous error");
            return false;
        }
        return manager.previous();
    }

    @Override
    public final boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setRepeatMode error");
            return false;
        }
        // The enum is converted through a parcel round trip like the other parcelables, so a null
        // mode reaches the service as null.
        return manager.setRepeatMode(KitConverterFactory.toAndroidRepeatMode(repeatMode));
    }

    @Override
    public final boolean setVolumeMute(boolean mute) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "setVolumeMute error");
            return false;
        }
        return manager.setVolumeMute(mute);
    }

    @Override
    public final boolean stop(int instanceId) throws RemoteException {
        IAidlHwPlayerManager manager = this.aidlPlayerManager;
        if (manager == null) {
            sLog.e("KitAidlPlayerManager", "stop error");
            return false;
        }
        return manager.stop(instanceId);
    }
}
