package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.LooperHandler;
import com.huawei.android.airsharing.looper.ThreadLooperCreator;

/**
 * A handler on its own looper thread that its owner ends with destroy().
 */
public class ThreadCommonHandler extends LooperHandler {
    public void destroy() {
        ThreadLooperCreator.quitLooper(getLooper());
    }
}
