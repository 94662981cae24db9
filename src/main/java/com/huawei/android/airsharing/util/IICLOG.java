package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.Logger;

/**
 * The log of the older screen-sharing code. It writes through the app's Logger.
 */
public final class IICLOG {
    private static final IICLOG INSTANCE = new IICLOG();

    private static final Logger sLog = Logger.getInstance();

    private IICLOG() {
    }

    public static IICLOG getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String msg) {
        sLog.d(tag, msg);
    }

    public void i(String tag, String msg) {
        sLog.i(tag, msg);
    }

    public void e(String tag, String msg) {
        sLog.e(tag, msg);
    }
}
