/*
 * Collects per-step connection times, app stream delay counts and error counts in one shared
 * instance and reports the three arrays as a HiEventEx. onConnectStep times each step with
 * connectTimer and buffers results in connectTimesTemp until the step last given to
 * setCurrentState closes a sequence. onAppStreamStart and onAppStreamEnd time one stream message
 * at a time and also pass the duration to DftManager.
 */
package com.huawei.android.airsharing.event.report;

import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;

import com.huawei.android.airsharing.database.Encryptor;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.airsharing.stats.timing.Timer2;
import com.huawei.android.app.HiEventEx;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class DataTransferEvent extends ReportEvent {
    private static DataTransferEvent instance = null;

    private String recordTime = "";
    private Timer2 connectTimer = new Timer2("connecting");
    private Timer2 appStreamTimer = new Timer2("appstream");
    private int[] connectTimes = new int[10];
    private int[] connectTimesTemp = new int[10];
    private int[] appStreamDelays = new int[20];
    private int[] errorCounts = new int[10];
    private int appStreamIndex = 0;
    private int currentState = 0;
    private long accumulatedTime = 0;

    private DataTransferEvent() {
        connectTimer.reset();
        appStreamTimer.reset();
    }

    public static synchronized DataTransferEvent getInstance() {
        if (instance == null) {
            instance = new DataTransferEvent();
        }
        return instance;
    }

    /**
     * Type 0 reads connectTimes, 1 reads appStreamDelays and 2 reads errorCounts, with index
     * bounds of 10, 20 and 10. Any type or index out of range yields 0, and setCount ignores the
     * same cases.
     */
    public int getCount(int type, int index) {
        if (type < 0 || type >= 3
            || index < 0) {
            return 0;
        }

        int ret = 0;
        switch (type) {
            case 0:
                if (index < 10) {
                    ret = connectTimes[index];
                }
                break;
            case 1:
                if (index < 20) {
                    ret = appStreamDelays[index];
                }
                break;
            case 2:
                if (index < 10) {
                    ret = errorCounts[index];
                }
                break;
            default:
                break;
        }

        return ret;
    }

    public void setCount(int type, int index, int count) {
        if (type < 0 || type >= 3
            || index < 0) {
            return;
        }

        switch (type) {
            case 0:
                if (index < 10) {
                    connectTimes[index] = count;
                }
                break;
            case 1:
                if (index < 20) {
                    appStreamDelays[index] = count;
                }
                break;
            case 2:
                if (index < 10) {
                    errorCounts[index] = count;
                }
                break;
            default:
                break;
        }
    }

    public void setRecordTime(String recordTime) {
        if (recordTime == null || TextUtils.isEmpty(recordTime)) {
            Date currentTime = new Date();
            this.recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.ENGLISH).format(currentTime);
        } else {
            this.recordTime = recordTime;
        }
    }

    public void updateRecordTime() {
        Date currentTime = new Date();
        recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.ENGLISH).format(currentTime);
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void onConnectStep(int step) {
        if (step < 0 || step >= 10) {
            return;
        }

        // Step 0 opens a sequence; a timer still running from an unfinished sequence is stopped
        // and cleared so its time is not carried over.
        if (step == 0) {
            if (connectTimer.isRunning()) {
                connectTimer.stop();
                connectTimer.reset();
            }

            connectTimer.start();
        } else {
            connectTimer.stop();
            // Each later step overwrites its slot in the buffer but adds to accumulatedTime, so a
            // repeated step keeps only its last duration while all of its runs count toward the
            // total.
            connectTimesTemp[step] = (int)connectTimer.getElapsedTime();
            accumulatedTime += connectTimer.getElapsedTime();
            connectTimer.reset();

            // Only the step equal to currentState ends a sequence. If the total then exceeds 3000,
            // for instance 1000 + 1500 + 800 = 3300, the buffer is added to connectTimes and
            // cleared; otherwise the buffer and the total carry into the next sequence.
            if (step != currentState) {
                connectTimer.start();
            } else {
                // Only commit the step times once the whole sequence took longer than 3 s
                if (accumulatedTime > 3000L) {
                    for (int i = 0; i < 10; i++) {
                        connectTimes[i] += connectTimesTemp[i];
                    }
                    accumulatedTime = 0;
                    Arrays.fill(connectTimesTemp, 0);
                }

            }
        }
    }

    public void onAppStreamStart(int msgType) {
        if (msgType < 50
            || msgType > 62) {
            return;
        }

        appStreamTimer.start();
        // Message types 50 to 62 map to slots 0 to 12, so 57 uses slot 7; other types neither
        // start the timer nor change the slot.
        appStreamIndex = msgType - 50;
    }

    public void onAppStreamEnd() {
        // The slot is the one from the last accepted onAppStreamStart, since rejected starts leave
        // appStreamIndex unchanged.
        appStreamTimer.stop();
        if (appStreamIndex < 0 || appStreamIndex >= 20) {
            return;
        }

        // A stream counts as delayed only when it took more than 500; every completed one is still
        // forwarded to DftManager with action 12 and its duration.
        if (appStreamTimer.getElapsedTime() > 500L) {
            ++appStreamDelays[appStreamIndex];
        }

        DftManager.getInstance().recordRemoteAction(
            12,
            (int)appStreamTimer.getElapsedTime());

        appStreamTimer.reset();
    }

    public void addErrorCount(int type) {
        if (type < 0 || type >= 10) {
            return;
        }

        ++errorCounts[type];
    }

    public void setCurrentState(int state) {
        currentState = state;
    }

    @Override
    public HiEventEx toHiEvent() {
        // Keys come from Encryptor.name with indices 0 to 2, and connectTimesTemp is not part of
        // the report.
        return new HiEventEx(950005004)
            .putIntArray(Encryptor.name(0), connectTimes)
            .putIntArray(Encryptor.name(1), appStreamDelays)
            .putIntArray(Encryptor.name(2), errorCounts);
    }

    @Override
    public void reset() {
        // currentState and appStreamIndex survive reset, so a sequence end set before reset still
        // applies afterwards.
        Arrays.fill(connectTimes, 0);
        Arrays.fill(connectTimesTemp, 0);
        accumulatedTime = 0;
        Arrays.fill(appStreamDelays, 0);
        Arrays.fill(errorCounts, 0);
        connectTimer.reset();
        appStreamTimer.reset();
    }
}
