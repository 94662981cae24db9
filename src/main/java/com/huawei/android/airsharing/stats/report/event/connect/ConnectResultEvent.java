package com.huawei.android.airsharing.stats.report.event.connect;

import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

/**
 * ERROR_CODE is 1 on success, 2 on failure, and 0 before any setter or after reset().
 */
public class ConnectResultEvent extends ReportEvent {
    private static volatile ConnectResultEvent instance = null;

    private int errorCode;

    private boolean wifi;

    private int timeInterval;

    private ConnectResultEvent() {
    }

    /**
     * Get this instance
     * @return ConnectResultEvent ConnectResultEvent
     */
    public static ConnectResultEvent getInstance() {
        if (instance == null) {
            synchronized (ConnectResultEvent.class) {
                if (instance == null) {
                    instance = new ConnectResultEvent();
                }
            }
        }
        return instance;
    }

    /**
     * set the ConnectSuccess
     * @param wifi the screen mirror info
     * @param timeInterval the timeInterval
     */
    public final void setConnectSuccess(boolean wifi, int timeInterval) {
        errorCode = 1;
        this.wifi = wifi;
        this.timeInterval = timeInterval;
    }

    /**
     * set the ConnectFailure
     * @param wifi the screen mirror error info
     */
    public final void setConnectFailure(boolean wifi) {
        errorCode = 2;
        this.wifi = wifi;
        // A failure carries no interval, so it reports -1.
        timeInterval = -1;
    }

    /**
     * put property to hiEvent
     * @return HiEventEx with property
     */
    @Override
    public HiEventEx toHiEvent() {
        return new HiEventEx(950005100)
            .putInt("ERROR_CODE", errorCode)
            .putInt("DEVICE_TYPE", wifi ? 0 : 1)
            .putInt("TIME_INTERVAL", timeInterval);
    }

    @Override
    public final void reset() {
        errorCode = 0;
        wifi = false;
        timeInterval = -1;
    }
}
