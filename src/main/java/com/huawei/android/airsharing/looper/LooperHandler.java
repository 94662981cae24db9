/*
 * Handler bound to a looper on a new thread from ThreadLooperCreator, one thread per instance.
 */
package com.huawei.android.airsharing.looper;

import android.os.Handler;

public class LooperHandler extends Handler {
    public LooperHandler() {
        super(ThreadLooperCreator.buildLooper());
    }
}
