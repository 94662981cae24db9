/*
 * Declares the controls an encoder exposes: bitrate, resolution, frame rate, slices, display
 * setup, and a lifecycle from prepare to release. Three hooks default to no-ops, and isUnset tests
 * the float sentinel.
 */
package com.huawei.android.airsharing.hisight.encoder;

import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;

public interface EncoderControl {
    /**
     * Read once through reflection when the interface is initialized.
     */
    int virtualDisplayFlagPublic = ReflectDisplayManager.getInt("VIRTUAL_DISPLAY_FLAG_PUBLIC");

    boolean setVideoBitrate(int bitrate);

    boolean setDeltaBitrate(int deltaBitrate);

    boolean requestIdrFrame();

    boolean setResolution(int width, int height, int multiWindowMode);

    boolean setDpi(int dpi);

    boolean setFrameRate(int fps);

    boolean setFpsScale(float iFrameInterval);

    boolean setDisplayName(String name);

    boolean setDisplayFlags(int flags);

    void setBitrateRange(int minBitrate, int maxBitrate);

    void setMode(int defaultBitrate);

    boolean setCodecType(String mimeType);

    void flush();

    boolean prepare(CastMediaFormats formats);

    boolean pause();

    boolean play();

    void release();

    int getCurrentBitrate();

    int getMaxBitrate();

    int getMinBitrate();

    boolean setResolutionRate(double rate);

    void setHighTemperature(boolean isHighTemperature);

    boolean setSliceNum(int sliceNum);

    /**
     * The no-op defaults let implementations override only the hooks they need.
     */
    default void onSizeChanged(int width, int height) {
    }

    default void onProjectionModeChanged() {
    }

    default void onDisplayAttached() {
    }

    /**
     * Treats -1 as unset within a tolerance of 1e-4. So -1.00005 counts as unset, but -0.999,
     * which is off by 0.001, does not.
     */
    static boolean isUnset(float paramFloat) {
        return (Math.abs(paramFloat - -1.0F) <= 1e-4F);
    }
}
