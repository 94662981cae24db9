package com.huawei.android.app;

import android.util.Log;

import java.security.SecureRandom;

/**
 * Stand-in for the phone vendor's distributed tracing (framework SDK). Each thread has a current
 * trace id (an invalid one when none); begin starts a new chain, createSpan a new span of the
 * current chain, and trace points are written to the Android log.
 */
public final class HiTrace {
    private static final HiTraceId NONE = new HiTraceId(new byte[0]);

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ThreadLocal<HiTraceId> CURRENT = ThreadLocal.withInitial(() -> NONE);

    private HiTrace() {
    }

    public static HiTraceId begin(String name, int flags) {
        long chainId;
        do {
            chainId = RANDOM.nextLong();
        } while (chainId == 0);
        HiTraceId id = new HiTraceId(chainId, 0);
        CURRENT.set(id);
        Log.d("HiTrace", "begin " + name + " " + id);
        return id;
    }

    public static void end(HiTraceId id) {
        Log.d("HiTrace", "end " + id);
        if (CURRENT.get().getChainId() == id.getChainId()) {
            CURRENT.remove();
        }
    }

    public static HiTraceId createSpan() {
        HiTraceId id = CURRENT.get();
        return id.isValid() ? new HiTraceId(id.getChainId(), RANDOM.nextInt()) : id;
    }

    public static void tracePoint(int type, int scope, HiTraceId id, String message) {
        Log.d("HiTrace", "point " + type + "/" + scope + " " + id + " " + message);
    }

    public static HiTraceId getId() {
        return CURRENT.get();
    }

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static void clearId() {
        CURRENT.remove();
    }
}
