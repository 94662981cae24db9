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

    private int screenWidth = -1;

    private int screenHeight = -1;

    private int frameCount = -1;

    private int mInputType = -1;

    private int videoHeight = -1;

    private int videoWidth = -1;

    private int streamPort = -1;

    private int clientPort = -1;

    private short isEncrypted = -1;

    private short hasAudio = -1;

    private short isMulticast = -1;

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
     * The setResolution
     * @param width the width
     * @param height the height
     */
    public final void setResolution(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * The setStreamInfo
     * @param port the port
     * @param streamPort the streamPort
     * @param delay the delay
     * @param fps the fps
     * @param paramInfo the paramInfo
     */
    public final void setStreamInfo(int port, int streamPort, int delay, int fps,
        ParamInfo paramInfo) {
        // Parameter names differ from the fields: delay is stored in videoWidth and fps in
        // videoHeight.
        clientPort = port;
        this.streamPort = streamPort;
        videoWidth = delay;
        videoHeight = fps;
        // A null paramInfo keeps the previous flag values.
        if (paramInfo != null) {
            // Each flag is 1 or 0, taken from isHidcSupported, isGenericSupported and
            // isVendorSupported in that order.
            isEncrypted = (short) (paramInfo.isHidcSupported() ? 1 : 0);
            hasAudio = (short) (paramInfo.isGenericSupported() ? 1 : 0);
            isMulticast = (short) (paramInfo.isVendorSupported() ? 1 : 0);
        }
    }

    /**
     * The setFrameCount
     * @param count the count
     */
    public final void setFrameCount(int count) {
        frameCount = count;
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
        // videoHeight at 4 before videoWidth at 5.
        return new HiEventEx(950005002)
            .putInt(ErrorInfo.name(0), screenWidth).putInt(ErrorInfo.name(1), screenHeight)
            .putInt(ErrorInfo.name(2), frameCount).putInt(ErrorInfo.name(3), mInputType)
            .putInt(ErrorInfo.name(4), videoHeight).putInt(ErrorInfo.name(5), videoWidth)
            .putInt(ErrorInfo.name(6), streamPort).putInt(ErrorInfo.name(7), clientPort)
            .putShort(ErrorInfo.name(8), isEncrypted).putShort(ErrorInfo.name(9), hasAudio)
            .putShort(ErrorInfo.name(10), isMulticast)
            .putString(ErrorInfo.name(11), String.valueOf(HiSightSession.getProtocolVersion()))
            .putString(ErrorInfo.name(12), reporter.getAppName())
            .putHiEvent(ErrorInfo.name(13), reporter.getHiEvent(950005006))
            .putHiEvent(ErrorInfo.name(14), reporter.getHiEvent(950005007));
    }

    @Override
    public final void reset() {
        screenWidth = -1;
        screenHeight = -1;
        frameCount = -1;
        mInputType = -1;
        videoHeight = -1;
        videoWidth = -1;
        streamPort = -1;
        clientPort = -1;
        // reset() sets the flags back to -1, so after a reset they read as unset.
        isEncrypted = -1;
        hasAudio = -1;
        isMulticast = -1;
    }
}
