/*
 * Keeps the fields of one connect report in a single shared instance and turns them into a
 * HiEventEx. Callers fill it with setState, build the report with toHiEvent and clear it with
 * reset. Values stay set across reports until reset puts each one back to -1.
 */
package com.huawei.android.airsharing.stats.report.event.session;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class ConnectEvent extends ReportEvent {
    /**
     * Created lazily by the synchronized getInstance, so every thread gets the same object.
     */
    private static ConnectEvent instance = null;

    private DftManager reporter;

    /**
     * -1 is both the start value and the reset value, so a report built before setState sends -1
     * here.
     */
    private int errorCode = -1;

    private int state = -1;

    private int retryCount = -1;

    private ConnectEvent() {
        reporter = DftManager.getInstance();
    }

    /**
     * The getInstance
     * @return ConnectEvent the instance object
     */
    public static synchronized ConnectEvent getInstance() {
        if (instance == null) {
            instance = new ConnectEvent();
        }
        return instance;
    }

    /**
     * The setState
     * @param errorCode the errorCode
     * @param state the state
     * @param retryCount the retryCount
     */
    public final void setState(int errorCode, int state, int retryCount) {
        this.errorCode = errorCode;
        this.state = state;
        this.retryCount = retryCount;
    }

    /**
     * The toHiEvent
     * @return HiEventEx the data of object
     */
    @Override
    public final HiEventEx toHiEvent() {
        // Keys come from ApiUtil.name by position, 0 to 7, in this order. The reporter's app name,
        // mode and two nested events are read when this runs, not when setState ran.
        return new HiEventEx(950005000)
            .putInt(ApiUtil.name(0), errorCode).putInt(ApiUtil.name(1), state)
            .putInt(ApiUtil.name(2), retryCount)
            .putString(ApiUtil.name(3), String.valueOf(HiSightSession.getProtocolVersion()))
            .putString(ApiUtil.name(4), reporter.getAppName()).putInt(ApiUtil.name(5), reporter.getMode())
            .putHiEvent(ApiUtil.name(6), reporter.getHiEvent(950005006))
            .putHiEvent(ApiUtil.name(7), reporter.getHiEvent(950005007));
    }

    @Override
    public final void reset() {
        errorCode = -1;
        state = -1;
        retryCount = -1;
    }
}
