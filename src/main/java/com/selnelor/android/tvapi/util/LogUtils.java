/*
 * Wraps android.util.Log with one method per priority, and each replaces an empty tag or message
 * with "Empty Msg" and prefixes the message with the calling method and line. While
 * HitvManager.getHitvManagerValue() is null every message is printed; once it is non-null, a
 * message passes only if its priority is at least getLogLevel(). Error and info text is wrapped in
 * ANSI red and cyan color codes that end in a reset.
 */
package com.selnelor.android.tvapi.util;

import android.text.TextUtils;
import android.util.Log;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.impl.SystemSettingImpl;

public final class LogUtils {
    /**
     * Starts at the unread marker 8; after the first getLogLevel() call it always holds a value
     * from Log.VERBOSE (2) to Log.ERROR (6).
     */
    private static int level = 8;

    public static void error(String tag, String message) {
        if (TextUtils.isEmpty(tag))
            tag = "Empty Msg";
        if (HitvManager.getHitvManagerValue() != null) {
            if (Log.ERROR >= getLogLevel()) {
                Log.e(tag,
                        "\033[31m" + withCallerLocation(message) + "\033[0m");
            }
        } else {
            Log.e(tag, "\033[31m" + withCallerLocation(message) + "\033[0m");
        }
    }

    public static void info(String tag, String message) {
        if (TextUtils.isEmpty(tag))
            tag = "Empty Msg";
        if (HitvManager.getHitvManagerValue() != null) {
            if (Log.INFO >= getLogLevel()) {
                Log.i(tag,
                        "\033[36m" + withCallerLocation(message) + "\033[0m");
            }
        } else {
            Log.i(tag, "\033[36m" + withCallerLocation(message) + "\033[0m");
        }
    }

    public static void debug(String tag, String message) {
        if (TextUtils.isEmpty(tag))
            tag = "Empty Msg";
        if (HitvManager.getHitvManagerValue() != null) {
            if (Log.DEBUG >= getLogLevel()) {
                Log.d(tag, withCallerLocation(message));
            }
        } else {
            Log.d(tag, withCallerLocation(message));
        }
    }

    public static void verbose(String tag, String message) {
        if (TextUtils.isEmpty(tag))
            tag = "Empty Msg";
        if (HitvManager.getHitvManagerValue() != null) {
            if (Log.VERBOSE >= getLogLevel()) {
                Log.v(tag, withCallerLocation(message));
            }
        } else {
            Log.v(tag, withCallerLocation(message));
        }
    }

    private static int getLogLevel() {
        // 8 marks a level that has not been read from the settings yet
        if (level == 8) {
            level = SystemSettingImpl.readSettingValue();
        }
        // Anything outside 2..6, including a stored 8 or 7 (ASSERT), falls back to VERBOSE, so
        // every priority passes; a setting of 4 would instead drop debug and verbose but keep info
        // and error. Because of this clamp, level is never 8 again, so the settings read happens
        // at most once.
        if (level > Log.ERROR || level < Log.VERBOSE) {
            level = Log.VERBOSE;
        }

        return level;
    }

    /**
     * Produces text such as "[onKeyDown:57] pressed" from the caller's method name and source
     * line.
     */
    private static String withCallerLocation(String message) {
        if (TextUtils.isEmpty(message))
            message = "Empty Msg";
        // Index 4 depends on the exact call depth from the public logging method through this
        // helper. If another frame is added in between, a different method and line are reported.
        return '[' + Thread.currentThread().getStackTrace()[4].getMethodName()
                + ':'
                + Thread.currentThread().getStackTrace()[4].getLineNumber()
                + "] " + message;
    }
}
