/*
 * Acts as a process-wide singleton that keeps one HiSightSession per process id, creates sessions
 * on demand, and forwards discovery, connection, playback, remote-control and authentication calls
 * to the session it finds for a pid. Lookups fall back to the session of the calling process when
 * a pid has none, so most calls can reach that session too. Each session runs on its own
 * HandlerThread and reports status back through handleDevStatus. That method sends the status to
 * the registered P2pEventListeners, to CallbackManager and to the two handlers given to init. Type
 * 7 devices are keyed by the local pid and get fuller event reporting than other devices.
 */
package com.huawei.android.airsharing.hisight;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.AuthRequestEvent;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ErrorInfoEvent;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.media.MediaManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.android.airsharing.player.DeviceInfo2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The only instance comes from getInstance. Shared state is guarded per field: sessions by the
 * map's own lock, the listener list by the list's own lock, and the device callback by mLock.
 * connectDevice, getInstance and notifyErrorEvent use method-level synchronization.
 */
public final class HiSightManager {
    /**
     * Shared logger used for all of this class's log lines.
     */
    private static Logger sLog = Logger.getInstance();
    /**
     * Created lazily by the class-synchronized getInstance and never reassigned afterwards, so one
     * manager serves the whole process.
     */
    private static HiSightManager sInstance = null;
    /**
     * Context handed to each new HiSightSession; it stays null until init, so a session created
     * before init is built with a null context.
     */
    private Context mContext;
    /**
     * Receives what 0 after any CONNECTED status, what 1 once the last session is removed, and
     * what 2 carrying the device on a type 7 disconnect.
     */
    private Handler mainHandler;
    /**
     * Receives what 3 with the device name under device_name on a type 7 connect outside PC mode,
     * and what 4 on a type 7 disconnect.
     */
    private Handler notifyHandler;
    /**
     * Guards deviceCallback. The notify methods hold it while the callback runs, so replacing the
     * callback waits until a running notification returns.
     */
    private final Object mLock = new Object();
    /**
     * Single found/lost callback. A new registration replaces the old one, and setting null turns
     * these notifications off.
     */
    private DeviceListener deviceCallback;
    /**
     * Status listeners. Every iteration here holds the list's own lock, as a synchronized list
     * requires for traversal. Callbacks run under that lock, so a listener must not add or remove
     * listeners from inside a callback on the same thread: the for-each would throw
     * ConcurrentModificationException.
     */
    private final List<P2pEventListener> deviceListeners = Collections.synchronizedList(new ArrayList<>(16));
    /**
     * Source of the random session ids.
     */
    private Random random = new SecureRandom();
    /**
     * Ids already handed out. It is a plain HashSet, but it is only touched from
     * generateSessionId, whose only caller holds the sessions lock. Ids are not removed when a
     * session is destroyed; the set is cleared only when generation fails.
     */
    private Set<Integer> sessionIds = new HashSet<>();
    /**
     * Sessions keyed by pid, at most one per pid. Type 7 connects and startDiscovery use this
     * process's pid as the key; other connects use device.getPid().
     */
    private final Map<Integer, HiSightSession> sessions = Collections.synchronizedMap(new HashMap<>(16));
    /**
     * Created with the manager and exposed to package code through getEventHelper.
     */
    private HiSightDeviceManager eventHelper = new HiSightDeviceManager();

    /**
     * eHiSightDevStatus
     *
     */
    public enum EhiSightDevStatus {
        /**
         * invalid
         */
        INVALID,
        /**
         * disconnected
         */
        DISCONNECTED,
        /**
         * connecting
         */
        CONNECTING,
        /**
         * connecting, pin code requested
         */
        CONNECTING_PIN_REQ,
        /**
         * connecting, agreement to the connection requested
         */
        CONNECTING_AGREE_CONNECTION_REQ,
        /**
         * kit is not certified
         */
        CONNECTING_KIT_NOT_CERTIFIED,
        /**
         * connected
         */
        CONNECTED,
        /**
         * connectfailed
         */
        CONNECTFAILED,
        /**
         * the device is playing
         */
        PLAYING,
        /**
         * the device is paused
         */
        PAUSED
    }

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private HiSightManager() {
    }

    /**
     * Draws ids in 10000..65534: nextInt(55535) yields 0..55534, and 10000 is added. Each id it
     * returns is recorded. After 100 draws that all hit used ids it returns -1, and
     * getOrCreateSession then clears the set and draws again.
     */
    private int generateSessionId() {
        for (int i = 0; i < 100; i++) {
            int tmp = random.nextInt(55535) + 10000;
            if (!sessionIds.contains(tmp)) {
                sessionIds.add(tmp);
                return tmp;
            }
        }
        sLog.e("HiSight-HiSightManager", "generateSessionId error.");
        return -1;
    }

