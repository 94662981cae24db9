/*
 * Derives the video encoding and virtual display settings for one cast session from negotiated
 * parameters. The constructor does all the work once. It copies size, fps, codec, bitrate and
 * buffer values from the ParamInfo, keeping built-in defaults where a value is missing or not
 * positive. It then reads slice flags from the media capability JSON, maps the codec id to a MIME
 * type, and finally picks a fallback DPI by device type. The getters only return what the
 * constructor stored and recompute nothing.
 */
package com.huawei.android.airsharing.hisight.media;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * get codec format, param
 */
public final class CastMediaFormats {
    private static Logger sLog = Logger.getInstance();

    private final int mDeviceType;          // device type
    private final int mDeviceSubtype;       // device subtype

    private final int codecTypeId;      // media codec type
    private final int videoFps;
    private final boolean asymmetricSupport;
    private float fpsScale;
    private String videoCodecType = "video/avc"; // default codec
    private int virtualDisplayDpi;
    /**
     * Default encode size, used unless ParamInfo supplies a positive width and height; both
     * getHiCarDpi and the device type 7 and 8 DPI rule read these values.
     */
    private int mVideoWidth = 1920;
    private int mVideoHeight = 720;
    /**
     * 0 means no screen size was negotiated, which sends device type 4 to its fixed 240 DPI
     * fallback instead of getHiCarDpi.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private int sliceSize = 0;
    private int negotiatedWidth = 0;
    private int negotiatedHeight = 0;
    private boolean sliceNumSplice = false;
    private boolean sliceNumAdvance = false;
    private Context mContext;

    /**
     * Fallback DPI chosen at the end of the constructor; getVirtualDisplayDpi returns it only
     * while virtualDisplayDpi is 0.
     */
    private int defaultVirtualDpi = 0;
    private final int inputBufferSize;

