/*
 * Keeps a shared array of sixteen counters for connection statistics, a record time string, and a
 * timer that measures connect phases. Callers add to or set counters by index and drive
 * onConnectStep through steps 0, 1 and 2 to accumulate phase durations; toHiEvent then reports
 * them. reset clears the counters and the timer but leaves the record time.
 */
package com.huawei.android.airsharing.event.report;

import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;

import com.huawei.android.airsharing.database.EncryptedPayload;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.airsharing.stats.timing.Timer2;
import com.huawei.android.app.HiEventEx;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class ConnectionStatsEvent extends ReportEvent {
    private static ConnectionStatsEvent instance = null;

    private String recordTime = "";
    private int[] counters = new int[16];
    private Timer2 connectTimer = new Timer2("connecting");

    private ConnectionStatsEvent() {
        connectTimer.reset();
    }

    public static synchronized ConnectionStatsEvent getInstance() {
        if (instance == null) {
            instance = new ConnectionStatsEvent();
        }
        return instance;
    }

    public void addCounter(int bufferID, int valueToAdd) {
        // Indexes outside 0 to 15 are ignored rather than throwing; getCounter returns 0 for them
        // and setCounter does nothing.
        if (bufferID >= 0 && bufferID < 16) {
            counters[bufferID] += valueToAdd;
        }
    }

    public int getCounter(int bufferID) {
        int count = 0;
        if (bufferID >= 0 && bufferID < 16) {
            count = counters[bufferID];
        }
        return count;
    }

    public void setCounter(int bufferID, int counts) {
        if (bufferID >= 0 && bufferID < 16) {
            counters[bufferID] = counts;
        }
    }

    public void setRecordTime(String recordTime) {
        // A null or empty argument stamps the current time to the minute. The English locale keeps
        // digits and separators the same whatever the device language.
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

    /**
     * Step 0 starts the timer. Step 1 adds the elapsed time to counters[8] and restarts the timer
     * for the next phase. Step 2 adds the elapsed time divided by 1000 to counters[9], so 2500
     * adds 2. Other steps do nothing.
     */
    public void onConnectStep(int step) {
        switch (step) {
            case 0:
                connectTimer.start();
                break;
            case 1:
                connectTimer.stop();
                counters[8] += (int)connectTimer.getElapsedTime();
                connectTimer.reset();
                connectTimer.start();
                break;
            case 2:
                connectTimer.stop();
                counters[9]
                    += (int)(connectTimer.getElapsedTime()/1000);
                connectTimer.reset();
                break;
            default:
                break;
        }
    }

    @Override
    public HiEventEx toHiEvent() {
        // The first key carries the protocol version as a string. Counters 1 to 15 follow under
        // EncryptedPayload.name of the same index, and counters[0] is not sent.
        return new HiEventEx(950005005)
            .putString(EncryptedPayload.name(0), String.valueOf(HiSightSession.getProtocolVersion()))
            .putInt(EncryptedPayload.name(1), counters[1])
            .putInt(EncryptedPayload.name(2), counters[2])
            .putInt(EncryptedPayload.name(3), counters[3])
            .putInt(EncryptedPayload.name(4), counters[4])
            .putInt(EncryptedPayload.name(5), counters[5])
            .putInt(EncryptedPayload.name(6), counters[6])
            .putInt(EncryptedPayload.name(7), counters[7])
            .putInt(EncryptedPayload.name(8), counters[8])
            .putInt(EncryptedPayload.name(9), counters[9])
            .putInt(EncryptedPayload.name(10), counters[10])
            .putInt(EncryptedPayload.name(11), counters[11])
            .putInt(EncryptedPayload.name(12), counters[12])
            .putInt(EncryptedPayload.name(13), counters[13])
            .putInt(EncryptedPayload.name(14), counters[14])
            .putInt(EncryptedPayload.name(15), counters[15]);
    }

    @Override
    public void reset() {
        Arrays.fill(counters, 0);
        connectTimer.reset();
    }
}