    /**
     * get HiSight Manager instance
     *
     * @return HiSight Manager instance
     */
    public static synchronized HiSightManager getInstance() {
        // Because the method is synchronized on the class, two first callers cannot both create an
        // instance.
        if (sInstance == null) {
            sInstance = new HiSightManager();
        }
        return sInstance;
    }

    /**
     * init HiSight module
     *
     * @param context context
     * @param handler main handler
     * @param notifyMsgHandler notify message handler
     */
    public final void init(Context context, Handler handler, Handler notifyMsgHandler) {
        sLog.d("HiSight-HiSightManager", "init in");
        // Only stores references without checking them. Sessions created before this call keep the
        // context they were built with.
        mainHandler = handler;
        notifyHandler = notifyMsgHandler;
        mContext = context;
    }

    /**
     * deinit HiSight module
     */
    public final void deInit() {
        sLog.d("HiSight-HiSightManager", "deInit in");
        // Iterating a synchronizedMap view needs the map's own lock. Holding it also stops
        // getOrCreateSession from adding a session mid-loop. Each session is destroyed before the
        // map is emptied.
        synchronized (sessions) {
            for (Map.Entry<?, ?> entry : sessions.entrySet()) {
                HiSightSession session = (HiSightSession) entry.getValue();
                session.destroy();
            }
            sessions.clear();
        }
    }

