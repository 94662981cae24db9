package com.huawei.android.airsharing.stats.report.event.connect;

import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

/**
 * Double-checked singleton; volatile on instance makes other threads see a fully constructed
 * object.
 */
public class ConnectTimeEvent extends ReportEvent {
    private static volatile ConnectTimeEvent instance;

    private boolean wifi;

    private int connectTime;

    private ConnectTimeEvent() {
    }

    /**
     * Get this instance
     * @return ConnectTimeEvent ConnectTimeEvent
     */
    public static ConnectTimeEvent getInstance() {
        if (instance == null) {
            synchronized (ConnectTimeEvent.class) {
                if (instance == null) {
                    instance = new ConnectTimeEvent();
                }
            }
        }
        return instance;
    }

    /**
     * set the ConnectInfo
     * @param wifi the screen mirror info
     * @param connectTime the time
     */
    public final void setConnectInfo(boolean wifi, int connectTime) {
        this.wifi = wifi;
        this.connectTime = connectTime;
    }

    /**
     * put property to hiEvent
     * @return HiEventEx with property
     */
    @Override
    public HiEventEx toHiEvent() {
        // DEVICE_TYPE is 0 when wifi is true and 1 otherwise.
        return new HiEventEx(950005103)
            .putInt("DEVICE_TYPE", wifi ? 0 : 1)
            .putInt("CONN_TIME", connectTime);
    }

    @Override
    public final void reset() {
        // Only wifi is cleared; connectTime keeps its last value.
        wifi = false;
    }
}
