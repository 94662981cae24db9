/*
 * Polls a DLNA renderer's playback position through the JNI layer and reports changes, unchanged
 * readings and repeated failures to a sync manager. Each runSync call is one poll: it reads the
 * position, compares it with the last accepted value, checks the track URI against the manager's
 * current media, and filters readings that contradict a recent seek or a zero right after play.
 * seek, runSync and lockProcess/unlockProcess share one ReentrantLock with a 4.9 s acquisition
 * timeout, so an outside holder delays polling and seeking. processFlag gates polling, and seek
 * sets it again.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import android.text.TextUtils;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.multiscreen.dlna.sdk.common.ESyncFailedType;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFaildMessage;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAPositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;
import com.huawei.android.multiscreen.dlna.sdk.util.Util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ProgressSyncWorker implements IProgressSyncWorker {
    private static String TAG = "ProgressSyncWorker";
    private static final Logger sLog = Logger.getInstance();
    /**
     * Set on the third consecutive failed poll so the failure is reported once, until a successful
     * poll clears it.
     */
    protected boolean isLastFailed = false;

    protected ISyncWorkerManager manager;
    private ReentrantLock lock = new ReentrantLock();
    private static final long TIME_OUT_LOCK = 4900;
    /**
     * Milliseconds used by isNeedFilter both as the window after a seek and as the allowed
     * distance from the seek target.
     */
    private static final long OFFSET_TIME = 1000;
    private PositionInfo lastSucessValue;
    private volatile boolean processFlag = true;
    int errorTimes = 0;
    /**
     * Cleared by notifyPlay and set by the first reading that passes the filter, so zero positions
     * are dropped only right after playback starts.
     */
    private boolean isFirstNonZeroFromPlay = false;
    private int deviceId = -1;
    private int lastSeekValue;
    private long lastSeekTime;

    public ProgressSyncWorker(ISyncWorkerManager manager, int deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public PositionInfo getLastValue() {
        return lastSucessValue;
    }

    @Override
    public boolean seek(int delta, int backwards, int direction, String target) {
        processFlag = true;
        // The cast happens before the multiplication, so any fraction of a second is dropped
        // first; 90 seconds becomes 90000.
        int perSeconds = (int) Util.timeStr2TimeSecond(target) * 1000;
        boolean result = false;
        boolean hasLock = false;
        try {
            // If the lock is not free within 4.9 s, the renderer is never called and false is
            // returned.
            hasLock = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (hasLock) {
                result = DlnaUniswitch.getInstance().dlnaApiDmcSeek(
                        deviceId, delta, backwards, direction, target) == 0;
                // Only a JNI return of 0 records the seek target and time, which arms isNeedFilter
                // for the next second.
                if (result) {
                    notifySeek(perSeconds);
                }
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            DebugLog.e(TAG, "seek() has InterruptedException");
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
        DebugLog.d(TAG, "seek:" + result + "进度：" + target);
        return result;
    }
    @Override
    public void stopProcessSync() {
        processFlag = false;
    }

    @Override
    public void startProcessSync() {
        processFlag = true;
    }

    @Override
    public boolean lockProcess() {
        boolean hasLock = false;
        try {
            // On true the caller must call unlockProcess once from the same thread, because
            // ReentrantLock.unlock throws IllegalMonitorStateException for a thread that does not
            // hold it.
            hasLock = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DebugLog.e(TAG, "lockProcess has InterruptedException");
        }
        return hasLock;
    }

    @Override
    public void unlockProcess() {
        lock.unlock();
    }

    @Override
    public void notifyPlay(String time) {
        isFirstNonZeroFromPlay = false;
        // The new value carries only relTime, with no URI, so isDifferentBetweenLastTime treats
        // the next poll as a change.
        lastSucessValue = new PositionInfo();
        lastSucessValue.setRelTime(time);
    }

    @Override
    public void notifySeek(int value) {
        // Expects milliseconds, as seek passes them.
        lastSeekValue = value;
        lastSeekTime = System.currentTimeMillis();
    }

    @Override
    public PositionInfo getPositionInfo(int delta) {
        PositionInfo info = null;
        DLNAPositionInfo dlnaInfo = DlnaUniswitch.getInstance().dlnaApiDmcGetPositionInfo(deviceId, delta);
        // A null result or any nonzero return value yields null, which runSync counts as a failed
        // poll.
        if (dlnaInfo != null && dlnaInfo.getReturnValue() == 0) {
            info = new PositionInfo();
            info.setRelTime(dlnaInfo.getRelTime());
            info.setTrackDur(dlnaInfo.getTrackDur());
            info.setTrackMetaData(dlnaInfo.getTrackMetaData());
            info.setTrackURI(dlnaInfo.getTrackURI());

            sLog.d(TAG, "getPositionInfo, getTrackDur=" + dlnaInfo.getTrackDur() + ", relTime=" + dlnaInfo.getRelTime());
        }
        return info;
    }

    @Override
    public void runSync(int delta) {
        boolean hasLock = false;
        try {
            DebugLog.d(TAG, "runSync->begin,in thread");
            hasLock = lock.tryLock(TIME_OUT_LOCK, TimeUnit.MILLISECONDS);
            if (hasLock) {
                // Checked after the lock is taken, so a stop issued while waiting still takes
                // effect.
                if (!processFlag) {
                    return;
                }
                PositionInfo info = getPositionInfo(delta);

                if (info != null) {
                    isLastFailed = false;
                    errorTimes = 0;
                    DebugLog.d(TAG, "runSync->getPositionInfo:" + info.getRelTime());

                    if (isDifferentBetweenLastTime(info)) {
                        // A URI that differs from the manager's current media means the track was
                        // changed elsewhere; the manager is told, and the reading still goes on to
                        // the checks below.
                        if (!TextUtils.equals(info.getTrackURI(), manager.getCurrentMedia())) {
                            manager.performMediaChanged( Util.parseMediaInfoFromXml(info.getTrackMetaData()));
                            DebugLog.d(TAG, "runSync退出轮训，原因是媒体信息不一致，被其他dmc抢占" + manager.getCurrentMedia());
                        }
                        // Checked again after the manager callback, so a stop set during it skips
                        // publishing.
                        if (!processFlag) {
                            return;
                        }
                        if (isNeedFilter(info)) {
                            // Filtered readings are not stored, so an identical next reading still
                            // counts as changed.
                            return;
                        }
                        notifyChanged(info);

                    } else {
                        // An unchanged reading still replaces the stored value before being
                        // reported.
                        lastSucessValue = info;
                        manager.onPositionUnchanged(info);
                    }
                } else {
                    errorTimes++;
                    DebugLog.w(TAG, "获取播放进度出错");
                    // Example: three failures in a row report once; a fourth reports nothing; one
                    // success resets both the count and the flag.
                    if (errorTimes >= 3 && !isLastFailed) {
                        isLastFailed = true;
                        SyncFaildMessage msg = new SyncFaildMessage();
                        msg.setLastValue(lastSucessValue);
                        msg.setMessage("call JNI->getPositionInfo faild");
                        manager.performFaild(ESyncFailedType.System, msg);
                    }
                }
            }
        } catch (InterruptedException e) {
                DebugLog.e(TAG, "runSync() happened InterruptedException");
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void notifyChanged(PositionInfo info) {
            lastSucessValue = info;
            manager.performPositionChanged(info);
        }

        private boolean isNeedFilter(PositionInfo info) {
            int servicePosition = (int) Util.timeStr2TimeSecond(info.getRelTime()) * 1000;
            boolean isNeedFilter = true;
            DebugLog.d(TAG, "isNeedFilter,时间偏差：" + (System.currentTimeMillis() - lastSeekTime) + "进度偏差："
                    + (servicePosition - lastSeekValue));
            // Example: after a seek to 60000 ms, a reading of 10000 ms taken 300 ms later differs
            // by 50000 and is filtered; the same reading at 1200 ms passes this check. Before any
            // seek lastSeekTime is 0, so this branch cannot fire.
            if (Math.abs(servicePosition - lastSeekValue) > OFFSET_TIME
                    && System.currentTimeMillis() - lastSeekTime < OFFSET_TIME) {
                DebugLog.d(TAG, "isNeedFilter,时间和进度偏差为1秒内，过滤内容：" + info);
            } else if (servicePosition == 0 && !isFirstNonZeroFromPlay) {
                DebugLog.d(TAG, "isNeedFilter,播放之后为0的进度过滤，过滤内容：" + info);
            } else {
                // Once one reading passes, later zero positions are not filtered until the next
                // notifyPlay.
                isFirstNonZeroFromPlay = true;
                isNeedFilter = false;
            }
            return isNeedFilter;
        }

        private boolean isDifferentBetweenLastTime(PositionInfo info) {
            // True means the reading counts as changed; it turns false only when URI, relTime and,
            // if stored, duration all match.
            boolean isTheSame = true;

            if (lastSucessValue != null) {
                String relTime = lastSucessValue.getRelTime();
                String trackDur = lastSucessValue.getTrackDur();
                String trackURI = lastSucessValue.getTrackURI();

                // With no stored relTime or URI, as right after notifyPlay, every reading counts
                // as changed.
                if (!TextUtils.isEmpty(relTime) && !TextUtils.isEmpty(trackURI)) {

                    if (trackURI.equals(info.getTrackURI()) && relTime.equals(info.getRelTime())) {
                        // A stored null duration matches any reported duration.
                        if (trackDur != null) {
                            if (trackDur.equals(info.getTrackDur())) {
                                isTheSame = false;
                            }
                        } else {
                            isTheSame = false;
                        }
                    }
                }
            }
            return isTheSame;
        }
    }
