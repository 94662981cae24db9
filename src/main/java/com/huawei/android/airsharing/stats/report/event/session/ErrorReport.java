/*
 * Collects an error code, a detail and an extra value in one lazily created shared instance.
 * toHiEvent packs them with the session protocol version, the app name and two nested events from
 * DftManager into a HiEventEx. setErrorInfo fills the fields, getErrorCode and getErrorDetail read
 * stored values back, and reset returns all three to -1.
 */
package com.huawei.android.airsharing.stats.report.event.session;

import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.hisight.channel.RequestBuilder;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class ErrorReport extends ReportEvent {
    private static ErrorReport instance = null;

    private DftManager reporter;

    private int errorCode = -1;

    private int errorDetail = -1;

    private int errorExtra = -1;

    private ErrorReport() {
        // The reporter is fetched once here and reused by every later toHiEvent call.
        reporter = DftManager.getInstance();
    }

    /**
     * The getInstance
     * @return ErrorReport the instance object
     */
    public static synchronized ErrorReport getInstance() {
        if (instance == null) {
            instance = new ErrorReport();
        }
        return instance;
    }

    /**
     * The setErrorInfo
     * @param errorCode the errorCode
     * @param errorDetail the errorDetail
     * @param errorExtra the errorExtra
     */
    public final void setErrorInfo(int errorCode, int errorDetail, int errorExtra) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.errorExtra = errorExtra;
    }

    /**
     * The getErrorCode
     * @return int the errorCode
     */
    public final int getErrorCode() {
        // Returns -1 before any setErrorInfo call or after reset, since -1 is both the start value
        // and the reset value.
        return errorCode;
    }

    /**
     * The getErrorDetail
     * @return int the errorDetail
     */
    public final int getErrorDetail() {
        return errorDetail;
    }

    /**
     * The toHiEvent
     * @return HiEventEx the data of object
     */
    @Override
    public final HiEventEx toHiEvent() {
        // Keys are RequestBuilder.name of positions 0 to 6, in this order; unlike ConnectEvent, no
        // mode value is sent.
        return new HiEventEx(950005009)
            .putInt(RequestBuilder.name(0), errorCode).putInt(RequestBuilder.name(1), errorDetail)
            .putInt(RequestBuilder.name(2), errorExtra)
            .putString(RequestBuilder.name(3), String.valueOf(HiSightSession.getProtocolVersion()))
            .putString(RequestBuilder.name(4), reporter.getAppName())
            .putHiEvent(RequestBuilder.name(5), reporter.getHiEvent(950005006))
            .putHiEvent(RequestBuilder.name(6), reporter.getHiEvent(950005007));
    }

    @Override
    public final void reset() {
        errorCode = -1;
        errorDetail = -1;
        errorExtra = -1;
    }
}
