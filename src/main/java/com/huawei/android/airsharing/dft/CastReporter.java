package com.huawei.android.airsharing.dft;

import android.content.Context;

import com.huawei.android.airsharing.looper.Logger;

/**
 * Sink for cast-session DFX events: the Miracast trace start, VTP traffic, Cast+ disconnects, sink
 * exceptions and connection status. Each event carries its session (the caller package or a
 * scenario such as "castplus-vtp"), a code and a JSON detail, and is written to the app's log. The
 * Wi-Fi P2P abnormal-disconnect info that queryDftInfo asks for is kept by the phone's Wi-Fi
 * service, which this app does not hold: nothing is known of it here, so the answer is empty.
 */
public final class CastReporter {
    private static final Logger sLog = Logger.getInstance();

    private static final CastReporter INSTANCE = new CastReporter();

    private CastReporter() {
    }

    public static CastReporter getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Returns the stored DFX info of the given key and event as JSON, or "" when none is known.
     */
    public String queryDftInfo(String key, int eventId) {
        return "";
    }

    public void report(String session, int code, String info) {
        sLog.i("CastReporter", "session " + session + ", event " + code + ": " + info);
    }
}
