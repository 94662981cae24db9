package com.huawei.android.airsharing.dft;

import com.huawei.android.airsharing.looper.Logger;

/**
 * DFX event of the Cast+ sender: a frame drop when the sender queue overflows.
 */
public final class SenderEventReporter {
    private static final Logger sLog = Logger.getInstance();

    private SenderEventReporter() {
    }

    public static void reportDropFrame(int queueSize) {
        sLog.w("SenderEventReporter", "frames dropped, sender queue size " + queueSize);
    }
}