    public CastMediaFormats(ParamInfo paramInfo, Context context) {
        sLog.error("HiSight-M-CastMediaFormats", "CastMediaFormats in, " + paramInfo.toString());
        mDeviceType = paramInfo.getDeviceType();
        mDeviceSubtype = paramInfo.getDeviceSubtype();
        mContext = context;
        sLog.error("HiSight-M-CastMediaFormats",
            "CastMediaFormats in, device: " + mDeviceType + ", subtype " + mDeviceSubtype);

        // Width and height are taken as a pair, so 1280 with a height of 0 keeps the 1920x720
        // default for both.
        if (paramInfo.getVideoWidth() > 0 && paramInfo.getVideoHeight() > 0) {
            mVideoWidth = paramInfo.getVideoWidth();
            mVideoHeight = paramInfo.getVideoHeight();
        }

        if (paramInfo.getScreenWidth() > 0 && paramInfo.getScreenHeight() > 0) {
            screenWidth = paramInfo.getScreenWidth();
            screenHeight = paramInfo.getScreenHeight();
        }
        codecTypeId = paramInfo.getCodecs();
        // A clear bit 0 in the track id means asymmetric support, so track id 2 gives true and
        // track id 3 gives false.
        asymmetricSupport = (paramInfo.getTrackId() & 1) == 0;
        videoFps = paramInfo.getFps();
        // A gop of -1 is passed on as -1.0. Otherwise the value is gop over fps, so gop 60 at 30
        // fps gives 2.0, and it is 1.0 when fps is not positive, which avoids dividing by zero.
        if (paramInfo.getGop() == -1) {
            fpsScale = -1.0f;
        } else {
            fpsScale = paramInfo.getFps() > 0 ? (float) paramInfo.getGop() / (float) paramInfo.getFps() : 1.0f;
        }

        sliceSize = Math.max(paramInfo.getBitrate(), 0);

        // Both values must be positive, or the negotiated min and max bitrate stay 0.
        if (paramInfo.getMinBitrate() > 0 &&
            paramInfo.getMaxBitrate() > 0) {
            negotiatedWidth = paramInfo.getMinBitrate();
            negotiatedHeight = paramInfo.getMaxBitrate();
        }

        inputBufferSize = Math.max(paramInfo.getReservedInt2(), 0);
        // A negative DPI clamps to 0, which selects the fallback DPI computation further down.
        virtualDisplayDpi = Math.max(paramInfo.getDpi(), 0);

        String negotiationInfo = paramInfo.getMediaCapability();
        sLog.info("HiSight-M-CastMediaFormats",
            "solveNegotiationParams in, negotiationInfo is " + negotiationInfo);
        // A null capability string leaves both slice flags false, so isSliceEnabled reports false.
        if (negotiationInfo == null) {
            sLog.error("HiSight-M-CastMediaFormats", "solveNegotiationParams negotiationInfo is null");
        } else {
            try {
                JSONObject negotiationJson = new JSONObject(negotiationInfo);
                if (negotiationJson.has("none_slice")) {
                    boolean noneSlice = negotiationJson.getBoolean("none_slice");
                }
                if (negotiationJson.has("slice_num_splice")) {
                    // This flag and slice_num_advance are the values kept in fields from the JSON,
                    // and together they drive isSliceEnabled.
                    sliceNumSplice = negotiationJson.getBoolean("slice_num_splice");
                }
                if (negotiationJson.has("slice_num_advance")) {
                    sliceNumAdvance = negotiationJson.getBoolean("slice_num_advance");
                }
                if (negotiationJson.has("slice_size_splice")) {
                    boolean sliceSizeSplice = negotiationJson.getBoolean("slice_size_splice");
                }
                if (negotiationJson.has("slice_size_advance")) {
                    boolean sliceSizeAdvance = negotiationJson.getBoolean("slice_size_advance");
                }
                if (negotiationJson.has("max_inputbuffer_size_slice_num")) {
                    int maxSliceNum = negotiationJson.getInt("max_inputbuffer_size_slice_num");
                }
                if (negotiationJson.has("max_inputbuffer_size_slice_size")) {
                    int maxSliceSize = negotiationJson.getInt("max_inputbuffer_size_slice_size");
                }
            } catch (JSONException ex) {
                // A parse or type error stops reading at the failing key: flags set before it keep
                // their values and the later ones stay false.
                sLog.error("HiSight-M-CastMediaFormats",
                    "ERROR : solveNegotiationParams, JSONException : " + ex.toString());
            }
        }

        // Codec id 1 maps to H.264 and id 2 to HEVC; any other id is logged and keeps the
        // video/avc default.
        switch (codecTypeId) {
            case 1:
                videoCodecType = "video/avc";
                break;
            case 2:
                videoCodecType = "video/hevc";
                break;
            default:
                sLog.error("HiSight-M-CastMediaFormats", "ERROR : VideoCodecType is " + codecTypeId);
                break;
        }

        // This block runs last because the HiCar and device type 7 and 8 rules read the video and
        // screen sizes set above. An explicit positive DPI skips it entirely, leaving
        // defaultVirtualDpi at 0.
        if (virtualDisplayDpi <= 0) {
            int defaultVirtualDisplayDpi = 320;
            // dynamic update default DPI for HiCar
            if (mDeviceType == 4) {
                if (screenHeight > 0 && screenWidth > 0) {
                    sLog.info("HiSight-M-CastMediaFormats",
                        "updateDpi in HiCar Scenes by ScreenHeight and ScreenHeight, ScreenWidth is "
                        + screenWidth + " ScreenHeight is " + screenHeight
                        + "VideoWidth is " + mVideoWidth + " VideoHeight is " + mVideoHeight);
                    defaultVirtualDisplayDpi = getHiCarDpi(screenWidth, screenHeight);
                } else {
                    defaultVirtualDisplayDpi = 240;
                    sLog.info("HiSight-M-CastMediaFormats",
                        "updateDpi, videoWidth or videoHeight is illegal, "
                        + "use HiCar default DPI : " + defaultVirtualDisplayDpi);
                }
            }
            // This is a separate if chain, so device type 4 falls into the final else and keeps
            // its HiCar value. For types 7 or 8 the DPI scales 160 by the shorter video side over
            // 1080, so 1920x720 gives 720*160/1080 = 106 with integer division.
            if ((mDeviceType == 7)
                || (mDeviceType == 8)) {
                defaultVirtualDisplayDpi = Math.min(mVideoWidth, mVideoHeight) * 160 / 1080;
            } else if ((mDeviceType == 5)
                || (mDeviceType == 6)) {
                WindowManager windowManager;
                if (mContext != null) {
                    Object windowService = mContext.getSystemService(Context.WINDOW_SERVICE);
                    // If the service is not a WindowManager, the 320 default stays.
                    if (windowService instanceof WindowManager) {
                        windowManager = (WindowManager) windowService;
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        defaultVirtualDisplayDpi = metrics.densityDpi;
                    }
                } else {
                    defaultVirtualDisplayDpi = 240;
                    sLog.info("HiSight-M-CastMediaFormats",
                        "updateDpi, context is illegal, use PC default DPI : " + defaultVirtualDisplayDpi);
                }
            } else {
                sLog.info("HiSight-M-CastMediaFormats",
                    "default virtualDisplayDpi");
            }
            sLog.info("HiSight-M-CastMediaFormats",
                "virtualDisplayDpi is : " + defaultVirtualDisplayDpi);
            defaultVirtualDpi = defaultVirtualDisplayDpi;
        }
    }

