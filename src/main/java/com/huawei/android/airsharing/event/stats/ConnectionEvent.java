/*
 * Holds the one pending connection statistic in a lazily created singleton: setConnectInfo records
 * the device kind and connection time and marks a connection, toHiEvent packs them into a report
 * event, and reset restores the defaults. hasConnected tells callers whether setConnectInfo ran
 * since the last reset.
 */
package com.huawei.android.airsharing.event.stats;

import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public class ConnectionEvent extends ReportEvent {
    // volatile 保证可见性 和 有序性, 禁止指令重排
    private static volatile ConnectionEvent instance = null;
    private int connTime;
    private boolean wifiDevice;
    // 是否连接成功过
    private boolean connected = false;

    private ConnectionEvent() {
    }

    // DCL（Double Check Lock）双重校验锁, 如果 instance 为空, 新建一个新的实例
    public static ConnectionEvent getInstance() {
        if (instance == null) {
            synchronized (ConnectionEvent.class) {
                if (instance == null) {
                    instance = new ConnectionEvent();
                }
            }
        }
        return instance;
    }

    public final void setConnectInfo(boolean wifiDevice, int connTime) {
        this.wifiDevice = wifiDevice;
        this.connTime = connTime;
        connected = true;
    }

    public final boolean hasConnected() {
        return connected;
    }

    @Override
    public HiEventEx toHiEvent() {
        // DEVICE_TYPE is 0 when wifiDevice is true and 1 otherwise.
        return new HiEventEx(950005104)
                .putInt("DEVICE_TYPE", wifiDevice ? 0 : 1)
                .putInt("CONN_TIME", connTime);
    }

    @Override
    public final void reset() {
        this.wifiDevice = false;
        // A time of -1 is what gets reported if toHiEvent runs before the next setConnectInfo.
        this.connTime = -1;
        this.connected = false;
    }
}
