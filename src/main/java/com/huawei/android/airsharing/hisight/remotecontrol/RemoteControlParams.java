package com.huawei.android.airsharing.hisight.remotecontrol;

/**
 * 远控协商参数类
 *
 */
public final class RemoteControlParams {
    /**
     * A plain holder for negotiated values. Numbers default to 0, appPid defaults to an empty
     * string, and sending is disabled until it is set.
     */
    private String appPid = "";

    private int rotation = 0;

    private int dpi = 0;

    private int screenWidth = 0;

    private int screenHeight = 0;

    private int mVideoWidth = 0;

    private int mVideoHeight = 0;

    private int displayMode = 0;

    private int displayType = 0;

    private boolean sendEnabled = false;

    /**
     * 设置AppId
     *
     * @param appPid AppId
     */
    public final void setAppPid(String appPid) {
        // No validation is done here. Null is stored as given, and getAppPid then returns null.
        this.appPid = appPid;
    }

    /**
     * 设置屏幕方向
     *
     * @param rotation 横竖屏方向
     */
    public final void setRotation(int rotation) {
        // Rotation, dpi and sizes are stored without any range check, so zero or negative values
        // pass through unchanged.
        this.rotation = rotation;
    }

    /**
     * 投屏屏幕dpi
     *
     * @param dpi 密度
     */
    public final void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * 设置投屏屏幕width
     *
     * @param screenWidth 屏幕宽
     */
    public final void setScreenWidth(int screenWidth) {
        // The screen size and the video stream size are kept in separate fields. No scaling or
        // rotation is applied between them here.
        this.screenWidth = screenWidth;
    }

    /**
     * 设置投屏屏幕height
     *
     * @param screenHeight 屏幕高
     */
    public final void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 设置视频流width
     *
     * @param videoWidth 视频宽
     */
    public final void setVideoWidth(int videoWidth) {
        this.mVideoWidth = videoWidth;
    }

    /**
     * 设置视频流height
     *
     * @param videoHeight 视频高
     */
    public final void setVideoHeight(int videoHeight) {
        this.mVideoHeight = videoHeight;
    }

    /**
     * 设置显示模式
     *
     * @param displayMode 显示模式
     */
    public final void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * 获取AppId
     *
     * @return AppId
     */
    public final String getAppPid() {
        return appPid;
    }

    /**
     * 获取投屏设备屏幕方向
     *
     * @return 屏幕方向
     */
    public final int getRotation() {
        return rotation;
    }

    /**
     * 获取投屏设备密度dpi
     *
     * @return dpi
     */
    public final int getDpi() {
        return dpi;
    }

    /**
     * 获取投屏设备屏幕width
     *
     * @return 屏幕宽
     */
    public final int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 获取投屏设备屏幕height
     *
     * @return 屏幕高
     */
    public final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 获取视频流width
     *
     * @return 视频宽
     */
    public final int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * 获取视频流height
     *
     * @return 视频高
     */
    public final int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * 获取DisplayMode
     *
     * @return 显示模式
     */
    public final int getDisplayMode() {
        return displayMode;
    }

    /**
     * 返回显示类型
     *
     * @return 显示类型
     */
    public final int getDisplayType() {
        return displayType;
    }

    /**
     * 设置显示类型
     *
     * @param type 显示类型
     */
    public final void setDisplayType(int type) {
        this.displayType = type;
    }

    /**
     * 是否允许发送
     *
     * @param enable 是否允许
     */
    public final void setSendEnabled(boolean enable) {
        // Sending is off by default, and only this setter turns it on.
        this.sendEnabled = enable;
    }

    /**
     * 是否允许发送
     *
     * @return 是否允许
     */
    public final boolean isSendEnabled() {
        return sendEnabled;
    }
}
