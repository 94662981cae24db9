/*
 * Drives a DLNA renderer through native DlnaUniswitch calls and reports its transport state to an
 * ISyncWorkerManager. push, play, stop, pause and runSync each wait up to 4900 ms for one
 * ReentrantLock, so commands and periodic polls never interleave. If the lock is not acquired,
 * they give up with false, LOCK_WAIT_TIMEOUT or a silent return. runSync reads the renderer state,
 * maps it to ETransportState, filters it and passes any change to the manager; three consecutive
 * failed reads raise one failure report. push and play stamp mLastSetPlayTime, which runSync uses
 * to hide STOPPED readings for five seconds after a command.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFaildMessage;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.dmc.EPushResult;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNATransportInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNATransportInfo.DlnaTransportStateEnum;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;
import com.huawei.android.multiscreen.dlna.sdk.util.Util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances hold per-device polling state (error streak, previous raw reading, last command time),
 * so one worker serves the single deviceId given at construction.
 */
public class PlayerStateSynWorker implements IPlayerStateWorker {

    private static final Logger sLog = Logger.getInstance();

    private static final String TAG = "PlayerStateSynWorker";

    /**
     * Set by the first failure report of a streak so notifyFailed reports it once; cleared by the
     * next successful read in runSync.
     */
    protected boolean isLastFailed = false;

    protected ISyncWorkerManager manager;

    private ReentrantLock lock = new ReentrantLock();

    /**
     * Maximum wait in milliseconds for the shared lock in every locked method.
     */
    private static final long TIME_OUT_LOCK = 4900;

    /**
     * Time of the last push, seek or play; a STOPPED reading less than OFFSET_TIME ms after it is
     * not reported.
     */
    private long mLastSetPlayTime;

    /**
     * Count of consecutive runSync reads that returned null; reaching 3 calls notifyFailed, and
     * any successful read resets it to 0.
     */
    private int errorTimes = 0;

    private int deviceId = -1; // 当前操作的设备ID

    /**
     * Suppression window in milliseconds, measured from mLastSetPlayTime in syncPlayStateCheck.
     */
    private static final int OFFSET_TIME = 5000;

    /**
     * Poll budget shared by startPoll and the seek wait in push: both loops advance the same
     * counter, and each step sleeps 300 ms, so one push makes at most 15 state checks across both
     * waits.
     */
    private static final int POLL_TOTAL_TIMES = 15;

    /**
     * Passed to dlnaApiDmcSeek together with DLNA_PARA_TYPE_STRING and the relTime string.
     */
    private static final int DLNA_SEEK_MODE_REL_TIME = 2;

    /**
     * Speed argument for every Play request sent by push and play.
     */
    private static final String TRANSPORT_PLAYSPEED = "1";

    private static final int DLNA_PARA_TYPE_STRING = 0;

    /**
     * 上次播放的状态
     */
    private DlnaTransportStateEnum mTranState = DlnaTransportStateEnum.INVALID;

    /**
     * State read by the previous successful poll in runSync, before any rewrite.
     */
    private ETransportState mLastReadState;

    /**
     * The manager supplies the last reported state and receives change, failure and current-media
     * callbacks; deviceId is fixed for the worker's lifetime and passed to every native call.
     */
    public PlayerStateSynWorker(ISyncWorkerManager manager, int dlCurrentDeviceId) {
        this.manager = manager;
        this.deviceId = dlCurrentDeviceId;
    }

