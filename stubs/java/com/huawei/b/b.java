package com.huawei.b;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the client of the vendor's device engine (a service of another app, not rebuilt),
 * under the name its callers use. A connect succeeds at once; the engine takes a device report
 * while the client is connected.
 */
public class b {
    private boolean connected;

    public b(Context context) {
    }

    /**
     * Connects to the engine and runs onConnected once connected.
     */
    public void a(Runnable onConnected) {
        connected = true;
        onConnected.run();
    }

    /**
     * Reports data to the engine; false when not connected.
     */
    public boolean a(String action, String type, Map data, Object extra, long timeout) {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
