/*
 * Coordinates DLNA controller sync for one renderer device. It owns a progress worker, a
 * player-state worker and a volume worker, passes push, play, pause, seek, volume and next-URI
 * commands to them or to the native layer, and delivers their results to registered listeners. Two
 * polling threads run only while both startFlag (a caller asked to start) and shoudRunning (the
 * last push or play succeeded) are true; setShoudRunning re-checks this pair after each push or
 * play, so the threads start or stop on their own. The last transport state is cached and switched
 * between PLAYING and BUFFERING as position reports arrive or stall.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFaildMessage;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dmc.EPushResult;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncWorkerManager implements ISyncWorkerManager {
    /**
     * Transport instance number passed to every worker and native call; the session id arguments
     * of the public methods are used only to create the player-state polling thread.
     */
    private static final int instanceId = 0;

    /**
     * Last transport state broadcast to listeners; onPositionUnchanged and
     * performPlayStateToPlaying change its state in place, so anyone holding this object sees the
     * switch.
     */
    private TransportStateInfo mLastPlayState;

    /**
     * Player-state listeners, kept free of duplicates by addStateChangedListener; the list itself
     * is the lock for every add, remove and dispatch.
     */
    private final List mPlayerStateListenerList = new ArrayList();

    /**
     * Failure listeners; unlike the state list, duplicates are allowed, so a listener added twice
     * is called twice per failure.
     */
    private final List syncFailedListenerList = new ArrayList();

    private PlayingStateThread mPlayingStateThread;

    private ProcessThread mProcessThread;

    /**
     * Set once start has launched the polling threads and cleared by stop or close; it keeps start
     * and checkStart from launching a second pair.
     */
    private boolean isThreadRunning;

    private boolean startFlag;

    /**
     * Follows the outcome of the latest push or play, and is cleared by stop.
     */
    private boolean shoudRunning;

    /**
     * A negative value makes start do nothing and push return FAIL.
     */
    int deviceId = -1;

    private String currentMedia;

    private static final int DLNA_PARA_TYPE_STRING = 0;

    private static final int DLNA_SEEK_MODE_REL_TIME = 2;

    /**
     * Channel argument passed to every volume get and set.
     */
    private static final int TRANSPORT_CHANNEL = 6;

    private static final String TAG = "SyncWorkerManager";

    /**
     * Guards mLastPlayState; where it is held together with the listener-list lock, as in the
     * BUFFERING/PLAYING switches, it is taken first.
     */
    private final Object mPlayStateChangedLock = new Object();

    IVolumeSyncWorker volumeWorker;

    IPlayerStateWorker playerStateWorker;

    IProgressSyncWorker processWorker;

    /**
     * All three workers are built once per manager and get both this manager and the same device
     * id.
     */
    public SyncWorkerManager(int deviceId) {
        this.deviceId = deviceId;
        processWorker = new ProgressSyncWorker(this, deviceId);
        playerStateWorker = new PlayerStateSynWorker(this, deviceId);
        volumeWorker = new VolumeSyncWorker(this, deviceId);
    }

    @Override
    public void addStateChangedListener(PlayerStateChangedListener listener) {
        // Null listeners are ignored, and an already registered listener is not added again.
        if (null != listener) {
            synchronized (mPlayerStateListenerList) {
                if (!mPlayerStateListenerList.contains(listener)) {
                    mPlayerStateListenerList.add(listener);
                }
            }
        }
    }

    @Override
    public void removeStateChangedListener(PlayerStateChangedListener listener) {
        if (null != listener) {
            synchronized (mPlayerStateListenerList) {
                mPlayerStateListenerList.remove(listener);
            }
        }
    }

    @Override
    public void addFaildListener(SyncFailedListener listener) {
        if (null != listener) {
            synchronized (syncFailedListenerList) {
                syncFailedListenerList.add(listener);
            }
        }
    }

    @Override
    public void removeFaildListener(SyncFailedListener listener) {
        if (null != listener) {
            synchronized (syncFailedListenerList) {
                syncFailedListenerList.remove(listener);
            }
        }
    }

    public void start(int sessionId) {
        // The request is kept even when nothing starts: calling start before push sets only
        // startFlag, and a successful push then reaches start again through setShoudRunning and
        // checkStart with both flags true.
        startFlag = true;
        if (deviceId < 0 || isThreadRunning || !shoudRunning) {
            return;
        }
        isThreadRunning = true;
        // Progress polling starts before player-state polling; each helper reuses a stored thread
        // if one exists.
        startProcessThread();
        startPlayingStateThread(sessionId);
    }

    public EPushResult push(int sessionId, MediaInfo media, String playContent, boolean localMedia) {
        EPushResult result;
        if (media == null) {
            result = EPushResult.INVALID_PARAM;
        } else {
            // The progress lock keeps the push from overlapping a progress sync round; if it can't
            // be taken, nothing is sent and LOCK_WAIT_TIMEOUT is returned, whose isPushSuccess
            // result still decides setShoudRunning below.
            if (processWorker.lockProcess()) {
                DebugLog.d(TAG, "play:" + media.getUrl() + "," + playContent);

                if (deviceId >= 0) {
                    result = playerStateWorker.push(instanceId, media, playContent, localMedia);
                } else {
                    result = EPushResult.FAIL;
                }
                processWorker.unlockProcess();
            } else {
                result = EPushResult.LOCK_WAIT_TIMEOUT;
            }
            // For audio or video, a cached PLAYING state is broadcast again to listeners before
            // progress sync is restarted and told the pushed content.
            if (result.isPushSuccess()) {
                if (media.isAudioOrVideo()) {
                    if (mLastPlayState != null) {
                        if (mLastPlayState.getTransportState() == ETransportState.PLAYING) {
                            performTransportStateChanged(mLastPlayState);
                        }
                    }
                }
                processWorker.startProcessSync();
                processWorker.notifyPlay(playContent);
            }
            // Runs for every non-null media whatever the outcome: a failure clears shoudRunning
            // and stops running threads through checkStop, while a success may start them through
            // checkStart.
            setShoudRunning(sessionId, result.isPushSuccess());
            if (result.isPushSuccess()) {
                // The volume is read on a separate thread, so push returns without waiting for the
                // renderer's volume reply.
                getVolumeFromAction();
            }
        }
        return result;
    }

    public boolean play(int sessionId) {
        boolean result = playerStateWorker.play(instanceId);
        // As with push, the outcome decides whether polling should run; progress sync is resumed
        // only on success.
        setShoudRunning(sessionId, result);
        if (result) {
            processWorker.startProcessSync();
        }
        return result;
    }

    public boolean pause() {
        return playerStateWorker.pause(instanceId);
    }

    public boolean seek(String relTime) {
        return processWorker.seek(instanceId, DLNA_SEEK_MODE_REL_TIME, DLNA_PARA_TYPE_STRING, relTime);
    }

    public boolean setVolume(int volume) {
        // A negative volume is rejected here without any native call.
        if (volume >= 0) {
            return volumeWorker.setVolume(instanceId, TRANSPORT_CHANNEL, volume);
        }
        return false;
    }

    public boolean setLocalNextUri(String content) {
        // The native calls return 0 on success; any other code gives false.
        return DlnaUniswitch.getInstance().dlnaApiDmcSetNextLocalFileTransferURI(deviceId, instanceId, content) == 0;
    }

    public boolean setNextUri(MediaInfo media) {
        if (media == null) {
            return false;
        }
        return DlnaUniswitch.getInstance().dlnaApiDmcSetNextAVTransportURI(deviceId, instanceId, media.getUrl(),
                media.getMetaData()) == 0;
    }

    public boolean stop() {
        // Unlike close, this clears all three flags, so no later push or play restarts polling
        // until start is called again, and it also sends stop to the renderer.
        isThreadRunning = false;
        startFlag = false;
        shoudRunning = false;
        return playStateAndProcessStop();
    }

    public TransportStateInfo getTransportInfo() {
        return playerStateWorker.getPlayerState(instanceId);
    }

    public PositionInfo getPositionInfo() {
        return processWorker.getPositionInfo(instanceId);
    }

    public DLNAProtocolInfo getProtocolInfo() {
        return playerStateWorker.getProtocolInfo(instanceId);
    }

    public VolumeInfo getVolume() {
        return volumeWorker.getVolumeInfo(instanceId, TRANSPORT_CHANNEL);
    }

    /**
     * Sends a position to each listener, then, since a new position arrived, turns a cached
     * BUFFERING state back to PLAYING. Null entries are pruned, and a listener that throws is
     * removed so the others are still called; a failed removal is only logged. A null position is
     * ignored entirely, including the state switch.
     */
    public void performPositionChanged(PositionInfo position) {
        if (null != position) {
            synchronized (mPlayerStateListenerList) {
                for (Iterator iterator = mPlayerStateListenerList.iterator(); iterator.hasNext();) {
                    PlayerStateChangedListener listener = (PlayerStateChangedListener) iterator.next();
                    if (null == listener) {
                        iterator.remove();
                    } else {
                        try {
                            DebugLog.d(TAG, "performPositionChanged:" + position);
                            listener.onPositionChanged(position);

                        } catch (Throwable e) {
                            try {
                                iterator.remove();
                            } catch (UnsupportedOperationException ex) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performPositionChanged UnsupportedOperationException");
                            } catch (IllegalStateException illegalStateException) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performPositionChanged IllegalStateException");
                            }
                            DebugLog.e(TAG, "SyncWorkerManager.performPositionChanged Throwable");
                        }
                    }
                }
            }
            performPlayStateToPlaying();
        }
    }

    /**
     * Counterpart of performPositionChanged: when position stalls while the cached state is
     * PLAYING, that object is changed in place to BUFFERING and broadcast; any other state is left
     * alone.
     */
    public void onPositionUnchanged(PositionInfo position) {
        synchronized (mPlayStateChangedLock) {
            if (mLastPlayState != null) {
                if (mLastPlayState.getTransportState() == ETransportState.PLAYING) {
                    mLastPlayState.setTransportState(ETransportState.BUFFERING);
                    performTransportStateChanged(mLastPlayState);
                }
            }
        }
    }

    /**
     * The state is cached before dispatch, so getLastPlayState and the BUFFERING/PLAYING switches
     * see it even if a listener throws; dispatch follows the same prune-and-drop rules as
     * performPositionChanged.
     */
    public void performTransportStateChanged(TransportStateInfo transportState) {
        if (null != transportState) {
            synchronized (mPlayStateChangedLock) {
                mLastPlayState = transportState;
            }
            synchronized (mPlayerStateListenerList) {
                for (Iterator iterator = mPlayerStateListenerList.iterator(); iterator.hasNext();) {
                    PlayerStateChangedListener listener = (PlayerStateChangedListener) iterator.next();
                    if (null == listener) {
                        iterator.remove();
                    } else {
                        try {
                            DebugLog.d(TAG, "performTransportStateChanged:" + transportState);
                            listener.onTransportStateChanged(transportState);
                        } catch (Throwable e) {
                            try {
                                iterator.remove();
                            } catch (UnsupportedOperationException ex) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performTransportStateChanged UnsupportedOperationException");
                            } catch (IllegalStateException illegalStateException) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performTransportStateChanged IllegalStateException");
                            }
                            DebugLog.e(TAG, "SyncWorkerManager.performTransportStateChanged Throwable");
                        }
                    }
                }
            }
        }
    }

    /**
     * Same prune-and-drop dispatch, for volume; the background read started by push ends here.
     */
    public void performVolumeChanged(VolumeInfo volume) {
        if (null != volume) {
            synchronized (mPlayerStateListenerList) {
                for (Iterator iterator = mPlayerStateListenerList.iterator(); iterator.hasNext();) {
                    PlayerStateChangedListener listener = (PlayerStateChangedListener) iterator.next();
                    if (null == listener) {
                        iterator.remove();
                    } else {
                        try {
                            DebugLog.d(TAG, "performVolumeChanged:" + volume);
                            listener.onVolumeChanged(volume);
                        } catch (Throwable e) {
                            try {
                                iterator.remove();
                            } catch (UnsupportedOperationException ex) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performVolumeChanged UnsupportedOperationException");
                            } catch (IllegalStateException illegalStateException) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performVolumeChanged IllegalStateException");
                            }
                            DebugLog.e(TAG, "SyncWorkerManager.performVolumeChanged Throwable");
                        }
                    }
                }
            }
        }
    }

    /**
     * Same prune-and-drop dispatch, for media changes.
     */
    public void performMediaChanged(MediaInfo media) {
        if (null != media) {
            synchronized (mPlayerStateListenerList) {
                for (Iterator iterator = mPlayerStateListenerList.iterator(); iterator.hasNext();) {
                    PlayerStateChangedListener listener = (PlayerStateChangedListener) iterator.next();
                    if (null == listener) {
                        iterator.remove();
                    } else {
                        try {
                            DebugLog.d(TAG, "performMediaChanged:" + media);
                            listener.onMediaChanged(media);
                        } catch (Throwable e) {
                            try {
                                iterator.remove();
                            } catch (UnsupportedOperationException ex) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performMediaChanged UnsupportedOperationException");
                            } catch (IllegalStateException illegalStateException) {
                                DebugLog.e(TAG,
                                        "SyncWorkerManager.performMediaChanged IllegalStateException");
                            }
                            DebugLog.e(TAG, "SyncWorkerManager.performMediaChanged Throwable");
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the state dispatchers, there is no null check, so a null message is still delivered;
     * listeners that throw are dropped by the same rule.
     */
    public void performFaild(ESyncFailedType type, SyncFaildMessage message) {
        synchronized (syncFailedListenerList) {
            for (Iterator iterator = syncFailedListenerList.iterator(); iterator.hasNext();) {
                SyncFailedListener listener = (SyncFailedListener) iterator.next();
                if (null == listener) {
                    iterator.remove();
                } else {
                    try {
                        DebugLog.d(TAG, "performFaild:" + message);
                        listener.onFailed(type, message);
                    } catch (Throwable e) {
                        try {
                            iterator.remove();
                        } catch (UnsupportedOperationException ex) {
                            DebugLog.e(TAG,
                                    "SyncWorkerManager.performFaild UnsupportedOperationException");
                        } catch (IllegalStateException illegalStateException) {
                            DebugLog.e(TAG,
                                    "SyncWorkerManager.performFaild IllegalStateException");
                        }
                        DebugLog.e(TAG, "SyncWorkerManager.performFaild Throwable");
                    }
                }
            }
        }
    }

    public void stopProcessSync() {
        processWorker.stopProcessSync();
    }

    public void startProcessSync() {
        processWorker.startProcessSync();
    }

    public void setCurrentMedia(String mediaName) {
        currentMedia = mediaName;
    }

    public String getCurrentMedia() {
        return currentMedia;
    }

    public TransportStateInfo getLastPlayState() {
        synchronized (mPlayStateChangedLock) {
            return mLastPlayState;
        }
    }

    /**
     * Every failure is reported with the System type, a fixed text and a null last value; nothing
     * from the exception is passed on.
     */
    public void sendFaildMessage(Exception ex) {
        SyncFaildMessage faildMessage = new SyncFaildMessage();
        faildMessage.setLastValue(null);
        faildMessage.setMessage("Sync Faild");
        performFaild(ESyncFailedType.System, faildMessage);
    }

    /**
     * Stops both threads and marks the cached state INVALID, but leaves shoudRunning as it is and
     * sends no stop to the renderer; checkStop relies on this and restores startFlag afterwards.
     */
    public void close() {
        isThreadRunning = false;
        startFlag = false;
        syncWorkerThreadStop();
        if (mLastPlayState != null) {
            mLastPlayState.setTransportState(ETransportState.INVALID);
        }
    }

    public boolean isShoudRunning() {
        return shoudRunning;
    }

    /**
     * Called after each push or play with its outcome. For example, with startFlag set and no
     * threads running, a successful play starts polling; a later failed push reaches checkStop,
     * which closes the threads but keeps startFlag, so the next success restarts them.
     */
    public void setShoudRunning(int sessionId, boolean isShoudRunning) {
        this.shoudRunning = isShoudRunning;

        if (isShoudRunning) {
            checkStart(sessionId);
        } else {
            checkStop();
        }
    }

    /**
     * Synchronized like the other thread helpers, so starts and stops can't interleave on the
     * thread fields. Restarting a stored thread that has already finished throws
     * IllegalThreadStateException, which is logged; the handler logs anything that escapes run.
     */
    private synchronized void startProcessThread() {
        if (mProcessThread == null) {
            mProcessThread = new ProcessThread(this);
            mProcessThread.setRunning(true);
            mProcessThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                public void uncaughtException(Thread t, Throwable e) {
                    DebugLog.e(TAG,
                            "threadProcess,uncaughtException");
                }

            });
        }
        try {
            if (!mProcessThread.isAlive()) {
                mProcessThread.start();
            }
        } catch (IllegalThreadStateException e) {
            DebugLog.e(TAG, "threadProcess.start has IllegalThreadStateException");
        } catch (Exception e) {
            DebugLog.e(TAG, "threadProcess.start has Exception");
        }
    }

    /**
     * Same pattern as startProcessThread; IllegalThreadStateException extends
     * IllegalArgumentException, so a failed restart is caught here too. The session id is fixed
     * when the thread is created, so a reused thread keeps its first id.
     */
    private synchronized void startPlayingStateThread(int sessionId) {
        if (mPlayingStateThread == null) {
            mPlayingStateThread = new PlayingStateThread(this, sessionId);
            mPlayingStateThread.setRunning(true);
            mPlayingStateThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                public void uncaughtException(Thread t, Throwable e) {
                    DebugLog.e(TAG,
                            "threadPlayingState,uncaughtException");
                }

            });
        }
        try {
            if (!mPlayingStateThread.isAlive()) {
                mPlayingStateThread.start();
            }
        } catch (IllegalArgumentException e) {
            DebugLog.e(TAG, "threadPlayingState.start has IllegalArgumentException");
        }

    }

    /**
     * Copies deviceId before the blocking read and drops the result if the field changed in the
     * meantime, so a volume is not reported for a different device; a null result is also dropped.
     */
    private void getVolumeFromAction() {
        Thread connectThread = new Thread(new Runnable() {

            public void run() {
                int currentDeviceId = deviceId;
                VolumeInfo info = volumeWorker.getVolumeInfo(instanceId, TRANSPORT_CHANNEL);
                if (info != null && currentDeviceId == deviceId) {
                    performVolumeChanged(info);
                }
            }
        }, "getVolumeFromAction");
        connectThread.start();
    }

    /**
     * Does nothing while threads run; otherwise starts only if a caller asked to start and the
     * last command succeeded.
     */
    private void checkStart(int sessionId) {
        if (this.isThreadRunning) {
            return;
        }
        if (this.startFlag && this.shoudRunning) {
            start(sessionId);
        }
    }

    /**
     * Closes only when threads are running and one of the two flags is now false; startFlag is
     * saved because close clears it, so a stop caused by a failed push keeps the caller's start
     * request.
     */
    private void checkStop() {
        if (!this.isThreadRunning) {
            return;
        }
        boolean oldStart = this.startFlag;
        if (!this.startFlag || !this.shoudRunning) {
            close();
            this.startFlag = oldStart;
        }
    }

    /**
     * The polling threads are signalled first; the renderer's stop result then becomes the return
     * value of stop.
     */
    private boolean playStateAndProcessStop() {
        syncWorkerThreadStop();
        return playerStateWorker.stop(instanceId);

    }

    /**
     * Clears each thread's running flag and interrupts it so a sleeping loop wakes and exits, then
     * drops the reference so the next start builds new threads, since a Java thread can't be
     * started twice. The process thread reference is set to null on every path.
     */
    private synchronized void syncWorkerThreadStop() {
        if (mPlayingStateThread != null) {
            try {
                mPlayingStateThread.setRunning(false);
                mPlayingStateThread.interrupt();
            } catch (SecurityException e) {
                DebugLog.e(TAG, "syncWorkerThreadStop:threadPlayingState has SecurityException");
            } catch (Throwable e) {
                DebugLog.e(TAG, "syncWorkerThreadStop:threadPlayingState has Throwable");
            }
            mPlayingStateThread = null;
        }
        if (mProcessThread != null) {
            try {
                mProcessThread.setRunning(false);
                mProcessThread.interrupt();
            } catch (SecurityException e) {
                DebugLog.e(TAG, "syncWorkerThreadStop:threadProcess has SecurityException");
                mProcessThread = null;
            } catch (Throwable e) {
                mProcessThread = null;
            }
            mProcessThread = null;
        }
    }

    /**
     * Called after each delivered position: a cached BUFFERING state is set back to PLAYING and
     * broadcast, while other states are left untouched.
     */
    private void performPlayStateToPlaying() {
        synchronized (mPlayStateChangedLock) {
            if (mLastPlayState != null) {
                if (mLastPlayState.getTransportState() == ETransportState.BUFFERING) {
                    mLastPlayState.setTransportState(ETransportState.PLAYING);
                    performTransportStateChanged(mLastPlayState);
                }
            }
        }
    }

}
