package com.huawei.android.airsharing.stats.report.event.session;

import com.huawei.android.airsharing.database.ErrorInfo;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

/**
 * Singleton collecting stream parameters; every field starts at -1, and the three short flags stay
 * -1 until setStreamInfo() receives a ParamInfo.
 */
public final class StreamEvent extends ReportEvent {
    private static StreamEvent instance = null;

    private DftManager reporter;

    private int errorCode = -1;

    private int subErrorCode = -1;

    private int inputCategory = -1;

    private int mInputType = -1;

    private int screenHeight = -1;

    private int screenWidth = -1;

    private int remoteHeight = -1;

    private int remoteWidth = -1;

    private short isHidcSupported = -1;

    private short isGenericSupported = -1;

    private short isVendorSupported = -1;

    private StreamEvent() {
        reporter = DftManager.getInstance();
    }

    /**
     * The getInstance
     * @return StreamEvent the instance object
     */
    public static synchronized StreamEvent getInstance() {
        if (instance == null) {
            instance = new StreamEvent();
        }
        return instance;
    }

    /**
     * The setErrorCode
     * @param errorCode the error code
     * @param subErrorCode the sub error code
     */
    public final void setErrorCode(int errorCode, int subErrorCode) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
    }

    /**
     * The setStreamInfo
     * @param remoteWidth the remoteWidth
     * @param remoteHeight the remoteHeight
     * @param screenWidth the screenWidth
     * @param screenHeight the screenHeight
     * @param paramInfo the paramInfo
     */
    public final void setStreamInfo(int remoteWidth, int remoteHeight, int screenWidth, int screenHeight,
        ParamInfo paramInfo) {
        this.remoteWidth = remoteWidth;
        this.remoteHeight = remoteHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // A null paramInfo keeps the previous flag values.
        if (paramInfo != null) {
            // Each flag is 1 or 0, taken from isHidcSupported, isGenericSupported and
            // isVendorSupported in that order.
            isHidcSupported = (short) (paramInfo.isHidcSupported() ? 1 : 0);
            isGenericSupported = (short) (paramInfo.isGenericSupported() ? 1 : 0);
            isVendorSupported = (short) (paramInfo.isVendorSupported() ? 1 : 0);
        }
    }

    /**
     * The setInputCategory
     * @param inputCategory the inputCategory
     */
    public final void setInputCategory(int inputCategory) {
        this.inputCategory = inputCategory;
    }

    /**
     * The setInputType
     * @param mInputType the mInputType
     */
    public final void setInputType(int mInputType) {
        this.mInputType = mInputType;
    }

    /**
     * The toHiEvent
     * @return HiEventEx the data of object
     */
    @Override
    public final HiEventEx toHiEvent() {
        // Field order fixes the keys: each value goes under ErrorInfo.name of its position, with
        // screenHeight at 4 before screenWidth at 5.
        return new HiEventEx(950005002)
            .putInt(ErrorInfo.name(0), errorCode).putInt(ErrorInfo.name(1), subErrorCode)
            .putInt(ErrorInfo.name(2), inputCategory).putInt(ErrorInfo.name(3), mInputType)
            .putInt(ErrorInfo.name(4), screenHeight).putInt(ErrorInfo.name(5), screenWidth)
            .putInt(ErrorInfo.name(6), remoteHeight).putInt(ErrorInfo.name(7), remoteWidth)
            .putShort(ErrorInfo.name(8), isHidcSupported).putShort(ErrorInfo.name(9), isGenericSupported)
            .putShort(ErrorInfo.name(10), isVendorSupported)
            .putString(ErrorInfo.name(11), String.valueOf(HiSightSession.getProtocolVersion()))
            .putString(ErrorInfo.name(12), reporter.getAppName())
            .putHiEvent(ErrorInfo.name(13), reporter.getHiEvent(950005006))
            .putHiEvent(ErrorInfo.name(14), reporter.getHiEvent(950005007));
    }

    @Override
    public final void reset() {
        errorCode = -1;
        subErrorCode = -1;
        inputCategory = -1;
        mInputType = -1;
        screenHeight = -1;
        screenWidth = -1;
        remoteHeight = -1;
        remoteWidth = -1;
        // reset() sets the flags back to -1, so after a reset they read as unset.
        isHidcSupported = -1;
        isGenericSupported = -1;
        isVendorSupported = -1;
    }
}