    /**
     * check if the session of the pid is in the cast+ state
     *
     * @param pid pid
     * @return is true, the session is in the cast+ state
     */
    public final boolean isCastPlusSession(int pid) {
        boolean isSame;
        // getSession falls back to this process's session when pid has none, so this and the other
        // queries may report on that session instead.
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Cast+ is read from the session's state object: true only while that object is an
            // AppStreamState.
            isSame = session.getCurrentState() instanceof AppStreamState;
        } else {
            sLog.d("HiSight-HiSightManager", "no this session.");
            isSame = false;
        }
        return isSame;
    }

    /**
     * check if the session of the pid is connected
     *
     * @param pid pid
     * @return is true, the session is connected
     */
    public final boolean isConnected(int pid) {
        boolean isSame;
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Delegates to the session. When no session is found, even after the fallback, the
            // result is false.
            isSame = session.isConnected();
        } else {
            sLog.d("HiSight-HiSightManager", "no this session.");
            isSame = false;
        }
        return isSame;
    }

    /**
     * check if the session of specified pid is connected or connecting
     *
     * @param pid pid
     * @return result
     */
    public final boolean isConnectedOrConnecting(int pid) {
        boolean isSame;
        HiSightSession session = getSession(pid);
        if (session != null) {
            isSame = session.isConnectedOrConnecting();
        } else {
            sLog.d("HiSight-HiSightManager", "no this session.");
            isSame = false;
        }
        return isSame;
    }

    /**
     * check if the session of specified pid is connecting
     *
     * @param pid pid
     * @return result
     */
    public final boolean isConnecting(int pid) {
        HiSightSession session = getSession(pid);
        // Narrower than isConnectedOrConnecting: true only while the state object is a
        // ConnectingState.
        return session != null && session.getCurrentState() instanceof ConnectingState;
    }

    /**
     * get hiSight device status
     *
     * @param pid pid
     * @return EhiSightDevStatus
     */
    public final EhiSightDevStatus getDevStatus(int pid) {
        EhiSightDevStatus devStatus;
        HiSightSession session = getSession(pid);
        if (session != null) {
            devStatus = session.getDevStatus();
        } else {
            sLog.e("HiSight-HiSightManager", "no this session.");
            // Callers must handle null here, unlike the boolean queries, which answer false when
            // no session exists.
            devStatus = null;
        }
        return devStatus;
    }

    /**
     * start HiSight Device discovery
     *
     * @return result
     */
    public final boolean startDiscovery() {
        // Discovery always runs in this process's session, which is created here if missing, so
        // starting discovery can allocate a session and its thread.
        int pid = Process.myPid();
        sLog.d("HiSight-HiSightManager", "startDiscovery. " + pid);
        HiSightSession session = getOrCreateSession(pid);
        return session.startDiscovery();
    }

    /**
     * stop HiSight device discovery
     *
     * @return result
     */
    public final boolean stopDiscovery() {
        sLog.d("HiSight-HiSightManager", "stopDiscovery.");
        int pid = Process.myPid();
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.stopDiscovery();
        } else {
            // With no session there is nothing to stop, so that case counts as success.
            result = true;
        }
        return result;
    }

    /**
     * connect the device, device type 7 is a cast+ device.
     *
     * @param device device
     * @param mode   project mode
     * @return result
     */
    public final boolean connect(HiSightDevice device, EProjectionMode mode) {
        if (device == null) {
            sLog.e("HiSight-HiSightManager", "connect device is null.");
            return false;
        }
        final int pid;
        // Type 7 devices are keyed by this process's pid and others by the pid the device carries.
        // The same pid is used for the session lookup and for the failure report below.
        if (device.getDeviceType() == 7) {
            pid = Process.myPid();
        } else {
            pid = device.getPid();
        }
        boolean isOk = connectDevice(pid, device, mode);
        if (!isOk) {
            // Only type 7 failures are reported, as CONNECTFAILED with status 10.
            // handleConnectFailed then broadcasts 3101 and calls onConnectFail on each listener.
            // Other devices just return false.
            if (device.getDeviceType() == 7) {
                handleDevStatus(pid, device,
                        HiSightManager.EhiSightDevStatus.CONNECTFAILED, 10, mode);
            }
            return false;
        }
        return true;
    }

    /**
     * Synchronized on the manager, so two connects cannot interleave between the session check and
     * the session's connectDevice. If a pid already has a session, devices other than type 7 are
     * rejected until that session goes away. Type 7 devices reuse the existing session for the
     * key.
     */
    private synchronized boolean connectDevice(int pid, HiSightDevice device, EProjectionMode mode) {
        if (device == null) {
            sLog.d("HiSight-HiSightManager", "connectDevice return directly.");
            return false;
        }
        sLog.d("HiSight-HiSightManager", "connect device pid " + pid + ", device: " + device
                .toString() + ", projectMode: " + mode);
        if (device.getDeviceType() != 7 && sessions.containsKey(pid)) {
            // Both failure paths clear the device's session key before returning false.
            device.clearSessionKey();
            sLog.d("HiSight-HiSightManager", "have create a session by this pid, "
                    + "should be disconnect it first.");
            return false;
        }
        HiSightSession session = getOrCreateSession(pid);
        boolean result = session.connectDevice(device, mode);
        if (!result) {
            device.clearSessionKey();
            // A session created for this attempt is torn down, unless it is connected, connecting
            // or still has a queued message 1.
            removeSessionIfIdle(pid);
            return false;
        }
        return true;
    }

    /**
     * play
     *
     * @param pid pid
     * @return result
     */
    public final boolean play(int pid) {
        sLog.d("HiSight-HiSightManager", "play in");
        boolean result = false;
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Play always targets the session's active device; a caller cannot pick another
            // device.
            HiSightDevice device = session.getActiveDevice();
            result = session.play(pid, device);
        } else {
            sLog.d("HiSight-HiSightManager", "play, no this session.");
        }
        return result;
    }

    /**
     * castPlay
     *
     * @param pid pid
     * @param playInfo playInfo
     * @return result
     */
    public final boolean castPlay(int pid, PlayInfo playInfo) {
        boolean result;
        // The media calls from here through castSetVolume share one shape: delegate with the pid
        // to the session getSession finds, or log and return false.
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.castPlay(pid, playInfo);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "castPlay failed, no this session.");
        }
        return result;
    }

    /**
     * registerMediaPlayerListener
     *
     * @param pid pid
     * @param appPlayerListener appPlayerListener
     * @return result
     */
    public final boolean registerMediaPlayerListener(int pid, AppPlayerListener appPlayerListener) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.registerMediaPlayerListener(pid, appPlayerListener);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "registerMediaPlayerListener failed, no this session.");
        }
        return result;
    }

    /**
     * unregisterMediaPlayerListener
     *
     * @param pid pid
     * @return result
     */
    public final boolean unregisterMediaPlayerListener(int pid) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.unregisterMediaPlayerListener(pid);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "unregisterMediaPlayerListener failed, no this session.");
        }
        return result;
    }

    /**
     * updatePlayInfo
     *
     * @param pid pid
     * @param playInfo playInfo
     * @return result
     */
    public final boolean updatePlayInfo(int pid, PlayInfo playInfo) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.updatePlayInfo(pid, playInfo);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "updatePlayInfo failed, no this session.");
        }
        return result;
    }

    /**
     * previous
     *
     * @param pid pid
     * @return result
     */
    public final boolean previous(int pid) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.previous(pid);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "previous failed, no this session.");
        }
        return result;
    }

    /**
     * next
     *
     * @param pid pid
     * @return result
     */
    public final boolean next(int pid) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.next(pid);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "next failed, no this session.");
        }
        return result;
    }

    /**
     * setRepeatMode
     *
     * @param pid pid
     * @param eRepeatMode eRepeatMode
     * @return result
     */
    public final boolean setRepeatMode(int pid, ERepeatMode eRepeatMode) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.setRepeatMode(pid, eRepeatMode);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "setRepeatMode failed, no this session.");
        }
        return result;
    }

    /**
     * playMediaItem
     *
     * @param pid pid
     * @param index index
     * @return result
     */
    public final boolean playMediaItem(int pid, int index) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.playMediaItem(pid, index);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "playMediaItem failed, no this session.");
        }
        return result;
    }

    /**
     * castStop
     *
     * @param pid pid
     * @return result
     */
    public final boolean castStop(int pid) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.castStop(pid);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "castStop failed, no this session.");
        }
        return result;
    }

    /**
     * castSeekTo
     *
     * @param pid pid
     * @param position position
     * @return result
     */
    public final boolean castSeekTo(int pid, int position) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.castSeekTo(pid, position);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "castSeekTo failed, no this session.");
        }
        return result;
    }

    /**
     * castSetVolumeMute
     *
     * @param pid pid
     * @param isMute isMute
     * @return result
     */
    public final boolean castSetVolumeMute(int pid, boolean isMute) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.castSetVolumeMute(pid, isMute);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "castSetVolumeMute failed, no this session.");
        }
        return result;
    }

    /**
     * castSetVolume
     *
     * @param pid pid
     * @param volume volume
     * @return result
     */
    public final boolean castSetVolume(int pid, int volume) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            result = session.castSetVolume(pid, volume);
        } else {
            result = false;
            sLog.e("HiSight-HiSightManager", "castSetVolume failed, no this session.");
        }
        return result;
    }

    /**
     * pause
     *
     * @param pid pid
     * @return result
     */
    public final boolean pause(int pid) {
        boolean result = false;
        HiSightSession session = getSession(pid);
        if (session != null) {
            HiSightDevice device = session.getActiveDevice();
            // Like play, this acts on whatever device the session reports as active.
            result = session.pause(pid, device);
        } else {
            sLog.e("HiSight-HiSightManager", "pause, no this session.");
        }
        return result;
    }

    /**
     * disconnect
     *
     * @param pid pid
     * @return result
     */
    public final boolean disconnect(int pid) {
        sLog.d("HiSight-HiSightManager", "disconnect device pid " + pid);
        // The local-disconnect mark is set before the lookup, so it is recorded even when no
        // session exists.
        DftManager.getInstance().markLocalDisconnect(true);
        HiSightSession session = getSession(pid);
        if (session != null) {
            session.disconnect(session.getActiveDevice());
        } else {
            sLog.d("HiSight-HiSightManager", "disconnect failed for no this session.");
        }
        // True in every case, so the return value says nothing about whether a session was found
        // or disconnected.
        return true;
    }

    /**
     * getConnectedDeviceSafely
     *
     * @param pid pid
     * @return HiSightDevice
     */
    public final HiSightDevice getConnectedDeviceSafely(int pid) {
        sLog.d("HiSight-HiSightManager", "getConnectedDeviceSafely in, pid: " + pid);
        HiSightDevice result = null;
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Null when no session exists; otherwise whatever the session reports as its active
            // device.
            result = session.getActiveDevice();
        } else {
            sLog.d("HiSight-HiSightManager", "disconnect failed for no this session.");
        }
        return result;
    }

    /**
     * get the HiSight server port of the session of the pid.
     *
     * @param pid pid
     * @return the server port, -1 if there is no session
     */
    public final int getSessionStatus(int pid) {
        int hisight;
        // Reads the map directly, so unlike getSession there is no fallback to this process's
        // session: an unknown pid gives -1.
        HiSightSession session = sessions.get(pid);
        if (session != null) {
            hisight = session.getHiSightServerPort();
        } else {
            sLog.d("HiSight-HiSightManager", "play, no this session.");
            hisight = -1;
        }
        return hisight;
    }

    /**
     * append extended playback info to the connected session.
     *
     * @param pid pid
     * @param type data type
     * @param data data
     * @param bytes bytes
     * @param sync sync
     * @return always false
     */
    public final boolean appendHiSightExInfo(int pid, int type, byte[] data, int bytes, long sync) {
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Data is forwarded only when the session is connected and type is 0x1; every other
            // case is ignored. Callers cannot learn from the return value whether anything was
            // forwarded.
            if (session.isConnected()) {
                switch (type) {
                    case 0x1:
                        MediaManager.appendWindowInfo(data, bytes, sync);
                        break;
                    default:
                        break;
                }
            }
        } else {
            sLog.d("HiSight-HiSightManager", "appendHiSightExInfo, no this session.");
        }
        return false;
    }

    /**
     * 远程控制设置回调
     *
     * @param pid pid
     * @param processor MessageListener
     */
    public final void setRemoteCtrlEventProcessor(int pid, MessageListener processor) {
        HiSightSession session = getSession(pid);
        if (session != null) {
            // The processor is passed to the session. With no session it is dropped, and the
            // caller is not told.
            session.sendRemoteEvent(processor);
        } else {
            sLog.d("HiSight-HiSightManager", "setRemoteCtrlEventProcessor, no this session.");
        }
    }

    /**
     * 远程控制发送数据接口
     *
     * @param pid pid
     * @param type type
     * @param length length
     * @param value value
     * @return result
     */
    public final int sendRemoteCtrlData(int pid, int type, int length, byte[] value) {
        int sendResult;
        HiSightSession session = getSession(pid);
        if (session != null) {
            sendResult = session.sendRemoteData(type, length, value);
        } else {
            sLog.d("HiSight-HiSightManager", "sendRemoteCtrlData, no this session.");
            // -1 marks a missing session; any other value is the session's own result.
            sendResult = -1;
        }
        return sendResult;
    }

    /**
     * register DeviceUpdateCallBack
     *
     * @param callback callback
     */
    public final void setDeviceUpdateCallBack(DeviceListener callback) {
        sLog.d("HiSight-HiSightManager", "setDeviceUpdateCallBack");
        // Assigning under mLock makes the swap wait for any notification that is running.
        synchronized (mLock) {
            deviceCallback = callback;
        }
    }

    /**
     * notify device found
     *
     * @param device device
     */
    public final void notifyDeviceFound(HiSightDevice device) {
        synchronized (mLock) {
            // The null check and the call happen under one lock, so once another thread has
            // finished clearing the callback, the old callback is not invoked.
            if (deviceCallback != null) {
                deviceCallback.onDeviceAdded(device);
            }
        }
    }

    /**
     * notify device lost
     *
     * @param device device
     */
    public final void notifyDeviceLost(HiSightDevice device) {
        synchronized (mLock) {
            if (deviceCallback != null) {
                deviceCallback.onDeviceRemoved(device);
            }
        }
    }

    /**
     * add p2p event listener
     */
    public final void addDeviceListener(P2pEventListener listener) {
        synchronized (this.deviceListeners) {
            // Duplicates are allowed: a listener added twice is called twice per event, and each
            // remove drops one copy.
            deviceListeners.add(listener);
        }
    }

    /**
     * remove p2p event listener
     */
    public final void removeDeviceListener(P2pEventListener listener) {
        synchronized (this.deviceListeners) {
            deviceListeners.remove(listener);
        }
    }

    /**
     * send auth info
     *
     * @param pid pid
     * @param authInfo authInfo
     * @return success
     */
    public final boolean sendAuthInfo(int pid, AuthenticationInfo authInfo) {
        HiSightSession session = getSession(pid);
        if (session == null) {
            sLog.e("HiSight-HiSightManager", "no session for " + pid);
            return false;
        }

        // Auth info is delivered asynchronously as message what 20 on the session's queue, with
        // arg1 set to the auth action and the info as obj. The result is whatever
        // session.sendMessage returns, not the outcome of authentication. Null info returns false
        // without sending anything.
        if (authInfo != null) {
            Message msg = session.obtainMessage(20,
                    authInfo.getAuthAction(), 0, authInfo);
            return session.sendMessage(msg);
        }

        return false;
    }

    /**
     * resetSession
     *
     * @param pid pid
     */
    public final void resetSession(int pid) {
        HiSightSession session = getSession(pid);
        if (session == null) {
            sLog.e("HiSight-HiSightManager", "no session for " + pid);
        } else {
            // Hands control to the session's kitAuthContinue. A missing session is only logged.
            session.kitAuthContinue();
        }
    }

    /**
     * set session String
     */
    public final boolean setSessionString(int pid, String value) {
        HiSightSession session = getSession(pid);
        if (session == null) {
            sLog.e("HiSight-HiSightManager", "no session for " + pid);
            return false;
        }

        // The string is passed unchanged to the session's JSON input. The method returns false
        // when no session is found.
        return session.inputJsonDataForCast(value);
    }

    /**
     * Package-private accessor for the device manager created along with this instance.
     */
    final HiSightDeviceManager getEventHelper() {
        return eventHelper;
    }

    /**
     * notify Error infomation
     *
     * @param pid pid
     * @param errorType errorType
     * @param info info
     */
    public final synchronized void notifyErrorEvent(int pid, int errorType, String info) {
        // Sent only to the given pid through broadcastEventToPid, with event code 3600 and the
        // caller's error type and text.
        ErrorInfoEvent event = new ErrorInfoEvent(3600, errorType, info);
        CallbackManager.getInstance().broadcastEventToPid(pid, event);
    }

    /**
     * getProjectionMode
     *
     * @param pid pid
     */
    public final EProjectionMode getProjectionMode(int pid) {
        EProjectionMode eProjectionMode;
        HiSightSession session = getSession(pid);
        if (session != null) {
            eProjectionMode = session.getProjectionMode();
        } else {
            sLog.e("HiSight-HiSightManager", "getProjectionMode failed, no this session.");
            // A missing session reports MIRROR rather than null, so callers cannot tell an absent
            // session from a mirror-mode one.
            eProjectionMode = EProjectionMode.MIRROR;
        }
        return eProjectionMode;
    }

    /**
     * Reports a session state change to the P2pEventListeners and CallbackManager. Each status
     * reaches the listeners through one fixed method, and listeners must map by the method called.
     * CONNECTING uses onConnecting. CONNECTING_PIN_REQ uses onConnectStartWithAuthCode.
     * CONNECTING_KIT_NOT_CERTIFIED uses onConnectStartWithKitNotCertified. CONNECTED uses onConnectSuccess.
     * CONNECTFAILED uses onConnectFail. DISCONNECTED uses onDisconnected. PLAYING uses
     * onPlaying. PAUSED uses onPause. CONNECTING and CONNECTED reach listeners only
     * for cast+ devices. init must have run first, because CONNECTED and DISCONNECTED use both
     * handlers.
     */
    final void handleDevStatus(int pid, HiSightDevice resultDevice, EhiSightDevStatus devStatus,
                         int status, EProjectionMode projectMode) {
        // Built once before the switch and shared by every listener call and projection-device
        // conversion for this event.
        DeviceInfo2 deviceInfo = new DeviceInfo2(resultDevice);
        switch (devStatus) {
            case CONNECTING:
                sLog.d("HiSight-HiSightManager", "handleConnecting in");
                // Only type 7 devices reach the listeners and get a 3106 ConnectionStatusEvent.
                // Other devices, and a null device, get only a 3103 text update.
                if (resultDevice != null && resultDevice.getDeviceType() == 7) {
                    synchronized (deviceListeners) {
                        for (P2pEventListener l : deviceListeners) {
                            l.onConnecting(deviceInfo, status);
                        }
                    }
                    CallbackManager.getInstance().broadcastEvent(
                            new ConnectionStatusEvent(3106,
                                    deviceInfo.createProjectionDevice(), status,
                                    projectMode));
                } else {
                    CallbackManager.getInstance().notifyEventUpdate(3103, "server port "
                            + "created.");
                }
                break;
            case CONNECTING_PIN_REQ:
                sLog.d("HiSight-HiSightManager", "handleConnectingPinReq in");
                // There is no device-type check here: every listener hears about the pin request,
                // and a 3107 AuthRequestEvent follows.
                synchronized (deviceListeners) {
                    for (P2pEventListener l : deviceListeners) {
                        l.onConnectStartWithAuthCode(deviceInfo, status);
                    }
                }
                CallbackManager.getInstance().broadcastEvent(
                        new AuthRequestEvent(3107,
                                deviceInfo.createProjectionDevice(), status));
                break;
            case CONNECTING_AGREE_CONNECTION_REQ:
                sLog.d("HiSight-HiSightManager", "handleConnectingAgreeReq in");
                // Agreement requests skip the listeners and go out only as a 3109
                // AuthRequestEvent.
                CallbackManager.getInstance().broadcastEvent(
                        new AuthRequestEvent(3109,
                                deviceInfo.createProjectionDevice(), status));
                break;
            case CONNECTING_KIT_NOT_CERTIFIED:
                // Sent to the listeners and as a 3108 ConnectionStatusEvent for any device type.
                synchronized (deviceListeners) {
                    for (P2pEventListener l : deviceListeners) {
                        l.onConnectStartWithKitNotCertified(deviceInfo, status);
                    }
                }
                CallbackManager.getInstance().broadcastEvent(
                        new ConnectionStatusEvent(3108,
                                deviceInfo.createProjectionDevice(), status,
                                projectMode));
                break;
            case CONNECTED:
                sLog.d("HiSight-HiSightManager", "handleConnected in");
                // Type 7 connects broadcast a 3100 ConnectionStatusEvent. Other devices get only a
                // 3100 text update and no listener call.
                if (resultDevice != null && resultDevice.getDeviceType() == 7) {
                    sLog.d("HiSight-HiSightManager", "handleConnected in, is cast+ device");
                    synchronized (deviceListeners) {
                        for (P2pEventListener l : deviceListeners) {
                            l.onConnectSuccess(deviceInfo, status);
                        }
                    }
                    ConnectionStatusEvent event = new ConnectionStatusEvent(3100,
                            deviceInfo.createProjectionDevice(), status, projectMode);
                    // In MEDIA_RESOURCE mode the event also carries the session's player
                    // capability, found through the getSession fallback. Without a session the
                    // event is sent without it.
                    if (projectMode == EProjectionMode.MEDIA_RESOURCE) {
                        HiSightSession session = getSession(pid);
                        if (session != null) {
                            event.setPlayerCapability(session.getPlayerCapability());
                        } else {
                            sLog.e("HiSight-HiSightManager", "set audio and video playerCapability falied "
                                    + "because session is null");
                        }
                    }
                    CallbackManager.getInstance().broadcastEvent(event);
                    // Outside PC mode, the notify handler gets what 3 with the device name in its
                    // bundle.
                    if (!Utils.IS_PC_MODE) {
                        String deviceName = resultDevice.getDeviceName();
                        sLog.d("HiSight-HiSightManager", "showConnectedNotify in");
                        Message msg = notifyHandler.obtainMessage(3);
                        Bundle bundle = new Bundle();
                        bundle.putString("device_name", deviceName);
                        msg.setData(bundle);
                        notifyHandler.sendMessage(msg);
                    }
                } else {
                    CallbackManager.getInstance().notifyEventUpdate(3100, "Connect "
                            + "Success");
                }
                sLog.d("HiSight-HiSightManager", "APPLY_FOR_RESOURCE");
                // Sent for every CONNECTED status, type 7 or not. The matching what 1 comes from
                // handleDisconnected, and only once no sessions remain.
                mainHandler.sendEmptyMessage(0);
                break;
            case CONNECTFAILED:
                // Failure and disconnect handling also decide whether to remove the session, so
                // they are kept in separate methods.
                handleConnectFailed(pid, deviceInfo, resultDevice, status, projectMode);
                break;
            case DISCONNECTED:
                handleDisconnected(pid, deviceInfo, resultDevice, status, projectMode);
                break;
            case PLAYING:
                // Playing and paused reach every listener regardless of device type, then go out
                // as 3104 and 3105 text updates.
                synchronized (deviceListeners) {
                    for (P2pEventListener l : deviceListeners) {
                        l.onPlaying(deviceInfo);
                    }
                }
                CallbackManager.getInstance().notifyEventUpdate(3104, "start"
                        + " play");
                break;
            case PAUSED:
                synchronized (deviceListeners) {
                    for (P2pEventListener l : deviceListeners) {
                        l.onPause(deviceInfo);
                    }
                }
                CallbackManager.getInstance().notifyEventUpdate(3105, "paused");
                break;
            // INVALID and any other status are ignored.
            default:
                break;
        }
    }

    /**
     * show connecting notification
     *
     * @param deviceInfo deviceInfo
     */
    public final void showNotifyConnecting(DeviceInfo2 deviceInfo) {
        // Calls onConnecting with status 0 on every listener and sends no CallbackManager event.
        // Unlike handleDevStatus, it does not check the device type.
        sLog.d("HiSight-HiSightManager", "showNotifyConnecting in");
        synchronized (deviceListeners) {
            for (P2pEventListener l : deviceListeners) {
                l.onConnecting(deviceInfo, 0);
            }
        }
    }

    /**
     * A type 7 failure sends a 3101 ConnectionStatusEvent before onConnectFail. Other devices get
     * only a 3101 text update and no listener call.
     */
    private void handleConnectFailed(int pid, DeviceInfo2 deviceInfo, HiSightDevice resultDevice, int status,
                                     EProjectionMode projectMode) {
        sLog.i("HiSight-HiSightManager", "handleConnectFailed in");
        if (resultDevice != null && resultDevice.getDeviceType() == 7) {
            sLog.i("HiSight-HiSightManager", "handleConnectFailed in, is cast+ device");
            CallbackManager.getInstance().broadcastEvent(
                    new ConnectionStatusEvent(3101,
                            deviceInfo.createProjectionDevice(), status, projectMode));
            synchronized (deviceListeners) {
                for (P2pEventListener l : deviceListeners) {
                    l.onConnectFail(deviceInfo, status);
                }
            }
        } else {
            CallbackManager.getInstance().notifyEventUpdate(3101, "Connect"
                    + " Failed");
        }
        // Type 7 sessions are kept here. For other or null devices the pid's session is removed if
        // idle, which lets a new non type 7 connect for that pid pass the existing-session check
        // in connectDevice.
        if (resultDevice == null || resultDevice.getDeviceType() != 7) {
            removeSessionIfIdle(pid);
        }
    }

    /**
     * Marks the disconnect for DftManager first, then notifies. For type 7 devices, the main
     * handler gets what 2 with the device, a 3102 ConnectionStatusEvent is broadcast, and the
     * notify handler gets what 4. Other devices get only a 3102 text update.
     */
    private void handleDisconnected(int pid, DeviceInfo2 deviceInfo, HiSightDevice resultDevice, int status,
                                    EProjectionMode projectMode) {
        sLog.i("HiSight-HiSightManager", "handleDisconnected in");
        DftManager.getInstance().markCastPlusDisconnect();
        if (resultDevice != null && resultDevice.getDeviceType() == 7) {
            sLog.i("HiSight-HiSightManager", "handleDisconnected in, is cast+ device");
            Message msg = mainHandler.obtainMessage(2, resultDevice);
            mainHandler.sendMessage(msg);
            sLog.i("HiSight-HiSightManager", "disconnect device type is castplus, send "
                    + "msg to smarthome.");
            CallbackManager.getInstance().broadcastEvent(
                    new ConnectionStatusEvent(3102,
                            deviceInfo.createProjectionDevice(),
                            status,
                            projectMode));
            Message resourceMsg = notifyHandler.obtainMessage(4);
            notifyHandler.sendMessage(resourceMsg);
        } else {
            CallbackManager.getInstance().notifyEventUpdate(3102,
                    "Disconnected");
        }
        // Every disconnect reaches the listeners through onDisconnected, whatever the device type.
        synchronized (deviceListeners) {
            for (P2pEventListener l : deviceListeners) {
                l.onDisconnected(deviceInfo);
            }
        }
        // The session is removed only if idle. If that leaves the map empty, what 1 tells the main
        // handler that the last session is gone. A session still connecting keeps the map
        // non-empty, so in that case what 1 is not sent.
        removeSessionIfIdle(pid);
        if (sessions.isEmpty()) {
            sLog.i("HiSight-HiSightManager", "UNAPPLY_FOR_RESOURCE");
            mainHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Holding the sessions lock makes lookup, id generation and insert one step, so two threads
     * asking for the same pid get the same session. Each new session gets its own started
     * HandlerThread named HiSightSm- plus the id, and that thread's looper drives the session.
     */
    private HiSightSession getOrCreateSession(int pid) {
        synchronized (sessions) {
            HiSightSession session = sessions.get(pid);
            if (session == null) {
                int sessionId = generateSessionId();
                if (sessionId == -1) {
                    // Reached only after 100 colliding draws. Clearing the set makes the retry
                    // accept its first draw, so sessionId is never -1 past this point.
                    sessionIds.clear();
                    sessionId = generateSessionId();
                }
                HandlerThread thread = new HandlerThread("HiSightSm-" + sessionId);
                thread.start();
                // HandlerThread.getLooper waits until the started thread has created its looper,
                // so the session is built with a ready looper.
                Looper looper = thread.getLooper();
                session = new HiSightSession(mContext, looper, pid, sessionId, this);
                sessions.put(pid, session);
            }

            return session;
        }
    }

    /**
     * Falls back to this process's session when pid has none, and logs whether that fallback was
     * also empty. For example, a type 7 session stored under this process's pid is reachable with
     * any app's pid.
     */
    private HiSightSession getSession(int pid) {
        HiSightSession session = sessions.get(pid);
        if (session == null) {
            session = sessions.get(Process.myPid());
            sLog.i("HiSight-HiSightManager", "the session of pid is null, the session of airSharing "
                    + "pid is null: " + (session == null));
        }
        return session;
    }

    /**
     * Does nothing for an unknown pid, and logs instead of removing a busy session. There is no
     * fallback here, so only the session stored under exactly this pid can be removed.
     */
    private void removeSessionIfIdle(int pid) {
        HiSightSession session = sessions.get(pid);
        if (session != null) {
            // message 1 is a pending connect request
            if (!session.isConnectedOrConnecting() && !session.hasMessages(1)) {
                // Destroyed before removal. A later getOrCreateSession for this pid builds a fresh
                // session with a new id and thread.
                session.destroy();
                sessions.remove(pid);
            } else {
                sLog.w("HiSight-HiSightManager", pid + " session is connected or "
                        + "connecting, or this session has" + " connect messages, not remove");
            }
        }
    }

    /**
     * updateApplication
     *
     * @param pid pid
     * @param playID playID
     */
    public final boolean updateApplication(int pid, String playID) {
        boolean result;
        HiSightSession session = getSession(pid);
        if (session != null) {
            // Forwards the play id along with the pid. The method returns false when no session is
            // found.
            result = session.updateApplication(pid, playID);
        } else {
            sLog.e("HiSight-HiSightManager", "updateApplication failed, no session found");
            result = false;
        }
        return result;
    }

}
