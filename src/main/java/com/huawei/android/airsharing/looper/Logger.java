/*
 * Singleton front end for android.util.Log: each method writes under "AirSharing-" plus the
 * caller's tag, and a null msg is logged as the text "null" through String.valueOf. v, verbose and
 * trace write only while sVerbose is true. The long-named methods simply forward to the one-letter
 * ones.
 */
package com.huawei.android.airsharing.looper;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under the caller's tag. Verbose and trace
 * messages are written only while verbose logging is on (remote diagnosis turns it on).
 */
public final class Logger {
    private static final String TAG_PREFIX = "AirSharing-";

    private static final Logger INSTANCE = new Logger();

    /**
     * Volatile, so a change made by init or setRemoteDiagnosisEnabled on one thread is seen by
     * logging calls on other threads.
     */
    public static volatile boolean sVerbose = false;

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public static void init() {
        // Checks the bare "AirSharing" tag, not the prefixed tags that messages are written under.
        sVerbose = Log.isLoggable("AirSharing", Log.VERBOSE);
    }

    public static void setRemoteDiagnosisEnabled(boolean isEnabled) {
        sVerbose = isEnabled;
    }

    public void v(String tag, String msg) {
        if (sVerbose) {
            Log.v(TAG_PREFIX + tag, String.valueOf(msg));
        }
    }

    public void d(String tag, String msg) {
        Log.d(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public void i(String tag, String msg) {
        Log.i(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public void w(String tag, String msg) {
        Log.w(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public void e(String tag, String msg) {
        Log.e(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public void trace(String tag, String msg) {
        v(tag, msg);
    }

    public void debug(String tag, String msg) {
        d(tag, msg);
    }

    public void info(String tag, String msg) {
        i(tag, msg);
    }

    public void error(String tag, String msg) {
        e(tag, msg);
    }
}