    @Override
    public void runSync(int pid, int currentInstanceID) {

        boolean isLocked = false;
        try {
            // Waits for any push, play, stop or pause in progress; if the lock is still held after
            // 4900 ms, this poll is skipped without counting as a failed read.
            isLocked = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                return;
            }
            TransportStateInfo state = null;
            DebugLog.d(TAG, "runSync->begin,getTransportInfo");
            state = getTransportStateInfo(currentInstanceID);
            DebugLog.d(TAG, "runSync,getPlayerState:" + state);
            if (state != null) {
                // Stamps the caller's pid on every successful reading before it is compared or
                // forwarded.
                state.setPid(pid);
                errorTimes = 0;
                isLastFailed = false;

                TransportStateInfo lastState = manager.getLastPlayState();
                // A BUFFERING set from a stalled position while the renderer kept reading PLAYING
                // is held until the position moves again; a PLAYING reading after the renderer's
                // own TRANSITIONING is reported.
                ETransportState readState = state.getTransportState();
                // mLastReadState is null before the first successful read, so the first poll is
                // never rewritten. Example: reads TRANSITIONING then PLAYING leave mLastReadState
                // at BUFFERING on the second poll, so PLAYING is kept; reads PLAYING, PLAYING
                // while the manager holds BUFFERING turn the second into BUFFERING.
                if (lastState != null
                        && readState == ETransportState.PLAYING
                        && lastState.getTransportState() == ETransportState.BUFFERING
                        && mLastReadState == ETransportState.PLAYING) {
                    state.setTransportState(ETransportState.BUFFERING);
                }
                // Keeps the raw reading, not the possibly rewritten one, so a held BUFFERING does
                // not change what the next poll compares against.
                mLastReadState = readState;
                syncPlayStateCheck(state);
            } else {
                // Three failed reads in a row trigger notifyFailed; later failures call it again,
                // but it reports only once per streak.
                errorTimes++;
                if (errorTimes >= 3) {
                    notifyFailed();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock ends this poll with only a log entry.
            DebugLog.e(TAG, "PlayerStateSynWorke.runSync hanppened InterruptedException");
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
    }

    /**
     * Replaces the renderer's media: sends Stop, sets the new URI, sends Play and, when isNeedSeek
     * holds, waits for PLAYING before seeking to relTime. Local files go through
     * dlnaApiDmcSetPrivateAVTransportURI, whose returned URL becomes the current media; other
     * media first wait in startPoll for STOPPED unless isSeekNow is true. Early returns skip the
     * closing log and timestamp, but the finally block still releases the lock.
     */
    @Override
    public EPushResult push(int currentInstanceID, MediaInfo mediaInfo, String relTime,
            boolean isSeekNow) {
        boolean isLocked = false;
        EPushResult result = EPushResult.SUCCESS;
        try {
            isLocked = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                // Nothing is sent to the renderer when the lock is not acquired.
                return EPushResult.LOCK_WAIT_TIMEOUT;
            } else {
                int seekRet = -1;
                int iPollCount = 0;
                // Stop is sent without checking its result; a failed stop does not end the push.
                DlnaUniswitch.getInstance().dlnaApiDMCSendStop(deviceId, currentInstanceID);
                if (mediaInfo.isLocalFile()) {
                    String url = mediaInfo.getUrl();
                    url = DlnaUniswitch.getInstance().dlnaApiDmcSetPrivateAVTransportURI(deviceId,
                                    currentInstanceID, url);
                    // 本地文件，发送SetAvTransportUri到自己的投屏设备
                    if (url != null && url.length() > 0) // 本地文件发送SetAvTransportUri到自己的投屏设备成功
                    {
                        // 设置当前媒体
                        manager.setCurrentMedia(url);
                        // 设置时间
                        mLastSetPlayTime = System.currentTimeMillis();
                    } else // 本地文件发送SetAvTransportUri到自己的投屏设备失败
                    {
                        return EPushResult.FAIL;
                    }
                } else {
                    // The checks used while waiting for STOPPED are carried into the seek loop
                    // below. Example: the renderer reports STOPPED on the fourth check, so
                    // startPoll returns 3 and at most 12 checks remain for the PLAYING wait; if it
                    // never stops, 15 is returned and no seek is tried.
                    iPollCount = startPoll(currentInstanceID, isSeekNow);
                    int iRet =
                            DlnaUniswitch.getInstance().dlnaApiDMCSendSetTransportUri(deviceId,
                                    currentInstanceID, mediaInfo.getUrl(), mediaInfo.getMetaData());
                    // Only a zero return counts as success; the media's own URL, not a returned
                    // one, becomes the current media.
                    if (iRet == 0) // SetAvTransportUri成功
                    {
                        String url = mediaInfo.getUrl();
                        manager.setCurrentMedia(url);
                        // 设置时间
                        mLastSetPlayTime = System.currentTimeMillis();
                    } else // SetAvTransportUri失败
                    {
                        return EPushResult.FAIL;
                    }
                }
                /**
                 * 不论是否本地文件，SetAVTransportUri成功的情况下都会调用DlnaApiDMCSendPlay接口
                 */
                int playRet =
                        DlnaUniswitch.getInstance().dlnaApiDMCSendPlay(deviceId, currentInstanceID,
                                TRANSPORT_PLAYSPEED);
                if (playRet == 0) // 播放动作成功
                {
                    if (isNeedSeek(relTime, mediaInfo)) // 需要seek
                    {
                        /**
                         * 在poll次数达到15次前，每次获取播放状态，若为播放中，则退出循环，进行seek操作，
                         * 否则暂停300毫秒后继续；若poll次数已经达到15次，则退出循环，不进行seek操作
                         */
                        for (; iPollCount < POLL_TOTAL_TIMES; iPollCount++) {
                            TransportStateInfo state = null;
                            state = getTransportStateInfo(currentInstanceID);
                            if (state != null
                                    && state.getTransportState() == ETransportState.PLAYING) {
                                // A seek failure still counts as a successful push and is reported
                                // as SUCCESS_WITHOUT_SEEK, because Play has already succeeded.
                                seekRet =
                                        DlnaUniswitch.getInstance().dlnaApiDmcSeek(deviceId,
                                                currentInstanceID, DLNA_SEEK_MODE_REL_TIME,
                                                DLNA_PARA_TYPE_STRING, relTime);
                                // 设置时间
                                mLastSetPlayTime = System.currentTimeMillis();
                                if (seekRet == 0) // seek成功
                                {
                                    return EPushResult.SUCCESS;
                                } else {
                                    return EPushResult.SUCCESS_WITHOUT_SEEK;
                                }
                            }
                            try {
                                // An interrupted sleep is logged and the loop continues with the
                                // next check.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                DebugLog.e(TAG, "push() happened InterruptedException");
                            }
                        }
                        // 设置时间
                        mLastSetPlayTime = System.currentTimeMillis();
                        // Running out of checks without reading PLAYING skips the seek, so
                        // playback is left wherever Play started it.
                        return EPushResult.SUCCESS_WITHOUT_SEEK;
                    }
                    result = EPushResult.SUCCESS;
                } else // 播放动作失败
                {
                    return EPushResult.FAIL;
                }
            }
        } catch (InterruptedException e) {
            sLog.e(TAG, "in push InterruptedException happened");
            // Restores the interrupt flag cleared by tryLock so the caller can see it.
            Thread.currentThread().interrupt();
            result = EPushResult.FAIL;
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
        DebugLog.d(TAG, "play:" + mediaInfo.getUrl() + "," + relTime + "result: " + result);

        // 记录seek.push操作处理完成时间
        mLastSetPlayTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Sends Play at speed "1". mLastSetPlayTime is stamped whether or not the renderer accepted
     * it, so a STOPPED reading in the next 5 s is suppressed either way; any exception from the
     * native call yields false.
     */
    @Override
    public boolean play(int currentInstanceID) {
        boolean ret = false;
        boolean isLocked = false;
        try {
            isLocked = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                return false;
            }
            int res =
                    DlnaUniswitch.getInstance().dlnaApiDMCSendPlay(deviceId, currentInstanceID,
                            TRANSPORT_PLAYSPEED);
            // 结果为0时代表成功
            if (res == 0) {
                ret = true;
            }
            // 记录play操作处理完成时间
            mLastSetPlayTime = System.currentTimeMillis();
        } catch (InterruptedException e) {
            DebugLog.e(TAG, "play() has InterruptedException");
        } catch (Exception e) {
            DebugLog.e(TAG, "play() has Exception");
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
        DebugLog.d(TAG, "play:" + ret);
        return ret;
    }

    @Override
    public boolean stop(int currentInstanceID) {
        boolean ret = false;
        boolean isLocked = false;
        try {
            isLocked = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                return false;
            }
            int res = DlnaUniswitch.getInstance().dlnaApiDMCSendStop(deviceId, currentInstanceID);
            // 结果为0时代表成功
            if (res == 0) {
                ret = true;
            }
        } catch (InterruptedException e) {
            DebugLog.e(TAG, "stop() has InterruptedException");
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
        DebugLog.d(TAG, "sendStop:" + ret);
        return ret;
    }

    @Override
    public boolean pause(int currentInstanceID) {
        boolean ret = false;
        boolean isLocked = false;
        try {
            isLocked = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                return false;
            }
            // 结果为0时代表成功
            int res = DlnaUniswitch.getInstance().dlnaApiDmcPause(deviceId, currentInstanceID);
            if (res == 0) {
                ret = true;
            }
        } catch (InterruptedException e) {
            DebugLog.e(TAG, "pause() has InterruptedException");
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
        DebugLog.d(TAG, "pause:" + ret);
        return ret;
    }

    /**
     * Reads the renderer state through the native layer and returns null when no result comes back
     * or its return value is nonzero; callers treat null as a failed read. TRANSITIONING maps to
     * BUFFERING, every other listed value to its namesake, and anything else to INVALID.
     */
    private TransportStateInfo getTransportStateInfo(int currentInstanceID) {
        DLNATransportInfo state =
                DlnaUniswitch.getInstance().dlnaApiDmcGetTransportInfo(deviceId,
                        currentInstanceID);
        if (state != null && state.getReturnValue() == 0) {
            TransportStateInfo res = null;
            res = new TransportStateInfo();
            // mTranState records only the last raw state so that each change is logged once; it
            // does not affect the returned value.
            if (mTranState != state.getTranState()) {
                sLog.d(TAG, "getTransportStateInfo, mTranState=" + mTranState + ", tranState="
                        + state.getTranState());
                mTranState = state.getTranState();
            }
            switch (state.getTranState()) {
                case INVALID:
                    res.setTransportState(ETransportState.INVALID);
                    break;
                case TRANSITIONING:
                    res.setTransportState(ETransportState.BUFFERING);
                    break;
                case PLAYING:
                    res.setTransportState(ETransportState.PLAYING);
                    break;
                case PAUSED_PLAYBACK:
                    res.setTransportState(ETransportState.PAUSED_PLAYBACK);
                    break;
                case PAUSED_RECODING:
                    res.setTransportState(ETransportState.PAUSED_RECODING);
                    break;
                case NO_MEDIA_PRESENT:
                    res.setTransportState(ETransportState.NO_MEDIA_PRESENT);
                    break;
                case STOPPED:
                    res.setTransportState(ETransportState.STOPPED);
                    break;
                default:
                    res.setTransportState(ETransportState.INVALID);
                    break;
            }
            return res;
        } else {
            // invalid
            return null;
        }
    }

    /**
     * Drops a STOPPED reading taken less than OFFSET_TIME ms after the last push, seek or play,
     * then forwards the state only if it differs from the manager's last report. Example: push
     * ends at t; a STOPPED reading at t+2000 gives 2000 < 5000 and is dropped, while one at t+6000
     * is forwarded if the last report was not STOPPED.
     */
    private void syncPlayStateCheck(TransportStateInfo state) {
        // 播放状态
        if (state.getTransportState().equals(ETransportState.STOPPED)) {
            long currentTime = System.currentTimeMillis();
            DebugLog.d(TAG, "stop between play" + " time:" + (currentTime - mLastSetPlayTime));
            if ((currentTime - mLastSetPlayTime) < OFFSET_TIME) {
                return;
            }
        }

        if (isPlayStateChanged(state)) {
            notifyChanged(state);
        }
    }

    @Override
    public TransportStateInfo getPlayerState(int currentInstanceID) {
        TransportStateInfo state = getTransportStateInfo(currentInstanceID);
        return state;
    }

    /**
     * Reports a system failure once per streak of failed reads, attaching the manager's last known
     * state.
     */
    private void notifyFailed() {
        if (!isLastFailed) {
            isLastFailed = true;
            SyncFaildMessage msg = new SyncFaildMessage();
            msg.setLastValue(manager.getLastPlayState());
            msg.setMessage("call JNI->getPlayStateInfo faild");
            manager.performFaild(ESyncFailedType.System, msg);
        }
    }

    /**
     * Compares only the transport state enum; pid and other fields are ignored. With no previous
     * report, or one without a state, any reading counts as a change.
     */
    private boolean isPlayStateChanged(TransportStateInfo state) {
        ETransportState curState = state.getTransportState();
        TransportStateInfo lastState = manager.getLastPlayState();
        if (lastState != null) {
            ETransportState pre = lastState.getTransportState();
            if (pre != null && pre.equals(curState)) {
                return false;
            }
        }
        return true;
    }

    private void notifyChanged(TransportStateInfo state) {
        // 向调用者通知播放状态的改变
        manager.performTransportStateChanged(state);
    }

    @Override
    public DLNAProtocolInfo getProtocolInfo(int currentInstanceID) {
        return DlnaUniswitch.getInstance().dlnaApiDmcGetProtocolInfo(deviceId, currentInstanceID);
    }

    @Override
    public Object getLastValue() {
        return manager.getLastPlayState();
    }

    /**
     * 是否需要Seek true: 需要seek false：不需要seek
     */
    private boolean isNeedSeek(String relTime, MediaInfo item) {
        // A seek is wanted only for a non-null item that is neither an image nor a folder and
        // whose relTime converts to a nonzero value through Util.timeStr2TimeSecond; a zero offset
        // plays without seeking.
        return (item != null
                && Util.timeStr2TimeSecond(relTime) != 0L
                && item.getMediaInfoType() != EMediaInfoType.IMAGE && item.getMediaInfoType() != EMediaInfoType.FOLDER) ? true
                : false;
    }

    /**
     * 等待设备进入停止状态
     * 
     * @param currentInstanceID :设备实例ID
     * @param isSeekNow : 是否跳变，跳变时不等待
     * @return int 已轮询的次数
     */
    private int startPoll(int currentInstanceID, boolean isSeekNow) {
        // Each check sleeps 300 ms first, so even an already stopped renderer costs one sleep. The
        // result counts the checks that did not see STOPPED: 0 if the first check finds it, 15 if
        // none does. When isSeekNow is true, 0 is returned at once.
        int iCount = 0;
        if (!isSeekNow) {
            // 非跳变时，轮询等待设备进入停止状态
            while (iCount < POLL_TOTAL_TIMES) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and polling goes on.
                    DebugLog.e(TAG, "push() happened InterruptedException");
                }
                DebugLog.w(TAG, "check state i = " + iCount);
                TransportStateInfo state = getTransportStateInfo(currentInstanceID);
                if (state != null && state.getTransportState() == ETransportState.STOPPED) {
                    break;
                }
                iCount++;
            }
        }
        return iCount;
    }

}
