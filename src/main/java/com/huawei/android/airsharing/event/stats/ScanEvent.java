/*
 * Singleton holding one scan time: setScanTime stores it, toHiEvent reports it under SCAN_TIME,
 * and reset sets it to -1, the value reported when no new time is set before the next report.
 */
package com.huawei.android.airsharing.event.stats;

import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public class ScanEvent extends ReportEvent {
    private static volatile ScanEvent instance = null;
    private int scanTime;

    private ScanEvent() {
    }

    public static ScanEvent getInstance() {
        if (instance == null) {
            synchronized (ScanEvent.class) {
                if (instance == null) {
                    instance = new ScanEvent();
                }
            }
        }
        return instance;
    }

    public final void setScanTime(int scanTime) {
        this.scanTime = scanTime;
    }

    @Override
    public HiEventEx toHiEvent() {
        return new HiEventEx(950005102)
                .putInt("SCAN_TIME", scanTime);
    }

    @Override
    public final void reset() {
        this.scanTime = -1;
    }
}
