package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.looper.Logger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * RTSP信息结构体
 */
public final class ParamInfo implements Cloneable {
    private static Logger sLog = Logger.getInstance();

    /**
     * May be null. M4 then writes "projection_mode null".
     */
    private EProjectionMode mProjectionMode;

    // 标识业务类型
    private int sinkType = 0;

    // 标识投屏客户端类型
    private int sourceType = 0;

    // 设备类型
    private int deviceType;

    // 设备子类型
    private int deviceSubtype = 0;

    // 视频格式 --- 视频高度
    private int mVideoHeight = -1;

    // 视频格式 --- 视频宽度
    private int mVideoWidth = -1;

    // 视频格式 --- 编码格式
    private int codecs;

    // 视频格式 --- 视频帧率
    private int fps;

    // 视频格式 --- 视频gop
    private int gop;

    // 视频格式 --- 视频特征码率
    private int bitrate = 0;

    // 视频格式 --- 视频码率范围最小值
    private int minBitrate = 0;

    // 视频格式 --- 视频码率范围最大值
    private int maxBitrate = 0;

    // 视频格式 --- dpi
    private int dpi = 0;

    // 视频格式 --- 手机屏幕高度
    private int screenHeight = 0;

    // 视频格式 --- 手机屏幕宽度
    private int screenWidth = 0;

    // 视频格式 --- 预留字段
    private int reservedInt1 = 0;

    private int reservedInt2 = 0;

    // 音频格式
    private int audioCodecs;

    // Hisight版本
    private double version;

    /**
     * Gates the UIBC query and UIBC line. The generic/HIDC flags below decide whether anything is
     * actually written.
     */
    private boolean uibcSupported = false;

    private boolean genericSupported = false;

    private boolean hidcSupported = false;

    private boolean vendorSupported = false;

    /**
     * These lists are raw types and RtspEncap casts each element to String, so only Strings may be
     * added.
     */
    private LinkedList genericCapList = new LinkedList();

    private LinkedList hidcCapList = new LinkedList();

    private LinkedList vendorCapList = new LinkedList();

    /**
     * Read as Integer elements when M4 is built. A non-empty set adds "his_feature" to both M3 and
     * M4.
     */
    private Set featureSet = new HashSet();

    /**
     * Stays null until set, in which case M4 sends the literal "null".
     */
    private String playerControllerCapability = null;

    // 0表示不支持
    private int vtpMode = 0;

    // 媒体能力
    private String mediaCapability = null;

    // TrackID
    private int trackId = 0;

    /**
     * Null or empty means M4 omits app_id.
     */
    private String mAppId = null;

    /**
     * 获取遥控器能力描述
     *
     * @return 返回播放器控制能力
     */
    public String getPlayerControllerCapability() {
        return playerControllerCapability;
    }

    /**
     * 设置遥控器能力描述
     *
     * @param playerControllerCapability 要设置的遥控器能力
     */
    public void setPlayerControllerCapability(String playerControllerCapability) {
        this.playerControllerCapability = playerControllerCapability;
    }

    /**
     * 获取媒体能力
     *
     * @return 播放媒体内容的能力
     */
    public String getMediaCapability() {
        return mediaCapability;
    }

    /**
     * 设置媒体能力
     *
     * @param mediaCapability 要设置的媒体能力
     */
    public void setMediaCapability(String mediaCapability) {
        this.mediaCapability = mediaCapability;
    }

    /**
     * 返回trackId
     *
     * @return trackId
     */
    public int getTrackId() {
        return trackId;
    }

    /**
     * 设置trackId
     *
     * @param trackId trackId
     */
    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * 获取HiSight版本
     *
     * @return Hisight版本号
     */
    public double getVersion() {
        return version;
    }

    /**
     * 设置HiSight版本
     *
     * @param version Hisight版本
     */
    public void setVersion(double version) {
        this.version = version;
    }

    /**
     * 获取业务类型
     *
     * @return int
     */
    public int getSinkType() {
        return sinkType;
    }

    /**
     * 设置业务类型
     *
     * @param sinkType 业务类型
     */
    public void setSinkType(int sinkType) {
        this.sinkType = sinkType;
    }

    /**
     * 获取投屏客户端类型
     *
     * @return int
     */
    public int getSourceType() {
        return sourceType;
    }

    /**
     * 设置投屏客户端类型
     *
     * @param sourceType 投屏客户端类型
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * 设置设备类型
     *
     * @param deviceType 要设置的设备类型
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 获取设备子类型
     *
     * @return 设备子类型
     */
    public int getDeviceSubtype() {
        return deviceSubtype;
    }

