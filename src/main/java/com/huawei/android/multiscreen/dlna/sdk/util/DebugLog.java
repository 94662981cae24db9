/*
 * Wraps android.util.Log, prefixing every tag with DLNA_SDK_ and passing each call through two
 * gates: a flag read once from Utils.isSpecialUserType when the class loads, and a minimum level.
 * A call returns Log's result when it prints and -1 when suppressed. The level constants equal
 * android.util.Log's own priorities, from VERBOSE 2 to ERROR 6.
 */
package com.huawei.android.multiscreen.dlna.sdk.util;

import android.util.Log;

import com.huawei.android.airsharing.looper.Utils;

public final class DebugLog
{
    public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    private static final String DLNA_TAG = "DLNA_SDK_";

    /**
     * Starts at VERBOSE, so once printing is enabled every gated call passes; after
     * setLogLevel(WARN), v and d return -1 while w and e still print.
     */
    private static int level = VERBOSE;

    /**
     * Set once at class initialisation and never changed, since no setter exists.
     */
    private static boolean isPrintLog = Utils.isSpecialUserType();

    public static boolean isPrintLog()
    {
        return isPrintLog;
    }

    public static int getLogLevel()
    {
        return level;
    }

    /**
     * No range check: any value above 6 suppresses every gated call, and any value at or below 2
     * allows them all.
     */
    public static void setLogLevel(int loglevel)
    {
        level = loglevel;
    }

    public static int v(String tag, String message)
    {
        if (isPrintLog && VERBOSE >= level)
        {
            return Log.v(DLNA_TAG + tag, message);

        }
        return -1;
    }

    public static int v(String tag, String message, Throwable throwable)
    {
        if (isPrintLog && VERBOSE >= level)
        {
            return Log.v(DLNA_TAG + tag, message, throwable);
        }
        return -1;
    }

    /**
     * Passes the DEBUG gate but writes at info priority through Log.i.
     */
    public static int d(String tag, String message)
    {
        if (isPrintLog && DEBUG >= level)
        {
            return Log.i(DLNA_TAG + tag, message);
        }
        return -1;
    }

    public static int d(String tag, String message, Throwable throwable)
    {
        if (isPrintLog && DEBUG >= level)
        {
            return Log.i(DLNA_TAG + tag, message, throwable);
        }
        return -1;
    }

    /**
     * Ignores both the flag and the level, so info messages print whatever the settings.
     */
    public static int i(String tag, String message)
    {
        return Log.i(DLNA_TAG + tag, message);

    }

    public static int i(String tag, String message, Throwable throwable)
    {

        return Log.i(DLNA_TAG + tag, message, throwable);

    }

    public static int w(String tag, String message)
    {
        if (isPrintLog && WARN >= level)
        {
            return Log.w(DLNA_TAG + tag, message);

        }
        return -1;
    }

    public static int w(String tag, Throwable throwable)
    {
        if (isPrintLog && WARN >= level)
        {
            return Log.w(DLNA_TAG + tag, throwable);

        }
        return -1;
    }

    public static int w(String tag, String message, Throwable throwable)
    {
        if (isPrintLog && WARN >= level)
        {
            return Log.w(DLNA_TAG + tag, message, throwable);

        }
        return -1;
    }

    public static int e(String tag, String message)
    {
        if (isPrintLog && ERROR >= level)
        {
            return Log.e(DLNA_TAG + tag, message);

        }
        return -1;
    }

    public static int e(String tag, String message, Throwable throwable)
    {
        if (isPrintLog && ERROR >= level)
        {
            return Log.e(DLNA_TAG + tag, message, throwable);

        }
        return -1;
    }
}
