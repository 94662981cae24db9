/*
 * Calls the traceBegin and traceEnd methods of android.os.Trace through reflection. The class and
 * each method are looked up once and cached in static fields for later calls. Every lookup or
 * invocation failure listed in the catch clauses is logged and not rethrown. A failed lookup
 * leaves its field null, so the next call tries the lookup again.
 */
package com.huawei.android.airsharing.hisight.ping;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TraceHelper {
    private static Logger sLog = Logger.getInstance();

    private static Class traceClass = null;
    private static Method traceBeginMethod = null;
    private static Method traceEndMethod = null;

    public static void traceBegin(String traceName) {
        try {
            if (traceClass == null) {
                traceClass = Class.forName("android.os.Trace");
            }
            if (traceBeginMethod == null) {
                traceBeginMethod = traceClass.getMethod("traceBegin", new Class[]{Long.TYPE, String.class});
            }
            // The name is given a fixed prefix and passed with tag 512, the same tag that traceEnd
            // passes.
            traceBeginMethod.invoke(null, new Object[]{Long.valueOf(512L), "HiSight " + traceName});
        } catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | IllegalAccessException | ExceptionInInitializerError | ClassNotFoundException e) {
            sLog.e("HiSight-M-Trace", "ERROR : traceBegin Exception " + e.toString());
        }
    }

    public static void traceEnd() {
        try {
            if (traceClass == null) {
                traceClass = Class.forName("android.os.Trace");
            }
            if (traceEndMethod == null) {
                traceEndMethod = traceClass.getMethod("traceEnd", new Class[]{Long.TYPE});
            }
            traceEndMethod.invoke(null, new Object[]{Long.valueOf(512L)});
        } catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | IllegalAccessException | ExceptionInInitializerError | ClassNotFoundException e) {
            sLog.e("HiSight-M-Trace", "ERROR : traceEnd Exception " + e.toString());
        }
    }
}