    /**
     * 设置设备子类型
     *
     * @param deviceSubtype 要设置的设备子类型
     */
    public void setDeviceSubtype(int deviceSubtype) {
        this.deviceSubtype = deviceSubtype;
    }

    /**
     * 获取视频高度
     *
     * @return Height of streaming video
     */
    public int getVideoHeight() {
        // Returns -1 until a height is set, and the same holds for width. M4 sends the value
        // unchanged.
        return mVideoHeight;
    }

    /**
     * 设置视频高度
     *
     * @param videoHeight Height of streaming video, such as 1080
     */
    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    /**
     * 获取视频宽度
     *
     * @return Width of streaming video
     */
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * 设置视频宽度
     *
     * @param videoWidth Width of streaming video, such as 1920
     */
    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    /**
     * Gets the video codec.
     *
     * @return The ID of codec that supports this format
     */
    public int getCodecs() {
        return codecs;
    }

    /**
     * Sets the video codec.
     *
     * @param codecs Codec of streaming video
     */
    public void setCodecs(int codecs) {
        this.codecs = codecs;
    }

    /**
     * Gets the video frame rate.
     *
     * @return Frame rate of streaming video
     */
    public int getFps() {
        return fps;
    }

    /**
     * 设置视频帧率
     *
     * @param fps Frame rate of streaming video, such as 30
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * 获取视频gop
     *
     * @return Gop of streaming video
     */
    public int getGop() {
        return gop;
    }

    /**
     * 设置视频的gop
     *
     * @param gop Gop of streaming video
     */
    public void setGop(int gop) {
        this.gop = gop;
    }

    /**
     * 获取特征码率
     *
     * @return Bandwidth of streaming video
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * 设置视频的特征码率
     *
     * @param bitrate Bandwidth of streaming video
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * 获取自适应码率最小值
     *
     * @return Minimum bandwidth of streaming video
     */
    public int getMinBitrate() {
        return minBitrate;
    }

    /**
     * 指定视频的自适应码率最小值
     *
     * @param minBitrate 指定视频的自适应码率最小值
     */
    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    /**
     * 获取自适应码率最大值
     *
     * @return Maximum bandwidth of streaming video
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * 指定视频的自适应码率最大值
     *
     * @param maxBitrate 指定视频的自适应码率最大值
     */
    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    /**
     * 获取视频DPI
     *
     * @return Rate of streaming video
     */
    public int getDpi() {
        return dpi;
    }

    /**
     * 设置视频的DPI
     *
     * @param dpi Rate of streaming video
     */
    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * 获取音频编码
     *
     * @return Codec of streaming audio
     */
    public int getAudioCodecs() {
        // Only positive values are sent in M4.
        return audioCodecs;
    }

    /**
     * 设置音频编码
     *
     * @param audioCodecs Codec of streaming audio
     */
    public void setAudioCodecs(int audioCodecs) {
        this.audioCodecs = audioCodecs;
    }

    /**
     * 获取是否支持uibc
     *
     * @return if uibc supported
     */
    public boolean isUibcSupported() {
        return uibcSupported;
    }

    /**
     * 设置是否支持uibc
     *
     * @param uibcSupported support UIBC capability
     */
    public void setUibcSupported(boolean uibcSupported) {
        this.uibcSupported = uibcSupported;
    }

    /**
     * 获取是否支持通用输入
     *
     * @return if generic supported
     */
    public boolean isGenericSupported() {
        return genericSupported;
    }

    /**
     * 设置是否支持通用输入
     *
     * @param genericSupported 是否支持通用输入
     */
    public void setGenericSupported(boolean genericSupported) {
        this.genericSupported = genericSupported;
    }

    /**
     * 获取是否支持HIDC触摸屏
     *
     * @return if hidc supported
     */
    public boolean isHidcSupported() {
        return hidcSupported;
    }

    /**
     * 设置是否支持HIDC触摸屏
     *
     * @param hidcSupported 是否支持HIDC触摸屏
     */
    public void setHidcSupported(boolean hidcSupported) {
        this.hidcSupported = hidcSupported;
    }

    /**
     * 获取是否支持自定义输入类型
     *
     * @return if vendorSupported
     */
    public boolean isVendorSupported() {
        return vendorSupported;
    }

    /**
     * 设置是否支持自定义输入类型
     *
     * @param vendorSupported vendorSupported
     */
    public void setVendorSupported(boolean vendorSupported) {
        this.vendorSupported = vendorSupported;
    }

