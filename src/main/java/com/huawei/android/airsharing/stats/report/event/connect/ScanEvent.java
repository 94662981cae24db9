package com.huawei.android.airsharing.stats.report.event.connect;

import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

/**
 * Double-checked singleton; scanTime is 0 until first set and -1 after reset().
 */
public class ScanEvent extends ReportEvent {
    private static volatile ScanEvent instance;

    private int scanTime;

    private ScanEvent() {
    }

    /**
     * Get this instance
     * @return ScanEvent ScanEvent
     */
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

    /**
     * set the ScanTime
     * @param scanTime the scanTime
     */
    public final void setScanTime(int scanTime) {
        this.scanTime = scanTime;
    }

    /**
     * put property to hiEvent
     * @return HiEventEx with property
     */
    @Override
    public HiEventEx toHiEvent() {
        // SCAN_TIME is the only property and is passed through unchanged.
        return new HiEventEx(950005101)
            .putInt("SCAN_TIME", scanTime);
    }

    @Override
    public final void reset() {
        scanTime = -1;
    }
}
