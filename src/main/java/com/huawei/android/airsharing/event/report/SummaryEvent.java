/*
 * Builds a summary report that holds no data of its own. It nests the events DftManager returns
 * for the ids used by BluetoothEvent and WifiInfoEvent and adds a scan time, so reset has nothing
 * to clear.
 */
package com.huawei.android.airsharing.event.report;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.dft.TimeTracker;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class SummaryEvent extends ReportEvent {
    private static SummaryEvent instance = null;

    private SummaryEvent() {
    }

    public static synchronized SummaryEvent getInstance() {
        if (instance == null) {
            instance = new SummaryEvent();
        }
        return instance;
    }

    @Override
    public HiEventEx toHiEvent() {
        // The int cast applies before the division, so an elapsed value of 4500 gives a SCANTIME
        // of 4.
        return new HiEventEx(950005011)
            .putHiEvent("BTINFO",
                        DftManager.getInstance().getHiEvent(950005010))
            .putHiEvent("WIFIINFO",
                        DftManager.getInstance().getHiEvent(950005007))
            .putInt("SCANTIME",
                (int) TimeTracker.elapsedSinceSecondMark() / 1000);
    }

    @Override
    public void reset() {
    }
}