    /**
     * Divides the screen diagonal by 25.4 to get inches, treating the sizes as millimetres, then
     * takes video pixels per inch times 1.2, clamped to 120..640. For a 240x100 screen the
     * diagonal is 260/25.4 ≈ 10.24 in; a 1920x720 video has a diagonal of ≈ 2050.6 px, so
     * 2050.6/10.24*1.2 ≈ 240.4, which truncates to 240.
     */
    private int getHiCarDpi(int width, int height) {
        // 25.4 mm per inch
        double screenDiagonal = Math.sqrt(width * width + height * height) / 25.4;
        double recommendDpi = Math.sqrt(mVideoWidth * mVideoWidth + mVideoHeight * mVideoHeight)
            / screenDiagonal * 1.2;
        sLog.info("HiSight-M-CastMediaFormats", "getHiCarDpi in, recommendDpi is " + recommendDpi);
        if (recommendDpi <= 120.0) {
            return 120;
        } else if (recommendDpi >= 640.0) {
            return 640;
        } else {
            return Double.valueOf(recommendDpi).intValue();
        }
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    final int getSliceSize() {
        return sliceSize;
    }

    final int getMinBitrate() {
        return negotiatedWidth;
    }

    final int getMaxBitrate() {
        return negotiatedHeight;
    }

    /**
     * The constructor clamp means virtualDisplayDpi is never negative, so 0 is the only case that
     * falls back to defaultVirtualDpi.
     */
    final int getVirtualDisplayDpi() {
        int dpi;
        if (virtualDisplayDpi != 0) {
            sLog.info("HiSight-M-CastMediaFormats",
                "getVirtualDisplayDpi, mVirtualDisplayDpi is " + virtualDisplayDpi);
            dpi = virtualDisplayDpi;
        } else {
            sLog.info("HiSight-M-CastMediaFormats",
                "updateDpi, virtualdisplay dpi is " + defaultVirtualDpi);
            dpi = defaultVirtualDpi;
        }

        return dpi;
    }

    public final int getVideoWidth() {
        sLog.info("HiSight-M-CastMediaFormats",
            "getVideoWidth, VideoWidth is " + mVideoWidth);
        return mVideoWidth;
    }

    public final int getVideoHeight() {
        sLog.info("HiSight-M-CastMediaFormats",
            "getVideoHeight, VideoHeight is " + mVideoHeight);
        return mVideoHeight;
    }

    final int getVideoFps() {
        sLog.info("HiSight-M-CastMediaFormats", "getVideoFps, VideoFps is " + videoFps);
        return videoFps;
    }

    final String getVideoCodecType() {
        sLog.info("HiSight-M-CastMediaFormats",
            "getVideoCodecType, VideoCodecType is " + videoCodecType);
        return videoCodecType;
    }

    public final boolean isAsymmetricSupport() {
        sLog.info("HiSight-M-CastMediaFormats",
            "isAsymmetricSupport, AsymmetricSupport is " + asymmetricSupport);
        return asymmetricSupport;
    }

    final float getFpsScale() {
        return fpsScale;
    }

    final int getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * True when either slice_num flag in the capability JSON was true; MediaMetricsListener checks
     * this before passing a slice count to the encoder.
     */
    final boolean isSliceEnabled() {
        return sliceNumSplice || sliceNumAdvance;
    }
}
