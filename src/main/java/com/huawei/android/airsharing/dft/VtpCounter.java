package com.huawei.android.airsharing.dft;

/**
 * Keeps the encoder's frame count of the last timer period for the VTP traffic lines that
 * DftManager sends. Until the encoder has reported a period there is no traffic to describe.
 */
final class VtpCounter {
    private static final VtpCounter INSTANCE = new VtpCounter();

    private int framesPerPeriod = -1;

    private VtpCounter() {
    }

    static VtpCounter getInstance() {
        return INSTANCE;
    }

    synchronized void updateState(int frameCount) {
        framesPerPeriod = frameCount;
    }

    /**
     * Returns "" when no frame count is known yet, else the Cast+ trace line of the given state
     * with the scenario and the frames of the last period appended.
     */
    synchronized String buildTrafficInfo(String scenario, long nowMs, int size) {
        if (framesPerPeriod < 0) {
            return "";
        }
        return DftManager.getInstance().buildCastPlusTraceInfo(size) + "#SCN:<" + scenario + ">#FRM:<"
                + framesPerPeriod + ">";
    }
}
