package com.huawei.android.airsharing.hisight.encoder;

import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;

public interface EncoderControl {
    /**
     * Read once by reflection when the interface is initialised. Every implementation shares the
     * result.
     */
    int virtualDisplayFlagPublic = ReflectDisplayManager.getInt("VIRTUAL_DISPLAY_FLAG_PUBLIC");

    boolean setBitrate(int value);

    boolean setFrameRate(int value);

    boolean setKeyFrameInterval(int value);

    boolean setProfile(int value);

    boolean setLevel(int value);

    void flush();

    int getFrameRate();

    int getHeight();

    int getWidth();

    boolean hasStringOption(String option);

    boolean isPaused();

    boolean isRunning();

    boolean isStarted();

    /**
     * The no-op defaults let implementations override only the lifecycle hooks they need.
     */
    default void onSizeChanged(int width, int height) {
    }

    default void onStart() {
    }

    default void onStop() {
    }

    boolean onEncoderError(int value);

    void onResolutionChanged(int width, int height);

    void release();

    boolean setBitrateRange(int first, int second, int third);

    boolean setCallback(CastMediaFormats formats);

    boolean setDoubleOption(double value);

    boolean setFloatOption(float value);

    void setForceKeyFrame(boolean force);

    void setMode(int mode);

    boolean setStringOption(String option);

    /**
     * True when the value is the -1 sentinel within 1e-4. For example, -1.00005 counts as unset,
     * while -0.999 does not.
     */
    static boolean isUnset(float paramFloat) {
        return (Math.abs(paramFloat - -1.0F) <= 1e-4F);
    }
}