    /**
     * 获取是否支持VTP
     *
     * @return 协议是否兼容Vtp
     */
    public boolean isVtpSupported() {
        // Derived from vtpMode and has no separate flag. Any non-zero mode counts as supported.
        return vtpMode != 0;
    }

    /**
     * 用于协议版本协商
     *
     * @return vtpMode 0表示不支持
     */
    public int getVtpMode() {
        return vtpMode;
    }

    /**
     * 设置协议版本协商
     *
     * @param vtpMode 0表示不支持
     */
    public void setVtpMode(int vtpMode) {
        this.vtpMode = vtpMode;
    }

    /**
     * Gets ProjectionMode, maybe null
     *
     * @return ProjectionMode
     */
    public EProjectionMode getProjectionMode() {
        return mProjectionMode;
    }

    /**
     * Sets ProjectionMode
     *
     * @param projectionMode ProjectionMode
     */
    public void setProjectionMode(EProjectionMode projectionMode) {
        this.mProjectionMode = projectionMode;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String id) {
        this.mAppId = id;
    }

    /**
     * 返回通用输入设备能力列表
     *
     * @return LinkedList<String>
     */
    public LinkedList getGenericCapList() {
        // Returns the live list with no copy. Callers fill it in place, because no setter exists.
        // The same applies to the HIDC and vendor lists and to the feature set.
        return genericCapList;
    }

    /**
     * 返回Hidc输入设备能力列表
     *
     * @return LinkedList<String>
     */
    public LinkedList getHidcCapList() {
        return hidcCapList;
    }

    /**
     * 返回厂商输入设备能力列表
     *
     * @return LinkedList<String>
     */
    public LinkedList getVendorCapList() {
        return vendorCapList;
    }

    /**
     * 返回Hisight协议能力集
     *
     * @return Set<Integer>
     */
    public Set getFeatureSet() {
        return featureSet;
    }

    /**
     * 获取屏幕高度
     *
     * @return 屏幕高度
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 设置屏幕高度
     *
     * @param screenHeight 屏幕高度
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 获取屏幕宽度
     *
     * @return 屏幕宽度
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 设置屏幕宽度
     *
     * @param screenWidth 屏幕宽度
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * 获取预留字段
     *
     * @return 预留字段
     */
    public int getReservedInt1() {
        return reservedInt1;
    }

    /**
     * 设置预留字段
     *
     * @param reservedInt1 预留字段
     */
    public void setReservedInt1(int reservedInt1) {
        this.reservedInt1 = reservedInt1;
    }

    /**
     * 获取预留字段
     *
     * @return 预留字段
     */
    public int getReservedInt2() {
        return reservedInt2;
    }

    /**
     * 设置预留字段
     *
     * @param reservedInt2 预留字段
     */
    public void setReservedInt2(int reservedInt2) {
        this.reservedInt2 = reservedInt2;
    }

    /**
     * 克隆方法
     *
     * @return Object
     */
    @Override
    public Object clone() {
        // The clone gets its own copy of the feature set and empty capability lists, which the
        // negotiation fills with the matched items only. The class implements Cloneable, so the
        // null branch is not reached through Object.clone.
        try {
            ParamInfo info = (ParamInfo) super.clone();
            info.featureSet = new HashSet(featureSet);
            info.genericCapList = new LinkedList();
            info.hidcCapList = new LinkedList();
            info.vendorCapList = new LinkedList();
            return info;
        } catch (CloneNotSupportedException err) {
            sLog.error("HiSight-RTSP-ParamInfo", "isCloneSupported CloneNotSupportedException");
            return null;
        }
    }

    /**
     * Lists only the video fields. Audio, version, flags and capability lists are left out.
     */
    @Override
    public String toString() {
        StringBuilder vFBuilder = new StringBuilder();
        vFBuilder.append("codecs ").append(codecs);
        vFBuilder.append(",fps ").append(fps);
        vFBuilder.append(",gop ").append(gop);
        vFBuilder.append(",bitrate ").append(bitrate);
        vFBuilder.append(",min-bitrate ").append(minBitrate);
        vFBuilder.append(",max-bitrate ").append(maxBitrate);
        vFBuilder.append(",dpi ").append(dpi);
        vFBuilder.append(",scr-width ").append(screenWidth);
        vFBuilder.append(",scr-height ").append(screenHeight);
        vFBuilder.append(",width ").append(mVideoWidth);
        vFBuilder.append(",height ").append(mVideoHeight);
        return vFBuilder.toString();
    }
}
