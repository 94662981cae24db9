/*
 * Body of the thread ThreadLooperCreator starts: it prepares a looper, publishes it, wakes the
 * waiting builder, then loops.
 */
package com.huawei.android.airsharing.looper;

import android.os.Looper;

final class LooperRunnable implements Runnable {
    private LooperRunnable() {
    }

    LooperRunnable(byte b) {
        this();
    }

    @Override
    public final void run() {
        Looper.prepare();
        ThreadLooperCreator.looper = Looper.myLooper();
        // The release must come before loop, which does not return until the looper quits.
        ThreadLooperCreator.looperReady.release();
        Looper.loop();
    }
}
