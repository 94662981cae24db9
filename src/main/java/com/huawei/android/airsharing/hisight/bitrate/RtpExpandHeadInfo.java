/*
 * Mutable holder of per-frame display values. Callers fill it through the public setters, and
 * RtpPacketizer.buildExpandHead reads them through the package-private getters to write a 24-byte
 * extension header.
 */
package com.huawei.android.airsharing.hisight.bitrate;

public final class RtpExpandHeadInfo {
    private int profileId = 0;
    /**
     * Only 0 to 3 are encoded distinctly; any other value is written as rotation 0.
     */
    private int rotation = 0;
    private boolean mirror = false;
    /**
     * Values 1 to 4 go into the top three bits of one byte; anything else is written as 0.
     */
    private int displayMode = 0;
    /**
     * Width and height are written as 16 bits each, so values above 65535 lose their high bits.
     */
    private int width = 0;
    private int height = 0;
    private int frameId = 0;

    public final void setProfileId(int id) {
        // the profile id is always fixed
        profileId = 257;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public final void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    final int getProfileId() {
        return profileId;
    }

    final int getRotation() {
        return rotation;
    }

    final boolean isMirror() {
        return mirror;
    }

    final int getDisplayMode() {
        return displayMode;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final int getFrameId() {
        return frameId;
    }

    public final void setFrameId(int frameId) {
        this.frameId = frameId;
    }
}
